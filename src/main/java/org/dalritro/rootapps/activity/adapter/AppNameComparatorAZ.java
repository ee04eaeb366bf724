package org.dalritro.rootapps.activity.adapter;

import java.util.Comparator;

import com.mivavan.ru.model.App;

/**
 * Orders A to Z ignoring case. If either app or either name is null, the pair compares as equal.
 */
public class AppNameComparatorAZ implements Comparator<App> {

    @Override
    public int compare(App A1, App A2) {
        int i = 0;
        if (A1 != null && A2 != null && A1.getName() != null && A2.getName() != null) {
            i = A1.getName().compareToIgnoreCase(A2.getName());
        }
        return i;
    }

}

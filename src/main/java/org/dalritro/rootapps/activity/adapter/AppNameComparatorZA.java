package org.dalritro.rootapps.activity.adapter;

import java.util.Comparator;

import com.mivavan.ru.model.App;

public class AppNameComparatorZA implements Comparator<App> {

    @Override
    public int compare(App A1, App A2) {
        int i = 0;
        // The operands are swapped to order Z to A. If either app or either name is null, the
        // result is 0.
        if (A1 != null && A2 != null && A2.getName() != null && A1.getName() != null) {
            i = A2.getName().compareToIgnoreCase(A1.getName());
        }
        return i;
    }

}

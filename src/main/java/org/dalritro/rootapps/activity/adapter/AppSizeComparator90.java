package org.dalritro.rootapps.activity.adapter;

import java.util.Comparator;

import com.mivavan.ru.model.App;

public class AppSizeComparator90 implements Comparator<App> {

    @Override
    public int compare(App A1, App A2) {
        if (A1 != null && A2 != null) {
            // Comparing A2 with A1 puts larger apps first. If either app is null, the pair
            // compares as equal.
            return Long.valueOf(A2.getAppSize()).compareTo(A1.getAppSize());
        } else {
            return 0;
        }
    }

}

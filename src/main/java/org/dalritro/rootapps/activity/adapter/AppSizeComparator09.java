/*
 * Orders apps by size as longs, smallest first; if either app is null, the pair compares as equal.
 */
package org.dalritro.rootapps.activity.adapter;

import java.util.Comparator;

import com.mivavan.ru.model.App;

public class AppSizeComparator09 implements Comparator<App> {

    @Override
    public int compare(App A1, App A2) {
        if (A1 != null && A2 != null) {
            return Long.valueOf(A1.getAppSize()).compareTo(A2.getAppSize());
        } else {
            return 0;
        }
    }

}

/*
 * AppFragment variant that lists frozen apps, with a footer text and a floating action button. The
 * button opens DisablableDialog through the child fragment manager. The chosen sort is saved in
 * preferences under this class's simple name and defaults to 0 when nothing is stored.
 */
package com.mivavan.ru.fragment;

import android.support.v4.app.FragmentManager;

import com.mivavan.ru.model.App;
import com.mivavan.ru.util.PrefUtils;
import com.belrolia.free.R;

public class DisabledAppsFragment extends AppFragment {

    @Override
    protected boolean hasFab() {
        return true;
    }

    @Override
    boolean isTarget(App app) {
        return app.isFrozen();
    }

    @Override
    protected void setupFooter() {
        adapter.setFooter(getString(R.string.disablable_app_footer));
    }

    @Override
    int getSorterId() {
        return PrefUtils.getInt(getContext(), getClass().getSimpleName(), 0);
    }

    @Override
    void setSorterId(int id) {
        PrefUtils.setInt(getContext(), getClass().getSimpleName(), id);
    }

    @Override
    protected long getTotalAppSize() {
        // The total shown comes from the loader's disabled-app storage figure, not from summing
        // the listed items here.
        return appLoader.getDisabledAppStorageSize();
    }

    @Override
    protected void onFab() {
        FragmentManager fm = getChildFragmentManager();
        DisablableDialog df = new DisablableDialog();
        // The child fragment manager ties the dialog's lifecycle to this fragment rather than to
        // the activity.
        df.show(fm, "dialog");
    }
}

/*
 * Base screen that installs the layout's toolbar as the action bar and puts an ad banner into the
 * ad container view. Subclasses call these after setContentView, because both look up views by id
 * in the inflated layout.
 */
package com.mivavan.ru;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.belrolia.free.R;
import com.mivavan.ru.util.AdUtil;

/**
 * The layout's toolbar as the action bar, and the ad banner.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * With showHome, home-as-up finishes the screen.
     */
    protected void setupToolbar(boolean showHome) {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(showHome);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen instead of moving to a parent screen; other items go to
        // the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void addAdBanner() {
        AdUtil.setup(this, R.id.ad_container);
    }
}

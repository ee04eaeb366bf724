/*
 * Shared fragment base that builds the options menu, wires the search view and routes menu
 * choices. onCreateOptionsMenu inflates getMenuResId, hides the pro item when no ads are shown,
 * and forwards search text and close events to the onSearch hooks. onOptionsItemSelected handles
 * the store, settings and defrost items itself and sends the rest to onMenuItemClick.
 * onMenuItemClick turns sort items into setSorter ids for subclasses.
 */
package com.mivavan.ru.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.mivavan.ru.AppManager;
import com.mivavan.ru.Settings;
import com.mivavan.ru.util.AdUtil;
import com.mivavan.ru.util.Analytics;
import com.mivavan.ru.util.CmdUtil;
import com.mivavan.ru.util.DialogUtil;
import com.mivavan.ru.util.Intents;
import com.belrolia.free.R;

public class BaseFragment extends Fragment {

  public AppManager getAppManager() {
    // Assumes the hosting activity is an AppManager; any other host fails this cast.
    return (AppManager) getActivity();
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      // Any failure while enabling the menu is printed and ignored, leaving the fragment without
      // options.
      setHasOptionsMenu(true);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(getMenuResId(), menu);

    MenuItem item = menu.findItem(R.id.menu_buy_pro);
    if (item != null) {
      // The buy-pro item shows only while ads are active.
      if (!AdUtil.hasAd())
        item.setVisible(false);
    }

    item = menu.findItem(R.id.menu_search);
    if (item != null) {
      mSearchView = (SearchView) MenuItemCompat.getActionView(item);
      if (mSearchView != null) {
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextSubmit(String newText) {
            // do nothing

            return false;
          }

          @Override
          public boolean onQueryTextChange(String newText) {
            // Each text change goes straight to the hook; returning true marks it handled.
            onSearchQueryTextChange(newText);
            return true;
          }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
          @Override
          public boolean onClose() {
            // Hides the keyboard before telling subclasses that the search closed.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            onSearchClose();
            return false;
          }
        });
      }
    }
  }

  protected void onSearchQueryTextChange(String newText) {
    //Do nothing
  }

  protected void onSearchClose() {
    //Do nothing
  }

  protected int getMenuResId() {
    return R.menu.menu_appman_system;
  }

  private SearchView mSearchView;


  /**
   * Hook for sort items; the onSortBy methods below pass ids 0 to 4.
   */
  protected void setSorter(int sort) {
    //Do nothing

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items handled here earn an interstitial point and return true; all others go to
    // onMenuItemClick.
    int itemId = item.getItemId();
    if (itemId == R.id.menu_buy_pro) {
      Analytics.sendMainAction(getActivity(), "Buy Pro", "main menu");
      Intents.startMarketAppActivity(getActivity(), getString(R.string.pro_package));
    } else if (itemId == R.id.menu_setting) {
      Intent intent = new Intent(getActivity(), Settings.class);
      startActivity(intent);
    } else if (itemId == R.id.menu_store) {
      Analytics.sendMainAction(getActivity(), "Open store", "main menu");
      Intents.openMivaVanStore(getActivity());
    } else if (itemId == R.id.menu_social) {
      // The social item opens the same store page as the store item, without an analytics event.
      Intents.openMivaVanStore(getContext());
    } else if (itemId == R.id.menu_defrost_all) {
      Analytics.sendMainAction(getActivity(), "Defrost all", "toolbox");
      defrostAlls();
    } else
      return onMenuItemClick(item);
    AdUtil.increasePoint(getActivity(), "KEY_INTERSTITIAL");
    return true;
  }


  private void defrostAlls() {
    // With ads active, the go-pro dialog replaces defrosting.
    if (AdUtil.hasAd()) {
      DialogUtil.createGoProDialog(getActivity(), getString(R.string.pro_package)).show();
      return;
    }
    defrostAll();

  }

  /**
   * Runs CmdUtil.enableAllThenReboot; any throwable becomes a failure toast.
   */
  protected void onDefrostAll(Context context) {
    try {
      CmdUtil c = new CmdUtil(context);
      c.enableAllThenReboot();
    } catch (Throwable e) {
      Toast.makeText(context, R.string.defrost_alls_failed, Toast.LENGTH_LONG).show();
    }
  }

  private void defrostAll() {
    final Context context = getActivity();
    // Nothing is shown once the fragment has no activity, and the defrost runs only from the
    // positive button.
    if (context != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(R.string.defrost_alls_msg).setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          onDefrostAll(context);
        }
      }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });

      builder.create().show();
    }
  }

  /**
   * Returns true even for ids it does not handle, so every item that reaches it counts as
   * consumed.
   */
  public boolean onMenuItemClick(MenuItem item) {


    int itemId = item.getItemId();
    // The home item closes the whole activity.
    if (itemId == android.R.id.home) {
      getActivity().finish();
    } else if (itemId == R.id.menu_sort_by_name) {
      onSortByName();
    } else if (itemId == R.id.menu_sort_by_size) {
      onSortBySize();
    } else if (itemId == R.id.menu_sort_by_state) {
      onSortByState();
    } else if (itemId == R.id.menu_sort_by_install) {
      onSortByInstall();
    } else if (itemId == R.id.menu_sort_by_type) {
      onSortByType();
    }
    return true;
  }


  /**
   * Sorter ids: 0 name, 1 size, 2 state, 3 install, 4 type.
   */
  protected void onSortByName() {
    setSorter(0);
  }

  protected void onSortByType() {
    setSorter(4);
  }

  protected void onSortBySize() {
    setSorter(1);
  }

  protected void onSortByState() {
    setSorter(2);
  }

  protected void onSortByInstall() {
    setSorter(3);
  }
}

/*
 * Base list screen that shows apps from the shared AppLoader in a grid, keeps only those isTarget
 * accepts, sorts them by a persisted sorter id and heads them with a storage summary.
 * onViewCreated builds the adapter and registers the fragment as a loader listener.
 * onAppListLoaded fills the list and sorts it unless size order is chosen, and onAppLoaded then
 * sets the header and sorts again. Clicks remember the chosen app in selectedApp, and onResume and
 * the detail-screen result re-check it to drop or refresh its row.
 */
package com.mivavan.ru.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.yc;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mivavan.ru.AppDetail;
import com.mivavan.ru.AppLoader;
import com.mivavan.ru.fragment.adapter.AppAdapter;
import com.mivavan.ru.model.App;
import com.mivavan.ru.util.AdUtil;
import com.mivavan.ru.util.ItemDividerDecoration;
import com.mivavan.ru.util.Util;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.belrolia.free.R;

import org.dalritro.rootapps.activity.adapter.AppNameComparatorAZ;
import org.dalritro.rootapps.activity.adapter.AppSizeComparator90;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public abstract class AppFragment extends BaseFragment implements AppLoader.OnAppLoaderListener {

  private RecyclerView recyclerView;
  private FloatingActionButton fabView;
  protected AppLoader appLoader;
  protected AppAdapter adapter;
  private App selectedApp; // App need to refresh later

  /**
   * Counts detail-screen returns; showInterstitialFbAds loads an ad only on odd counts.
   */
  int count = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    return inflater.inflate(R.layout.app_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Context context = getContext();
    recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    fabView = (FloatingActionButton) view.findViewById(R.id.fab);

    appLoader = AppLoader.get(context);
    // Computed once per view; onAppLoaded shows it in the header next to the apps' total.
    totalStr = Util.getTotalSize(getContext(), Environment.getDataDirectory());
    adapter = new AppAdapter(context);
    int span = getContext().getResources().getInteger(R.integer.span);
    AppFragment.AppLayoutManager appLayoutManager = new AppFragment.AppLayoutManager(getContext(), span, adapter);

    recyclerView.setLayoutManager(appLayoutManager);

    recyclerView.addItemDecoration(new ItemDividerDecoration(context, span));

    adapter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleOnClick(v);

      }
    });
    adapter.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        handleOnLongClick(v);
        return false;
      }
    });
    adapter.setUserApp(isUserApp());
    setupFooter();
    recyclerView.setAdapter(adapter);
    // Registered last, after the adapter exists, so loader callbacks find it set; it is removed
    // again in onDestroyView.
    appLoader.addAppLoadListener(this);

    if (hasFab()) {
      fabView.setVisibility(View.VISIBLE);
      fabView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onFab();
        }
      });
    }

  }

  protected void onFab() {

  }

  protected boolean hasFab() {
    return false;
  }

  protected void setupFooter() {

  }


  protected boolean isUserApp() {
    return false;
  }


  private String totalStr;

  /**
   * Grid whose first and last adapter positions span the full width, as header and footer rows.
   * With span 3 and 10 items, positions 0 and 9 take 3 columns and positions 1 to 8 take 1 each.
   */
  public static class AppLayoutManager extends GridLayoutManager {

    public AppLayoutManager(Context context, final int spanCount, final AppAdapter adapter) {
      super(context, spanCount);
      setOrientation(VERTICAL);
      setSpanSizeLookup(new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
          if (position == 0 || adapter.getItemCount() - 1 == position) {
            return spanCount;
          }
          return 1;
        }
      });
    }

    /**
     * Any exception thrown during layout is printed and swallowed, so that layout pass is skipped
     * instead of crashing.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
      try {
        super.onLayoutChildren(recycler, state);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  private void handleOnClick(View v) {
    // Item views carry their App as the view tag; views without one are ignored.
    App app = (App) v.getTag();
    if (app != null) {
      selectedApp = app;
      if (v.getId() == R.id.action_uninstall) {//Do uninstall
        app.showUninstall(getContext(), true);
      } else {
        // When yc.c() is true the in-app detail screen opens, otherwise the App's own detail view
        // opens.
        if (yc.c()) {
          showDetails(app);
        } else {
          app.showAppDetail(getActivity());
        }
      }
      // Each handled click adds a point under the interstitial key.
      AdUtil.increasePoint(getActivity(), "KEY_INTERSTITIAL");
    }
  }

  private void handleOnLongClick(View v) {
    // A long click always opens the in-app detail screen, whatever yc.c() returns.
    App app = (App) v.getTag();
    if (app != null) {
      selectedApp = app;
      showDetails(app);
    }
  }

  /**
   * True once the fragment is detached or before the adapter exists; loader callbacks then return
   * early.
   */
  private boolean isInvalidAdapter() {
    return !isAdded() || adapter == null;
  }

  @Override
  public void onAppAdded(App app) {
    if (isInvalidAdapter()) {
      return;
    }
    if (isTarget(app)) {
      updateHeader();
      adapter.addItem(app);
    }
  }

  @Override
  public void onAppRemoved(App app) {
    if (isInvalidAdapter()) {
      return;
    }
    // Removal does not check isTarget, so the adapter receives every removed app.
    updateHeader();
    adapter.removeItem(app);
  }

  @Override
  public void onAppChanged(App app) {
    if (isInvalidAdapter()) {
      return;
    }
    // Passes whether the changed app still matches, and the adapter decides what happens to its
    // row.
    adapter.changeItem(app, isTarget(app));
  }

  private void updateHeader() {

  }

  @Override
  public void onAppListLoaded() {
    if (!isAdded())
      return;
    // Copies the loader's apps into a new list that holds only targets, then hands that list to
    // the adapter.
    Collection<App> apps = Collections.unmodifiableList(appLoader.getAllApps());
    ArrayList<App> list = new ArrayList<>();
    for (App a : apps) {
      if (isTarget(a))
        list.add(a);
    }
    adapter.addItems(list);
    // Sorter id 1 is size order, and that sort waits for onAppLoaded, which sorts again and fills
    // the header.
    if (getSorterId() != 1) {//If sort not by size, do it now
      applySorter();
    }
    // The header stays empty until onAppLoaded supplies the storage summary.
    adapter.setHeaderData("");
  }

  @Override
  public void onAppLoaded() {
    if (!isAdded())
      return;
    // The formatted total from getTotalAppSize and the data-partition size from onViewCreated fill
    // the storage_use_total string.
    String total = Formatter.formatFileSize(getActivity(), getTotalAppSize());
    String storageTotal = getString(R.string.storage_use_total, total, totalStr);
    adapter.setHeaderData(storageTotal);
    applySorter();
  }

  /**
   * Defaults to system apps only; subclasses that list other apps override it.
   */
  protected long getTotalAppSize() {
    return appLoader.getSystemAppStorageSize();

  }

  private void applySorter() {
    if (adapter != null) {
      adapter.sort(getSorter());
    }
  }

  abstract int getSorterId();
  abstract void setSorterId(int sorterId);

  /**
   * Maps sorter ids to comparators: 0 name, 1 size, 2 state, 3 install, and any other id,
   * including 4, system type.
   */
  private Comparator<App> getSorter() {
    Comparator<App> comparator;
    int sorterId = getSorterId();
    switch (sorterId) {
      case 0:
        comparator = new AppNameComparatorAZ();
        break;
      case 1:
        comparator = new AppSizeComparator90();
        break;
      case 2:
        comparator = new App.AppStateComparatorM();
        break;
      case 3:
        comparator = new App.AppInstallComparator90();
        break;
      default:
        comparator = new App.SystemTypeComparator();
        break;
    }
    return comparator;
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    appLoader.removeAppLoadListener(this);
  }

  boolean isTarget(App app) {
    return app.isSystemApp();
  }

  protected void showDetails(App app) {
    Intent intent = new Intent(getActivity(), AppDetail.class);
    intent.putExtra("extra_pkg", app.getPackage());
    startActivityForResult(intent, 1);
  }

  @Override
  protected void onSearchQueryTextChange(String query) {
    if (adapter != null) {
      adapter.setFilter(query);
    }
  }

  @Override
  protected void onSearchClose() {
    super.onSearchClose();
    if (adapter != null) {
      adapter.setFilter(null);
    }
  }

  @Override
  protected int getMenuResId() {
    return R.menu.menu_appman_system;
  }

  /**
   * Starts at Integer.MIN_VALUE so the first setSorter call always applies, since no sorter id
   * equals it.
   */
  int currentSorter = Integer.MIN_VALUE;

  @Override
  protected void setSorter(int sorter) {
    // Choosing the same sorter again skips the menu update, the preference write and the re-sort.
    if (sorter != currentSorter) {//No dup
      currentSorter = sorter;
      setMenuChecked(sorter);
      setSorterId(sorter);
      applySorter();
    }
  }

  /**
   * Indexed by sorter id, matching getSorter and the onSortBy methods in BaseFragment.
   */
  MenuItem[] menuItems = new MenuItem[5];


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    menuItems[0] = menu.findItem(R.id.menu_sort_by_name);
    menuItems[1] = menu.findItem(R.id.menu_sort_by_size);
    menuItems[2] = menu.findItem(R.id.menu_sort_by_state);
    menuItems[3] = menu.findItem(R.id.menu_sort_by_install);
    menuItems[4] = menu.findItem(R.id.menu_sort_by_type);
  }

  private void setMenuChecked(int sorter) {
    // Ignores ids outside 0 to 4 and slots not filled yet, such as before onCreateOptionsMenu.
    if (sorter < 0 || menuItems == null || menuItems.length <= sorter)
      return;
    MenuItem menuItem = menuItems[sorter];
    if (menuItem != null)
      menuItem.setChecked(true);

  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    setMenuChecked(getSorterId());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode){
      // Request code 1 is the detail screen started by showDetails.
      case 1:
        onAppDetailResult(resultCode, data);
        getAppManager().displayInterstitial();
        showInterstitialFbAds();
        break;
    }

  }

  private void showInterstitialFbAds(){
    count++;
    // Loads an ad on the 1st, 3rd, 5th and each later odd call, and shows it as soon as it loads.
    if(count % 2 != 0) {
      final InterstitialAd interstitialAd = new InterstitialAd(getActivity(),
              "YOUR_FB_PLACEMENT_ID");

      interstitialAd.setAdListener(new InterstitialAdListener() {

        @Override
        public void onError(Ad ad, AdError adError) {
        }

        @Override
        public void onAdLoaded(Ad ad) {
          interstitialAd.show();
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
        }
      });

      interstitialAd.loadAd();
    }
  }

  private void onAppDetailResult(int resultCode, Intent data) {
    // The selected app may have been uninstalled or changed on the detail screen, so its row is
    // checked again first.
    maybeRemoveApp(selectedApp);
    boolean needFinish = data != null && data.getBooleanExtra("extra_stop", false);//Check for stop result
    if (needFinish) {
      if (getActivity() != null) {
        getActivity().finish();
      }
    }

  }

  @Override
  public void onResume() {
    super.onResume();
    // Checks the last selected app again on every resume, so changes made outside this screen
    // update its row.
    maybeRemoveApp(selectedApp);
    App app = selectedApp;
    // An uninstall still pending is offered again, this time with false as the second argument.
    if (app != null && app.isPendingUninstall) {
      app.showUninstall(getContext(), false);
    }

  }

  /**
   * Removes the row when the App reports it should go, otherwise refreshes it; null does nothing.
   */
  public void maybeRemoveApp(App app) {
    if (app != null) {
      if (app.shouldBeRemove(getActivity())) {
        onAppRemoved(app);
      } else
        onAppChanged(app);
    }
  }

}

/*
 * Lists every app, system and user alike, and reports their combined storage. The chosen sorter id
 * is stored in preferences under the class's simple name and defaults to 0, sort by name.
 */
package com.mivavan.ru.fragment;

import com.mivavan.ru.model.App;
import com.mivavan.ru.util.PrefUtils;
import com.belrolia.free.R;

public class AllAppsFragment extends AppFragment {

  @Override
  protected int getMenuResId() {
    return R.menu.menu_appman_userapp;
  }

  @Override
  boolean isTarget(App app) {
    return true;
  }
  @Override
  protected long getTotalAppSize() {
    return appLoader.getSystemAppStorageSize() + appLoader.getUserAppStorageSize();
  }
  @Override
  int getSorterId() {
    return PrefUtils.getInt(getContext(), getClass().getSimpleName(), 0);
  }

  @Override
  void setSorterId(int id) {
    PrefUtils.setInt(getContext(), getClass().getSimpleName(), id);
  }
}

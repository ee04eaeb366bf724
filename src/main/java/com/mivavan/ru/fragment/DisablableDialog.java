/*
 * Dialog that lists the installed apps reporting isDisablable(), with a search box that filters
 * the list. onViewCreated builds the grid adapter and registers with the shared AppLoader; when
 * the loader reports its full list, the disablable apps are copied into the adapter. Tapping an
 * app remembers it and opens its detail screen. When the dialog resumes, that app's state is
 * re-read and it is removed from the list if it is no longer disablable. The loader listener is
 * removed again in onDestroyView.
 */
package com.mivavan.ru.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivavan.ru.AppLoader;
import com.mivavan.ru.fragment.adapter.AppAdapter;
import com.mivavan.ru.model.App;
import com.mivavan.ru.util.ItemDividerDecoration;
import com.belrolia.free.R;

import java.util.ArrayList;

/**
 * Dialog listing the apps that can be disabled.
 */
public class DisablableDialog extends DialogFragment implements AppLoader.OnAppLoaderListener {

    private AppLoader appLoader;
    private AppAdapter adapter;
    private EditText editText;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * The app whose detail screen was opened from here; onResume uses it once and then clears it.
     */
    private App selectedApp = null;

    public DisablableDialog() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.disablable_app_dialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        editText = (EditText) view.findViewById(R.id.search);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        appLoader = AppLoader.get(context);
        adapter = new AppAdapter(context);
        // The same span count feeds both the layout manager and the divider decoration, so the
        // dividers line up with the grid columns.
        int span = getContext().getResources().getInteger(R.integer.span);
        AppFragment.AppLayoutManager lm = new AppFragment.AppLayoutManager(getContext(), span, adapter);
        recyclerView.setLayoutManager(lm);
        recyclerView.addItemDecoration(new ItemDividerDecoration(context, span));
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleOnClick(v);
            }
        });
        adapter.setHasHeader(false);
        adapter.setUserApp(false);
        recyclerView.setAdapter(adapter);
        // The listener is registered only after the adapter is attached, so onAppListLoaded always
        // has an adapter to fill.
        appLoader.addAppLoadListener(this);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Each change passes the whole current text to the adapter, so the filter always
                // matches what is in the box.
                adapter.setFilter(s);
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
    }

    /**
     * Pairs with addAppLoadListener in onViewCreated, so the loader lets go of a dismissed dialog.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        appLoader.removeAppLoadListener(this);
    }

    private void handleOnClick(View v) {
        // The clicked view's tag carries its App. Views without one are ignored.
        App app = (App) v.getTag();
        if (app != null) {
            selectedApp = app;
            app.showAppDetail(context);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (selectedApp != null && context != null) {
            PackageManager pm = context.getPackageManager();
            // The package is refreshed first, then the state and the core-app flag, because
            // isDisablable below reads the result of these calls.
            selectedApp.updatePackage(context);
            selectedApp.updateState(pm);
            selectedApp.resolveCoreApp(pm);
            if (!selectedApp.isDisablable()) {
                adapter.removeItem(selectedApp);
            }
            // Cleared so that later resumes without a new tap do not re-check the same app.
            selectedApp = null;
        }
    }

    @Override
    public void onAppListLoaded() {
        // The loader may report after the dialog has left its activity. In that case the result is
        // ignored.
        if(isAdded()) {
            ArrayList<App> apps = new ArrayList<>();
            // This is the loader's own list, not a copy, so the filtering loop holds that list's
            // monitor while it reads.
            ArrayList<App> allApps = appLoader.getAllApps();// get reference
            synchronized (allApps) {
                for (App app : allApps) {
                    if (app.isDisablable())
                        apps.add(app);
                }
            }
            adapter.addItems(apps);
        }
    }

    /**
     * The per-app loader events are ignored. The list changes only through the full load and
     * through removals in onResume.
     */
    @Override
    public void onAppLoaded() {

    }

    @Override
    public void onAppAdded(final App app) {

    }

    @Override
    public void onAppChanged(final App app) {

    }

    @Override
    public void onAppRemoved(final App app) {

    }
}

/*
 * Lists the APK files that AppLoader finds in a filterable, sortable list under a header row, and
 * lets the user install them, open them in the store, run a system-install action on them, or
 * delete them. AppLoader pushes files through the OnApkLoaderListener callbacks into ApkAdapter.
 * The adapter keeps every item it receives in one list and the filtered, sorted view in another.
 * Row taps store selectedItem and open a context menu that acts on it. Check boxes set isChecked
 * on the items and keep mSelectedSize as the byte total that enables the delete button. Deletes
 * and bulk selections run as AsyncTaskCompat tasks and refresh the list from their progress
 * callbacks.
 */
package com.mivavan.ru.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.yc;
import android.support.v7.yf;
import android.support.v7.yh;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.ru.AppLoader;
import com.mivavan.ru.AppLoader.OnApkLoaderListener;
import com.mivavan.ru.model.ApkFileItem;
import com.mivavan.ru.util.AdUtil;
import com.mivavan.ru.util.Analytics;
import com.mivavan.ru.util.AsyncTaskCompat;
import com.mivavan.ru.util.DialogUtil;
import com.mivavan.ru.util.Intents;
import com.mivavan.ru.util.ItemDividerDecoration;
import com.mivavan.ru.util.Logging;
import com.mivavan.ru.util.PrefUtils;
import com.mivavan.ru.util.Util;
import com.belrolia.free.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * Acts as the delete button's click handler and as AppLoader's listener; it is registered in
 * onViewCreated and removed in onDestroyView.
 */
public class InstallerFragment extends BaseFragment implements OnClickListener, OnApkLoaderListener {

    /**
     * Enabled only while mSelectedSize is above zero; see setButtonEnabled.
     */
    private Button mButtonDelete;

    /**
     * Formatted total size of external storage, computed once in onViewCreated and shown after the
     * used amount in the header's second line.
     */
    private String totalStr;

    Context context;
    private RecyclerView recyclerView;
    private ApkAdapter adapter;
    /**
     * Item of the last tapped row; onCreateContextMenu and onContextItemSelected both act on it,
     * so it must be set before the menu opens.
     */
    private ApkFileItem selectedItem;
    private AppLoader mAppLoader;

    /**
     * Running sum in bytes of the sizes of checked items. For example, checking a 3 MB and a 2 MB
     * file gives 5 MB; unchecking the 3 MB file leaves 2 MB, so the button stays enabled.
     */
    long mSelectedSize = 0;

    @Override
    protected int getMenuResId() {
        return R.menu.menu_appman_installer_option;
    }

    @Override
    protected void onSearchQueryTextChange(String text) {
        // The adapter exists only after onViewCreated, so search events that come earlier are
        // ignored.
        if (adapter != null) {
            adapter.setFilter(text);
        }
    }

    @Override
    protected void onSearchClose() {
        super.onSearchClose();
        if (adapter != null) {
            // A null filter makes every item match again, so closing search shows the full list.
            adapter.setFilter(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Check state lives on AppLoader's items rather than on the views, so it is cleared here
        // before the view goes away.
        selecteNone();
        // Stops the loader from calling back into a fragment whose list no longer exists.
        mAppLoader.removeApkLoadListener(this);
    }

    @Override
    public void onApkAdded(ApkFileItem apkFileItem) {
        // Single-item changes go straight to the adapter, which decides from the current filter
        // whether the item becomes visible.
        if (adapter != null) {
            adapter.addItem(apkFileItem);
        }
    }

    @Override
    public void onApkRemoved(ApkFileItem apkFileItem) {
        if (adapter != null) {
            adapter.removeItem(apkFileItem);
        }
    }

    @Override
    public void onApkChanged(ApkFileItem apkFileItem) {
        if (adapter != null) {
            adapter.changeItem(apkFileItem);
        }
    }

    @Override
    public void onApkLoaded() {
        Logging.enter("apk");
        // The header's second line pairs the loader's backup storage use with the total computed
        // in onViewCreated.
        String storage = Formatter.formatFileSize(getActivity(), mAppLoader.getBackupAppStorageSize());
        // Counts every loaded file, not only those that pass the current filter.
        String line1 = getString(R.string.apk_, mAppLoader.getApks().size());
        String line2 = getString(R.string.storage_use_total, storage, totalStr);
        adapter.setHeaderData(line1, line2);
        // addItems rebuilds the visible list from the unsorted full list, so the sort below has to
        // run after it.
        adapter.addItems(mAppLoader.getApks());
        // The sort kept from the last choice orders the loaded files.
        applySorter();
    }

    /**
     * Base holder with empty bind overloads so the adapter can call either form on any holder;
     * each subclass overrides only the one it uses.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(ApkFileItem item) {
        }

        public void bind(String line1, String line2) {
        }
    }

    class HeaderViewHolder extends ItemViewHolder {
        private final TextView text1;
        private final TextView text2;
        private final View progress;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            text1 = (TextView) itemView.findViewById(R.id.text1);
            text2 = (TextView) itemView.findViewById(android.support.v4.R.id.text2);
            progress = itemView.findViewById(R.id.progress);
        }

        public void bind(String line1, String line2) {
            // While either line is empty, including the null values before onApkLoaded sets them,
            // the spinner shows that loading is still going on.
            if (TextUtils.isEmpty(line1) || TextUtils.isEmpty(line2)) {
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
            text1.setText(line1);
            text2.setText(line2);
        }
    }

    /**
     * The click and check listeners are attached once per holder. bind swaps tags, so the
     * listeners always find the item currently shown through getTag().
     */
    class ApkViewHolder extends ItemViewHolder {
        private final ImageView mIcon;
        private final TextView mName;
        private final CheckBox mCheck;
        private final TextView mSize;
        private final TextView mState;

        public ApkViewHolder(View view) {
            super(view);
            mIcon = (ImageView) view.findViewById(R.id.item_icon);
            mName = (TextView) view.findViewById(R.id.item_name);
            mCheck = (CheckBox) view.findViewById(R.id.check);
            mSize = (TextView) view.findViewById(R.id.item_size);
            mState = (TextView) view.findViewById(R.id.item_state);

            // Inside this holder, onClickListener refers to the fragment's field, so a row tap
            // goes to handleOnClick.
            view.setOnClickListener(onClickListener);
            mCheck.setOnCheckedChangeListener(onCheckedChangeListener);

            // Lets the row's showContextMenu call reach this fragment's onCreateContextMenu.
            registerForContextMenu(view);
        }

        @Override
        public void bind(ApkFileItem apk) {
            // handleOnClick reads the row's tag and handleOnCheckedChanged reads the box's tag, so
            // both must point at the item being bound.
            itemView.setTag(apk);
            mCheck.setTag(apk);

            if (apk.getIcon() == null) {
                this.mIcon.setImageResource(R.drawable.ic_app);
            } else {
                this.mIcon.setImageDrawable(apk.getIcon());
            }
            this.mName.setText(apk.getName());
            this.mSize.setText(Formatter.formatFileSize(context, apk.getSize()));
            this.mSize.setTag(apk);
            this.mCheck.setTag(apk);
            // The listener is off while the box shows the item's state, so only a tap changes the
            // selection.
            this.mCheck.setOnCheckedChangeListener(null);
            this.mCheck.setChecked(apk.isChecked);
            this.mCheck.setOnCheckedChangeListener(onCheckedChangeListener);
            // States 1 to 4 choose the label and color; any other value leaves the text and color
            // from the previous bind unchanged.
            switch (apk.getState()) {
                case 1:
                    mState.setText(R.string.apk_file_state_older);
                    mState.setTextColor(context.getResources().getColor(
                            R.color.apk_file_state_older));
                    break;
                case 2:
                    mState.setText(R.string.apk_file_state_current);
                    mState.setTextColor(context.getResources().getColor(
                            R.color.apk_file_state_current));
                    break;
                case 3:
                    mState.setText(R.string.apk_file_state_newer);
                    mState.setTextColor(context.getResources().getColor(
                            R.color.apk_file_state_newer));
                    break;
                case 4:
                    mState.setText(R.string.apk_file_state_not_install);
                    mState.setTextColor(context.getResources().getColor(
                            R.color.apk_file_state_not_install));
                    break;
            }
        }
    }

    // Adapter position 0 is the header row; data items start at position 1.
    class ApkAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        /**
         * A null or empty filter matches every item.
         */
        private String filter = null;
        /**
         * Guards original and data during item additions, removals, sorting and filtering.
         */
        private final Object lock = new Object();
        private boolean userApp = false;
        /**
         * original holds every item received; data holds the matching subset in display order, and
         * adapter position equals its data index plus one.
         */
        private final ArrayList<ApkFileItem> original = new ArrayList<>();
        private final ArrayList<ApkFileItem> data = new ArrayList<>();
        protected LayoutInflater inflater;
        View.OnClickListener onClickListener;

        public ApkAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        public void addItem(ApkFileItem item) {
            synchronized (lock) {
                original.add(item);
                if (isMatched(item)) {
                    data.add(item);
                    // After the add, the count is data.size() plus one, so the new last position
                    // is the item's index plus one for the header. For example, with 4 items
                    // before, the new item sits at index 4 and position 5.
                    notifyItemInserted(getItemCount() - 1);
                }
            }
        }

        /**
         * Matching is case-sensitive on toString: the whole string is checked for the filter
         * first, then each space-separated word is checked for starting with it. For example,
         * "Cam" matches a toString containing "Camera", but "cam" does not.
         */
        private boolean isMatched(ApkFileItem a) {
            boolean isMatched = false;
            if (a != null) {
                if (TextUtils.isEmpty(filter)) {
                    isMatched = true;
                } else {
                    String str = a.toString();
                    if (str.contains(filter)) {
                        isMatched = true;
                    } else {
                        String[] parts = str.split(" ");
                        for (String part : parts) {
                            if (part.startsWith(filter)) {
                                isMatched = true;
                                break;
                            }
                        }
                    }
                }
            }
            return isMatched;
        }

        /**
         * Adds everything to the full list and then rebuilds data from it, so the visible list
         * follows original order and not the current sort.
         */
        public void addItems(ArrayList<ApkFileItem> items) {
            original.addAll(items);
            applyFilter();
            notifyDataSetChanged();
        }

        public void changeItem(ApkFileItem item) {
            synchronized (lock) {
                // indexOf relies on ApkFileItem's equals; the position is shifted by one for the
                // header row.
                final int index = data.indexOf(item);
                if (index >= 0) {
                    notifyItemChanged(index + 1);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The extra slot is the header, so an empty list still has one row.
            return data.size() + 1;
        }

        @Override
        public int getItemViewType(final int position) {
            // Position 0 is always the header; userApp is never changed from false here, so every
            // other row uses ITEM_SYS_APP, and both non-header types build an ApkViewHolder
            // anyway.
            return position == 0 ? ITEM_HEADER : userApp ? ITEM_USER_APP : ITEM_SYS_APP;
        }
        private static final int ITEM_HEADER = 0;
        private static final int ITEM_SYS_APP = 1;
        private static final int ITEM_USER_APP = 2;

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == ITEM_HEADER ? new HeaderViewHolder(
                    inflater.inflate(R.layout.item_header_info, parent, false))
                    : new ApkViewHolder(inflater.inflate(R.layout.item_installer, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            if (position == 0) {
                // The header gets its two strings; other rows read data at position minus one.
                holder.bind(headerLine1, headerLine2);
            } else {
                holder.bind(data.get(position - 1));
            }
        }

        String headerLine1, headerLine2;

        public void setHeaderData(String line1, String line2) {
            this.headerLine1 = line1;
            this.headerLine2 = line2;
            // Only the header row is redrawn.
            notifyItemChanged(0);
        }

        public void removeItem(ApkFileItem apkFileItem) {
            synchronized (lock) {
                // The item is removed from both lists, but only a visible item's removal needs a
                // row notification.
                original.remove(apkFileItem);
                final int ix = data.indexOf(apkFileItem);
                if (ix >= 0) {
                    data.remove(ix);
                    notifyItemRemoved(ix + 1);
                }
            }
        }

        public void sort(Comparator<ApkFileItem> comparator) {
            synchronized (lock) {
                try {
                    // Only the visible list is sorted, so the next applyFilter brings back the
                    // order of original. An exception from the comparator is swallowed, and then
                    // no refresh is sent.
                    Collections.sort(data, comparator);
                    notifyDataSetChanged();
                } catch (Throwable e) {
                }
            }
        }

        public void setFilter(String filter) {
            this.filter = filter;
            // The visible list is rebuilt from the full list, so any earlier sort is lost until
            // applySorter runs again.
            applyFilter();
            notifyDataSetChanged();
        }

        private void applyFilter() {
            synchronized (lock) {
                // With no filter, data becomes a full copy of original in insertion order.
                if (TextUtils.isEmpty(filter)) {
                    data.clear();
                    data.addAll(original);
                } else {
                    data.clear();
                    for (ApkFileItem item : original) {
                        if (isMatched(item)) {
                            data.add(item);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // A full rebind on return picks up any changes made to item fields while the fragment
            // was paused.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_installer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stored for view binding, resource lookups and task callbacks that run later.
        context = getContext();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new ItemDividerDecoration(context, LinearLayoutManager.VERTICAL));
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        mButtonDelete = (Button) view.findViewById(R.id.action_delete);
        mButtonDelete.setOnClickListener(this);

        mAppLoader = AppLoader.get(getActivity());

        totalStr = Util
                .getTotalSize(context, Environment.getExternalStorageDirectory());

        adapter = new ApkAdapter(context);
        // Row views use the fragment's own onClickListener field; both paths end in handleOnClick.
        adapter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOnClick(v);
            }
        });
        recyclerView.setAdapter(adapter);
        // Registered before loadApk is called, so the callbacks from this load reach the fragment.
        mAppLoader.addApkLoadListener(this);

        // Files are loaded only once read access to external storage is granted, either right away
        // or after the permission request returns.
        if (ActivityCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PREMISSION_REQUEST_CODE);
        } else {
            mAppLoader.loadApk();
        }
    }

    private static final int PREMISSION_REQUEST_CODE = 101;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Re-checks the actual permission instead of reading grantResults or the request code. If
        // access is denied nothing loads, and the header keeps its spinner.
        if (ActivityCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            mAppLoader.loadApk();
        }
    }

    private void handleOnClick(View v) {
        // The tag set in ApkViewHolder.bind supplies the item, and it is stored before the menu is
        // built because onCreateContextMenu reads it.
        selectedItem = (ApkFileItem) v.getTag();
        v.showContextMenu();
    }

    OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            handleOnClick(v);
        }
    };

    OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            handleOnCheckedChanged(buttonView, isChecked);
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(R.menu.menu_appman_installer, menu);

        // With no stored item, the menu still opens but without a title or icon.
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.getName());
            Drawable icon = selectedItem.getIcon();

            menu.setHeaderIcon(icon);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // With no item stored, the selection is not handled here.
        if (selectedItem == null) {
            return false;
        }

        final int id = item.getItemId();

        // Each action records an analytics event; the system-install and delete actions send it
        // before acting, the others after.
        if (id == R.id.menu_install) {
            onInstall(selectedItem);
            Analytics.sendInstallerAction(getActivity(), "Install");
        } else if (id == R.id.menu_market_install) {
            onInstallMarket(selectedItem);
            Analytics.sendInstallerAction(getActivity(), "Install Market");
        } else if (id == R.id.menu_sys_install) {
            Analytics.sendInstallerAction(getActivity(), "Install as sys");
            startSysInstallIntent(selectedItem);
        } else if (id == R.id.menu_delete) {
            Analytics.sendInstallerAction(getActivity(), "Delete");
            onDelete(selectedItem);
        }
        return super.onContextItemSelected(item);
    }

    private void onDelete(ApkFileItem apkFileItem) {
        // A single delete goes through the same task as a bulk delete, so the list and size upkeep
        // match.
        new ApkFileTask().executeParalel(apkFileItem);
    }

    protected void deleteSelectedFiles(ArrayList<ApkFileItem> files) {
        // Converted to an array to fit the task's varargs parameter.
        ApkFileItem[] temp = files.toArray(new ApkFileItem[0]);
        new ApkFileTask().executeParalel(temp);
    }

    class ApkFileTask extends AsyncTaskCompat<ApkFileItem, ApkFileItem, Integer> {

        @Override
        protected Integer doInBackground(ApkFileItem... params) {
            int d = 0;
            for (ApkFileItem cur : params) {
                if (cur.getFile().delete()) {
                    publishProgress(cur);
                    d++;
                }
            }
            return d;
        }

        @Override
        protected void onProgressUpdate(ApkFileItem... values) {
            // Progress that arrives after the fragment is detached is dropped, since it would
            // touch the view and the context.
            if (!isAdded()) {
                return;
            }

            try {
                ApkFileItem cur = values[0];
                // Asks the loader to drop the deleted file from its list.
                AppLoader.get(context).removeApkFile(cur);
                // A deleted checked file no longer counts toward the selection, which keeps the
                // delete button's state consistent.
                if (cur.isChecked) {
                    mSelectedSize -= cur.getSize();
                }

                notifyDataChanged();
            } catch (Throwable e) {

            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (!isAdded()) {
                return;
            }
            // Reports how many files were actually deleted, which may be fewer than were
            // requested.
            Toast.makeText(context, getString(R.string.file_deleted_, result), Toast.LENGTH_SHORT).show();
        }

    }

    protected void showRebootDialog() {
        RebootDialogFragment.showRebootDialog(getFragmentManager());
    }

    private void onInstall(ApkFileItem apkFileItem) {
        Intents.startInstallIntent(getActivity(), apkFileItem.getFile());
    }

    private void onInstallMarket(ApkFileItem apkFileItem) {
        // While AdUtil.hasAd() is true, a go-pro dialog opens instead of the store;
        // startSysInstallIntent uses the same gate.
        if (AdUtil.hasAd()) {
            Dialog d = DialogUtil.createGoProDialog(getActivity(),
                    getString(R.string.pro_package));
            d.show();
            return;
        }
        Intents.startMarketAppActivity(getActivity(), apkFileItem.getPkg());
    }

    private void handleOnCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logging.enter(isChecked);
        ApkFileItem app = (ApkFileItem) buttonView.getTag();
        app.isChecked = isChecked;
        // Adds or subtracts the item's size depending on the new state. Because bind detaches this
        // listener while it sets the box, only user taps get here, so each size is counted at most
        // once per tap.
        mSelectedSize += isChecked ? app.getSize() : -app.getSize();
        setButtonEnabled();
    }

    private void setButtonEnabled() {
        mButtonDelete.setEnabled(mSelectedSize > 0);
    }

    @Override
    public void onClick(View v) {
        // Checked items are collected from AppLoader's full list, not the filtered adapter list,
        // so checked files hidden by a search are deleted too.
        if (v.getId() == R.id.action_delete) {
            final ArrayList<ApkFileItem> selectedItems = new ArrayList<ApkFileItem>();
            ApkFileItem cur;
            for (int i = 0; i < mAppLoader.getApks().size(); i++) {
                cur = mAppLoader.getApks().get(i);
                if (cur.isChecked) {
                    selectedItems.add(cur);
                }
            }
            if (selectedItems.size() == 0) {
                Toast.makeText(getActivity(), R.string.no_item_selected, Toast.LENGTH_SHORT).show();
            } else {
                // The files are deleted only after the dialog's OK; cancelling leaves every item
                // checked.
                DeleteApkDialogFragment.show(getFragmentManager(), selectedItems, new DeleteApkDialogFragment.Callback() {

                    @Override
                    public void onOK() {
                        deleteSelectedFiles(selectedItems);
                    }
                });
            }

            // Runs on every tap of the delete button, whether or not anything was selected or
            // confirmed.
            AdUtil.increasePoint(getActivity(), "KEY_INTERSTITIAL", 3);
        }
    }

    @Override
    protected void setSorter(int id) {
        // The choice is stored so that onApkLoaded sorts later loads the same way.
        PrefUtils.setInt(getActivity(), R.string.key_sort_apk, id);
        applySorter();
    }

    private Comparator<ApkFileItem> getSorter() {
        // 0 sorts by name A to Z, 1 by size from largest, and 2 by state from highest; an unset or
        // unknown value falls back to sorting by name.
        switch (PrefUtils.getInt(getActivity(), R.string.key_sort_apk,
                0)) {
            case 0:
                return new NameComparatorAz();
            case 1:
                return new SizeComparator90();
            case 2:
                return new StateComparatorP();
        }
        return new NameComparatorAz();
    }

    class NameComparatorAz implements Comparator<ApkFileItem> {

        @Override
        public int compare(ApkFileItem lhs, ApkFileItem rhs) {
            // Null items or a null left name compare as equal, so their order is left to the
            // sort's stability.
            if (lhs == null || rhs == null || lhs.getName() == null) {
                return 0;
            }

            // The comparison ignores case, so "alpha" sorts before "Beta".
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }

    class SizeComparator90 implements Comparator<ApkFileItem> {

        @Override
        public int compare(ApkFileItem lhs, ApkFileItem rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }

            long s1 = lhs.getSize();
            long s2 = rhs.getSize();
            // Reversed, so larger files come first.
            return Long.valueOf(s2).compareTo(s1);
        }
    }

    class StateComparatorP implements Comparator<ApkFileItem> {

        @Override
        public int compare(ApkFileItem lhs, ApkFileItem rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }

            int s1 = lhs.getState();
            int s2 = rhs.getState();
            // Descending by state, so state 4 rows come before state 1 rows. The states are small
            // codes, so the subtraction cannot overflow.
            return s2 - s1;
        }
    }

    private void applySorter() {
        if (adapter != null) {
            adapter.sort(getSorter());
        }
    }

    private void startSysInstallIntent(final ApkFileItem apkFileItem) {
        if (AdUtil.hasAd()) {
            Dialog d = DialogUtil.createGoProDialog(getActivity(),
                    getString(R.string.pro_package));
            d.show();
            return;
        }
        // Shows a progress dialog, does the work in the background, and returns a string resource
        // id that onPostExecute shows as a toast.
        AsyncTaskCompat<Void, Void, Integer> asyncTask = new AsyncTaskCompat<Void, Void, Integer>() {

            private ProgressDialog dialog;

            @Override
            protected Integer doInBackground(Void... params) {
                // Starts as success, and each failing path below overwrites it.
                int sysInstSuccess = R.string.sys_install_succcess;
                // When yc.c() returns false, nothing else is tried and the result is su_error.
                if (yc.c()) {
                    final String apkSrcPath = apkFileItem.getFile().getAbsolutePath();
                    File file = new File(apkSrcPath);
                    if (!yc.a(apkSrcPath)) {
                        sysInstSuccess = R.string.apk_file_not_found;
                    } else {
                        String apkDstPath;
                        // The destination keeps the source file name under /system/priv-app/ when
                        // yc.a returns true for that folder, and under /system/app/ otherwise. For
                        // example, demo.apk goes to /system/priv-app/demo.apk.
                        if (yc.a("/system/priv-app/")) {
                            apkDstPath = "/system/priv-app/" + file.getName();
                        } else {
                            apkDstPath = "/system/app/" + file.getName();
                        }

                        try {
                            boolean isSuccess = true;
                            // Using &= keeps the flag false once any step returns false; the chmod
                            // step's outcome does not feed into it.
                            isSuccess &= yc.a(apkSrcPath, apkDstPath, true, true);
                            isSuccess &= yc.a("/system/", "rw");
                            // quote the path so the shell treats the file name literally
                            String command = "chmod 644 '" + apkDstPath.replace("'", "'\\''") + "'";
                            // For example, a path ending in it's.apk becomes 'it'\''s.apk' inside
                            // the command.
                            yh exec = new yh(0, new String[]{command});
                            yc.b(true).a(exec);
                            if (!isSuccess) {
                                sysInstSuccess = R.string.sys_install_fail;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            sysInstSuccess = R.string.sys_install_fail;
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                            sysInstSuccess = R.string.sys_install_fail;
                        } catch (yf e) {
                            e.printStackTrace();
                            sysInstSuccess = R.string.su_error;
                        }
                    }
                } else {
                    sysInstSuccess = R.string.su_error;
                }

                return sysInstSuccess;
            }

            @Override
            protected void onPostExecute(Integer result) {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // On success the message is formatted with the app name and the reboot dialog
                    // follows; any other id is shown as it is.
                    if (R.string.sys_install_succcess == result) {
                        Toast.makeText(context, getString(result, apkFileItem.getName()), Toast.LENGTH_LONG).show();
                        showRebootDialog();
                    } else {
                        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                    }
                } catch (Throwable e) {
                    Logging.error(e);
                }
            }

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(getActivity(), "",
                        getString(R.string.installing), true);
                dialog.show();
            }
        };
        asyncTask.executeParalel();
    }

    protected void notifyDataChanged() {
        // Rebinds every row and updates the delete button from mSelectedSize.
        adapter.notifyDataSetChanged();
        setButtonEnabled();
    }

    private void selecteNone() {
        // Clears the checks on the loader's items, which back every row, and then redraws.
        for (ApkFileItem item : mAppLoader.getApks()) {
            item.isChecked = false;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Both bulk selections add to the existing checks; neither one clears anything first.
        if (id == R.id.menu_select_redundant) {
            selectRedundantApks();
        } else if (id == R.id.menu_select_old) {
            selectOldApks();
        }
        return super.onMenuItemClick(item);
    }

    private void selectRedundantApks() {
        new AsyncTaskCompat<Void, ApkFileItem, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, ApkFileItem> map = new HashMap<String, ApkFileItem>();

                mSelectedSize = 0;
                final ArrayList<ApkFileItem> apks = mAppLoader.getApks();
                for (final ApkFileItem apk : apks) {
                    // The key joins the package and version code, and the first file seen for each
                    // key stays unchecked. For example, three files for package a.b at version 5
                    // share the key a.b5, so the second and third get checked.
                    String key = apk.getPkg() + apk.versionCode;

                    if (map.containsKey(key)) {
                        apk.isChecked = true;
                        publishProgress(apk);
                    } else {
                        map.put(key, apk);
                    }

                    // mSelectedSize is reset above and rebuilt here from the checked items on the
                    // background thread. Items that were already checked before this call stay
                    // checked.
                    if (apk.isChecked) {
                        mSelectedSize += apk.getSize();
                    }
                }
                return null;
            }

            protected void onProgressUpdate(ApkFileItem... values) {
                // Called on the UI thread once for each newly checked item, refreshing rows and
                // the button as the scan proceeds.
                notifyDataChanged();
            }

        }.executeParalel();
    }

    private void selectOldApks() {
        new AsyncTaskCompat<Void, ApkFileItem, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                mSelectedSize = 0;
                final ArrayList<ApkFileItem> apks = mAppLoader.getApks();
                for (final ApkFileItem item : apks) {
                    // State 1 is the value that rows label with apk_file_state_older; those items
                    // are checked, and other items keep their current check.
                    if (item.getState() == 1) {
                        item.isChecked = true;
                        publishProgress(item);
                    }

                    if (item.isChecked) {
                        mSelectedSize += item.getSize();
                    }
                }
                return null;
            }

            protected void onProgressUpdate(ApkFileItem... values) {
                // Refreshes rows and the delete button for each item this scan checks.
                notifyDataChanged();
            }

        }.executeParalel();
    }
}

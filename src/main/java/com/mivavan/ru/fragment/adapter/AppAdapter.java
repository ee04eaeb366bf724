/*
 * RecyclerView adapter for App rows. Callers add, remove, change, sort or filter items. Each
 * change edits original and then edits or rebuilds data under lock, and sends the matching notify
 * call with positions shifted by the header offset. The view type comes only from the position:
 * the header first, the footer right after the last app row, and every row between uses one app
 * type chosen by userApp.
 */
package com.mivavan.ru.fragment.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrolia.free.R;
import com.mivavan.ru.model.App;
import com.mivavan.ru.util.PicassoUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The header row (position 0, unless dropped), one row per App, then the optional footer row.
 * original holds every item; data holds those matching filter, in display order. lock guards
 * both lists.
 */
public class AppAdapter extends RecyclerView.Adapter<AppAdapter.ItemViewHolder> {
    /**
     * Both app types inflate the same app row layout and holder.
     */
    private static final int ITEM_HEADER = 0;
    private static final int ITEM_SYS_APP = 1;
    private static final int ITEM_USER_APP = 2;
    private static final int ITEM_FOOTER = 3;

    private final Object lock = new Object();
    private final ArrayList<App> original = new ArrayList<>();
    private final ArrayList<App> data = new ArrayList<>();
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Null until setFilter is called; null and empty both let every app through.
     */
    private String filter = null;
    private boolean userApp = false;
    private boolean hasHeader = true;
    private String headerText;
    /**
     * Null means no footer row; any non-null string, even an empty one, adds a row.
     */
    private String footer;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;

    public AppAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    /**
     * This changes only the type that getItemViewType reports and sends no notify, so rows already
     * bound keep their old type until they are bound again.
     */
    public void setUserApp(boolean userApp) {
        this.userApp = userApp;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
        // Turning the header on or off shifts every row by one, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    public void setHeaderData(String text) {
        headerText = text;
        if (hasHeader) {
            // The header is always position 0, so only that row is refreshed; with no header
            // nothing is notified.
            notifyItemChanged(0);
        }
    }

    public void setFooter(String footer) {
        this.footer = footer;
        notifyDataSetChanged();
    }

    /**
     * Adapter position = data index + offset, e.g. data index 4 with a header is row 5.
     */
    private int offset() {
        return hasHeader ? 1 : 0;
    }

    /**
     * A null or empty filter matches every app; otherwise the name or package must contain it,
     * ignoring case.
     */
    private boolean isMatched(App app) {
        if (TextUtils.isEmpty(filter)) {
            return true;
        }
        String f = filter.toLowerCase(Locale.getDefault());
        // String.valueOf keeps a null name or package from throwing, and such a value is compared
        // as the text "null".
        return String.valueOf(app.getName()).toLowerCase(Locale.getDefault()).contains(f)
                || String.valueOf(app.getPackage()).toLowerCase(Locale.getDefault()).contains(f);
    }

    public void addItem(App app) {
        synchronized (lock) {
            original.add(app);
            if (isMatched(app)) {
                data.add(app);
                // The new item is the last data entry: with 3 earlier matches and a header it is
                // data index 3 and row 4.
                notifyItemInserted(data.size() - 1 + offset());
            }
        }
    }

    public void addItems(Collection<App> apps) {
        synchronized (lock) {
            original.addAll(apps);
            applyFilter();
        }
        // The notify call runs after the lock is released, once data has been rebuilt.
        notifyDataSetChanged();
    }

    public void removeItem(App app) {
        synchronized (lock) {
            // The item leaves original even when the filter hides it, so it doesn't come back when
            // the filter changes.
            original.remove(app);
            int ix = data.indexOf(app);
            if (ix >= 0) {
                data.remove(ix);
                // The row is notified at the index it had, shifted by the header.
                notifyItemRemoved(ix + offset());
            }
        }
    }

    /**
     * Refreshes the app's row, drops it when the app is no longer a target, adds it when it
     * newly is.
     */
    public void changeItem(App app, boolean stillTarget) {
        boolean known;
        synchronized (lock) {
            // Presence in original, not in data, decides known, so an item hidden by the filter
            // still counts as known. A known app that is still a target but is filtered out gets
            // no notify at all.
            known = original.contains(app);
            int ix = data.indexOf(app);
            if (known && stillTarget && ix >= 0) {
                notifyItemChanged(ix + offset());
            }
        }
        // Adding and removing run after the lock is released, and each takes the lock again
        // itself.
        if (known && !stillTarget) {
            removeItem(app);
        } else if (!known && stillTarget) {
            addItem(app);
        }
    }

    /**
     * Sorts every item, so the order stays when the filter changes.
     */
    public void sort(Comparator<App> comparator) {
        synchronized (lock) {
            Collections.sort(original, comparator);
            // data is rebuilt from the sorted original, so the filtered rows keep the same order.
            applyFilter();
        }
        notifyDataSetChanged();
    }

    public void setFilter(CharSequence filter) {
        synchronized (lock) {
            // Stored as a String copy, so later edits to a mutable CharSequence such as an
            // Editable don't change the filter.
            this.filter = filter == null ? null : filter.toString();
            applyFilter();
        }
        notifyDataSetChanged();
    }

    /**
     * Callers hold lock. It keeps original's order in data and never touches original.
     */
    private void applyFilter() {
        data.clear();
        for (App app : original) {
            if (isMatched(app)) {
                data.add(app);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Header, rows, then footer: a header, 10 matches and a footer give 12.
        return offset() + data.size() + (footer != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (hasHeader && position == 0) {
            return ITEM_HEADER;
        }
        // The footer is the position right after the last app: with a header and 10 matches,
        // position 11 gives 11 - 1 == 10. Without a footer, getItemCount ends before that
        // position, so it is never asked for.
        if (position - offset() == data.size()) {
            return ITEM_FOOTER;
        }
        return userApp ? ITEM_USER_APP : ITEM_SYS_APP;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.item_header_info, parent, false));
        }
        if (viewType == ITEM_FOOTER) {
            // The base bind(String) casts itemView to TextView, so the root of this layout has to
            // be a TextView.
            return new ItemViewHolder(inflater.inflate(R.layout.simple_file_item, parent, false));
        }
        return new AppViewHolder(inflater.inflate(R.layout.item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == ITEM_HEADER) {
            holder.bind(headerText);
        } else if (type == ITEM_FOOTER) {
            holder.bind(footer);
        } else {
            // The data index is the position minus the header offset.
            holder.bind(data.get(position - offset()));
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ItemViewHolder(View itemView) {
            super(itemView);
        }

        void bind(String text) {
            ((TextView) itemView).setText(text);
        }

        /**
         * Empty here; only AppViewHolder fills in an App row.
         */
        void bind(App app) {
        }
    }

    class HeaderViewHolder extends ItemViewHolder {
        private final TextView text1;
        private final View progress;

        HeaderViewHolder(View itemView) {
            super(itemView);
            text1 = (TextView) itemView.findViewById(R.id.text1);
            progress = itemView.findViewById(R.id.progress);
            // The second text line of the layout is hidden; only text1 and the spinner are used.
            itemView.findViewById(android.support.v4.R.id.text2).setVisibility(View.GONE);
        }

        /**
         * The spinner shows until the header has a text.
         */
        @Override
        void bind(String text) {
            progress.setVisibility(TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
            text1.setText(text);
        }
    }

    /**
     * The row and its uninstall action carry their App as tag for the listeners.
     */
    class AppViewHolder extends ItemViewHolder {
        private final ImageView icon;
        private final TextView name;
        private final TextView size;
        private final View uninstall;

        AppViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.item_icon);
            name = (TextView) itemView.findViewById(R.id.item_name);
            size = (TextView) itemView.findViewById(R.id.item_size);
            uninstall = itemView.findViewById(R.id.action_uninstall);
            // The listeners are read when the holder is created, so holders created before a
            // listener is set keep the old one.
            itemView.setOnClickListener(onClickListener);
            itemView.setOnLongClickListener(onLongClickListener);
            // This uses the same click listener as the row. Both views carry the same App tag, and
            // only the view passed to the listener tells which one was tapped.
            uninstall.setOnClickListener(onClickListener);
        }

        @Override
        void bind(App app) {
            // The tags are set on every bind because a recycled holder moves to another app.
            itemView.setTag(app);
            uninstall.setTag(app);
            PicassoUtil.load(icon, app.iconUri);
            name.setText(app.getName());
            // The size shown is app + data + cache bytes from getAppSize.
            size.setText(Formatter.formatFileSize(context, app.getAppSize()));
        }
    }
}

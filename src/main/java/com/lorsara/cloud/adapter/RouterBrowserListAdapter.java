/*
 * Shows a list of path strings as RecyclerView rows, each with a preview icon and the file name
 * and, when the explorer type is MUSIC, a heart showing whether the path is bookmarked under
 * "online_music". The list can be replaced whole through addFiles, addContent or swapItems, each
 * of which posts notifyDataSetChanged to the UI thread. It can also be morphed with animateTo,
 * which runs removals, additions and moves in that order so that each notify call describes the
 * list as it stands at that moment. Row clicks, heart clicks and long clicks go to
 * AdapterView-style listeners along with the row's layout position. Multi-select mode hides the
 * heart and shows a checkbox whose state comes from the inherited selection.
 */
package com.lorsara.cloud.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsara.afile.adapter.SelectableAdapter;
import com.lorsara.afile.database.BookmarksHelper;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.cloud.R;
import com.lorsara.util.RouterIconPreview;
import com.lorsara.util.RouterSortUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RouterBrowserListAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    /**
     * The paths shown, in row order; positions given to the notify calls and to the listeners
     * index into this list.
     */
    private ArrayList<String> mDataSource;
    private boolean mShowThumbnail = false;
    /**
     * Read only while binding, so after setMultiSelectMode the rows already on screen keep their
     * old look until they are rebound.
     */
    private boolean mMultiSelectMode = false;
    private final Activity mActivity;
    private final Resources mResources;
    private BookmarksHelper db;
    /**
     * Compared with equals in both getItemViewType and onBindViewHolder, so it must not be null.
     */
    private SimpleUtils.ExplorerType mExplorerType;
    private static final int VIEW_TYPE_FAV = 1;

    public RouterBrowserListAdapter(final Activity activity, final ArrayList<String> items, final SimpleUtils.ExplorerType explorerType) {

        this.mActivity = activity;
        this.mResources = activity.getResources();
        this.mExplorerType = explorerType;

        if (items != null) {
            // Copies items, so later changes to the caller's list cannot shift rows without a
            // matching notify.
            mDataSource = new ArrayList<>(items);
        } else {
            mDataSource = new ArrayList<>();
        }
        db = new BookmarksHelper(activity);
    }

    /**
     * Example: old [a,b,c], new [c,d,a]. Removals drop b, giving [a,c]. Additions insert d at
     * index 1, giving [a,d,c]. Moves run from the back: a goes from 0 to 2, giving [d,c,a]; then d
     * goes from 0 to 1, giving [c,d,a].
     */
    public void animateTo(ArrayList<String> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(ArrayList<String> newModels) {
        // Walks backwards so that removing index i does not shift the indices still to be visited.
        for (int i = mDataSource.size() - 1; i >= 0; i--) {
            final String model = mDataSource.get(i);
            if (!newModels.contains(model)) {
                mDataSource.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    private void applyAndAnimateAdditions(ArrayList<String> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final String model = newModels.get(i);
            if (!mDataSource.contains(model)) {
                // Inserts each new path at its index in the new list; any rows that are still out
                // of order are fixed by the move pass.
                mDataSource.add(i, model);
                notifyItemInserted(i);
            }
        }
    }

    private void applyAndAnimateMovedItems(ArrayList<String> newModels) {
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final String model = newModels.get(toPosition);
            // indexOf finds the first equal path, so with duplicate paths only the first copy is
            // moved.
            final int fromPosition = mDataSource.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                mDataSource.add(toPosition, mDataSource.remove(fromPosition));
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row gets the same view type, chosen only by the explorer type, so the layout
        // cannot differ between rows.
        if(mExplorerType.equals(SimpleUtils.ExplorerType.MUSIC)) {
            return VIEW_TYPE_FAV;
        }else{
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;

        if (viewType == VIEW_TYPE_FAV) {
            v = LayoutInflater.from(mActivity).inflate(R.layout.item_router_browserlist_fav, parent, false);
        }else {
            v = LayoutInflater.from(mActivity).inflate(R.layout.item_router_browserlist, parent, false);
        }

        SimpleViewHolder holder = new SimpleViewHolder(v, this);
        return holder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final SimpleViewHolder viewHolder = (SimpleViewHolder) holder;
        // Only the path string is parsed here; the text shown is its last segment.
        final File file = new File(mDataSource.get(position));

        RouterIconPreview.getPhotoPreview(mActivity,file,viewHolder.icon);
        
        viewHolder.topView.setText(file.getName());

        if(mExplorerType.equals(SimpleUtils.ExplorerType.MUSIC)) {
            // The heart reflects the bookmark state at bind time; after a bookmark changes, the
            // row needs updateItemByPosition or a full refresh before it shows the change.
            if(db.isBookmarkExist("online_music",mDataSource.get(position))){
                viewHolder.bookmarkIcon.setImageResource(R.drawable.btn_heart_h);
            }else{
                viewHolder.bookmarkIcon.setImageResource(R.drawable.btn_heart_n);
            }
        }

        // Both branches set visibility because holders are recycled; otherwise a holder last bound
        // in multi-select mode would keep its checkbox.
        if (mMultiSelectMode) {
            viewHolder.checkbox.setVisibility(View.VISIBLE);
            viewHolder.checkbox.setImageResource(isSelected(position) ? R.drawable.btn_list_check : R.drawable.btn_list_uncheck);
            viewHolder.bookmarkIcon.setVisibility(View.GONE);
        } else {
            viewHolder.checkbox.setVisibility(View.GONE);
            viewHolder.bookmarkIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSource.size();
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public RouterBrowserListAdapter mAdapter;
        final TextView topView;
        final ImageView icon;
        final ImageView bookmarkIcon;
        final ImageView checkbox;

        public SimpleViewHolder(View view, RouterBrowserListAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            mAdapter = adapter;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            topView = (TextView) view.findViewById(R.id.top_view);
            icon = (ImageView) view.findViewById(R.id.row_image);
            bookmarkIcon = (ImageView) view.findViewById(R.id.img_bookmark);
            // Heart clicks reach the same onClick as row clicks; onItemHolderClick tells them
            // apart by passing the clicked view's id.
            bookmarkIcon.setOnClickListener(this);

            checkbox = (ImageView) view.findViewById(R.id.row_image_checkbox);
        }


        @Override
        public void onClick(View view) {
                mAdapter.onItemHolderClick(this,view);
        }

        @Override
        public boolean onLongClick(View view) {
            return mAdapter.onItemHolderLongClick(this);
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void onItemHolderClick(SimpleViewHolder itemHolder, View view) {
            if (onItemClickListener != null) {
                // The parent argument is null, and the clicked view's id is passed where an item
                // id would go, so the listener can tell a heart click (img_bookmark) from a row
                // click.
                onItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getLayoutPosition(), view.getId());
            }
    }

    private AdapterView.OnItemLongClickListener onItemLongClickListener;

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    private boolean onItemHolderLongClick(SimpleViewHolder itemHolder) {
        if (onItemLongClickListener != null) {
            // The id passed here is getItemId, which is the position again.
            return onItemLongClickListener.onItemLongClick(null, itemHolder.itemView, itemHolder.getLayoutPosition(), itemHolder.getItemId());
        }
        return false;
    }

    public ArrayList<String> addFiles(final List<String> pathList, final int sort_indx) {

        // The old list is emptied before it is replaced, unless it is pathList itself; any caller
        // still holding it from getContent sees it become empty.
        if (!mDataSource.isEmpty() && mDataSource != pathList) {
            mDataSource.clear();
        }

        // Copies pathList, so the sort below leaves the caller's order alone; the returned list is
        // the adapter's live list.
        mDataSource = new ArrayList<>(pathList);

        if (!mDataSource.isEmpty()) {
            // Skipped on an empty list; the meaning of sort_indx and of the null argument lies in
            // RouterSortUtils.
            RouterSortUtils.sortList(mDataSource,null,sort_indx);
        }

        // runOnUiThread runs at once when already on the UI thread, and otherwise posts the
        // refresh for later.
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                notifyDataSetChanged();
            }
        });

        return mDataSource;
    }

    /**
     * The adapter keeps firstList itself, not a copy.
     */
    public void addContent(final ArrayList<String> firstList) {

        // Clearing the old list empties it for anyone else holding it, for example a list returned
        // earlier by getContent.
        if (!mDataSource.isEmpty() && mDataSource != firstList) {
            mDataSource.clear();
        }

        mDataSource = firstList;
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                notifyDataSetChanged();
            }
        });
    }

    public int getPosition(String key) {

        // Returns -1 when the path is absent, and the first index when the path occurs more than
        // once.
        int pos = mDataSource.indexOf(key);
        return pos;
    }

    public ArrayList<String> getContent() {
        // Returns the live list, not a copy; changing it without a notify puts the RecyclerView
        // out of step with the data.
        return mDataSource;
    }

    public void swapItems(ArrayList<String> content) {
        // Unlike addContent, this does not clear the previous list before replacing it.
        mDataSource = content;
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                notifyDataSetChanged();
            }
        });
    }

    public void updateItemByPosition(int pos){
        // Only rebinds the row, for example to refresh its heart; the data is unchanged.
        notifyItemChanged(pos);
    }

    public void setMultiSelectMode(boolean isMultiSelectMode){
        // No refresh is triggered here; the caller must notify so that visible rows switch between
        // checkbox and heart.
        mMultiSelectMode = isMultiSelectMode;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever rows are inserted, removed or
        // moved.
        return position;
    }
}

/*
 * Shows a list of file paths as rows, each with the file's name, a detail line, a photo preview
 * and a bookmark heart, or a check mark in multi-select mode. The path list comes from a copy
 * passed to the constructor, from a directory listing in addFiles, from a caller's list in
 * addContent or swapItems, or from in-place edits in animateTo. Each row's holder sends clicks
 * back to the adapter. The adapter then calls the AdapterView listeners the caller registered,
 * with a null parent. The bookmark state is read from the bookmarks table each time a row is
 * bound.
 */
package com.lorsara.afile.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsara.afile.database.BookmarksHelper;
import com.lorsara.afile.preview.IconPreview;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.afile.utils.SimpleUtils.ExplorerType;
import com.lorsara.afile.utils.SortUtils;
import com.lorsara.cloud.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class BrowserListAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    private final Activity mActivity;
    private final Resources mResources;
    /**
     * Replaced as a whole by addFiles, addContent and swapItems and edited in place by animateTo,
     * so a list a caller got from getContent may later be changed by the adapter.
     */
    private ArrayList<String> mDataSource;
    private boolean mShowThumbnail = false;
    private boolean mMultiSelectMode = false;
    private ExplorerType mExplorerType;
    private BookmarksHelper db;

    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;


    public BrowserListAdapter(Activity activity, ArrayList<String> dataSource, ExplorerType type) {
        mActivity = activity;
        mResources = activity.getResources();
        mExplorerType = type;
        if (type.equals(ExplorerType.VIDEO) || type.equals(ExplorerType.ALBUM) || type.equals(ExplorerType.ALL)) {
            mShowThumbnail = true;
        }
        // Copying means later changes to the caller's list don't reach the adapter; a null
        // argument gives an empty list.
        if (dataSource != null) {
            mDataSource = new ArrayList<>(dataSource);
        } else {
            mDataSource = new ArrayList<>();
        }
        db = new BookmarksHelper(mActivity);
    }

    /**
     * The order matters: removals, then insertions at their target index, then moves. For example,
     * old [a,b,c] and new [c,a,d] first remove b to give [a,c], then insert d at 2 to give
     * [a,c,d], then move a from 0 to 1 to end as [c,a,d].
     */
    public void animateTo(ArrayList<String> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(ArrayList<String> newModels) {
        // Walks backwards so that removing index i leaves the indices still to be visited
        // unchanged.
        for (int i = mDataSource.size() - 1; i >= 0; i--) {
            if (!newModels.contains(mDataSource.get(i))) {
                mDataSource.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    private void applyAndAnimateAdditions(ArrayList<String> newModels) {
        // By step i every earlier entry of newModels is already in the list, so its size is at
        // least i and add(i, ...) stays in range, as long as the paths are distinct.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            if (!mDataSource.contains(newModels.get(i))) {
                mDataSource.add(i, newModels.get(i));
                notifyItemInserted(i);
            }
        }
    }

    private void applyAndAnimateMovedItems(ArrayList<String> newModels) {
        // Each move uses the index of the path at that moment, so the notice matches the list as
        // it stands after the previous moves.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final int fromPosition = mDataSource.indexOf(newModels.get(toPosition));
            if (fromPosition >= 0 && fromPosition != toPosition) {
                mDataSource.add(toPosition, mDataSource.remove(fromPosition));
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View rowView = LayoutInflater.from(mActivity).inflate(R.layout.item_browserlist, viewGroup, false);

        return new SimpleViewHolder(rowView, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SimpleViewHolder holder = (SimpleViewHolder) viewHolder;
        File file = new File(mDataSource.get(position));
        // get last modification date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.US);

        // only previews photos
        IconPreview.getPhotoPreview(mActivity, file, holder.icon);
        // whether top or details area, depend on whether it is a folder or a
        // file
        if (file.isFile()) {
            holder.detailView.setText(SimpleUtils.formatCalculatedSize(file.length()) + ", "
                    + sdf.format(file.lastModified()));
        } else {
            // File.list returns null when the path can't be read as a directory; that case is
            // shown as 0 Files.
            String[] num = file.list();
            int count = num != null ? num.length : 0;
            holder.detailView.setText(count + " Files, " + sdf.format(file.lastModified()));
        }
        holder.topView.setText(file.getName());
        // Runs a database lookup on every bind, so a changed bookmark shows only once this row is
        // bound again.
        if (db.isBookmarkExist("bookmarks", mDataSource.get(position))) {
            holder.bookmarkIcon.setImageResource(R.drawable.btn_heart_h);
        } else {
            holder.bookmarkIcon.setImageResource(R.drawable.btn_heart_n);
        }

        // The check mark comes from isSelected(position), and the heart is hidden while it shows.
        if(mMultiSelectMode){
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setImageResource(isSelected(position) ? R.drawable.btn_list_check : R.drawable.btn_list_uncheck);
            holder.bookmarkIcon.setVisibility(View.GONE);
        } else {
            holder.checkbox.setVisibility(View.GONE);
            holder.bookmarkIcon.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return mDataSource.size();
    }

    /**
     *  ItemClick
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void onItemHolderClick(SimpleViewHolder itemHolder, View view) {
        if (onItemClickListener != null) {
            // The clicked view's id is passed as the id argument, so the listener can tell a tap
            // on the heart from a tap on the row.
            onItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getLayoutPosition(), view.getId());
        }
    }

    /**
     *  LongClick
     */
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    private boolean onItemHolderLongClick(SimpleViewHolder itemHolder) {
        if (onItemLongClickListener != null) {
            // getItemId here is just the position, so the id and position arguments carry the same
            // number.
            return onItemLongClickListener.onItemLongClick(null, itemHolder.itemView, itemHolder.getLayoutPosition(), itemHolder.getItemId());
        }
        return false;
    }



    /**
     * Root-layout clicks, heart clicks and root long presses all go to the adapter, so
     * item_browserlist must contain every id looked up here.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public BrowserListAdapter mAdapter;
        final RelativeLayout itemRootView;
        final TextView topView, detailView;
        final ImageView icon, bookmarkIcon, checkbox;

        public SimpleViewHolder(View v, BrowserListAdapter adapter) {
            super(v);
            mAdapter = adapter;

            itemRootView = (RelativeLayout) v.findViewById(R.id.rl_explorer_item);
            itemRootView.setOnClickListener(this);
            itemRootView.setOnLongClickListener(this);

            topView = (TextView) v.findViewById(R.id.top_view);
            detailView = (TextView) v.findViewById(R.id.dateview);
            icon = (ImageView) v.findViewById(R.id.row_image);
            bookmarkIcon = (ImageView) v.findViewById(R.id.img_bookmark);
            bookmarkIcon.setOnClickListener(this);
            checkbox = (ImageView) v.findViewById(R.id.row_image_checkbox);
        }

        @Override
        public void onClick(View view) {
            mAdapter.onItemHolderClick(this, view);
        }

        @Override
        public boolean onLongClick(View view) {
            return mAdapter.onItemHolderLongClick(this);
        }
    }


    /**
     * public interface
     */
    public ArrayList<String> addFiles(String directory, int arraySortMode) {

        // Clearing the old list before it is replaced also empties it for any caller still holding
        // it from getContent.
        if (!mDataSource.isEmpty()) {
            mDataSource.clear();
        }

        // The returned list is the adapter's own live list, not a copy.
        mDataSource = SimpleUtils.listFiles(directory, mActivity, mExplorerType);

        if (!mDataSource.isEmpty()) {
            SortUtils.sortList(mDataSource, directory, arraySortMode);
        }

        notifyDataSetChanged();
        return mDataSource;
    }

    /**
     * The list is stored by reference. Passing the adapter's own list keeps its contents, because
     * the clear below is skipped for it.
     */
    public void addContent(ArrayList<String> dataSource) {

        if (mDataSource != dataSource && !mDataSource.isEmpty()) {
            mDataSource.clear();
        }

        mDataSource = dataSource;
        notifyDataSetChanged();
    }

    public int getPosition(String path) {
        return mDataSource.indexOf(path);
    }

    public ArrayList<String> getContent() {
        return mDataSource;
    }

    /**
     * Unlike addContent, the previous list is left as it is.
     */
    public void swapItems(ArrayList<String> input) {
        mDataSource = input;
        notifyDataSetChanged();
    }

    public void updateItemByPosition(int i) {
        notifyItemChanged(i);
    }

    /**
     * MultiSelect Mode
     * */

    public void setMultiSelectMode(boolean multiSelectMode){
        // No notice is sent, so the rows change only after the caller refreshes or rebinds them.
        mMultiSelectMode = multiSelectMode;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the position, so a row's id changes whenever items are inserted, removed or
        // moved.
        return position;
    }
}

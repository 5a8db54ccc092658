/*
 * Shows a folder's entries, each a TransferAgent.FolderInfo with a name, a folder flag and a size,
 * as RecyclerView rows. Each row's file is built from the static
 * RouterExplorerActivity.currentPath followed by the entry's name; folders get a fixed folder icon
 * and files a preview. Unlike the path-string adapter, this one keeps the list objects it is given
 * rather than copies. Its replace methods call notifyDataSetChanged directly, so callers must
 * already be on the UI thread. animateTo matches removals and additions by FileName but matches
 * moves by FolderInfo equality, and addFiles can reorder entries with folders first and files by
 * size.
 */
package com.lorsara.cloud.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.lorsara.cloud.RouterExplorerActivity;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;
import com.lorsara.util.RouterIconPreview;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RouterBrowserList_ALL_Adapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    /**
     * Can be the caller's own list (from the constructor, addFiles, addContent or swapItems) or
     * the static TransferAgent.folderinfolist, so edits made here are seen by every other holder
     * of that list.
     */
    private ArrayList<TransferAgent.FolderInfo> mDataSource;
    private boolean mShowThumbnail = false;
    private boolean mMultiSelectMode = false;
    private final Activity mActivity;
    private final Resources mResources;
    private BookmarksHelper db;
    private SimpleUtils.ExplorerType mExplorerType;
    private static final int VIEW_TYPE_FAV = 1;
    private static final String TAG = "BrowserListAll";
    /**
     * Taken from Config once, when the class is loaded.
     */
    private static final boolean DEBUG = Config.DEBUG;

    public RouterBrowserList_ALL_Adapter(final Activity activity, final ArrayList<TransferAgent.FolderInfo> items, final SimpleUtils.ExplorerType explorerType) {

        this.mActivity = activity;
        this.mResources = activity.getResources();
        this.mExplorerType = explorerType;

        if (items != null) {
            // Keeps items itself, not a copy.
            mDataSource = items;
        } else {
            mDataSource = new ArrayList<>();
        }
        db = new BookmarksHelper(activity);
    }

    public void animateTo(ArrayList<TransferAgent.FolderInfo> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(ArrayList<TransferAgent.FolderInfo> newModels) {
        // Matching is by name through indexOfName, so an entry whose name stays the same but whose
        // other fields changed is kept as the old object.
        for (int i = mDataSource.size() - 1; i >= 0; i--) {
            final String model = mDataSource.get(i).FileName;
            if (indexOfName(newModels, model) < 0) {
                mDataSource.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    private void applyAndAnimateAdditions(ArrayList<TransferAgent.FolderInfo> newModels) {
        // The names are collected once, after removals and before any insert, so a name that
        // appears twice in newModels but not in the old list is inserted twice.
        List<String> olditems = new ArrayList<>();
        for (int i = 0; i < mDataSource.size(); i++) {
            olditems.add(mDataSource.get(i).FileName);
        }

        for (int i = 0, count = newModels.size(); i < count; i++) {
            final TransferAgent.FolderInfo model = newModels.get(i);
            if (!olditems.contains(model.FileName)) {
                mDataSource.add(i, model);
                notifyItemInserted(i);
            }
        }
    }

    private void applyAndAnimateMovedItems(ArrayList<TransferAgent.FolderInfo> newModels) {
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            TransferAgent.FolderInfo foldinfo = newModels.get(toPosition);
            // This lookup uses FolderInfo.equals rather than FileName, so an entry kept by name in
            // the passes above but given here as a different object is found only if equals treats
            // the two as equal.
            final int fromPosition = mDataSource.indexOf(foldinfo);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                mDataSource.add(toPosition, mDataSource.remove(fromPosition));
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mExplorerType.equals(SimpleUtils.ExplorerType.MUSIC)) {
            return VIEW_TYPE_FAV;
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;

        if (viewType == VIEW_TYPE_FAV) {
            v = LayoutInflater.from(mActivity).inflate(R.layout.item_router_browserlist_fav, parent, false);
        } else {
            v = LayoutInflater.from(mActivity).inflate(R.layout.item_router_browserlist, parent, false);
        }

        SimpleViewHolder holder = new SimpleViewHolder(v, this);
        return holder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final SimpleViewHolder viewHolder = (SimpleViewHolder) holder;

        // currentPath is read at every bind. The name is appended with no separator, so
        // currentPath must end with one; for example "/a/" + "b.mp3" gives the name "b.mp3".
        String parent_path = RouterExplorerActivity.currentPath;
        // Logs only when Config.DEBUG was set.
        if (DEBUG) Log.d(TAG, "bind view [" + position + "]: " + parent_path + mDataSource.get(position).FileName);
        final File file = new File(parent_path + mDataSource.get(position).FileName);

        // Type true marks a folder: folders get the fixed folder drawable, and only files go
        // through the preview.
        if (!mDataSource.get(position).Type) {
            RouterIconPreview.getPhotoPreview(mActivity, file, viewHolder.icon);
        } else {
            viewHolder.icon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_router_preview_folder));
        }
        // Shows the last segment of the joined path, which is FileName itself when the name has no
        // separator in it.
        viewHolder.topView.setText(file.getName());

        // Both branches set visibility because holders are recycled between modes.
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
        public RouterBrowserList_ALL_Adapter mAdapter;
        final TextView topView;
        final ImageView icon;
        final ImageView bookmarkIcon;
        final ImageView checkbox;

        public SimpleViewHolder(View view, RouterBrowserList_ALL_Adapter adapter) {
            super(view);
            view.setOnClickListener(this);
            mAdapter = adapter;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            topView = (TextView) view.findViewById(R.id.top_view);
            icon = (ImageView) view.findViewById(R.id.row_image);
            bookmarkIcon = (ImageView) view.findViewById(R.id.img_bookmark);
            // Heart clicks are forwarded through the same onClick as row clicks.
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
            // As in the path adapter, the id argument is the clicked view's id, not an item id.
            onItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getLayoutPosition(), view.getId());
        }
    }

    private AdapterView.OnItemLongClickListener onItemLongClickListener;

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    private boolean onItemHolderLongClick(SimpleViewHolder itemHolder) {
        if (onItemLongClickListener != null) {
            return onItemLongClickListener.onItemLongClick(null, itemHolder.itemView, itemHolder.getLayoutPosition(), itemHolder.getItemId());
        }
        return false;
    }

    /**
     * Orders entries ascending by FileSize.compareTo; an entry given as the first argument must
     * have a non-null FileSize.
     */
    public class FileSizeComparator implements Comparator<TransferAgent.FolderInfo> {
        @Override
        public int compare(TransferAgent.FolderInfo object1, TransferAgent.FolderInfo object2) {
            return object1.FileSize.compareTo(object2.FileSize);
        }
    }

    /**
     * Adopts pathList itself as the data. With sort_indx 0 the data becomes the static
     * TransferAgent.folderinfolist instead, whatever pathList holds. Any other value builds a new
     * list: folders in input order, then files by size. For example [fileA 30, dirX, fileB 10]
     * becomes [dirX, fileB, fileA].
     */
    public ArrayList<TransferAgent.FolderInfo> addFiles(final ArrayList<TransferAgent.FolderInfo> pathList, final int sort_indx) {

        mDataSource = pathList;
        // An empty pathList is kept as it is: no sorting and no switch to folderinfolist.
        if (!mDataSource.isEmpty()) {
            if (sort_indx == 0) {
                mDataSource = TransferAgent.folderinfolist;
            } else {
                // folders first, then the files ordered by size
                ArrayList<TransferAgent.FolderInfo> sort_folderlist = new ArrayList<>();
                ArrayList<TransferAgent.FolderInfo> sort_filelist = new ArrayList<>();
                for (int i = 0; i < pathList.size(); i++) {
                    if (pathList.get(i).Type) {
                        sort_folderlist.add(pathList.get(i));
                    } else {
                        sort_filelist.add(pathList.get(i));
                    }
                }
                // Collections.sort is stable, so files of equal size keep their input order.
                Collections.sort(sort_filelist, new FileSizeComparator());
                for (int j = 0; j < sort_filelist.size(); j++) {
                    sort_folderlist.add(sort_filelist.get(j));
                }
                mDataSource = sort_folderlist;
            }
        }

        // Called on the caller's thread, unlike the path-string adapter, which posts its refresh
        // to the UI thread.
        notifyDataSetChanged();
        return mDataSource;
    }

    public void addContent(final ArrayList<TransferAgent.FolderInfo> firstList) {

        // The old list is emptied before the swap, unless it is firstList itself. That list may be
        // one the caller still holds.
        if (mDataSource != firstList && !mDataSource.isEmpty()) {
            mDataSource.clear();
        }

        // firstList is kept itself; any later change the caller makes to it needs a notify.
        mDataSource = firstList;
        notifyDataSetChanged();
    }

    public int getPosition(String key) {

        // Looks up by FileName and returns -1 when no entry has that name.
        return indexOfName(mDataSource, key);
    }

    /**
     * Returns the first entry whose FileName equals name; a null name matches an entry whose
     * FileName is null.
     */
    private static int indexOfName(List<TransferAgent.FolderInfo> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            String fileName = list.get(i).FileName;
            if (fileName == null ? name == null : fileName.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public ArrayList<TransferAgent.FolderInfo> getContent() {
        // Returns the live list; changing it without a notify puts the rows out of step with the
        // data.
        return mDataSource;
    }

    public void swapItems(ArrayList<TransferAgent.FolderInfo> content) {
        // The previous list is not cleared, unlike in addContent.
        mDataSource = content;
        notifyDataSetChanged();
    }

    public void updateItemByPosition(int pos){
        notifyItemChanged(pos);
    }

    public void setMultiSelectMode(boolean isMultiSelectMode){
        mMultiSelectMode = isMultiSelectMode;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change as rows move; long-click listeners receive the
        // position twice.
        return position;
    }
}

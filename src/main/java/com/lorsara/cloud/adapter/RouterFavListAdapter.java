/*
 * Lists the bookmarks stored under "online_music" in BookmarksHelper, one row per bookmark with a
 * preview icon and the file name, and shows a single placeholder row when there are none.
 * getItemCount and getItemViewType keep that rule together: an empty list reports one row of the
 * empty type, and onBindViewHolder skips it. createOrDeleteBookmark passes a bookmark for a file
 * to addOrRemoveBookmark and then reloads through updateList, which swaps in the new list on the
 * UI thread. Row clicks and long clicks go to AdapterView-style listeners along with the layout
 * position.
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

import com.lorsara.afile.database.Bookmark;
import com.lorsara.afile.database.BookmarksHelper;
import com.lorsara.cloud.R;
import com.lorsara.util.RouterIconPreview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RouterFavListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Bookmark> mFavList = new ArrayList<>();
    private final Activity mActivity;
    private final Resources mResources;
    private BookmarksHelper db;
    private static final int VIEW_TYPE_DATA   = 0;
    private static final int VIEW_TYPE_EMPTY   = 1;

    public RouterFavListAdapter(final Activity activity) {

        this.mActivity = activity;
        this.mResources = activity.getResources();

        db = new BookmarksHelper(activity);
        // Keeps the list returned by getAllBooks as it is, without copying it.
        mFavList = db.getAllBooks("online_music");
    }

    public void animateTo(List<Bookmark> models) {
        // When either side is empty it swaps in a copy and refreshes everything. Going from no
        // bookmarks (one placeholder row) to two, per-item inserts would report two rows added
        // while the count only moves from 1 to 2.
        if (mFavList.isEmpty() || models.isEmpty()) {
            mFavList = new ArrayList<>(models);
            notifyDataSetChanged();
            return;
        }
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<Bookmark> newModels) {
        for (int i = mFavList.size() - 1; i >= 0; i--) {
            final Bookmark model = mFavList.get(i);
            // contains and indexOf in these passes rely on Bookmark.equals to match entries
            // between the old and new lists.
            if (!newModels.contains(model)) {
                mFavList.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<Bookmark> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final Bookmark model = newModels.get(i);
            if (!mFavList.contains(model)) {
                mFavList.add(i, model);
                notifyItemInserted(i);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<Bookmark> newModels) {
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final Bookmark model = newModels.get(toPosition);
            final int fromPosition = mFavList.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                mFavList.add(toPosition, mFavList.remove(fromPosition));
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

        if (viewType == VIEW_TYPE_DATA) {
            View v = LayoutInflater.from(mActivity).inflate(R.layout.item_router_fav, parent, false);
            holder = new SimpleViewHolder(v, this);
        } else {
            View v = LayoutInflater.from(mActivity).inflate(R.layout.item_fav_empty, parent, false);
            holder = new EmptyViewHolder(v);
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // The placeholder row has nothing to bind, and the cast below would fail on an
        // EmptyViewHolder.
        if(getItemViewType(position)==VIEW_TYPE_EMPTY) return;

        final SimpleViewHolder viewHolder = (SimpleViewHolder) holder;
        // The text shown is the last segment of the bookmark's stored path.
        final File file = new File(mFavList.get(position).getPath());

        RouterIconPreview.getPhotoPreview(mActivity, file, viewHolder.icon);


        viewHolder.topView.setText(file.getName());
    }

    @Override
    public int getItemCount() {
        // an empty list still shows one placeholder row
        if(mFavList.size()==0){
            return 1;
        }

        return mFavList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The placeholder type is used exactly when the list is empty, and only at position 0,
        // since getItemCount then reports one row.
        if(mFavList.size()==0){
            return VIEW_TYPE_EMPTY;
        }
        return VIEW_TYPE_DATA;
    }

    /**
     * Only the whole row listens for clicks; this layout has no heart.
     */
    private static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        RouterFavListAdapter mAdapter;
        final TextView topView;
        final ImageView icon;

        SimpleViewHolder(View view, RouterFavListAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            mAdapter = adapter;
            topView = (TextView) view.findViewById(R.id.top_view);
            icon = (ImageView) view.findViewById(R.id.row_image);
        }


        @Override
        public void onClick(View view) {
            mAdapter.onItemHolderClick(this);
        }

        @Override
        public boolean onLongClick(View view) {
            return mAdapter.onItemHolderLongClick(this);
        }
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        final TextView emptyText;

        EmptyViewHolder(View view) {
            super(view);
            emptyText = (TextView) view.findViewById(R.id.text_fav_empty);
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void onItemHolderClick(SimpleViewHolder itemHolder) {
        if (onItemClickListener != null) {
            // Unlike the browser adapters, this passes getItemId, which here equals the position.
            onItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getLayoutPosition(), itemHolder.getItemId());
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

    public void createOrDeleteBookmark(File file){

        // The bookmark's name and path are both taken from the File.
        db.addOrRemoveBookmark("online_music",new Bookmark(file.getName(),file.getPath()));
        updateList();
    }

    public void updateList() {
        // The database is read on the caller's thread and the result copied; only the swap and the
        // refresh run on the UI thread.
        final List<Bookmark> fresh = new ArrayList<>(db.getAllBooks("online_music"));

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mFavList.isEmpty()) {
                    // Clearing the old list empties it for anyone holding it from getContent.
                    mFavList.clear();
                }
                mFavList = fresh;
                notifyDataSetChanged();
            }
        });
    }

    public List<Bookmark> getContent() {
        return mFavList;
    }

    public void swapItems(List<Bookmark> content) {
        // Keeps content itself, not a copy, and the previous list is not cleared.
        mFavList = content;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The placeholder row gets id 0, the same id as the first bookmark row.
        return position;
    }
}

/*
 * Shows the saved bookmarks from the "bookmarks" table as rows with a name and a photo preview, or
 * a single placeholder row when there are none. The list is loaded at construction and reloaded in
 * full by updateList, for example after createOrDeleteBookmark. It can also be diffed by animateTo
 * or replaced by swapItems. The empty case drives both getItemCount and getItemViewType, so one
 * placeholder row and its own holder stand in for the list. Row taps go from the holder back to
 * the adapter and then to the registered click listener, with a null parent.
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
import android.widget.TextView;

import com.lorsara.afile.database.Bookmark;
import com.lorsara.afile.database.BookmarksHelper;
import com.lorsara.afile.preview.IconPreview;
import com.lorsara.cloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity mActivity;
    private final Resources mResources;
    private BookmarksHelper db;
    private List<Bookmark> mBookmarksList = new ArrayList<>();
    /**
     * Only chosen when the list is empty, when it applies to the single placeholder position.
     */
    private static final int VIEW_TYPE_EMPTY = 1;
    private static final int VIEW_TYPE_DATA = 0;

    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;

    public FavListAdapter(Activity activity) {
        mActivity = activity;
        mResources = activity.getResources();
        db = new BookmarksHelper(mActivity);
        // The query result is kept as returned, while updateList copies it into a new ArrayList.
        mBookmarksList = db.getAllBooks("bookmarks");
    }

    /**
     * Rows are matched with contains and indexOf, so Bookmark's equals decides which rows count as
     * the same. The steps run in the same order as the browser list's diff.
     */
    public void animateTo(List<Bookmark> models) {
        boolean wasEmpty = mBookmarksList.isEmpty();
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
        // the placeholder row comes or goes with the first or last bookmark, which no notice above tells
        if (wasEmpty != mBookmarksList.isEmpty()) {
            notifyDataSetChanged();
        }
    }

    private void applyAndAnimateRemovals(List<Bookmark> newModels) {
        for (int i = mBookmarksList.size() - 1; i >= 0; i--) {
            if (!newModels.contains(mBookmarksList.get(i))) {
                mBookmarksList.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<Bookmark> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            if (!mBookmarksList.contains(newModels.get(i))) {
                mBookmarksList.add(i, newModels.get(i));
                notifyItemInserted(i);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<Bookmark> newModels) {
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final int fromPosition = mBookmarksList.indexOf(newModels.get(toPosition));
            if (fromPosition >= 0 && fromPosition != toPosition) {
                mBookmarksList.add(toPosition, mBookmarksList.remove(fromPosition));
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        if (viewType == VIEW_TYPE_DATA) {
            View rowView = LayoutInflater.from(mActivity).inflate(R.layout.item_fav, viewGroup, false);
            return new FavListAdapter.SimpleViewHolder(rowView, this);
        } else {
            View rowView = LayoutInflater.from(mActivity).inflate(R.layout.item_fav_empty, viewGroup, false);
            return new FavListAdapter.EmptyViewHolder(rowView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The placeholder has nothing to bind, and returning early keeps the cast below from being
        // applied to an EmptyViewHolder.
        if (getItemViewType(position) == VIEW_TYPE_EMPTY) {
            return;
        }

        SimpleViewHolder holder = (SimpleViewHolder) viewHolder;
        File file = new File(mBookmarksList.get(position).getPath());
        // only previews photos
        IconPreview.getPhotoPreview(mActivity, file, holder.icon);

        holder.topView.setText(file.getName());

    }

    @Override
    public int getItemCount() {
        // Reports one row when there are no bookmarks, so the placeholder can be shown.
        if (mBookmarksList.size() == 0) {
            return 1;
        } else {
            return mBookmarksList.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mBookmarksList.size() == 0) {
            return VIEW_TYPE_EMPTY;
        } else {
            return VIEW_TYPE_DATA;
        }
    }

    /**
     * ItemClick
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Passes the holder's id, which getItemId sets to the position.
     */
    private void onItemHolderClick(FavListAdapter.SimpleViewHolder itemHolder) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getLayoutPosition(), itemHolder.getItemId());
        }
    }

    /**
     * LongClick
     */
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    private boolean onItemHolderLongClick(FavListAdapter.SimpleViewHolder itemHolder) {
        if (onItemLongClickListener != null) {
            return onItemLongClickListener.onItemLongClick(null, itemHolder.itemView, itemHolder.getLayoutPosition(), itemHolder.getItemId());
        }
        return false;
    }


    /**
     * Only the row itself is clickable here; this holder registers no long-press handler.
     */
    private static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        FavListAdapter mAdapter;
        final TextView topView;
        final ImageView icon;

        SimpleViewHolder(View v, FavListAdapter adapter) {
            super(v);
            v.setOnClickListener(this);

            mAdapter = adapter;
            topView = (TextView) v.findViewById(R.id.top_view);
            icon = (ImageView) v.findViewById(R.id.row_image);
        }

        @Override
        public void onClick(View view) {
            mAdapter.onItemHolderClick(this);
        }


    }

    /**
     * Holds the placeholder's text view, which the adapter doesn't change.
     */
    private static class EmptyViewHolder extends RecyclerView.ViewHolder {

        final TextView emptyText;

        EmptyViewHolder(View v) {
            super(v);

            emptyText = (TextView) v.findViewById(R.id.text_fav_empty);

        }
    }

    /**
     * public interface
     */

    public void createOrDeleteBookmark(File file) {
        // Saves or removes the bookmark by name and path through the helper, then reloads the
        // whole list instead of updating one row.
        db.addOrRemoveBookmark("bookmarks", new Bookmark(file.getName(), file.getPath()));
        updateList();
    }

    public void updateList() {
        // Emptying the old list also clears it for any caller still holding it from getContent.
        if (!mBookmarksList.isEmpty()) {
            mBookmarksList.clear();
        }
        mBookmarksList = new ArrayList<>(db.getAllBooks("bookmarks"));
        notifyDataSetChanged();
    }

    public List<Bookmark> getContent() {
        return mBookmarksList;
    }

    /**
     * Stores the caller's list by reference, so later changes to it show after the next notice.
     */
    public void swapItems(ArrayList<Bookmark> input) {
        mBookmarksList = input;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the position, so they shift when bookmarks are added or removed.
        return position;
    }
}

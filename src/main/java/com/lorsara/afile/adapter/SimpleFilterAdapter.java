package com.lorsara.afile.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsara.afile.database.TinyDB;
import com.lorsara.afile.model.PushMessageItem;
import com.lorsara.cloud.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter over the stored push messages. filter shows the messages whose title or content contains
 * the query; positions always refer to the shown (possibly filtered) data.
 */
public class SimpleFilterAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private List<PushMessageItem> mAllItems;
    private List<PushMessageItem> mData;
    private boolean mMultiSelectMode = false;

    private AdapterView.OnItemClickListener onItemClickListener;

    public SimpleFilterAdapter(Context context, List<PushMessageItem> items) {
        mContext = context;
        mAllItems = items;
        mData = new ArrayList<>(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View rowView = LayoutInflater.from(mContext).inflate(R.layout.item_push_message, viewGroup, false);
        return new SimpleViewHolder(rowView, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SimpleViewHolder holder = (SimpleViewHolder) viewHolder;
        PushMessageItem item = mData.get(position);
        holder.title.setText(item.getTitle());
        holder.content.setText(item.getContent());

        if (mMultiSelectMode) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setImageResource(isSelected(position) ? R.drawable.btn_list_check : R.drawable.btn_list_uncheck);
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void onItemHolderClick(SimpleViewHolder itemHolder) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getLayoutPosition(), itemHolder.getItemId());
        }
    }

    private static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final SimpleFilterAdapter mAdapter;
        final TextView title, content;
        final ImageView checkbox;

        SimpleViewHolder(View v, SimpleFilterAdapter adapter) {
            super(v);
            v.setOnClickListener(this);
            mAdapter = adapter;
            title = (TextView) v.findViewById(R.id.text_title);
            content = (TextView) v.findViewById(R.id.text_content);
            checkbox = (ImageView) v.findViewById(R.id.row_image_checkbox);
        }

        @Override
        public void onClick(View view) {
            mAdapter.onItemHolderClick(this);
        }
    }

    /**
     * public interface
     */
    public List<PushMessageItem> getData() {
        return mData;
    }

    public void swapItems(List<PushMessageItem> items) {
        clearSelection();
        mAllItems = items;
        mData = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * removeSelection only ever deselects; otherwise the position is toggled.
     */
    public void toggleSelection(int position, boolean removeSelection) {
        if (removeSelection) {
            if (isSelected(position)) {
                toggleSelection(position);
            }
        } else {
            toggleSelection(position);
        }
    }

    public void setMultiSelectMode(boolean multiSelectMode) {
        // Rows show the new mode once they are rebound.
        mMultiSelectMode = multiSelectMode;
    }

    /**
     * An empty query shows every message. The selection is cleared, since positions change.
     */
    public void filter(String query) {
        clearSelection();
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        mData = new ArrayList<>();
        for (PushMessageItem item : mAllItems) {
            if (lowerQuery.isEmpty() || contains(item.getTitle(), lowerQuery)
                    || contains(item.getContent(), lowerQuery)) {
                mData.add(item);
            }
        }
        notifyDataSetChanged();
    }

    private static boolean contains(String text, String lowerQuery) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(lowerQuery);
    }

    /**
     * Removes the items from the shown and the full list, and stores the full list as the new
     * "PREF_PUSH_MESSAGE_DATA".
     */
    public void removeFromList(List<PushMessageItem> items) {
        mAllItems.removeAll(items);
        mData.removeAll(items);
        new TinyDB(mContext).putListObject("PREF_PUSH_MESSAGE_DATA", new ArrayList<Object>(mAllItems));
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

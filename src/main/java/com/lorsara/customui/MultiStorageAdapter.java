/*
 * Lists storage partition names and marks the one equal to Config.patition with the here icon.
 * Items come from the given list, or an empty one when it is null, and swapItems replaces the list
 * and redraws.
 */
package com.lorsara.customui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsara.cloud.DocumentActivity;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.util.ArrayList;

public class MultiStorageAdapter extends BaseAdapter {


    private DocumentActivity activity;

    private Context mContext;


    private ArrayList<String> items;
    private LayoutInflater _inflater;


    public MultiStorageAdapter(DocumentActivity activity, Context context, ArrayList<String> data) {
        this.activity = activity;
        mContext = context;
        // Null data yields an empty list, so the adapter shows no rows rather than failing in
        // getCount.
        if (data != null)
            items = data;
        else
            items = new ArrayList<>();

        _inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) throws IndexOutOfBoundsException {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) throws IndexOutOfBoundsException {
        if (i < getCount() && i >= 0)
            return i;
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.list_item_storage, null);
        }

        TextView text;

        ImageView type;

        LinearLayout layout;

        ImageView img;

        text = (TextView) convertView.findViewById(R.id.name);

        type = (ImageView) convertView.findViewById(R.id.type_pic);


        layout = (LinearLayout) convertView.findViewById(R.id.bg);

        img = (ImageView) convertView.findViewById(R.id.img_here);

        // Config.patition is compared against each name, so it must be non-null whenever rows are
        // bound; both branches set the icon's visibility, so a recycled row never keeps the
        // previous row's mark.
        if (Config.patition.equals(items.get(position))) {
            img.setVisibility(View.VISIBLE);
        } else {
            img.setVisibility(View.INVISIBLE);
        }

        text.setText(items.get(position));

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Takes the list by reference; the marked partition is evaluated again on the redraw that
     * notifyDataSetChanged triggers.
     */
    public void swapItems(ArrayList<String> data) {
        items = data;
        notifyDataSetChanged();
    }
}

/*
 * Shows mesh nodes by device name and highlights the node whose LAN IP equals the stored current
 * LAN IP, showing its here icon and coloring its text with the router primary color. The matching
 * position is recorded only as a side effect of binding rows, so getCurrentDevicePosition reflects
 * a match only after that row has been drawn.
 */
package com.lorsara.customui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsara.cloud.R;
import com.lorsara.cloud.model.MeshNode;

import java.util.ArrayList;

public class MeshRouterAdapter extends BaseAdapter {


    /**
     * Stays 0 until a matching row is bound, and keeps its last value if no row matches on later
     * binds.
     */
    private int mCurrentDevicePosition = 0;

    private String mCurrentLanIP;

    private Context mContext;

    private ArrayList<MeshNode> items;
    private LayoutInflater _inflater;

    /**
     * A null list is replaced by an empty one, so getCount returns 0 instead of failing.
     */
    public MeshRouterAdapter(Context context, ArrayList<MeshNode> data) {
        mContext = context;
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
    public MeshNode getItem(int i) throws IndexOutOfBoundsException {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) throws IndexOutOfBoundsException {
        if (i < getCount() && i >= 0)
            return i;
        return i;
    }

    public int getCurrentDevicePosition() {
        return mCurrentDevicePosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.list_item_mesh_router, null);
        }
        TextView txt = (TextView) convertView.findViewById(R.id.text);
        ImageView img = (ImageView) convertView.findViewById(R.id.img_here);

        txt.setText(items.get(position).getDeviceName());

        // A null current IP never matches, so no row is highlighted until setCurrentLanIP supplies
        // one.
        if (items.get(position).getLANIPAddress().equals(mCurrentLanIP)) {
            mCurrentDevicePosition = position;
            img.setVisibility(View.VISIBLE);
            txt.setTextColor(ContextCompat.getColor(mContext, R.color.routerMainColorPrimary));
        } else {
            img.setVisibility(View.INVISIBLE);
            txt.setTextColor(ContextCompat.getColor(mContext, R.color.text_primary));
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * The new list is used by reference and the view is redrawn at once.
     */
    public void swapItems(ArrayList<MeshNode> data) {
        items = data;
        notifyDataSetChanged();
    }

    public ArrayList<MeshNode> getItems() {
        return items;
    }

    /**
     * Does not redraw by itself; swapItems or notifyDataSetChanged is needed for the highlight to
     * follow the new IP.
     */
    public void setCurrentLanIP(String currentLanIP) {
        mCurrentLanIP = currentLanIP;
    }
}

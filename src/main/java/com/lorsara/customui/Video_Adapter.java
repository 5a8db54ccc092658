/*
 * Lists video file paths as rows showing the file name, its parent folder and a video icon, with
 * an optional check box per row. Check changes write to a position map taken from
 * Document_Adapter.state and publish the count through Config.music_select. That count drives the
 * selection bar, the search bar and whether the PopMenu is in multi-choice mode. Check boxes are
 * shown only when the activity's type is 1.
 */
package com.lorsara.customui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsara.cloud.DocumentActivity;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.util.HashMap;

/**
 * ListView Adapter
 **/

public class Video_Adapter extends BaseAdapter {

	DocumentActivity a;
	Context mContext;
	private LayoutInflater _inflater;
	private LinearLayout search_bar;
	private boolean multiChooseMode = false;
    private PopMenu popMenu;
    /**
     * Reassigned on each getView, so it holds the check box of the row bound most recently.
     */
    public CheckBox checkbox;
	/**
	 * Refers to the same map object as Document_Adapter.state, so selections made through either
	 * adapter are seen by both.
	 */
	static public HashMap<Integer, Boolean> state = Document_Adapter.state;
	/**
	 * lengths is the longest file name shown before it is cut. It starts at the phone limit plus 9
	 * and is replaced by the tablet limit the first time a row is inflated on a tablet.
	 */
	int count = 0 , lengths = 9 + Config.phone_text_length;

	public Video_Adapter(DocumentActivity a, Context mContext, String[] data, PopMenu b) {
		popMenu = b;
		// search_bar may be absent from the layout and is null-checked wherever it is used;
		// select_bar is used without a check.
		search_bar=(LinearLayout) ((Activity) mContext).findViewById(R.id.search_bar);
		LinearLayout select_bar=(LinearLayout) a.findViewById(R.id.select_bar);
		if(search_bar!=null)
			 search_bar.setVisibility(View.VISIBLE);
		
		select_bar.setVisibility(View.GONE);

		_inflater = LayoutInflater.from(mContext);
		this.Video_list = data;
		this.mContext = mContext;
		this.a = a;
	}

	public String[] Video_list;	

	public int getCount() {
		return Video_list.length;
	}

	public Object getItem(int position) throws IndexOutOfBoundsException {
		return this.Video_list[position];
	}

	public long getItemId(int position) throws IndexOutOfBoundsException {
		if (position < getCount() && position >= 0)
			return position;
		else
			return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LinearLayout select_bar=(LinearLayout) a.findViewById(R.id.select_bar);
		final TextView select_number=(TextView) a.findViewById(R.id.select_number);
		
		if (convertView == null) {
			if(Config.istablet){
				lengths = Config.tablet_text_length;
			}
			
			convertView = _inflater.inflate(R.layout.video_items, null);
		}

		String[] str1;
		TextView filename = (TextView) convertView.findViewById(R.id.type);
		TextView lastdate = (TextView) convertView.findViewById(R.id.path);
		ImageView icon_type = (ImageView) convertView.findViewById(R.id.type_pic);
		final LinearLayout relativeLayout=(LinearLayout) convertView.findViewById(R.id.layout);

		checkbox=(CheckBox) convertView.findViewById(R.id.select);
		checkbox.setVisibility(View.INVISIBLE);

			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0,
						boolean isChecked) {
					if (isChecked) {
						state.put(position, isChecked);
						relativeLayout.setBackgroundResource(R.drawable.itab_t);
						// When every video is checked, the activity's select-all state is set; any
						// uncheck clears it.
						if (state.size() == Video_list.length) {
							DocumentActivity.select_s(true);
						}
					}
					else {
						state.remove(position);
						relativeLayout.setBackgroundResource(R.drawable.tab_t);
						if (state.size() != Video_list.length) {
							DocumentActivity.select_s(false);
						}
					}
					Config.music_select = state.size();
					select_bar.setVisibility(View.VISIBLE);	
					select_number.setVisibility(View.VISIBLE);
					if(search_bar!=null)
						search_bar.setVisibility(View.GONE);
					select_number.setText(Config.music_select+" "+a.getResources().getText(R.string.selected));
	
					
					// Switches the menu to multi-choice when more than one row is checked. When
					// the count falls below 2, the menu is switched back only if its popup is
					// showing; otherwise only the flag is reset.
					if(Config.music_select > 1 && !multiChooseMode)
					{
						popMenu.changeToMuti(true, PopMenu.DOCUMENT);
						multiChooseMode = true;
						
					}
					else if(Config.music_select < 2 && multiChooseMode && popMenu.getPop().isShowing())
					{
						popMenu.changeToMuti(false, PopMenu.DOCUMENT);
						multiChooseMode = false;
					}
					else if(Config.music_select < 2 && multiChooseMode)
						multiChooseMode = false;
						
					// With nothing checked, the selection bar is hidden again and the search bar
					// comes back.
					if(Config.music_select==0)
					{
						select_bar.setVisibility(View.GONE);
						select_number.setVisibility(View.GONE);
						if(search_bar!=null)
							search_bar.setVisibility(View.VISIBLE);
					}	
				}
			});

		if (state.get(position) == null) {
			state.remove((Integer) position);
			checkbox.setChecked(false);
		} else {
			state.put(position, true);
			checkbox.setChecked(true);
		}

		if (a.type==1) {
			checkbox.setVisibility(View.VISIBLE);
		} else {
			checkbox.setVisibility(View.INVISIBLE);
		}

		str1 = Video_list[position].split("/");
		str1[str1.length - 1].split("\\.");

		new HashMap<String, String>();
		icon_type.setImageResource(R.drawable.video);

		String filename_item = str1[str1.length - 1];
		// Cuts long names to exactly lengths characters; with lengths 20, a 25-character name
		// becomes its first 17 characters plus "...".
		if (filename_item.length() > lengths) {
			filename_item = filename_item
					.substring(0, lengths - 3) + "...";
		}
		filename.setText(filename_item);
		// Drops the first character and the trailing "/name"; "/sdcard/Movies/a.mp4" (length 20,
		// name length 5) gives substring(1, 14), which is "sdcard/Movies".
		lastdate.setText(Video_list[position].substring(1, Video_list[position].length()- str1[str1.length - 1].length() - 1));
		
		return convertView;

	}

}

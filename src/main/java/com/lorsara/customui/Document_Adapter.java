/*
 * Binds an array of file paths to list rows, each showing an icon chosen by extension, the file
 * name and its parent folder, both shortened to a length limit, plus a selection checkbox. Checked
 * rows are kept by position in a static map shared by every instance of this adapter. Each toggle
 * writes the selected count to Config.music_select, shows the select bar in place of the search
 * bar, and moves popMenu between single and multiple choice. The constructor starts with the
 * search bar shown and the select bar hidden.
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

import com.lorsara.Utilities.TypeUtil;
import com.lorsara.cloud.DocumentActivity;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.util.HashMap;

public class Document_Adapter extends BaseAdapter {

	private LayoutInflater _inflater;
	public String[] Doc_list;
	Context mContext;
	DocumentActivity activity;
	int count = 0;
	/**
	 * Keys are row positions and only true is ever stored, so a missing key means unchecked; being
	 * static, entries outlive any one adapter.
	 */
	public static HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();
	public CheckBox checkbox;
	/**
	 * Character limit for shown names and folders; a tablet swaps it for the tablet limit once the
	 * first row is inflated.
	 */
	int lengths = Config.phone_text_length + 9;
	private boolean multiChooseMode = false;
	private PopMenu popMenu;
	private LinearLayout search_bar;

	public Document_Adapter(DocumentActivity activity1,Context c, String[] Doc_list1, PopMenu popMenu) {
		this.popMenu = popMenu;
		search_bar = (LinearLayout) ((Activity) c).findViewById(R.id.search_bar);
		LinearLayout select_bar = (LinearLayout) activity1.findViewById(R.id.select_bar);
		if (search_bar != null)
			search_bar.setVisibility(View.VISIBLE);
		select_bar.setVisibility(View.GONE);
		_inflater = LayoutInflater.from(c);
		Doc_list = Doc_list1;
		mContext = c;
		activity = activity1;
		
	}

	@Override
	public int getCount() {
		return Doc_list.length;
	}

	@Override
	public Object getItem(int position) throws IndexOutOfBoundsException {
		return Doc_list[position];
	}

	@Override
	public long getItemId(int position) throws IndexOutOfBoundsException {
		// Both branches yield position, so the id is always the position itself.
		return (position < getCount() && position >= 0) ? position : position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LinearLayout select_bar = (LinearLayout) activity.findViewById(R.id.select_bar);
		final TextView select_number = (TextView) activity.findViewById(R.id.select_number);

		// Bind to our new view
		if (convertView == null) {
			if (Config.istablet)
				lengths = Config.tablet_text_length;
			convertView = _inflater.inflate(R.layout.document_items, null);
		}

		TextView type = (TextView) convertView.findViewById(R.id.type);
		TextView path = (TextView) convertView.findViewById(R.id.path);
		ImageView type_pic = (ImageView) convertView.findViewById(R.id.type_pic);
		final LinearLayout relativeLayout = (LinearLayout) convertView
				.findViewById(R.id.layout);
		checkbox = (CheckBox) convertView.findViewById(R.id.select);
		checkbox.setVisibility(View.VISIBLE);
		// The listener is attached before the saved state is applied below, so a recycled row
		// drops the listener of its old position and restoring a check runs this code for the new
		// one.
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					state.put(position, isChecked);
					relativeLayout.setBackgroundResource(R.drawable.itab_t);
					// All rows count as selected once the map size reaches the list length, e.g. 3
					// checked of 3.
					if (state.size() == Doc_list.length)
						DocumentActivity.select_s(true);
				} else {
					state.remove(position);
					relativeLayout.setBackgroundResource(R.drawable.tab_t);
					if (state.size() != Doc_list.length)
						DocumentActivity.select_s(false);
				}
				Config.music_select = state.size();
				select_bar.setVisibility(View.VISIBLE);
				select_number.setVisibility(View.VISIBLE);
				search_bar.setVisibility(View.GONE);
				select_number.setText(Config.music_select + " " + activity.getResources().getText(R.string.selected));

				// Going from one to two selections switches the menu to multiple choice; dropping
				// below two switches back only while the popup is showing, otherwise it just
				// clears the flag.
				if (Config.music_select > 1 && multiChooseMode == false) {
					popMenu.changeToMuti(true, PopMenu.DOCUMENT);
					multiChooseMode = true;
				} else if (Config.music_select < 2 && multiChooseMode == true
						&& popMenu.getPop().isShowing()) {
					popMenu.changeToMuti(false, PopMenu.DOCUMENT);
					multiChooseMode = false;
				} else if (Config.music_select < 2 && multiChooseMode == true) {
					multiChooseMode = false;
				}

				// With nothing selected the search bar replaces the select bar again.
				if (Config.music_select == 0) {
					select_bar.setVisibility(View.GONE);
					select_number.setVisibility(View.GONE);
					search_bar.setVisibility(View.VISIBLE);
				}

			}
		});
		if (state.get(position) == null) {
			state.remove(position);
			checkbox.setChecked(false);
		} else {
			state.put(position, true);
			checkbox.setChecked(true);
		}

		// Checkboxes stay visible only when the activity's type is 1, and are otherwise hidden but
		// still take up space.
		if (activity.type == 1) {
			checkbox.setVisibility(View.VISIBLE);
		} else {
			checkbox.setVisibility(View.INVISIBLE);
		}
		String path_name = Doc_list[position];
		String file_name_s[] = path_name.split("/");
		String file_s[] = file_name_s[file_name_s.length - 1].split("\\.");
		HashMap<String, String> musicInfo = new HashMap<String, String>();
		TypeUtil t = new TypeUtil();
		// The first matching extension check picks the icon, with a generic document icon as
		// fallback.
		if (t.isMusicTypeByFilenameExtension(path_name)) {
			type_pic.setImageResource(R.drawable.music);
		} else if (t.isVideoTypeByFilenameExtension(path_name)) {
			type_pic.setImageResource(R.drawable.video);
		} else if (t.isImageTypeByFilenameExtension(path_name)) {
			type_pic.setImageResource(R.drawable.photo);
		} else if (t.isDocTypeByFilenameExtension(path_name)) {
			type_pic.setImageResource(R.drawable.doc);
		} else if (t.isPdfTypeByFilenameExtension(path_name)) {
			type_pic.setImageResource(R.drawable.pdf);
		} else if (t.isPptTypeByFilenameExtension(path_name)) {
			type_pic.setImageResource(R.drawable.slide);
		} else if (t.isXlsTypeByFilenameExtension(path_name)) {
			type_pic.setImageResource(R.drawable.sheet);
		} else
			type_pic.setImageResource(R.drawable.document);

		String name = file_name_s[file_name_s.length - 1];
		String type_s = "";
		// With a limit of 20, a 25-character name shows its first 17 characters plus "...".
		if (name.length() > lengths)
			type_s = name.substring(0, lengths - 3) + "...";
		else
			type_s = name;
		type.setText(type_s);

		String p = "";
		if (!path_name.equals("")) {
			// Drops the first character and the trailing "/name", e.g. "/sdcard/docs/a.pdf" (18
			// chars, name 5) gives substring(1, 12) = "sdcard/docs".
			p = path_name.substring(1, path_name.length() - file_name_s[file_name_s.length - 1].length() - 1);
		}
		String path_s = "";
		if (p.length() > lengths)
			path_s = p.substring(0, lengths - 3) + "...";
		else
			path_s = p;
		path.setText(path_s);
		return convertView;
	}
}

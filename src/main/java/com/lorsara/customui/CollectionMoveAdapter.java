/*
 * Fills list rows for a move view: each row shows a shortened name from allItems, plus a folder
 * icon when the matching path in currentPath is a directory and no icon otherwise. The lists and
 * inflater are set only when type0 is 0, so getCount and getView depend on that mode.
 * formatFileSize is a static helper that turns a byte count into a short text with a 1024-based
 * unit.
 */
package com.lorsara.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsara.Utilities.TypeUtil;
import com.lorsara.cloud.CollectionActivity;
import com.lorsara.cloud.FolderView;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

public class CollectionMoveAdapter extends BaseAdapter {

	public static HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();
	public HashMap<Integer, Boolean> folderState = new HashMap<Integer, Boolean>();
	private int type;
	private LinearLayout select_bar;
	private LinearLayout search_bar;
	private TextView select_number;
	public CheckBox checkbox;
	private Context context;
	private Bitmap folder;
	private Bitmap video;
	private Bitmap photo;
	private Bitmap music;
	private Bitmap other;
	private PopMenu popMenu;
	private boolean multiChooseMode = false;
	int lengths = Config.phone_text_length;
	private FolderView folderView;
	private List<String> folderItems;
	private List<String> fileItems;
	private List<String> fileSize;

	private CollectionActivity collectionActivity;
	private LayoutInflater mInflater;
	private List<String> allItems;

	private List<String> currentPath;

	/**
	 * 
	 * @param collectionActivity
	 *            CollectionActivity
	 * @param allItems0
	 *            ListView 上要顯示的Item 名字
	 * @param currentPath0
	 *            完整的路徑有名字
	 * @param fileSize
	 * @param type0
	 *            0代活你在CollectionActivty 上,1代表在folderView上
	 * @param popMenu
	 */
	public CollectionMoveAdapter(Context collectionActivity,
			List<String> allItems0, List<String> currentPath0,
			List<String> fileSize, int type0, PopMenu popMenu) {
		this.context = collectionActivity;
		this.type = type0;
		this.popMenu = popMenu;
		// Only mode 0 stores the lists and inflater; with any other type they stay null and the
		// passed Context is not cast.
		if (type0 == 0) {
			this.collectionActivity = (CollectionActivity) collectionActivity;
			mInflater = LayoutInflater.from(collectionActivity);
			this.fileSize = fileSize;
			this.allItems = allItems0;

			this.currentPath = currentPath0;

		}
		folder = BitmapFactory.decodeResource(collectionActivity.getResources(),
				R.drawable.tabicon_folder);
		video = BitmapFactory.decodeResource(collectionActivity.getResources(),
				R.drawable.video);
		photo = BitmapFactory.decodeResource(collectionActivity.getResources(),
				R.drawable.photo);
		music = BitmapFactory.decodeResource(collectionActivity.getResources(),
				R.drawable.music);
		other = BitmapFactory.decodeResource(collectionActivity.getResources(),
				R.drawable.doc);

	}

	@Override
	public int getCount() {
		return allItems.size();

	}

	@Override
	public Object getItem(int position) {
		return allItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		String currentPathString = "";
		TypeUtil tu = new TypeUtil();
		File f = null;
		// f is set only in mode 0, and the directory check below reads it.
		if (type == 0) {
			currentPathString = currentPath.get(position).toString();
			f = new File(currentPathString);
		}

		// Inflates once per new row and applies the tablet length at that point; recycled rows
		// reuse their ViewHolder.
		if (convertView == null) {

			if (Config.istablet) {
				lengths = Config.tablet_text_length;
			}
			convertView = mInflater.inflate(
					com.lorsara.cloud.R.layout.collection_items, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.type);
			holder.size = (TextView) convertView.findViewById(R.id.size);
			holder.icon = (ImageView) convertView.findViewById(R.id.type_pic);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		// Middle parts are joined without dots; for example, "my.photo.jpg" gives base "myphoto"
		// and shows "myphoto.jpg" when short.
		String[] name = allItems.get(position).toString().split("\\.");
		String fileName = name[0];
		for (int i = 1; i < name.length - 1; i++) {
			fileName = fileName.concat(name[i]);
		}
		// Long names keep lengths - 3 characters, then "...." and the extension; for example,
		// lengths 10 and "verylongname.txt" show "verylon....txt".
		if (fileName.length() > lengths) {

			fileName = fileName.substring(0, lengths - 3)
					+ "...."
					+ (name.length >= 2 ? name[name.length - 1] : "");
			holder.text.setText(fileName);
		} else {
			if (name.length >= 2) {
				fileName = fileName + "." + name[name.length - 1];
			}
			holder.text.setText(fileName);

		}

		// Non-directories get a null bitmap so a recycled row drops its old folder icon.
		if (f.isDirectory()) {

			holder.icon.setImageBitmap(folder);
		} else {
			holder.icon.setImageBitmap(null);
		}

		return convertView;

	}

	public static String formatFileSize(long size) {
		// Zero and negative sizes return "0". digitGroups is the floor of log base 1024: 1536
		// gives 1 and "1.5 KB", and 1023 gives 0 and "1,023 B" in an English locale. Only sizes
		// below 1024^5 fit the five units.
		if(size <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	/**
	 * Holds the row's child views between getView calls.
	 */
	private class ViewHolder {
		TextView text;
		TextView size;
		ImageView icon;
	}
}

/*
 * Shows one list of transfers: running entries first, then finished history entries, with
 * positions past running_list.size() mapped into history_status. Running rows show the shortened
 * name, a type icon, the phase label and the percent done from the entry's current and total
 * sizes. Running rows can cancel their task, which removes the row's entry from the shared lists
 * in StatusActivity and Status_service while holding a lock. History rows show 100% unless marked
 * failed, and their cancel button removes the entry from the history lists.
 */
package com.lorsara.customui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsara.Utilities.EditModeUtility;
import com.lorsara.Utilities.StatusThread;
import com.lorsara.Utilities.TypeUtil;
import com.lorsara.Utilities.Utilities;
import com.lorsara.cloud.R;
import com.lorsara.cloud.StatusActivity;
import com.lorsara.cloud.Status_service;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.settings.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class status_Adapter extends BaseAdapter implements
		View.OnClickListener {

	StatusActivity a;
	/**
	 * Reassigned on each getView, so it refers to the progress bar of the row bound most recently.
	 */
	public ProgressBar pb;
	Context mContext;
	public List<Map<String, Object>> running_list;
	public List<Map<String, Object>> running_list_old;
	public ArrayList<String> history_status;
	public ArrayList<String> running_status_type;
	public ArrayList<String> history_status_type;
	private LayoutInflater _inflater;

	int lengths = Config.phone_text_length;

	public status_Adapter(StatusActivity a, Context mContext,
			List<Map<String, Object>> running_list_old,
			List<Map<String, Object>> running_list,
			ArrayList<String> history_status,
			ArrayList<String> running_status_type,
			ArrayList<String> history_status_type) {
		_inflater = LayoutInflater.from(mContext);
		this.running_list = running_list;
		this.history_status = history_status;
		this.running_status_type = running_status_type;
		this.history_status_type = history_status_type;
		this.running_list_old = running_list_old;
		this.mContext = mContext;
		this.a = a;
	}

	@Override
	public int getCount() {
		return (running_list.size() + history_status.size());
	}

	@Override
	public Object getItem(int position) throws IndexOutOfBoundsException {
		// With 3 running and 5 history entries, position 4 returns history entry 1.
		return position < running_list.size() ? running_list.get(position) : history_status.get(position - running_list.size());
	}

	@Override
	public long getItemId(int position) throws IndexOutOfBoundsException {
		if (position < getCount() && position >= 0)
			return position;
		else
			return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.status_items, null);
			
			if(Config.istablet){
				lengths = Config.tablet_text_length;
			}
		}

		String[] str1;
		String[] str2;
		ImageView imageViews;
		TextView textViews, percentView;
		TypeUtil typeUtil = new TypeUtil();

		imageViews = (ImageView) convertView.findViewById(R.id.type);
		textViews = (TextView) convertView.findViewById(R.id.filename);
		percentView = (TextView) convertView.findViewById(R.id.persent);
		pb = (ProgressBar) convertView.findViewById(R.id.progressBar);
		TextView pb_text = (TextView) convertView.findViewById(R.id.pd_text);
		Button btnX = (Button) convertView.findViewById(R.id.cancel);

		if (position < running_list.size()) {
			str1 = ((String) running_list.get(position).get("filename"))
					.split("/");
			// str2 holds the dot-separated parts of the name and s2 the name without its last
			// extension. For example, "holiday_photos.jpg" gives s2 "holiday_photos" and the
			// extension "jpg".
			str2 = str1[str1.length - 1].split("\\.");
			String s2 = str2[0];

			if (str1[str1.length - 1].contains(".")) {
				s2 = str1[str1.length - 1].replace("."
						+ str2[str2.length - 1], "");
			}

			// With lengths 10, the example becomes "holiday....jpg": 7 characters, three dots for
			// the cut, the separator dot, then the extension.
			if (s2.length() > lengths) {
				if (str2.length != 1) {
					textViews.setText(s2.substring(0, (lengths - 3))
							+ "...." + str2[str2.length - 1]);
				} else {
					textViews.setText(s2.substring(0, lengths - 3) + "...");
				}
			} else {
				if (str2.length != 1) {
					textViews.setText(s2 + "." + str2[str2.length - 1]);
				} else {
					textViews.setText(s2);
				}
			}

			// Status codes "2", "1" and "0" mean processing, uploading and downloading; any other
			// code leaves the label as it is.
			if (running_status_type.get(position).equals("2")) {
				pb_text.setText(R.string.processing);
			} else if (running_status_type.get(position).equals("1")) {
				pb_text.setText(R.string.uploading);
			} else if (running_status_type.get(position).equals("0")) {
				pb_text.setText(R.string.downloading);
			}

			if (typeUtil.isVideoTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.video);
			} else if (typeUtil
					.isImageTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.photo);
			} else if (typeUtil
					.isMusicTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.music);
			} else if (typeUtil
					.isDocTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.doc);
			} else if (typeUtil
					.isPdfTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.pdf);
			} else if (typeUtil
					.isPptTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.slide);
			} else if (typeUtil
					.isXlsTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.sheet);
			} else {
				imageViews.setImageResource(R.drawable.document);
			}

			int x = (Integer) running_list.get(position).get("currentFileSize");
			int y = (Integer) running_list.get(position).get("totalFileSize");

			int z = 0;
			if (y != 0) {
				// Uses float division so that partial progress is not truncated to 0; 3,500,000 of
				// 10,000,000 gives 35. A total of 0 shows 0%.
				z = (int) (((float) x / y) * 100);
				
				if (Config.debug) Log.e("statsu_adapter","x"+z);
			}

			pb.setMax(100);
			pb.setProgress(z);
			percentView.setText(z + "%");

			btnX.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Position 0 is the task currently running in Status_service.t, so only that
					// task gets the remove flag and has its HTTP post aborted below.
					if (position == 0)
						Status_service.t.removeFlag = true;

					Map<String, Object> temp = (Map<String, Object>) Status_service.threadIDs
							.get(position);
					synchronized (EditModeUtility.waitForUpdatePositionLock) {
						if (temp == null)
							return;
						else {
							// Goes on only if the thread entry is still the same object as the
							// row's entry in running_status. This guards against the lists having
							// shifted since the row was bound; on a mismatch nothing is removed
							// and the list is not refreshed.
							if (temp != (Map<String, Object>) StatusActivity.running_status
									.get(position)) {
								return;
							} else {

								int type = (Integer) StatusActivity.running_status.get(
										position).get("type");

								if (position == 0) {
									if (Status_service.t.post != null) {
										if (!Status_service.t.post
												.isAborted()) {
											Status_service.t.post
													.abort();
											Status_service.t.post = null;
										}
									}
								}

								// A download row at position 0 also deletes its local file under
								// EditModeUtility.PATH.
								if (type == StatusThread.DOWNLOAD_TYPE) {
									if (position == 0) {
										Utilities.deleteAll(EditModeUtility.PATH
												+ "/"
												+ StatusActivity.running_status
														.get(position)
														.get("filename"));
									}
								}

								// These lists are parallel by position and must shrink together.
								// running_status_show is trimmed only when it has any entries.
								StatusActivity.running_status.remove(position);
								StatusActivity.running_status_type.remove(position);
								Status_service.threadIDs.remove(position);
								if(StatusActivity.running_status_show.size()!=0)
								StatusActivity.running_status_show.remove(position);
							}
						}
					}
					StatusActivity.status_Adapter.notifyDataSetChanged();
					FileUtil.writeLogToFile("Status Page-Cancel file");
				}
			});

		} else {
			str1 = history_status.get(
					(position - running_list.size())).split("/");
			str2 = str1[str1.length - 1].split("\\.");
			String s2 = str2[0];

			if (str1[str1.length - 1].contains(".")) {
				s2 = str1[str1.length - 1].replace("."
						+ str2[str2.length - 1], "");
			}

			if (s2.length() > lengths) {
				if (str2.length != 1) {
					// History names keep a full lengths characters before "..", unlike running
					// rows; with lengths 10, the example gives "holiday_ph..jpg".
					textViews.setText(s2.substring(0, lengths) + ".."
							+ str2[str2.length - 1]);
				} else {
					textViews.setText(s2.substring(0, lengths) + "..");
				}
			} else {
				if (str2.length != 1) {
					textViews.setText(s2 + "." + str2[str2.length - 1]);
				} else {
					textViews.setText(s2);
				}
			}

			pb.setMax(100);
			pb.setProgress(100);
			percentView.setText("100%");

			// The label is set only when a type exists for this history index. "n" clears it, "1"
			// and "2" mean upload, "3" marks a failure shown at 99%, and anything else means
			// download.
			if (history_status_type.size() > (position - running_list.size())) {
				if (history_status_type.get(
						(position - running_list.size())).equals("n")) {
					pb_text.setText("");
				} else if (history_status_type.get(
						(position - running_list.size())).equals("1")
						|| history_status_type.get(
								(position - running_list.size()))
								.equals("2")) {
					pb_text.setText(R.string.upload);
				} else if (history_status_type.get(
						(position - running_list.size())).equals("3")) {
					pb_text.setText("fail");
					pb.setProgress(99);
					percentView.setText("99%");
				} else {
					pb_text.setText(R.string.download);
				}
			}
			if (typeUtil.isVideoTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.video);
			} else if (typeUtil
					.isImageTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.photo);
			} else if (typeUtil
					.isMusicTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.music);
			} else if (typeUtil
					.isDocTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.doc);
			} else if (typeUtil
					.isPdfTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.pdf);
			} else if (typeUtil
					.isPptTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.slide);
			} else if (typeUtil
					.isXlsTypeByFilenameExtension(str2[str2.length - 1])) {
				imageViews.setImageResource(R.drawable.sheet);
			} else {
				imageViews.setImageResource(R.drawable.document);
			}

			btnX.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The history index is worked out when the button is clicked, from the running
					// list's size at that moment, and both history lists lose that same index.
					StatusActivity.history_status
							.remove(position
									- running_list.size());
					StatusActivity.history_status_type
							.remove(position
									- running_list.size());
					StatusActivity.status_Adapter.notifyDataSetChanged();
				}
			});

		}

		return convertView;

	}

	@Override
	public void onClick(View v) {
	}

}

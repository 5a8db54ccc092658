/*
 * Shows a bottom popup of edit actions over one of several host screens and carries out the action
 * that is tapped. showPopMenu stores the target folder and the parallel name and path lists.
 * initPopMenu then inflates a layout chosen by screen type, the multi-select and folder-choose
 * flags and Config.mode, and makes this object the buttons' listener. onClick branches on the
 * stored screen type and then on the button id, reading the selection from static adapter state
 * maps keyed by list position. Transfers are queued as progress maps in static Status_service and
 * StatusActivity lists before Status_service starts; shares finish in handlers held in public
 * static fields.
 */
package com.lorsara.customui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsara.Utilities.EditModeUtility;
import com.lorsara.Utilities.FilelistThread;
import com.lorsara.Utilities.StatusThread;
import com.lorsara.Utilities.TypeUtil;
import com.lorsara.Utilities.Utilities;
import com.lorsara.cloud.CollectionActivity;
import com.lorsara.cloud.DocumentActivity;
import com.lorsara.cloud.Document_OpenFile;
import com.lorsara.cloud.FolderView;
import com.lorsara.cloud.ImagePagerActivity;
import com.lorsara.cloud.R;
import com.lorsara.cloud.StatusActivity;
import com.lorsara.cloud.Status_service;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every popup button shares this one listener, so onClick tells screens apart through the type
 * field set by the last initPopMenu call, not through the view alone.
 */
public class PopMenu implements OnClickListener {

	/**
	 * Screen codes passed to showPopMenu and changeToMuti; they pick the anchor view, the popup
	 * layout and the onClick branch. Any other value falls into the folder-view layout in
	 * showPopMenu and initPopMenu, but onClick has no branch for it.
	 */
	public static final int PHOTO_IMAGE_PAGER = 0;
	public static final int COLLECTION = 1;
	public static final int FOLDER_VIEW = 2;
	public static final int PHOTO_GRID_VIEW = 3;
	public static final int DOCUMENT = 4;

	/**
	 * Mode keys handed to MyDialog.showDialog. Some calls pass the same text as literals
	 * ("RENAME", "FILE_DELETE"), and the share flows pass "SHARE", which has no constant here.
	 */
	private final String NORMAL = "NORMAL";
	private final String FILE_DELETE = "FILE_DELETE";
	private final String RENAME = "RENAME";

	/**
	 * The popup currently shown; showPopMenu closes and replaces it on every call, so any
	 * reference to its buttons goes stale after a rebuild.
	 */
	private PopupWindow mPop;
	private Activity activity;
	private EditText myEditText;
	/**
	 * Read only while a popup is built: it picks the multi-choose layouts and changes which
	 * buttons are wired or hidden. changeToMuti sets it and rebuilds; dismiss clears it.
	 */
	private boolean mutiChoose = false;
	/**
	 * Screen code of the most recent initPopMenu call, on which onClick dispatches. The local int
	 * named type in the image-pager and grid download cases shadows this field inside those cases.
	 */
	private int type;
	private File mfile;
	/**
	 * One handler per screen for a pending share download. Each share confirm replaces the field
	 * with a new handler before starting Document_OpenFile.multiShareDownload, so a message posted
	 * through the field reaches the latest share's progress dialog.
	 */
	public static Handler mHandler_download, mHandler_folderview_download,
			mHandler_gallery_download, mHandler_grid_download;
	/**
	 * Display names and full paths of the listed rows, parallel to each other and to the positions
	 * used as keys in the adapter state maps; index i in both lists must describe the same row.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private ArrayList<String> paths = new ArrayList<String>();
	/**
	 * Upload size bound in bytes, 1610612736 = 1.5 × 1024 × 1024 × 1024; one selected file whose
	 * length reaches it cancels the whole upload.
	 */
	long limit_size = 1610612736L;

	/**
	 * Rebuilt by every initPopMenu call with the context that suits the current screen; the
	 * collection form also gets this popup and the collection activity.
	 */
	public MyDialog myDialog;

	/**
	 * Host activity cast to its concrete type. initPopMenu sets only the field matching the
	 * current screen, so the others may be null or left from an earlier screen.
	 */
	private FolderView folderView;
	private CollectionActivity collectionActivity;
	private ImagePagerActivity imagePager;
	private DocumentActivity docView;

	/**
	 * The activity serves inflation, view lookups and dialogs. It must be of the type each later
	 * screen code expects, since initPopMenu casts it and a mismatch throws ClassCastException.
	 */
	public PopMenu(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Replaces any open popup with a fresh one for the given screen and shows it full width along
	 * the bottom edge. The file and both lists are stored as given, null included, and the later
	 * actions read those stored values.
	 */
	public void showPopMenu(File file, ArrayList<String> item,
			ArrayList<String> path, String c, int type) {
		this.mfile = file;
		this.items = item;
		this.paths = path;
		// The old window is dismissed directly instead of through dismiss(), so the multi-select
		// and choose flags and the collection bars survive the rebuild that changeToMuti and
		// changeToChooseFolder rely on.
		if (mPop != null) {
			mPop.dismiss();
		}

		initPopMenu(item, path, c, type);

		// The animation style is set before showAtLocation so that it applies to this showing.
		mPop.setAnimationStyle(R.style.PopupAnimation);
		// The anchor must be in the current content view: pager_main for the image pager,
		// document_main for the grid and document screens, main for the rest. If the id is
		// missing, findViewById returns null and showAtLocation throws.
		if (type == PHOTO_IMAGE_PAGER) {
			RelativeLayout main = (RelativeLayout) activity
					.findViewById(R.id.pager_main);
			mPop.showAtLocation(main, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else if (type == PHOTO_GRID_VIEW) {
			LinearLayout cover = (LinearLayout) activity
					.findViewById(R.id.document_main);
			mPop.showAtLocation(cover, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else if (type == DOCUMENT) {
			LinearLayout cover = (LinearLayout) activity
					.findViewById(R.id.document_main);
			mPop.showAtLocation(cover, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			LinearLayout main = (LinearLayout) activity.findViewById(R.id.main);
			mPop.showAtLocation(main, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	/**
	 * Stores the screen code, builds the dialog helper and the PopupWindow for that screen, and
	 * attaches this listener to the buttons of the chosen layout. Every branch must assign mPop,
	 * since showPopMenu uses it right after.
	 */
	private void initPopMenu(ArrayList<String> item, ArrayList<String> path,
			String c, int in) {
		type = in;
		if (type == PHOTO_IMAGE_PAGER) {

			imagePager = (ImagePagerActivity) activity;
			myDialog = new MyDialog(imagePager, 1);
			mPop = new PopupWindow(
					activity.getLayoutInflater().inflate(
							R.layout.galleryview_popup, null),
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// A non-focusable popup leaves input focus with the activity beneath it while the
			// action bar is shown.
			mPop.setFocusable(false);
			ImageButton downloadBtn = (ImageButton) mPop.getContentView()
					.findViewById(R.id.download);
			ImageButton shareBtn = (ImageButton) mPop.getContentView()
					.findViewById(R.id.share);
			ImageButton rename = (ImageButton) mPop.getContentView()
					.findViewById(R.id.rename);
			ImageButton delete = (ImageButton) mPop.getContentView()
					.findViewById(R.id.delete);

			downloadBtn.setOnClickListener(this);
			shareBtn.setOnClickListener(this);
			rename.setOnClickListener(this);
			delete.setOnClickListener(this);

		} else if (type == PHOTO_GRID_VIEW) {
			// Grid and document dialogs are built on the parent activity, since these activities
			// run embedded in another one; getParent is non-null only in that case.
			docView = (DocumentActivity) activity;
			myDialog = new MyDialog(activity.getParent(), 1);
			if (mutiChoose) {
				mPop = new PopupWindow(activity.getLayoutInflater().inflate(
						R.layout.galleryview_popup_multi_select, null),
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			} else {
				mPop = new PopupWindow(
						activity.getLayoutInflater().inflate(
								R.layout.galleryview_popup, null),
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			mPop.setFocusable(false);
			ImageButton downloadBtn = (ImageButton) mPop.getContentView()
					.findViewById(R.id.download);
			ImageButton shareBtn = (ImageButton) mPop.getContentView()
					.findViewById(R.id.share);
			ImageButton rename = (ImageButton) mPop.getContentView()
					.findViewById(R.id.rename);
			ImageButton delete = (ImageButton) mPop.getContentView()
					.findViewById(R.id.delete);

			downloadBtn.setOnClickListener(this);
			shareBtn.setOnClickListener(this);
			// In multi-select, rename gets no listener and share is hidden, so only download and
			// delete react.
			if (!mutiChoose) {
				rename.setOnClickListener(this);
			} else {
				shareBtn.setVisibility(View.GONE);
			}
			delete.setOnClickListener(this);

		} else if (type == DOCUMENT) {
			docView = (DocumentActivity) activity;
			myDialog = new MyDialog(activity.getParent(), 1);
			if (mutiChoose) {
				mPop = new PopupWindow(activity.getLayoutInflater().inflate(
						R.layout.galleryview_popup_multi_select, null),
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			} else {
				mPop = new PopupWindow(
						activity.getLayoutInflater().inflate(
								R.layout.galleryview_popup, null),
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			mPop.setFocusable(false);
			ImageButton downloadBtn = (ImageButton) mPop.getContentView()
					.findViewById(R.id.download);
			ImageButton shareBtn = (ImageButton) mPop.getContentView()
					.findViewById(R.id.share);
			ImageButton rename = (ImageButton) mPop.getContentView()
					.findViewById(R.id.rename);
			ImageButton delete = (ImageButton) mPop.getContentView()
					.findViewById(R.id.delete);

			downloadBtn.setOnClickListener(this);
			shareBtn.setOnClickListener(this);
			if (!mutiChoose) {
				rename.setOnClickListener(this);
			} else {
				shareBtn.setVisibility(View.GONE);
			}
			delete.setOnClickListener(this);

		} else {
			// Config.mode 0 selects the offline collection layouts. Every collection layout must
			// contain a move button, which is wired here before the common buttons below.
			if (type == COLLECTION) {
				collectionActivity = (CollectionActivity) activity;
				myDialog = new MyDialog(activity, collectionActivity, this, 1);
				if (Config.mode == 0) {
					if (mutiChoose) {
						mPop = new PopupWindow(
								activity
										.getLayoutInflater()
										.inflate(
												R.layout.collection_offline_multichoose_popup,
												null), LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
					} else {
						mPop = new PopupWindow(
								activity.getLayoutInflater().inflate(
										R.layout.collection_offline_popup, null),
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
					}
				} else {
					if (mutiChoose) {
						mPop = new PopupWindow(
								activity
										.getLayoutInflater()
										.inflate(
												R.layout.collection_multichoose_popup,
												null), LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
					} else {
						mPop = new PopupWindow(
								activity.getLayoutInflater().inflate(
										R.layout.collection_popup, null),
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
					}
				}
				ImageButton move = (ImageButton) mPop.getContentView()
						.findViewById(R.id.move);
				move.setOnClickListener(this);
			} else {
				// Folder-view layouts must contain a download button. This branch and the
				// collection branch each pick a layout before the folder-choose override below.
				folderView = (FolderView) activity;
				myDialog = new MyDialog(activity.getParent(), 1);
				if (mutiChoose) {
					mPop = new PopupWindow(activity.getLayoutInflater().inflate(
							R.layout.folderview_multichoose_popup, null),
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				} else {
					mPop = new PopupWindow(activity.getLayoutInflater().inflate(
							R.layout.folderview_popup, null),
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				}
				ImageButton download = (ImageButton) mPop.getContentView()
						.findViewById(R.id.download);
				download.setOnClickListener(this);
			}

			// In folder-choose mode the layout chosen above is discarded for the folder-choose
			// popup, so the move listener and every later lookup use that layout.
			if (folderChoose) {
				mPop = new PopupWindow(activity.getLayoutInflater().inflate(
						R.layout.collection_folderchoose_popup, null),
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				ImageButton move = (ImageButton) mPop.getContentView().findViewById(
						R.id.move);
				move.setOnClickListener(this);
			}
			mPop.setFocusable(false);

			Document_OpenFile DOF_OpenFile = new Document_OpenFile(activity);
			ImageButton upload = (ImageButton) mPop.getContentView().findViewById(
					R.id.upload);
			ImageButton shareBtn = (ImageButton) mPop.getContentView()
					.findViewById(R.id.share);
			ImageButton rename = (ImageButton) mPop.getContentView().findViewById(
					R.id.rename);
			ImageButton delete = (ImageButton) mPop.getContentView().findViewById(
					R.id.delete);

			// Share and upload get listeners only outside folder-choose mode, and upload only for
			// an online collection (Config.mode not 0). Offline and folder-view layouts are never
			// asked for an upload button.
			if (!folderChoose) {
				if (Config.mode != 0 && type == COLLECTION) {
					upload.setOnClickListener(this);
				}
				shareBtn.setOnClickListener(this);
			}
			// Single select shows and wires rename. Multi-select hides share where the layout has
			// one; the null check covers layouts without it.
			if (!mutiChoose) {
				rename.setVisibility(View.VISIBLE);
				rename.setOnClickListener(this);
			} else {
				if (shareBtn != null)
					shareBtn.setVisibility(View.GONE);
			}

			// Delete is wired for every collection and folder-view layout, so each such layout
			// needs a delete button.
			delete.setOnClickListener(this);
		}

	}

	
	/**
	 * Hides the image pager's title bar and its text; onClick calls it before any pager action.
	 * The pager_title and title_layout ids must exist in the current activity.
	 */
	public void init_title() {
		RelativeLayout title = (RelativeLayout) activity
				.findViewById(R.id.pager_title);
		TextView tv = (TextView) activity.findViewById(R.id.title_layout);
		title.setVisibility(View.INVISIBLE);
		tv.setVisibility(View.INVISIBLE);
	}

	
	/**
	 * Shows the title bar again and raises it above its siblings so the pager content does not
	 * cover it.
	 */
	public void title_show() {
		RelativeLayout title = (RelativeLayout) activity
				.findViewById(R.id.pager_title);
		TextView tv = (TextView) activity.findViewById(R.id.title_layout);
		title.setVisibility(View.VISIBLE);
		title.bringToFront();
		tv.setVisibility(View.VISIBLE);
	}

	/**
	 * Same as title_show() after first putting the given text in the title view.
	 */
	public void title_show(String string) {
		RelativeLayout title = (RelativeLayout) activity
				.findViewById(R.id.pager_title);
		TextView tv = (TextView) activity.findViewById(R.id.title_layout);
		tv.setText(string);
		title.setVisibility(View.VISIBLE);
		title.bringToFront();
		tv.setVisibility(View.VISIBLE);
	}

	/**
	 * Closes the popup and resets the multi-select, folder-choose and file-choose flags. On the
	 * collection screen it also clears the static selection map and returns CollectionActivity to
	 * normal: type 0, select bar hidden, search bar shown, list redrawn. Before any popup exists
	 * it does nothing.
	 */
	public void dismiss() {
		if (mPop != null) {
			mutiChoose = false;
			folderChoose = false;
			fileChoose = false;
			if (type == COLLECTION) {
				CollectionActivity.type = 0;
				CollectionActivity.select_bar.setVisibility(View.GONE);
				CollectionActivity.search_bar.setVisibility(View.VISIBLE);
				CollectionAdapter.state.clear();
				CollectionActivity.listView.invalidateViews();
			}
			mPop.dismiss();
		}
	}

	public PopupWindow getPop() {
		return mPop;
	}

	/**
	 * Sets the multi-select flag and rebuilds the popup for the given screen. showPopMenu stores
	 * whatever it gets, so the grid rebuild clears mfile, items and paths, and the document
	 * rebuild clears mfile and paths.
	 */
	public void changeToMuti(boolean multi, int type) {
		if (multi) {
			mutiChoose = true;
		} else {
			mutiChoose = false;
		}
		if (type == COLLECTION)
			showPopMenu(mfile, items, paths, null, COLLECTION);
		else if (type == PHOTO_GRID_VIEW)
			showPopMenu(null, null, null, null, PHOTO_GRID_VIEW);
		else if (type == DOCUMENT)
			showPopMenu(null, items, null, null, DOCUMENT);
		else
			showPopMenu(mfile, items, paths, null, FOLDER_VIEW);
	}

	/**
	 * Set from outside. folderChoose swaps in the folder-choose layout, and with fileChoose it
	 * decides which counts the collection delete prompt names; dismiss clears both.
	 */
	public boolean folderChoose = false;
	public boolean fileChoose = false;

	/**
	 * Sets folder-choose and always rebuilds as a collection popup, whatever screen is current.
	 */
	public void changeToChooseFolder(boolean check) {
		if (check) {
			folderChoose = true;
		} else {
			folderChoose = false;
		}
		showPopMenu(mfile, items, paths, null, COLLECTION);
	}

	/**
	 * Unlike the folder variant this only records the flag and does not rebuild, because the flag
	 * is read only when the delete prompt text is built.
	 */
	public void changeToChooseFile(boolean check) {
		if (check) {
			fileChoose = true;
		} else {
			fileChoose = false;
		}
	}

	/**
	 * State of the collection move dialog: the folder list, the label showing the folder being
	 * browsed, and that folder's path. getFileDir sets all three and the dialog's buttons read
	 * them.
	 */
	ListView listView;

	TextView mPath;

	String currentPath;

	/**
	 * Returns true, after showing the choose-a-file prompt, when the collection selection map is
	 * empty. The argument picks the dialog context: 0 uses the activity, any other value its
	 * parent.
	 */
	private boolean isChooseFilesNull(int type) {
		if (CollectionAdapter.state.size() == 0) {
			popNeedChooseFileDialog(type);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends GetStorageInfo and waits before reading mUsbPath, so the calling thread is held for
	 * the round trip. An empty list shows the no-USB message, closes the popup and returns false.
	 * A first entry equal to "" shows the same message and also returns false.
	 */
	private boolean isConnectedUsbPath() {
			TransferAgent.sendRequest(Config.apiIP, "GetStorageInfo", null);
			TransferAgent.waitToResponse();
			if (TransferAgent.mUsbPath.size() != 0) {
				if (TransferAgent.mUsbPath.get(0).equals("")) {
					final Dialog createFolderDialog = new Dialog(activity,
							R.style.My_Dialog);
					createFolderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					createFolderDialog.setContentView(R.layout.edit_show_message);
					TextView tv = (TextView) createFolderDialog.findViewById(R.id.message);
					tv.setText(R.string.dialog_no_usb_dut);
					Button ok_btn = (Button) createFolderDialog.findViewById(R.id.ok_btn);
					// This branch's OK handler resets the collection selection but, unlike the
					// empty-list branch below, leaves the popup open.
					ok_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							createFolderDialog.dismiss();
							CollectionAdapter.state.clear();
							collectionActivity.listView.invalidateViews();
							CollectionActivity.select_bar.setVisibility(View.GONE);
							CollectionActivity.search_bar.setVisibility(View.VISIBLE);
							CollectionActivity.type = 0;
						}
					});
					createFolderDialog.show();
					return false;
				}
				return true;
			} else {
				final Dialog createFolderDialog = new Dialog(activity,
						R.style.My_Dialog);
				createFolderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				createFolderDialog.setContentView(R.layout.edit_show_message);
				TextView tv = (TextView) createFolderDialog
						.findViewById(R.id.message);
				tv.setText(R.string.dialog_no_usb_dut);
				Button ok_btn = (Button) createFolderDialog
						.findViewById(R.id.ok_btn);
				ok_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						createFolderDialog.dismiss();
						CollectionAdapter.state.clear();
						collectionActivity.listView.invalidateViews();
						CollectionActivity.select_bar
								.setVisibility(View.GONE);
						CollectionActivity.search_bar
								.setVisibility(View.VISIBLE);
						CollectionActivity.type = 0;
						dismiss();
					}
				});
				createFolderDialog.show();
				return false;
			}

	}

	/**
	 * Same check against the document screen's selection map, always with the parent activity as
	 * context.
	 */
	private boolean isDocChooseFilesNull() {
		if (Document_Adapter.state.size() == 0) {
			popNeedChooseFileDialog(1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Plain message dialog whose OK button only closes it; callers return right after showing it.
	 */
	private void popNeedChooseFileDialog(int type) {
		Dialog createFolderDialog;

		if (type == 0) {
			createFolderDialog = new Dialog(activity, R.style.My_Dialog);
		} else {
			createFolderDialog = new Dialog(activity.getParent(),
					R.style.My_Dialog);
		}

		createFolderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		createFolderDialog.setContentView(R.layout.edit_show_message);
		TextView tv = (TextView) createFolderDialog.findViewById(R.id.message);
		tv.setText(R.string.dialog_need_choose_file);
		// Final alias so the anonymous listener can capture whichever dialog the branch above
		// built.
		final Dialog dialogToClose = createFolderDialog;
		Button ok_btn = (Button) createFolderDialog.findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogToClose.dismiss();
			}
		});
		createFolderDialog.show();
	}

	/**
	 * Sets the folder that later actions use as their base, such as the directory reloaded after a
	 * collection delete and the path handed to MyDialog.
	 */
	public void setChooseFile(File file) {
		mfile = file;
	}

	/**
	 * Dispatches on the screen code stored by initPopMenu, then on the button id. Most actions
	 * first check that something is selected and stop with a prompt if not; the image-pager branch
	 * works on the current page. Multi-step actions go on in listeners and handlers that run after
	 * this method returns.
	 */
	@Override
	public void onClick(View v) {
		   if (type==PHOTO_IMAGE_PAGER) {
			   // Every pager action first hides the title, closes the popup and prepares
			   // EditModeUtility for this activity, before the button is even examined.
			   final Document_OpenFile DOF_OpenFile = new Document_OpenFile(activity);
			   init_title();
			   dismiss();
			   EditModeUtility.init(imagePager);
			   // split treats Config.downloadIP as a regular expression, and the URL must contain
			   // it or index 1 is out of range. Example: a URL ending in "usb1/Photos/a.jpg" after
			   // the prefix gives Photo_Name "a.jpg" and Photo_Path "/usb1/Photos/". thumbnailPath
			   // is "/usb1", then a dot-prefixed folder, then "/Photos".
			   final String[] Photo_ipInfo =  imagePager.getFilePath().split(Config.downloadIP);
				   final String[] Photo_splilPath= Photo_ipInfo[1].split("/");
				   final String Photo_Name = Photo_splilPath[Photo_splilPath.length-1];
				   final String Photo_Path = "/"+ Photo_ipInfo[1].substring(0, Photo_ipInfo[1].length() - Photo_Name.length());
				   String temp = "/"+Photo_splilPath[0]+".Fujitsu/";
				   for(int i = 1 ; i <Photo_splilPath.length-1 ; i++)
				   {
					   temp += "/"+Photo_splilPath[i];
				   }
				   final String thumbnailPath = temp;
				    
					   switch(v.getId()){
					   		// Each way out of the rename dialog turns paging back on for the
					   		// pager.
					   		case (R.id.rename):
								
								Dialog createFolderDialog_rename = new Dialog(activity, R.style.My_Dialog);
								createFolderDialog_rename.requestWindowFeature(Window.FEATURE_NO_TITLE);
								createFolderDialog_rename.setContentView(R.layout.edit_rename_dialog);
								final EditText rename = (EditText) createFolderDialog_rename.findViewById(R.id.filename);
								rename.setText(Photo_Name);
								Button c_btn = (Button) createFolderDialog_rename.findViewById(R.id.cancel_btn);
								c_btn.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										createFolderDialog_rename.dismiss();
										imagePager.setPagingEnable(true);
									}
								});
								Button ok_btn = (Button) createFolderDialog_rename.findViewById(R.id.ok_btn);
								ok_btn.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										String filename = rename.getText().toString();
										// A blank name, or one that Utilities.StringRule flags by
										// returning true, only shows a message and closes the
										// dialog; nothing is renamed.
										if (filename.trim().equals("")) {
											myDialog.setDialogStringInfo(null, null,
													imagePager.getString(R.string.dialog_grant), null);
											myDialog.setDialogView(R.layout.edit_show_message);
											myDialog.setMsg(imagePager.getResources().getString(R.string.dialog_cant_be_null));
											myDialog.showDialog(NORMAL);
											createFolderDialog_rename.dismiss();
											imagePager.setPagingEnable(true);
											return;
										}
										/*Rule*/
										boolean charCount = Utilities.StringRule(filename);
										if (charCount) {
											myDialog.setDialogStringInfo(null, null,
													imagePager.getString(R.string.dialog_grant), null);
											myDialog.setDialogView(R.layout.edit_show_message);
											myDialog.setMsg(String.format(imagePager.getResources().getString(R.string.string_rule),imagePager.getResources().getString(R.string.string_rule_rename)));
											myDialog.showDialog(NORMAL);
											createFolderDialog_rename.dismiss();
											imagePager.setPagingEnable(true);
											return;
										}
										
										// Renames on the device first, then in the PICTURE list,
										// then points the current page at the new URL. Example:
										// Photo_Path "/usb1/Photos/" and new name "b.jpg" give
										// Config.downloadIP + "usb1/Photos/b.jpg".
										EditModeUtility.renameFile(Photo_Name, rename.getText().toString(), Photo_Path);
										EditModeUtility.RenameFileInList("PICTURE", Photo_Path+Photo_Name, Photo_Path+rename.getText().toString());
										imagePager.updatePage(imagePager.getPagePosition(), Config.downloadIP+Photo_Path.substring(1) + rename.getText().toString());
										imagePager.setPagingEnable(true);
										
										
										// Rebuilds the shared photo list in path form: each URL
										// loses the download prefix and gains a leading "/", and
										// the entry at the current page takes the new path. The
										// bound comes from Photo_list and the entries from
										// getPhotoFileURL, so both arrays must have the same
										// length.
										int size = DocumentActivity.Photo_list.length;
										String [] temp = DocumentActivity.getPhotoFileURL();
										for(int i=0 ; i<size; i++)
										{
											String [] Split_Path = temp[i].split(Config.downloadIP);
											String [] Temp = Split_Path[1].split("/");
											
											if(imagePager.getPagePosition() == i)
												temp[i] = Photo_Path + rename.getText().toString();
											else
												temp[i] = "/"+Split_Path[1];
										}
										DocumentActivity.updatePhotoList(temp);
										createFolderDialog_rename.dismiss();
										myDialog.setDialogStringInfo(null, null,
												imagePager.getString(R.string.dialog_grant), null);
										myDialog.setDialogView(R.layout.edit_show_message);
										myDialog.setMsg(imagePager.getResources().getString(R.string.dialog_change_success));
										myDialog.showDialog(NORMAL);
									}
								});
								createFolderDialog_rename.show();
					   			
					   			break;
					   		// Confirming removes the page from the pager first, then deletes the
					   		// photo and its thumbnail on the device and drops the photo from the
					   		// PICTURE list.
					   		case R.id.delete:
								
								Dialog createFolderDialog = new Dialog(activity, R.style.My_Dialog);
								createFolderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								createFolderDialog.setContentView(R.layout.edit_delete_dialog);
								Button cancel_btn = (Button) createFolderDialog.findViewById(R.id.cancel_btn);
								cancel_btn.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										imagePager.setPagingEnable(true);
										createFolderDialog.dismiss();
									}
								});
								OnClickListener m_del = new OnClickListener() {
									@Override
									public void onClick(View v) {
										imagePager.setPagingEnable(true);
										int pagePosition = imagePager.getPagePosition();
										imagePager.removePage(pagePosition);
										
										EditModeUtility.deleteFile(Photo_Name, Photo_Path);
										EditModeUtility.deleteFile(Photo_Name, thumbnailPath);
										ArrayList<String> Delete_list = new ArrayList<String>();
										String path = Photo_Path + Photo_Name;
										Delete_list.add(path);
										EditModeUtility.DeleteFileFromList("PICTURE", Delete_list);
										
										// The shared photo list is rebuilt in path form, leaving
										// out the index that the pager reports after removePage.
										int size = DocumentActivity.Photo_list.length;
										String [] Photo_list=DocumentActivity.getPhotoFileURL();
										ArrayList<String> Photo_list_tolist = new ArrayList<String>();
										for(int i=0 ; i<size; i++)
										{
											String [] Split_Path = Photo_list[i].split(Config.downloadIP);
											String [] Temp = Split_Path[1].split("/");
											
											if(imagePager.getPagePosition() != i)
												Photo_list_tolist.add("/"+Split_Path[1]);
										}
										String[] result = Photo_list_tolist
												.toArray(new String[Photo_list_tolist.size()]);
										DocumentActivity.updatePhotoList(result);
										
										createFolderDialog.dismiss();
										// A new success dialog shadows the confirmation dialog's
										// name; its own OK button is the only thing that closes
										// it.
										Dialog createFolderDialog = new Dialog(activity, R.style.My_Dialog);
										createFolderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
										createFolderDialog.setContentView(R.layout.edit_show_message);
										TextView tv = (TextView) createFolderDialog.findViewById(R.id.message);
										tv.setText(R.string.dialog_delete_success);
										Button ok_btn = (Button) createFolderDialog.findViewById(R.id.ok_btn);
										ok_btn.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												createFolderDialog.dismiss();
											}
										});
										createFolderDialog.show();
									}
								};
								Button ok_btn_del = (Button) createFolderDialog.findViewById(R.id.ok_btn);
								ok_btn_del.setOnClickListener(m_del);
								createFolderDialog.show();
					   			
					   			break;
					   		// Queues one download. A map with the name, the encoded URL,
					   		// totalFileSize 1000, currentFileSize 0 and type 0 goes into
					   		// threadIDs, running_status and running_status_show as the same
					   		// object, and its type as text into running_status_type. The service
					   		// then starts and the pager finishes with goToStatus set.
					   		case (R.id.download):
					   			StatusActivity.running_status.size();
								int type = 0;
								Intent intent = new Intent(imagePager, Status_service.class);
								
								// Only the part after the download prefix is URL-encoded, so the
								// prefix stays exactly as configured.
								String link = Config.downloadIP+Utilities.UrlEnCode(Photo_ipInfo[1]);
								Map<String,Object> map = new HashMap<String,Object>();
								map.put("filename", Photo_Name);
								map.put("downloadPath", link);
								map.put("totalFileSize",1000);
								map.put("currentFileSize",0);
								map.put("type",type);
								
								Status_service.threadIDs.add(map);
								StatusActivity.running_status.add(map);
								StatusActivity.running_status_show.add(map);
								StatusActivity.running_status_type.add(String.valueOf(type));
								
								imagePager.startService(intent);
								ImagePagerActivity.goToStatus = true;
								imagePager.finish();		
					   			break;
					   		// Sharing works from a local copy. Confirming shows a progress dialog,
					   		// stores the handler in mHandler_gallery_download and starts
					   		// multiShareDownload with code 4. Cancelling the progress dialog sets
					   		// isShareDownloadCancel and deletes the local file named after each
					   		// entry from a fixed folder under Config.SD_PATH.
					   		case (R.id.share):
								imagePager.setPagingEnable(true);
					   			Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
								ArrayList<Uri> path_split_share = new ArrayList<Uri>();
								ArrayList<String> del_list = new ArrayList<String>();
								String [] pho_ipInfo =  imagePager.getFilePath().split(Config.downloadIP);
								del_list.add("/"+pho_ipInfo[1]);
								myDialog.setDialogStringInfo(null, null, activity.getString(R.string.dialog_grant), activity.getString(R.string.dialog_cancel));
								myDialog.setDialogView(R.layout.edit_share_dialog);
								OnClickListener mList = new OnClickListener() {

									@Override
									public void onClick(View arg0) {

										final Dialog dialog_reload = new Dialog(activity,R.style.My_Dialog);
										dialog_reload.requestWindowFeature(Window.FEATURE_NO_TITLE);
										dialog_reload.setContentView(R.layout.progress_dialog1);
										TextView tv = (TextView) dialog_reload.findViewById(R.id.message);
										tv.setText(activity.getString(R.string.file_sharing));
										dialog_reload
												.setOnCancelListener(new OnCancelListener() {

													@Override
													public void onCancel(DialogInterface dialog) {
														DOF_OpenFile.isShareDownloadCancel = true;
														for (int i = 0; i < del_list.size(); i++) {
															String temp = DocumentActivity
																	.getFileNameFormPath(del_list
																			.get(i));
															Utilities
																	.deleteAll(Config.SD_PATH
																			+ "/MESSHU_Drive/"
																			+ temp);
														}
													}
												});
										dialog_reload.show();
										mHandler_gallery_download = new Handler(){

											@Override
											public void handleMessage(
													Message msg) {
												super.handleMessage(msg);
												dialog_reload.dismiss();
												// After a cancel or a file not saved (what 0), the
												// handler only closes the progress dialog and shares
												// nothing.
												if(DOF_OpenFile.isShareDownloadCancel == true || msg.what == 0){
													return;
												}
												String name = "";
												for (int i = 0; i < del_list.size(); i++) {
													String temp = DocumentActivity.getFileNameFormPath(del_list.get(i));
													name=name+temp+", ";
													Uri uri = Uri.fromFile(
															new File(Config.SD_PATH + "/MESSHU_Drive/" + temp));
													path_split_share.add(uri);
												}
												String fileType = "*/*";
												Utilities.shareWithoutSelfForFile(activity, Intent.ACTION_SEND_MULTIPLE,
														null, path_split_share,fileType, "EnShare",
														activity
														.getResources().getText(R.string.edit_share_the)+ " "
														+ activity
														.getResources().getText(R.string.edit_share_file)+ " "
														+ activity
														.getResources().getText(R.string.edit_share_from),0);
											}
											
										};
										DOF_OpenFile.multiShareDownload(del_list, 4);
										// The share dialog closes as soon as the download starts;
										// the progress dialog stays until the handler runs.
										myDialog.dismiss();
										
									}
								};
								myDialog.setDialogOnClickListenr(mList, null);
								myDialog.showDialog("SHARE");
								
					   			break;
					   }
		} else if (type == COLLECTION) {
			switch (v.getId()) {
			// Rows below collectionActivity.folderSize count as folders, so the listing must put
			// folders before files. Example: folderSize 2 with rows 1 and 3 selected marks row 1
			// as a folder to exclude as a target, while both rows join the move lists.
			case R.id.move:
				Utilities.SetEventTracker(activity,null, "CollectionPage_Edit-Move",null);
				if(isChooseFilesNull(0))
					return;

				final ArrayList<String> moveFolderPathArrayList = new ArrayList<String>();
				final ArrayList<String> moveFilePathArrayList = new ArrayList<String>(); 
				final ArrayList<String> moveFileNameArrayList = new ArrayList<String>();

				for (int i = 0; i < paths.size(); i++) {
					if (CollectionAdapter.state.get(i) != null) {
						if (collectionActivity.folderSize > i){
							moveFolderPathArrayList.add(paths.get(i));
						}
						moveFilePathArrayList.add(paths.get(i));
						moveFileNameArrayList.add(items.get(i));
					}
				}

				View createFolderView = LayoutInflater.from(collectionActivity).inflate(R.layout.collection_move_dialog, null);
				final Button create_folder_btn = (Button) createFolderView.findViewById(R.id.collection_create_folder_btn); // create_folder
				final Button move_cancel_btn = (Button) createFolderView.findViewById(R.id.cancel); // cancel
				final Button move_done_btn = (Button) createFolderView.findViewById(R.id.done); // done
				
				// Browsing starts at collectionActivity.rootPath. getFileDir, called below, fills
				// the list and sets currentPath before the dialog is shown.
				listView = (ListView) createFolderView.findViewById(R.id.mylistview_1);
				
				mPath = (TextView) createFolderView.findViewById(R.id.mPath);
				mPath.setText(collectionActivity.rootPath);

				// New folders are created inside the folder being browsed.
				create_folder_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						collectionActivity.createNewFolder(collectionActivity, currentPath, 1);
					}
				});
				
				// Cancel steps back to the parent folder, with a trailing "/", and does nothing at
				// the root. Example: currentPath "/root/A/" becomes File path "/root/A", whose
				// parent gives "/root/".
				move_cancel_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						File file = new File(currentPath);
						if (!file.getPath().equals(collectionActivity.rootPath)) {
							getFileDir(file.getParent()+ "/", moveFolderPathArrayList);
						}
					}
				});
				
				// Each selected entry's target is currentPath plus its name. The root path gets a
				// trailing "/" first; after that it no longer equals rootPath, so the slash is
				// added once. Example: rootPath "/root" and "a.jpg" give "/root/a.jpg".
				move_done_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ArrayList<String> moveFail = new ArrayList<String>();
						boolean isChooseItself = false;
						for (int i = 0; i < moveFilePathArrayList.size(); i++) {
							if(currentPath.equals(collectionActivity.rootPath)){
								currentPath+="/";
							}
							// An entry whose target equals its own path stops the loop; entries
							// earlier in the list have already been moved by then.
							if (moveFilePathArrayList.get(i).equals(currentPath+ moveFileNameArrayList.get(i))) {
								isChooseItself= true;
								break;
							}
							boolean moveBoolean = myDialog.moveTo(collectionActivity,
									moveFileNameArrayList.get(i),
									moveFilePathArrayList.get(i),
									currentPath + moveFileNameArrayList.get(i));
							if(!moveBoolean){
								moveFail.add(moveFileNameArrayList.get(i));
							}
						}
						// The same-place and failure messages are separate checks, so both are
						// shown in turn when a failure came before the stop. On any failure, or on
						// full success, the collection reloads currentPath.
						if(isChooseItself){
							myDialog.dismiss();
							myDialog.setDialogStringInfo(null, null, "ok", null);
							myDialog.setDialogView(R.layout.edit_show_message);
							TextView msgTextView = (TextView) myDialog.getDialog().findViewById(R.id.message);
							msgTextView.setText(R.string.dialog_move_the_same);
							myDialog.showDialog(NORMAL);
						}
						if (moveFail.size() == 0&&!isChooseItself) {
							myDialog.dismiss();
							myDialog.setDialogStringInfo(null, null, "ok", null);
							myDialog.setDialogView(R.layout.edit_show_message);
							TextView msgTextView = (TextView) myDialog.getDialog().findViewById(R.id.message);
							msgTextView.setText(R.string.dialog_move_success);
							myDialog.showDialog(NORMAL);
							collectionActivity.getFileDir(currentPath);
						} else if (moveFail.size() != 0) {
							// The failure text lists each failed name followed by ", ", between
							// the two resource strings.
							StringBuilder sb = new StringBuilder();
							for (int i = 0; i < moveFail.size(); i++) {
								sb.append(moveFail.get(i) + ", ");
							}
							myDialog.dismiss();
							myDialog.setDialogStringInfo(null, null, "ok",null);
							myDialog.setDialogView(R.layout.edit_show_message);
							TextView msgTextView = (TextView) myDialog.getDialog().findViewById(R.id.message);
							msgTextView.setText(
									collectionActivity.getResources().getText(R.string.edit_move_fail_title) + " " + sb + " "
											+ collectionActivity.getResources().getText(R.string.edit_move_fail));
							myDialog.showDialog(NORMAL);
							collectionActivity.getFileDir(currentPath);
						}
					}
				});
				
				// Must run before showDialog so that listView, mPath and currentPath already hold
				// the root listing the buttons depend on.
				getFileDir(collectionActivity.rootPath, moveFolderPathArrayList);
				
				myDialog.setDialogStringInfo(null, null, null, null);
				myDialog.setDialogInCollectionActivity(mfile.getPath(), null,
						null);
				myDialog.setDialogView(createFolderView);
				myDialog.showDialog(NORMAL);
				break;
			// The checks run in order: an album upload in progress only shows the wait dialog,
			// then an empty selection, then the USB check, which blocks on a network round trip,
			// then the size bound.
			case R.id.upload:
				Utilities.SetEventTracker(activity,null, "CollectionPage_Edit-Upload",null);
				if (Config.album_uploading) {
					show_dialog(activity.getParent());
					break;
				}

				if(isChooseFilesNull(0))
					return;
				
				if(!isConnectedUsbPath())
					return;
				
				// A selected file whose length reaches limit_size shows the limit warning and
				// closes the popup with nothing queued. File.length() returns 0 for a path that
				// does not exist, so a missing file passes this check.
				Boolean isUploadFile2GB = false;
				ArrayList<String> Status_path = new ArrayList<String>();
				for (int i = 0; i < items.size(); i++) {
					if (CollectionAdapter.state.get(i) != null) {
						Status_path.add(items.get(i));
						File check = new File(paths.get(i));
						if ((check.length()) >= limit_size) {
							isUploadFile2GB = true;
						}
					}
				}
				if (isUploadFile2GB) {
					final Dialog dialog = new Dialog(activity,
							R.style.My_Dialog);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.alert_dialog1);
					TextView title = (TextView) dialog
							.findViewById(R.id.message);
					title.setText(activity.getString(R.string.warning));
					TextView msgTextView = (TextView) dialog
							.findViewById(R.id.dialog_tv_msg);
					msgTextView.setText(activity
							.getString(R.string.dialog_upload_limit));
					Button button_ok = (Button) dialog
							.findViewById(R.id.dialog_btn_ok);
					button_ok.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
					dialog.show();
					dismiss();
					break;
				}

				// Each selected name becomes a map with type StatusThread.UPLOAD_TYPE and
				// isUploadSuccess false, shared by threadIDs and both status lists, with "1" in
				// running_status_type. Unlike the download maps, these carry no downloadPath.
				ArrayList<String> items_list = new ArrayList<String>();

				StatusActivity.running_status.size();
				final Intent Upload_intent = new Intent(collectionActivity, Status_service.class);
				for (int i = 0; i < Status_path.size(); i++) {
					items_list.add(Status_path.get(i));
					
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("filename",Status_path.get(i));
					map.put("totalFileSize",1000);
					map.put("currentFileSize",0);
					map.put("type",StatusThread.UPLOAD_TYPE);
					map.put("isUploadSuccess",false);
					
					Status_service.threadIDs.add(map);
					StatusActivity.running_status.add(map);
					StatusActivity.running_status_show.add(map);
					StatusActivity.running_status_type.add(String.valueOf("1"));
				}
				collectionActivity.startService(Upload_intent);

				// After queuing, all three collection selection maps are cleared and the screen
				// returns to normal mode before the popup closes.
				CollectionAdapter.state.clear();
				CollectionAdapter.fileState.clear();
				CollectionAdapter.folderState.clear();
				
				collectionActivity.listView.invalidateViews();
				CollectionActivity.select_bar.setVisibility(View.GONE);
				CollectionActivity.search_bar.setVisibility(View.VISIBLE);
				CollectionActivity.type = 0;
				dismiss();
				GoToStatus(activity);
				break;
			// Collection entries are local files, so they are shared straight from their paths as
			// application/octet-stream, with no download step.
			case R.id.share:
				Utilities.SetEventTracker(activity,null, "CollectionPage_Edit-Share",null);
				if(isChooseFilesNull(0))
					return;
				
				Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
				ArrayList<Uri> path_split = new ArrayList<Uri>();
				for (int i = 0; i < paths.size(); i++) {
					if (CollectionAdapter.state.get(i) != null) {
						Uri uri = Uri.fromFile(new File(paths.get(i)));
						path_split.add(uri);
					}
				}
				String fileType = "application/octet-stream";
				Utilities.shareWithoutSelfForFile(activity, Intent.ACTION_SEND_MULTIPLE,
						null, path_split, fileType, "EnShare",
						activity
								.getResources().getText(
										R.string.edit_share_the)
								+ " "
								+ activity
										.getResources().getText(
												R.string.edit_share_file)
								+ " "
								+ activity
										.getResources().getText(
												R.string.edit_share_from),0);
				CollectionAdapter.state.clear();
				collectionActivity.listView.invalidateViews();
				CollectionActivity.select_bar.setVisibility(View.GONE);
				CollectionActivity.search_bar.setVisibility(View.VISIBLE);
				CollectionActivity.type = 0;
				dismiss();
				break;
			// Only the first selected name is offered for renaming, however many rows are
			// selected. MyDialog's RENAME mode gets mfile's path as the folder, so mfile must not
			// be null.
			case R.id.rename:
				Utilities.SetEventTracker(activity,null, "CollectionPage_Edit-Rename",null);

				if(isChooseFilesNull(0))
					return;

				EditText filename = new EditText(activity);
				ArrayList<String> tempItems = new ArrayList<String>();
				
				for (int i = 0; i < paths.size(); i++) {
					if (CollectionAdapter.state.get(i) != null) {
						tempItems.add(items.get(i));
					}
				}
				myDialog.setDialogStringInfo(null, null, "ok", "cancel");
				myDialog.setDialogInCollectionActivity(mfile.getPath(), null,null);
				myDialog.setDialogView(R.layout.edit_rename_dialog);
				myDialog.setRenameText((String) tempItems.get(0));
				myDialog.showDialog(RENAME);
				break;
			case R.id.delete:
				Utilities.SetEventTracker(activity,null, "CollectionPage_Edit-Delete",null);
				if(isChooseFilesNull(0))
					return;
				
				ArrayList<String> deleteArrayList = new ArrayList<String>();
				for (int i = 0; i < paths.size(); i++) {
					if (CollectionAdapter.state.get(i) != null) {
						deleteArrayList.add(paths.get(i));
					}
				}

				final Dialog createFolderDialog_d = new Dialog(activity,
						R.style.My_Dialog);
				createFolderDialog_d
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
				createFolderDialog_d
						.setContentView(R.layout.edit_delete_dialog_collection);
				TextView tv_d = (TextView) createFolderDialog_d
						.findViewById(R.id.message);
				String filesString = (String) activity
						.getResources().getText(R.string.edit_files);
				String folderString = (String) activity
						.getResources().getText(R.string.edit_folders);
				// The prompt uses fileState and folderState sizes, with the singular word when a
				// count is 0 or 1. Example: with both choose flags set, 2 folders and 1 file give
				// edit_the, "2", edit_folders, edit_and, "1", edit_file, edit_deleted joined by
				// spaces. With neither flag only the file count appears; with folderChoose alone,
				// only the folder count.
				if (CollectionAdapter.folderState.size() <= 1) {
					folderString = (String) activity
							.getResources().getText(R.string.edit_folder);
				}
				if (CollectionAdapter.fileState.size() <= 1) {
					filesString = (String) activity
							.getResources().getText(R.string.edit_file);
				}
				tv_d.setText((String) collectionActivity.getResources()
						.getText(R.string.edit_the)
						+ " "
						+ CollectionAdapter.fileState.size()
						+ " "
						+ filesString
						+ " "
						+ (String) activity
								.getResources().getText(R.string.edit_deleted));
				if (folderChoose && fileChoose) {
					tv_d.setText((String) activity
							.getResources().getText(R.string.edit_the)
							+ " "
							+ CollectionAdapter.folderState.size()
							+ " "
							+ folderString
							+ " "
							+ (String) activity
									.getResources().getText(R.string.edit_and)
							+ " "
							+ CollectionAdapter.fileState.size()
							+ " "
							+ filesString
							+ " "
							+ (String) activity
									.getResources().getText(
											R.string.edit_deleted));
				} else if (folderChoose) {
					tv_d.setText((String) activity
							.getResources().getText(R.string.edit_the)
							+ " "
							+ CollectionAdapter.folderState.size()
							+ " "
							+ folderString
							+ " "
							+ (String) activity
									.getResources().getText(
											R.string.edit_deleted));
				}
				Button c_btn_d = (Button) createFolderDialog_d
						.findViewById(R.id.cancel_btn);
				c_btn_d.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						createFolderDialog_d.dismiss();
					}
				});
				Button ok_btn_d = (Button) createFolderDialog_d
						.findViewById(R.id.ok_btn);
				ok_btn_d.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Confirming deletes every selected path through MyDialog.deleteAll, then
						// reloads mfile's folder before the success dialog appears; no result is
						// checked per path.
						for (int i = 0; i < deleteArrayList.size(); i++) {
							myDialog.deleteAll(deleteArrayList.get(i));
						}
						collectionActivity.getFileDir(mfile.getPath());
						createFolderDialog_d.dismiss();
						Dialog createFolderDialog = new Dialog(activity,
								R.style.My_Dialog);
						createFolderDialog
								.requestWindowFeature(Window.FEATURE_NO_TITLE);
						createFolderDialog
								.setContentView(R.layout.edit_show_message);
						TextView tv = (TextView) createFolderDialog
								.findViewById(R.id.message);
						tv.setText(R.string.dialog_delete_success);
						Button ok_btn = (Button) createFolderDialog
								.findViewById(R.id.ok_btn);
						ok_btn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								createFolderDialog.dismiss();
								// Closing the success dialog also resets CollectionActivity.type
								// to 0.
								CollectionActivity.type = 0;
							}
						});
						createFolderDialog.show();
					}
				});
				createFolderDialog_d.show();
				break;
			}
		} else if (type == FOLDER_VIEW) {
			// Created on every tap and captured by the share listeners below, which fill it only
			// when the share is confirmed.
			ArrayList<String> del_list = new ArrayList<String>();
			final Document_OpenFile DOF_OpenFile = new Document_OpenFile(
					activity.getParent());
			switch (v.getId()) {
			// Folder-view selection also lives in CollectionAdapter.state. On confirm the selected
			// names are prefixed with FolderView.currentPath, and the selection and popup are
			// reset. multiShareDownload then runs with code 1 while the progress dialog waits for
			// mHandler_folderview_download.
			case R.id.share:
				if(isChooseFilesNull(1))
					return;
				
				myDialog.setDialogStringInfo(null, null,
						folderView.getString(R.string.dialog_grant),
						folderView.getString(R.string.dialog_cancel));
				myDialog.setDialogView(R.layout.edit_share_dialog);
				OnClickListener mList = new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						final Dialog dialog_reload = new Dialog(activity.getParent(),R.style.My_Dialog);
						dialog_reload.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog_reload.setContentView(R.layout.progress_dialog1);
						TextView tv = (TextView) dialog_reload.findViewById(R.id.message);
						tv.setText(activity.getString(R.string.file_sharing));
						dialog_reload
								.setOnCancelListener(new OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										DOF_OpenFile.isShareDownloadCancel = true;
										for (int i = 0; i < del_list.size(); i++) {
											String temp = DocumentActivity
													.getFileNameFormPath(del_list
															.get(i));
											Utilities
													.deleteAll(Config.SD_PATH
															+ "/MESSHU_Drive/"
															+ temp);
										}
									}
								});
						dialog_reload.show();
						Intent share = new Intent(
								Intent.ACTION_SEND_MULTIPLE);
						ArrayList<Uri> path_split_share = new ArrayList<Uri>();
						
						for (int i = 0; i < items.size(); i++) {
							if (CollectionAdapter.state.get(i) != null) {
								del_list.add(FolderView.currentPath+items.get(i));
							}
						}
						// The selection is read again at confirm time; with no selected row left,
						// get(0) throws IndexOutOfBoundsException.
						String filePath = del_list.get(0);
						CollectionAdapter.state.clear();
						folderView.listView.invalidateViews();
						folderView.select_bar.setVisibility(View.GONE);
						folderView.search_bar
								.setVisibility(View.VISIBLE);
						folderView.modeType = FolderView.NORMAL_MODE;
						dismiss();

						mHandler_folderview_download = new Handler() {

							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								dialog_reload.dismiss();
								if(DOF_OpenFile.isShareDownloadCancel == true || msg.what == 0){
									return;
								}
								String name = "";
								for (int i = 0; i < del_list.size(); i++) {
									String temp = DocumentActivity
											.getFileNameFormPath(del_list
													.get(i));
									name=name+temp+", ";
									Uri uri = Uri.fromFile(new File(
											Config.SD_PATH + "/MESSHU_Drive/" + temp));
									path_split_share.add(uri);
								}

								Utilities.shareWithoutSelfForFile(activity, Intent.ACTION_SEND_MULTIPLE,
										null, path_split_share,"*/*", "EnShare",
										activity
										.getResources().getText(R.string.edit_share_the)+ " "
										+ activity
										.getResources().getText(R.string.edit_share_file)+ " "
										+ activity
										.getResources().getText(R.string.edit_share_from),0);
	
							}

						};
						DOF_OpenFile.multiShareDownload(del_list, 1);
						myDialog.dismiss();

					}
				};
				myDialog.setDialogOnClickListenr(mList, null);
				myDialog.showDialog("SHARE");
				break;
			// In search-edit mode the item is split on "/" and only its last part is shown, so
			// "/docs/a.txt" gives "a.txt". The folder view's listener with code 2 gets that shown
			// name and the full first selected item.
			case R.id.rename:
				if(isChooseFilesNull(1))
					return;
				
				folderView.dialogInputNewFileName = new EditText(activity);
				myEditText = folderView.dialogInputNewFileName;
				ArrayList<String> tempItems = new ArrayList<String>();
				for (int i = 0; i < items.size(); i++) {
					if (CollectionAdapter.state.get(i) != null) {
						tempItems.add(items.get(i));
					}
				}
				if (folderView.modeType == FolderView.SEARCH_EDIT_MODE) {
					String[] temp = tempItems.get(0).split("/");
					String name = temp[temp.length - 1];
					myEditText.setText(name);
				} else {
					myEditText.setText((String) tempItems.get(0));
				}
				final String newName = myEditText.getText().toString();
				myDialog.setDialogStringInfo(null, null,
						folderView.getString(R.string.dialog_grant),
						folderView.getString(R.string.dialog_cancel));
				myDialog.setDialogView(R.layout.edit_rename_dialog);

				myDialog.setRenameText(newName);
				myDialog.setDialogOnClickListenr(
						folderView.getFolderViewDialogListener(2, newName,
								(String) tempItems.get(0)), null);
				myDialog.showDialog("RENAME");
				break;
			// Hands the selected names to folderView.multiDownloadFile, then clears the selection
			// and returns the folder view to normal mode before the popup closes.
			case R.id.download:
				if(isChooseFilesNull(1))
					return;
				
				ArrayList<String> file_list = new ArrayList<String>();
				for (int i = 0; i < items.size(); i++) {
					if (CollectionAdapter.state.get(i) != null) {
						file_list.add(items.get(i));

					}
				}
				folderView.multiDownloadFile(file_list);
				CollectionAdapter.state.clear();
				folderView.listView.invalidateViews();
				folderView.select_bar.setVisibility(View.GONE);
				folderView.search_bar.setVisibility(View.VISIBLE);
				folderView.modeType = FolderView.NORMAL_MODE;
				dismiss();
				GoToStatus(activity.getParent());

				break;
			// The deletion itself runs in the folder view's listener with code 3 once the prompt
			// is confirmed.
			case R.id.delete:
				if(isChooseFilesNull(1))
					return;
				ArrayList<String> deleteArrayList_list = new ArrayList<String>();
				for (int i = 0; i < items.size(); i++) {
					if (CollectionAdapter.state.get(i) != null) {
						deleteArrayList_list.add(items.get(i));

					}
				}
				myDialog.setDialogStringInfo(null, null,
						folderView.getString(R.string.dialog_grant),
						folderView.getString(R.string.dialog_cancel));
				myDialog.setDialogView(R.layout.edit_delete_dialog);
				myDialog.setDialogOnClickListenr(folderView.getFolderViewDialogListener(3, null, null),
						null);
				myDialog.showDialog(FILE_DELETE);
				break;

			}
		} else if (type==PHOTO_GRID_VIEW){
			// The grid keeps its selection twice: the boolean array from getSelectionToEdit,
			// indexed like the URL array, and Grid_PhotoAdapter.state, which is checked for
			// emptiness before any button. The URL array is captured once here and used by every
			// later listener.
			Document_OpenFile DOF_OpenFile = new Document_OpenFile(activity.getParent());
			EditModeUtility.init(docView);
			final boolean[] mThubnailSelection = docView.getSelectionToEdit();
			String[] changePMediaStoreFilePaths = DocumentActivity.getPhotoFileURL();
			
			if (Grid_PhotoAdapter.state.size()==0){
				popNeedChooseFileDialog(1);
				docView.showPhoto();
				return;
			}
			switch (v.getId()){
			case R.id.share:
				docView.startcheck("GridView");	
				Dialog shareDialog = new Dialog(activity.getParent(),R.style.My_Dialog);
				shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				shareDialog.setContentView(R.layout.edit_share_dialog);
				Button c_btn = (Button) shareDialog.findViewById(R.id.cancel_btn);
				c_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						shareDialog.dismiss();
						docView.onBackPressed();
					}
				});
				Button ok_btn = (Button) shareDialog.findViewById(R.id.ok_btn);
				ok_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent share = new Intent(
								Intent.ACTION_SEND_MULTIPLE);
						ArrayList<Uri> path_split_share = new ArrayList<Uri>();
						ArrayList<String> del_list = new ArrayList<String>();
						for (int i = 0; i < mThubnailSelection.length; i++) {
							if (mThubnailSelection[i] == true) {
								final String[] Photo_ipInfo =  changePMediaStoreFilePaths[i].split(Config.downloadIP);
								del_list.add("/"+Photo_ipInfo[1]);
							}
						}
						
						final Dialog dialog_reload = new Dialog(activity.getParent(),R.style.My_Dialog);
						dialog_reload.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog_reload.setContentView(R.layout.progress_dialog1);
						TextView tv = (TextView) dialog_reload.findViewById(R.id.message);
						tv.setText(activity.getString(R.string.file_sharing));
						dialog_reload
								.setOnCancelListener(new OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										DOF_OpenFile.isShareDownloadCancel = true;
										for (int i = 0; i < del_list.size(); i++) {
											String temp = DocumentActivity
													.getFileNameFormPath(del_list
															.get(i));
											Utilities
													.deleteAll(Config.SD_PATH
															+ "/MESSHU_Drive/"
															+ temp);
										}
									}
								});
						dialog_reload.show();
						
						
						mHandler_grid_download = new Handler() {

							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								dialog_reload.dismiss();
								if(DOF_OpenFile.isShareDownloadCancel == true || msg.what == 0){
									return;
								}
								String name = "";
								for (int i = 0; i < del_list.size(); i++) {
									String temp = DocumentActivity
											.getFileNameFormPath(del_list
													.get(i));
									name=name+temp+", ";
									Uri uri = Uri.fromFile(new File(
											Config.SD_PATH + "/MESSHU_Drive/" + temp));

									path_split_share.add(uri);
								}

								Utilities.shareWithoutSelfForFile(activity, Intent.ACTION_SEND_MULTIPLE,
										null, path_split_share,"image/*", "MESSHU Drive",
										activity
										.getResources().getText(R.string.edit_share_the)+ " "
										+ activity
										.getResources().getText(R.string.edit_share_file)+ " "
										+ activity
										.getResources().getText(R.string.edit_share_from),0);

								docView.onBackPressed();
	
							}

						};
						DOF_OpenFile.multiShareDownload(del_list, 3);

						shareDialog.dismiss();
					}
				});
				shareDialog.show();
				break;
			case R.id.rename:
				// The clone keeps later array trimming off the activity's own selection. With one
				// selected entry ending in "usb1/Photos/a.jpg", oldFileName is "a.jpg" and
				// Photo_Path is "/usb1/Photos" with no trailing slash. thumbnailPath is "/usb1", a
				// dot-prefixed folder, then "/Photos".
				boolean[] mThubnailSelection2 = mThubnailSelection.clone();

				String oldFileName = "";
				String Photo_Path = "";
				String thumbnailPath = "";
				for(int i=0;i<mThubnailSelection.length;i++)
				{
					if(mThubnailSelection[i]==true)
				{
					final String[] Photo_ipInfo =  changePMediaStoreFilePaths[i].split(Config.downloadIP);
					   final String[] Photo_splilPath= Photo_ipInfo[1].split("/");
					   oldFileName = Photo_splilPath[Photo_splilPath.length-1];
					   for(int a = 0 ; a <Photo_splilPath.length-1 ; a++)
					   {
						   Photo_Path += "/" + Photo_splilPath[a];
					   }
					   thumbnailPath = "/"+Photo_splilPath[0]+"/.EnGenius";
					   for(int a = 1 ; a <Photo_splilPath.length-1 ; a++)
					   {
						   thumbnailPath += "/";
						   thumbnailPath += Photo_splilPath[a];
					   }
				}
				}
				final String photoFolder = Photo_Path;
				final String thumbnailFolder = thumbnailPath;
				final String oldName = oldFileName;
				Dialog createFolderDialog_rename = new Dialog(activity.getParent(), R.style.My_Dialog);
				createFolderDialog_rename.requestWindowFeature(Window.FEATURE_NO_TITLE);
				createFolderDialog_rename.setContentView(R.layout.edit_rename_dialog);
				final EditText rename = (EditText) createFolderDialog_rename.findViewById(R.id.filename);
				rename.setText(oldFileName);
				Button c_btn_rename = (Button) createFolderDialog_rename.findViewById(R.id.cancel_btn);
				c_btn_rename.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						createFolderDialog_rename.dismiss();
						docView.onBackPressed();
					}
				});
				Button ok_btn_rename = (Button) createFolderDialog_rename.findViewById(R.id.ok_btn);
				ok_btn_rename.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String filename = rename.getText().toString();
						// A blank name, or one StringRule flags, ends the rename with a message
						// and a return to the previous screen.
						if (filename.trim().equals("")) {
							myDialog.setDialogStringInfo(null, null,
									docView.getString(R.string.dialog_grant), null);
							myDialog.setDialogView(R.layout.edit_show_message);
							myDialog.setMsg(docView.getResources().getString(R.string.dialog_cant_be_null));
							myDialog.showDialog(NORMAL);
							createFolderDialog_rename.dismiss();
							docView.onBackPressed();
							return;
						}
						/*Rule*/
						boolean charCount = Utilities.StringRule(filename);
						if (charCount) {
							myDialog.setDialogStringInfo(null, null,
									docView.getString(R.string.dialog_grant), null);
							myDialog.setDialogView(R.layout.edit_show_message);
							myDialog.setMsg(String.format(docView.getResources().getString(R.string.string_rule),docView.getResources().getString(R.string.string_rule_rename)));
							myDialog.showDialog(NORMAL);
							createFolderDialog_rename.dismiss();
							docView.onBackPressed();
							return;
						}
						
						// The new name collides when photoFolder + "/" + name equals an entry of
						// DocumentActivity.Photo_list; the user is then asked whether to replace
						// that file. Index i from Photo_list is reused in the URL array, so both
						// arrays must list photos in the same order.
						ArrayList<String> photo_list1 = new ArrayList<String>();
						List<String> list = Arrays.asList(DocumentActivity.Photo_list);
						for(int i=0;i<list.size();i++)
						{
							String temp = list.get(i).toString();
							if((photoFolder+"/"+rename.getText().toString()).equals(temp))
							{
								myDialog.setDialogStringInfo(null, null, docView.getString(R.string.dialog_grant), docView.getString(R.string.dialog_cancel));
								myDialog.setDialogView(R.layout.edit_delete_dialog);
								myDialog.setMsg(docView.getResources().getString(R.string.dialog_filename_is_exist));
								
								final int index = i;
								OnClickListener mList = new OnClickListener() {

									@Override
									public void onClick(View arg0) {
										// the existing file with the new name is replaced
										EditModeUtility.deleteFile(filename, photoFolder);
										EditModeUtility.deleteFile(filename, thumbnailFolder);
										
										ArrayList<String> Delete_list = new ArrayList<String>();
										String path = photoFolder+"/"+rename.getText().toString();
										Delete_list.add(path);
										EditModeUtility.DeleteFileFromList("PICTURE", Delete_list);
										
										
										// Both arrays shrink by one and skip the colliding index.
										// Example: five entries with a collision at 2 keep entries
										// 0, 1, 3 and 4 as positions 0 to 3.
										String[] result = new String[changePMediaStoreFilePaths.length-1];
										boolean[] a =  new boolean[mThubnailSelection2.length-1];
										int j = 0;
										for(int i=0 ; i < changePMediaStoreFilePaths.length ; i++)
										{
											if(index!=i)
											{
												result[j]=changePMediaStoreFilePaths[i];
												a[j] = mThubnailSelection2[i];
												j++;
											}
										}
										renamePhoto(oldName, rename, photoFolder, thumbnailFolder, result, a, createFolderDialog_rename);
									}
								};
								
								
								myDialog.setDialogOnClickListenr(mList, null);
								myDialog.showDialog(NORMAL);
								
								return;
							}
						}
						
							// With no collision the full URL array and the selection copy go to
							// renamePhoto.
							renamePhoto(oldName, rename, photoFolder, thumbnailFolder, changePMediaStoreFilePaths, mThubnailSelection2, createFolderDialog_rename);
					}
				});
				createFolderDialog_rename.show();
				break;
			// Confirming shows a progress dialog and deletes on a worker thread. mHandler_temp,
			// created here on the UI thread, receives the results: what 0 carries the surviving
			// list for an immediate grid update, 1 reports files that could not be deleted, 2 a
			// failure, and 3 success.
			case R.id.delete:
				
				
				ArrayList<String> Single_list = new ArrayList<String>();
				ArrayList<String> Status_path = new ArrayList<String>();
				
				Dialog createFolderDialog_temp = new Dialog(activity.getParent(),R.style.My_Dialog);
				createFolderDialog_temp.requestWindowFeature(Window.FEATURE_NO_TITLE);
				createFolderDialog_temp.setContentView(R.layout.edit_delete_dialog);
				TextView tv = (TextView) createFolderDialog_temp.findViewById(R.id.message);
				tv.setText(R.string.dialog_deletefile_check);
				Button c_btn_temp = (Button) createFolderDialog_temp.findViewById(R.id.cancel_btn);
				c_btn_temp.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						createFolderDialog_temp.dismiss();
						docView.onBackPressed();
					}
				});
				Button ok_btn_temp = (Button) createFolderDialog_temp.findViewById(R.id.ok_btn);
				ok_btn_temp.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						createFolderDialog_temp.dismiss();
						
						final Dialog dialog_deleting = new Dialog(activity.getParent(),R.style.My_Dialog);
						dialog_deleting.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog_deleting.setContentView(R.layout.progress_dialog1);
						TextView tv = (TextView) dialog_deleting.findViewById(R.id.message);
						tv.setText(activity.getString(R.string.edit_deleteing));
						dialog_deleting.show(); 
						// Given to FilelistThread as its handler; when it receives a message it
						// re-splits and redraws the photo list.
						Handler mHandler2 = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								docView.reSplitPhotoList();
								docView.showPhoto();
							}
						};
						
						final Handler mHandler_temp = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								final Dialog createFolderDialog = new Dialog(activity.getParent() , R.style.My_Dialog);
								createFolderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								createFolderDialog.setContentView(R.layout.edit_show_message);
								TextView tv = (TextView) createFolderDialog.findViewById(R.id.message);
								Button ok_btn = (Button) createFolderDialog.findViewById(R.id.ok_btn);
								
								// The message dialog is built for every message but shown only for
								// what 1, 2 and 3.
								switch (msg.what) {
									case 0:
										docView.updatePhotoGrid((String[]) msg.obj);
										break;
									case 1:
										dialog_deleting.dismiss();
										
										FilelistThread FL = new FilelistThread("GridView");
										FL.setHandler(mHandler2);
										FL.start();
										
										Bundle bundle = msg.getData();
										if (bundle==null) return;
										ArrayList<String> mBrokenFileList= bundle.getStringArrayList("mBrokenFileList");
										String showDialogString = activity.getResources().getString(R.string.edit_operate_fail)+":";
										// At most two broken names are listed, each on its own
										// line; a third one adds "......" and stops. Example:
										// three names a, b and c give "a\nb\n......" after the
										// fail text.
										for (int j=0;j<mBrokenFileList.size();j++){
											if(j>=2){
												showDialogString+="......";
												break;
											}
											showDialogString+=mBrokenFileList.get(j);
											showDialogString+="\n";
										}
										tv.setText(showDialogString);
										ok_btn.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												createFolderDialog.dismiss();
												Grid_PhotoAdapter.state.clear();
												docView.select_bar.setVisibility(View.INVISIBLE);
												docView.onBackPressed();
											}
										});
										createFolderDialog.show();
										break;
									case 2:
										dialog_deleting.dismiss();
										
										FilelistThread FL1 = new FilelistThread("GridView");
										FL1.setHandler(mHandler2);
										FL1.start();
										
										tv.setText(R.string.edit_operate_fail);
										ok_btn.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												createFolderDialog.dismiss();
												Grid_PhotoAdapter.state.clear();
												docView.select_bar.setVisibility(View.INVISIBLE);
												docView.onBackPressed();
											}
										});
										createFolderDialog.show();
										//fail
										break;
									case 3:
										dialog_deleting.dismiss();
										tv.setText(R.string.dialog_delete_success);
										ok_btn.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												createFolderDialog.dismiss();
												Grid_PhotoAdapter.state.clear();
												docView.select_bar.setVisibility(View.INVISIBLE);
												docView.onBackPressed();
											}
										});
										createFolderDialog.show();
										break;
								}
							}
						};
						// Status_path, declared outside the thread, collects the unselected
						// entries in path form. The surviving list is sent before
						// deleteFilesPhotoGridView runs, so the grid can update before the
						// deletion finishes. currentPath ends as the folder of the last selected
						// entry, with a trailing "/".
						Thread delete_thread = new Thread(new Runnable() {
							@Override
							public void run() {
								ArrayList<String> deleteFileFromPhotoList = new ArrayList<String>();
								ArrayList<String> deleteArrayList = new ArrayList<String>();
								String currentPath = null;
								
								// Walks every entry of the URL array by index.
								// Selected entries are queued for deletion; the rest are collected
								// as the surviving grid list.
								for (int i = 0; i < changePMediaStoreFilePaths.length; i++) {
									String[] Photo_ipInfo = changePMediaStoreFilePaths[i].split(Config.downloadIP);
									final String[] Photo_splilPath= Photo_ipInfo[1].split("/");
									final String Photo_Name = Photo_splilPath[Photo_splilPath.length-1];
									   
									if (Grid_PhotoAdapter.state.get(i) != null) {

										currentPath = "/" + Photo_ipInfo[1].substring(0, Photo_ipInfo[1].length() - Photo_Name.length());
										String temp = "/"+Photo_splilPath[0]+"/.EnGenius";
										   for(int a = 1 ; a <Photo_splilPath.length-1 ; a++)
										   {
											   temp += "/"+Photo_splilPath[a];
										   }
										   deleteArrayList.add(Photo_Name);
										
										deleteFileFromPhotoList.add(currentPath+Photo_Name);

									} else {
										Status_path.add("/"+ Photo_ipInfo[1]);
									}
								}
								
								String[] result = Status_path
										.toArray(new String[Status_path.size()]);
								
								Message msg = new Message();
								msg.what = 0;
								msg.obj = result;
								mHandler_temp.sendMessage(msg);
								
								
								EditModeUtility.deleteFilesPhotoGridView(deleteFileFromPhotoList, currentPath,false, mHandler_temp);

							}
						});
						delete_thread.start();
					}
				});
				createFolderDialog_temp.show();
					
				break;
			// Each selected photo becomes a queued download map like the pager's. putExtras merges
			// each bundle into the same intent, overwriting keys of the same name. The service
			// therefore starts with the last selected photo's extras, whose position is
			// current_size plus the number queued before it.
			case R.id.download:
				int type = 0;

				Intent intent = new Intent(docView, Status_service.class);
				int current_size = StatusActivity.running_status.size();
				int inc = 0;
				for (int i = 0; i < docView.thumbnailsselection.length; i++) {
					if (Grid_PhotoAdapter.state.get(i) != null) {
						
						String[] Photo_ipInfo =  changePMediaStoreFilePaths[i].split(Config.downloadIP);
						String[] Photo_splilPath= Photo_ipInfo[1].split("/");
						String Photo_Name = Photo_splilPath[Photo_splilPath.length-1];
						
						Bundle bundle = new Bundle();
						bundle.putInt("position", current_size + inc);
						bundle.putString("saveName", Photo_Name);
						bundle.putString("downloadPath",Config.downloadIP + Utilities.UrlEnCode(Photo_ipInfo[1]));
						bundle.putInt("type", type);
						intent.putExtras(bundle);
						
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("filename", Photo_Name);
						map.put("downloadPath", Config.downloadIP + Utilities.UrlEnCode(Photo_ipInfo[1]));
						map.put("totalFileSize",1000);
						map.put("currentFileSize",0);
						map.put("type",type);
						
						Status_service.threadIDs.add(map);
						StatusActivity.running_status.add(map);
						StatusActivity.running_status_show.add(map);
						StatusActivity.running_status_type.add(String.valueOf(type));
					
						inc++;
					}
				}
				docView.startService(intent);

				dismiss();
				GoToStatus(activity.getParent());
				break;
			}
		} else if (type==DOCUMENT){
			ArrayList<String> del_list = new ArrayList<String>();
			final Document_OpenFile DOF_OpenFile = new Document_OpenFile(
					activity.getParent());
			switch (v.getId()){
			case R.id.share:
				Utilities.SetEventTracker(activity,null, "Storage_Edit-Share",null);
				if(isDocChooseFilesNull())
					return;
				
				myDialog.setDialogStringInfo(null, null,
						docView.getString(R.string.dialog_grant),
						docView.getString(R.string.dialog_cancel));
				myDialog.setDialogView(R.layout.edit_share_dialog);
				OnClickListener mList = new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						final Dialog dialog_reload = new Dialog(activity.getParent(),R.style.My_Dialog);
						dialog_reload.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog_reload.setContentView(R.layout.progress_dialog1);
						TextView tv = (TextView) dialog_reload.findViewById(R.id.message);
						tv.setText(activity.getString(R.string.file_sharing));
						dialog_reload
								.setOnCancelListener(new OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										DOF_OpenFile.isShareDownloadCancel = true;
										for (int i = 0; i < del_list.size(); i++) {
											String temp = DocumentActivity
													.getFileNameFormPath(del_list
															.get(i));
											Utilities
													.deleteAll(Config.SD_PATH
															+ "/MESSHU_Drive/"
															+ temp);
										}
									}
								});
						dialog_reload.show();
						Intent share = new Intent(
								Intent.ACTION_SEND_MULTIPLE);
						ArrayList<Uri> path_split_share = new ArrayList<Uri>();
						
						for (int i = 0; i < items.size(); i++) {
							if (Document_Adapter.state.get(i) != null) {
								del_list.add(items.get(i));
							}
						}
						
						mHandler_download = new Handler() {

							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								dialog_reload.dismiss();
								if(DOF_OpenFile.isShareDownloadCancel == true || msg.what == 0){
									return;
								}
								String name = "";
								for (int i = 0; i < del_list.size(); i++) {
									String temp = docView.getFileNameFormPath(del_list
											.get(i));
									name=name+temp+", ";
									Uri uri = Uri.fromFile(new File(
											Config.SD_PATH + "/MESSHU_Drive/" + temp));

									path_split_share.add(uri);
								}

								String fileType = TypeUtil.isImageTypeByFilenameExtension(docView.getFileNameFormPath(del_list.get(0))) ? "image/*" : "application/octet-stream";
								Utilities.shareWithoutSelfForFile(activity, Intent.ACTION_SEND_MULTIPLE,
										null, path_split_share, fileType, "MESSHU Drive",
										activity
										.getResources().getText(R.string.edit_share_the)+ " "
										+ activity
										.getResources().getText(R.string.edit_share_file)+ " "
										+ activity
										.getResources().getText(R.string.edit_share_from),0);
								Document_Adapter.state.clear();
								if (!DocumentActivity.Layer.equals("ListView") && !DocumentActivity.Layer.equals("SearchInPhoto"))
									docView.listView_1.invalidateViews();
								else
									docView.photoListView.invalidateViews();
								docView.select_bar.setVisibility(View.GONE);
								docView.type = 0;
								dismiss();
							}
						};
						DOF_OpenFile.multiShareDownload(del_list, 2);
						myDialog.dismiss();

					}
				};
				myDialog.setDialogOnClickListenr(mList, null);
				myDialog.showDialog("SHARE");
				break;
			// The first selected path is set on docView before the rename dialog opens, with only
			// its file name shown; docView's listener with code 2 performs the rename.
			case R.id.rename:
				Utilities.SetEventTracker(activity,null, "Storage_Edit-Rename",null);
				if(isDocChooseFilesNull())
					return;
				ArrayList<String> tempItems = new ArrayList<String>();
				
				
				for (int i = 0; i < items.size(); i++) {
					if (Document_Adapter.state.get(i) != null) {
						tempItems.add(items.get(i));
					}
				}
				final String newName = docView.getFileNameFormPath((String) tempItems.get(0));
				
				docView.setFilePath((String) tempItems.get(0));
					
				myDialog.setDialogStringInfo(null, null,
						docView.getString(R.string.dialog_grant),
						docView.getString(R.string.dialog_cancel));
				myDialog.setDialogView(R.layout.edit_rename_dialog);

				myDialog.setRenameText(newName);
				myDialog.setDialogOnClickListenr(docView.getFolderViewDialogListener(2, newName), null);
				myDialog.showDialog("RENAME");
				break;
			case R.id.download:
				Utilities.SetEventTracker(activity,null, "Storage_Edit-Download",null);
				if(isDocChooseFilesNull())
					return;
				int current_size = StatusActivity.running_status.size();
				
				Intent intent = new Intent(docView, Status_service.class);

				for (int i = 0; i < items.size(); i++) {
					if (Document_Adapter.state.get(i) != null) {
						String name = (String) items.get(i);
						del_list.add(name);
						// Example: "/usb1/Docs/a.pdf" gives filename "a.pdf" and link
						// Config.downloadIP + UrlEnCode("usb1/Docs/a.pdf"); substring drops only
						// the leading "/" before the name is added back. Unlike the grid case,
						// this intent carries no extras.
						String[] temp = String.valueOf(name).split("/");
						String filename = temp[temp.length - 1];
						String link = Config.downloadIP
								+ Utilities.UrlEnCode(name.substring(1, name.length() - filename.length())
										+ filename);
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("filename", filename);
						map.put("downloadPath", link);
						map.put("totalFileSize",1000);
						map.put("currentFileSize",0);
						map.put("type",StatusThread.DOWNLOAD_TYPE);
						
						Status_service.threadIDs.add(map);
						StatusActivity.running_status.add(map);
						StatusActivity.running_status_show.add(map);
						StatusActivity.running_status_type.add(String.valueOf("0"));
					}
				}
				
				docView.startService(intent);
				Document_Adapter.state.clear();
				// Refreshes the list that matches DocumentActivity.Layer: photoListView for
				// "ListView" or "SearchInPhoto", listView_1 otherwise.
				if (!DocumentActivity.Layer.equals("ListView") && !DocumentActivity.Layer.equals("SearchInPhoto"))
					docView.listView_1.invalidateViews();
				else
					docView.photoListView.invalidateViews();
				docView.select_bar.setVisibility(View.GONE);
				docView.type = 0;
				dismiss();
				GoToStatus(activity.getParent());
				break;
				
			// docView's listener with code 3 runs the delete once the prompt is confirmed.
			case R.id.delete:
				Utilities.SetEventTracker(activity,null, "Storage_Edit-Delete",null);
				if(isDocChooseFilesNull())
					return;
				
				myDialog.setDialogStringInfo(null, null,
						docView.getString(R.string.dialog_grant),
						docView.getString(R.string.dialog_cancel));
				myDialog.setDialogView(R.layout.edit_delete_dialog);
				myDialog.setDialogOnClickListenr(docView.getFolderViewDialogListener(3, null), null);
				myDialog.showDialog("FILE_DELETE");
				break;
			}
		

		}
	}

	/**
	 * Sorts the path into a list type by its ending and adds "/" + first USB path + "/" + path to
	 * that list; other endings are ignored. Matching is case-sensitive and does not check for a
	 * dot, so only "jpg" and "JPG" count as pictures. Example: "Docs/a.pdf" with USB path "usb1"
	 * adds "/usb1/Docs/a.pdf" as DOCUMENT. TransferAgent.mUsbPath must not be empty, and an mp3
	 * also resets Config.music_check to 0.
	 */
	private void AddFileIntoFileList(String path) {
		String type = "PICTURE";
		if (path.endsWith("txt") || path.endsWith("doc")
				|| path.endsWith("docx") || path.endsWith("ppt")
				|| path.endsWith("pptx") || path.endsWith("xls")
				|| path.endsWith("xlsx") || path.endsWith("pdf")) {
			type = "DOCUMENT";
		} else if (path.endsWith("mp3")) {
			type = "MUSIC";
			Config.music_check = 0;
		} else if (path.endsWith("mp4")) {
			type = "VIDEO";
		} else if (path.endsWith("jpg") || path.endsWith("JPG")) {
			type = "PICTURE";
		} else {
			return;
		}
		EditModeUtility.AddFileIntoList(type, "/"+TransferAgent.mUsbPath.get(0)+"/"+path);

	}

	/**
	 * Lists the subfolders of filePath for the move dialog into collectionActivity's shared
	 * folderItems and folderPahts, clearing both first. Dot-named entries, plain files and the
	 * folders being moved are skipped. A path that cannot be listed yields an empty list.
	 */
	public void getFileDir(String filePath,
			final ArrayList<String> moveFolderPathArrayList) {
		currentPath = filePath;
		mPath.setText(currentPath);

		File[] folders = new File(filePath).listFiles();
		if (folders == null) folders = new File[0];
		collectionActivity.folderItems.clear();
		collectionActivity.folderPahts.clear();
		for (int i = 0; i < folders.length; i++) {
			File fileTemp = folders[i];
			if (!fileTemp.getName().startsWith(".")){
				if (fileTemp.isDirectory()){
					// folders being moved cannot be chosen as their own target
					boolean isChooseItSelf = false;
					// The comparison is exact, and File.getPath() has no trailing "/", so a moving
					// folder is excluded only if its stored path has no trailing slash either.
					if (moveFolderPathArrayList != null) {
						for (String path : moveFolderPathArrayList) {
							if (fileTemp.getPath().equals(path)) {
								isChooseItSelf = true;
								break;
							}
						}
					}
					if (!isChooseItSelf) {
						collectionActivity.folderItems.add(fileTemp.getName());
						collectionActivity.folderPahts.add(fileTemp.getPath());
					}
				}
			}
		}

		// Each folder visited gets a new adapter. Tapping a row descends into it with a trailing
		// "/", after checking that the row is still a directory.
		CollectionMoveAdapter adapt = new CollectionMoveAdapter(
				collectionActivity, collectionActivity.folderItems,
				collectionActivity.folderPahts, null, 0, null);
		listView.setAdapter(adapt);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String item = collectionActivity.folderItems.get(
						position).toString();
				File file = new File(
						collectionActivity.folderPahts
								.get(position));
				if (file.isDirectory()) {
					getFileDir(
							(String) collectionActivity.folderPahts
									.get(position) + "/",
							moveFolderPathArrayList);
				}
			}
		});
	}

	/**
	 * Renames a grid photo and its thumbnail in the two given folders and in the PICTURE list,
	 * then rebuilds the grid list in path form. Entries flagged in a take currentPath1 + "/" + new
	 * name; the rest become "/" plus the part after the download prefix. a and result must have
	 * the same length, and every entry must contain Config.downloadIP. Example: "/usb1/Photos" and
	 * "b.jpg" give "/usb1/Photos/b.jpg".
	 */
	private void renamePhoto(String oldName,
			EditText rename, final String currentPath1,
			String thumbnailPath1, String[] result, boolean[] a, Dialog createFolderDialog_rename) {
		EditModeUtility.renameFile(oldName, rename.getText()
				.toString(), currentPath1);
		EditModeUtility.renameFile(oldName, rename.getText()
				.toString(), thumbnailPath1);
		
		EditModeUtility.RenameFileInList("PICTURE", currentPath1+"/"+oldName, currentPath1+"/"+rename.getText().toString());
		for(int i=0;i<a.length;i++)
		{
			final String[] Photo_ipInfo =  result[i].split(Config.downloadIP);
			final String[] Photo_splilPath= Photo_ipInfo[1].split("/");
			if(a[i])
			{
				result[i]=currentPath1+"/"+rename.getText().toString();
				System.out.println("ddo");
			}
			else
			{
				result[i]="/"+Photo_ipInfo[1];
			}
		}
		docView.updatePhotoGrid(result);
		myDialog.setDialogStringInfo(null, null,
				docView.getString(R.string.dialog_grant), null);
		myDialog.setDialogView(R.layout.edit_show_message);
		myDialog.setMsg(docView.getResources().getString(R.string.dialog_change_success));
		// The success message's button does nothing extra; the rename dialog closes and the screen
		// goes back right after the message is shown.
		myDialog.setDoNothingDialogOnClickListenr();
		myDialog.showDialog(NORMAL);
		createFolderDialog_rename.dismiss();
		docView.onBackPressed();
	}
	
	/**
	 * Message dialog with the album_wait text, shown while an album upload is running; OK only
	 * closes it.
	 */
	public void show_dialog(Context context) {
		final Dialog dialog = new Dialog(context, R.style.My_Dialog);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.edit_show_message);
		TextView tv = (TextView) dialog.findViewById(R.id.message);
		tv.setText(context.getString(R.string.album_wait));

		Button button_ok = (Button) dialog.findViewById(R.id.ok_btn);
		button_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (dialog != null)
					dialog.dismiss();
			}
		});
		dialog.show();
	}
	public void GoToStatus(Activity activity) {
		
	}
}

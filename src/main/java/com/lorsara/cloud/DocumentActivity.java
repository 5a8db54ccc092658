/*
 * Shows the files on the connected storage device grouped by kind (music, video, photos and
 * documents), and lets the user open, search, select, rename and delete them; the photo grid can
 * also start a background upload of new phone photos into an album folder on the device. The
 * static string Layer records which screen is showing, and nearly every handler branches on it;
 * back navigation, search and the edit menu move it between values such as "File", "Music",
 * "GridView" and "SearchInDoc". startcheck loads the file lists on a worker thread into static
 * arrays such as Music_list, Photo_list and Doc_list, and mHandler then calls the show method that
 * matches Layer to build the adapter. The field type switches taps between opening a file (0) and
 * toggling its checkbox (1), and Menu_lock keeps the edit menu shut until a list page has been
 * drawn. TransferAgent requests block until a reply, so the storage checks, list loading and batch
 * delete send them from worker threads.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lorsara.Utilities.EditModeUtility;
import com.lorsara.Utilities.FilelistThread;
import com.lorsara.Utilities.SearchUtil;
import com.lorsara.Utilities.TypeUtil;
import com.lorsara.Utilities.Utilities;
import com.lorsara.cloud.tunnel.Tunnel9000Thread;
import com.lorsara.cloud.tunnel.TunnelThread;
import com.lorsara.cloud.tunnel.TunnelUtil;
import com.lorsara.customui.Document_Adapter;
import com.lorsara.customui.Grid_PhotoAdapter;
import com.lorsara.customui.List_PhotoAdapter;
import com.lorsara.customui.MultiStorageAdapter;
import com.lorsara.customui.Music_Adapter;
import com.lorsara.customui.MyDialog;
import com.lorsara.customui.PopMenu;
import com.lorsara.customui.Video_Adapter;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentActivity extends BaseActivity implements AdapterView.OnItemClickListener, OnClickListener
{	
	/**
	 * Upload settings under the keys "flag", "mac", "foldername", "wifionly" and "date"; it is
	 * static so the static edit_folder_name can write the folder name and flag.
	 */
	public static SharedPreferences album;
	TextView title;
	/**
	 * listView_1 is the one list that shows, in turn, the four type rows, the storage picker and
	 * each file list; the code looks it up again after each setContentView because the old view is
	 * gone.
	 */
	public ListView listView,listView_1;

	/**
	 * List-mode photo view from the document_listview layout; search results for photos are also
	 * shown here.
	 */
	public ListView photoListView;
	RelativeLayout  music_bar;
	LinearLayout music_bar2;
	public LinearLayout select_bar;
	public LinearLayout search_bar;
	public ImageView searchImageView;
	public EditText searchEditText;
	/**
	 * Each setContentView replaces these widgets, so the show methods look them up again before
	 * use.
	 */
	public Button btnRefresh , btnChangeToFolder , btnStorage , btnEdit;
	/**
	 * Static so select_s can swap its select-all and select-none image without an instance.
	 */
	public static Button btnSelect;
	public Button logout;
	Button allmusic,favorite;
	TunnelThread thread;
	public ProgressBar pb; 
	/**
	 * Root of the grid page inflated in showPhoto; startAlbumUpload finds its upload widgets
	 * inside it, so it must be set before that call.
	 */
	static View view;
	public static ProgressBar progressBar;
	public LinearLayout album_upload;
	public LinearLayout album_upload_offline;
	/**
	 * Static so edit_folder_name can click it once a folder name is saved, which restarts the
	 * upload flow.
	 */
	public static TextView upload_switch;
	public LinearLayout album_upload_all;
	public static TextView upload_pic_filename;
	public static TextView upload_pic_persent;
	public static ImageView upload_pic;

	/**
	 * Written by the storage-check worker through deviceavable ("OK" or "ERROR") and read by
	 * mHandler_check once the message arrives.
	 */
	private String status = "ERROR";
	
	 //----------DIALOG--------- 
	public Dialog dialog;
	public Dialog dialog_music;
	public Dialog dialog_video;
	public Dialog dialog_doc;
	public Dialog dialog_photo;
	public Dialog dialog_storage;
	 //--------DIALOG----------
	
	public static List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	/**
	 * Per-type row lists handed to SearchUtil; items_photo holds one map per Photo_list entry, in
	 * the same order, with a "downsize_pic" URL and a "real_pic" URL.
	 */
	public static List<Map<String, Object>> items_doc = new ArrayList<Map<String, Object>>();
	public static List<Map<String, Object>> items_music = new ArrayList<Map<String, Object>>();
	public static List<Map<String, Object>> items_video = new ArrayList<Map<String, Object>>();
	public static List<Map<String, Object>> items_photo = new ArrayList<Map<String, Object>>();
	/**
	 * One map per track of Music_allmusic_list with "ID", "Name" and "Favorite" ("1" or "0");
	 * showMusicFavorite reads it by track index, so it must stay the same length and order.
	 */
	public static List<Map<String, Object>> music_info = new ArrayList<Map<String, Object>>();
	/**
	 * Favourite rows matching Music_favorite_list; each "ID" is the track's index in the all-music
	 * list.
	 */
	public static List<Map<String, Object>> music_favorite_info = new ArrayList<Map<String, Object>>();
	/**
	 * Favourite tags for the current all-music search results, built the same way as music_info.
	 */
	public static List<Map<String, Object>> music_search_info = new ArrayList<Map<String, Object>>();

	/**
	 * Labels replaced by localized strings in onCreate; index i pairs with mPics[i] and with the
	 * tapped position in goToStorageTypePage (0 music, 1 video, 2 photo, 3 document).
	 */
	String mStrings[]={"Music","Video","Photo","Document"};
	public static final int mPics[]={R.drawable.music,R.drawable.video,R.drawable.photo,R.drawable.document};
	/**
	 * Opens documents, music and video, either one path at a time or as a whole list with a start
	 * position.
	 */
	private Document_OpenFile DOF;	
	
	/**
	 * Raw newline-separated path lists from TypeUtil.getFileTypeText; the arrays below are these
	 * strings split on "\n".
	 */
	public static String mMusic ,mFavorite, mVideo, mPhoto, mDocument;
	public static int count,music_count;
	
	public static ArrayList<Bitmap> redown_pic = new ArrayList<Bitmap>(); 
	/**
	 * Full paths per file kind. A missing list is null after get_AllList or the all-types reload,
	 * and an empty array after a single-type reload in startcheck.
	 */
	public static String[] Doc_list = null, Music_list = null, Music_allmusic_list = null, Music_favorite_list = null, Music_search_list = null ;
	public static String[] Video_list = null, Photo_list = null;
	
	/**
	 * onResume acts on it only when true and then resets it; onCreate also clears it.
	 */
	public static boolean isBackFromGallery = false;

	/**
	 * "allmusic" or "favorite"; picks which music array taps, the edit menu and the delete worker
	 * use.
	 */
	public static String Music_mode = "allmusic";
	/**
	 * True while select-all is on; the select button flips it and select(false) resets it.
	 */
	public static Boolean select_mode = false;
	public static int music_reload = 14;
	int photo_w = 0;
	private PopMenu popMenu;	
	public static final String FILE_PATH = "/MESSHU_Drive"; 
	/**
	 * Display mode passed to every myDialog.showDialog call.
	 */
	private final String NORMAL ="NORMAL";
	public int start = 0;
	public MyDialog myDialog;	 
	public EditText dialogInputNewFileName;
	private String newFileName;
	public Thread check;
	/**
	 * Gate for mHandler_check: goToStorageTypePage sets it false so a late storage-check reply
	 * cannot replace the type page the user has opened.
	 */
	public Boolean change = true;
	/**
	 * 0 means a tap opens the file; 1 means edit mode, where a tap toggles the row checkbox;
	 * gomenu switches between them.
	 */
	public int type = 0;
	/**
	 * Set through setFilePath to the path of the file being renamed; the rename listener replaces
	 * it with its parent folder.
	 */
	String currentPath;
	ArrayList<String> stringArrayList_allmusic = new ArrayList<String>();
	ArrayList<String> stringArrayList_favorite = new ArrayList<String>();
	ArrayList<String> Music_temp = new ArrayList<String>();
	ArrayList<String> Music_Favorite_temp = new ArrayList<String>();
	ArrayList<String> Video_temp = new ArrayList<String>();
	ArrayList<String> Photo_temp = new ArrayList<String>();
	ArrayList<String> Doc_temp = new ArrayList<String>();
	// ----music cover----
	public static ArrayList<Bitmap> music_cover = new ArrayList<Bitmap>();
	public static ArrayList<String> items_music_cover = new ArrayList<String>();
	//----music cover----
	private final int Music_G = 1;
	private static final int Favorite_G = 2;
	private static final int Video_G = 3;
	private static final int Photo_G = 4;
	private static final int Doc_G = 5;
	// ----album-----
	public static List<Map<String, Object>> albumUploadItems = new ArrayList<Map<String,Object>>();
	public static int albumUploadIndex = -1;
	//----gallery list-----
	public static String[] updatePhoto_list = null;
	String Pc = Config.SD_PATH+"/.MESSHU_Drive-temp/cache";
	
	Grid_PhotoAdapter gridPhotoAdapter;
	GridView gridView01;
	
	public int lastItem;
	String[] stringsPathForSearcharray;
	ArrayList<String> stringsForSearch;
	List<Map<String, Object>> searchitems;
	String newFilePath;
	
	SearchUtil searchUtil;
	/**
	 * Current screen; the values used are "File", "Init", "Multidesk", "Music", "Video",
	 * "Document", "GridView", "ListView", "GridToShow", "AllSearch" and "SearchIn..." for each
	 * kind.
	 */
	public static String Layer = "File";
	/**
	 * Paths returned by the last search; in the search layers a tapped position indexes into this
	 * array.
	 */
	String[] musicOrPhotoSearch;
	List<Map<String, Object>> photoSearchResultItems;
	
	public boolean[] thumbnailsselection;//縮圖選取陣列
	/**
	 * False while a type page is loading (the *_start methods) and true once its show method ran;
	 * gomenu does nothing while false.
	 */
	private Boolean Menu_lock = false;
	private Handler mHandler_check;
	private Handler reload_favorite;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.documentactivity);
		FileUtil.writeLogToFile("Enter -Storage-");
		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		listView_1= (ListView)findViewById(R.id.mylistview_1);
		btnRefresh = (Button)findViewById(R.id._btn_refresh);
		// Refresh, select and edit buttons stay hidden on the type list and are shown by the pages
		// that use them.
		btnRefresh.setVisibility(View.INVISIBLE);
		btnSelect = (Button)findViewById(R.id._btn_select);
		btnSelect.setVisibility(View.GONE);
		btnEdit =  (Button)findViewById(R.id._btn_edit);
		btnEdit.setVisibility(View.GONE);
		btnChangeToFolder = (Button)findViewById(R.id.doc_btn_change_to_folder);
		btnChangeToFolder.setOnClickListener(this);
		logout = (Button)findViewById(R.id.btn_logout);
		logout.setOnClickListener(this);
		btnStorage = (Button)findViewById(R.id.btn_storage);
		btnStorage.setOnClickListener(this);
		btnStorage.setVisibility(View.GONE);
		pb = (ProgressBar)findViewById(R.id.buffer_progressBar);
		pb.setVisibility(View.INVISIBLE);
		title = (TextView)findViewById(R.id.title_layout);
		
		music_bar = (RelativeLayout)findViewById(R.id.music_bar);
		music_bar2 = (LinearLayout)findViewById(R.id.music_bar2);
		allmusic = (Button)findViewById(R.id.allmusic);
		favorite = (Button)findViewById(R.id.favorite);
		music_bar.setVisibility(View.GONE);
		music_bar2.setVisibility(View.GONE);
		allmusic.setVisibility(View.GONE);
		favorite.setVisibility(View.GONE);
		
		popMenu = new PopMenu(this);
		select_bar = (LinearLayout)findViewById(R.id.select_bar);
		search_bar = (LinearLayout)findViewById(R.id.search_bar);
		searchEditText = (EditText)findViewById(R.id.editText1);
		dialogInputNewFileName = new EditText(this);
		// Dialogs are built on getParent(), the activity that embeds this one, as are all dialogs
		// below.
		myDialog = new MyDialog(getParent(),1);
		
		// The four loading dialogs are built once here and shown or dismissed by the start,
		// refresh and show methods.
		dialog_music = new Dialog(getParent(),R.style.My_Dialog);
		dialog_music.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_music.setContentView(R.layout.progress_dialog1);
		TextView message_m = (TextView) dialog_music.findViewById(R.id.message);
		message_m.setText(getString(R.string.music_loading));
		
		dialog_video = new Dialog(getParent(),R.style.My_Dialog);
		dialog_video.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_video.setContentView(R.layout.progress_dialog1);
		TextView message_v = (TextView) dialog_video.findViewById(R.id.message);
		message_v.setText(getString(R.string.video_loading));
		
		dialog_doc = new Dialog(getParent(),R.style.My_Dialog);
		dialog_doc.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_doc.setContentView(R.layout.progress_dialog1);
		TextView message_f = (TextView) dialog_doc.findViewById(R.id.message);
		message_f.setText(getString(R.string.document_loading));
		
		dialog_photo = new Dialog(getParent(),R.style.My_Dialog);
		dialog_photo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_photo.setContentView(R.layout.progress_dialog1);
		TextView message_p = (TextView) dialog_photo.findViewById(R.id.message);
		message_p.setText(getString(R.string.photo_loading));

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		DOF = new Document_OpenFile(getParent());
			
		isBackFromGallery = false;
		album = getSharedPreferences("album", Context.MODE_PRIVATE);
		
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen size is kept in Config; the grid adapter and the upload preview scaling read it.
		Config.vWidth = metrics.widthPixels;
		Config.vHeight = metrics.heightPixels;
		
		// Localized labels must be set before initStorage so the type rows built from mStrings
		// show them.
		mStrings[0] = getString(R.string.music);
		mStrings[1] = getString(R.string.video);
		mStrings[2] = getString(R.string.photo);
		mStrings[3] = getString(R.string.document);
		
		initStorage();
		
		// The firmware notice is shown once: the flag is cleared at once and again by each button.
		if(Config.warnning){// firmware notice
			Config.warnning = false;
			Log.e("Firmware", Config.fw_version_login);
			Log.e("Firmware", Config.fw_version_login);
			Log.e("Firmware", Config.fw_version_login);
			// With no firmware version from login, a plain notice with one OK button appears;
			// otherwise an upgrade dialog offers Cancel and Detail.
			if(Config.fw_version_login.equals("")){
				dialog = new Dialog(getParent(),R.style.My_Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.alert_dialog1);
				TextView textView = (TextView) dialog.findViewById(R.id.message);
				textView.setText(getResources().getString(R.string.firmware_detect_title));

				TextView layout = (TextView) dialog.findViewById(R.id.dialog_tv_msg);
				layout.setText(getResources().getString(R.string.firmware_detect_describe_1)+Config.lastFirmwareVersion
							   +getString(R.string.firmware_detect_describe_2));
				Button btnOk = (Button) dialog.findViewById(R.id.dialog_btn_ok);
				btnOk.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						if(dialog != null)
						{
							dialog.dismiss();
						}
						Config.warnning = false;
						// Takes focus off the search box when the notice closes.
						searchEditText.clearFocus();
					}
				});
				dialog.show();
			}else {
				dialog = new Dialog(getParent(),R.style.My_Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.alert_dialog_firmware_upgrade);
				TextView textView = (TextView) dialog.findViewById(R.id.message);
				
				textView.setText(getResources().getString(R.string.firmware_detect_title_new));

				TextView layout_1 = (TextView) dialog.findViewById(R.id.dialog_tv_msg);
				TextView layout_2 = (TextView) dialog.findViewById(R.id.dialog_tv_msg_2);
				layout_1.setText(getResources().getString(R.string.firmware_detect_describe_new_1)+Config.lastFirmwareVersion
						   +getString(R.string.firmware_detect_describe_new_2));
				layout_2.setText(getString(R.string.firmware_detect_note));
				Button btnCancel = (Button) dialog.findViewById(R.id.dialog_btn_cancel);
				Button btnDetail = (Button) dialog.findViewById(R.id.dialog_btn_detail);

				btnCancel.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						if(dialog != null)
						{
							dialog.dismiss();
						}
						Config.warnning = false;
						searchEditText.clearFocus();
					}
				});
				btnDetail.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						if(dialog != null)
							dialog.dismiss();
						Config.warnning = false;
						searchEditText.clearFocus();
						// Detail opens the firmware upgrade screen on top of this page.
						Intent intent = new Intent(DocumentActivity.this,firmware_upgrate_Activity.class);
						startActivity(intent);
					}
				});
				dialog.show();
				
			}
			
		}
		
	}

	public void initStorage(){	
		// Runs on the UI thread when the check thread reports. With status "OK" it adds the four
		// type rows and shows the type list; otherwise it shows the no-USB page, or the no-remote
		// page in ddns mode with remote access disabled, each with its own logout button.
		mHandler_check = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);		
				// Skipped once the user has opened a type page, since change is then false.
				if(change){
					if (status.equals("OK"))
					{				
						for(int i=0; i<=3; i++) 
						{							
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("type_pic", mPics[i]);
							map.put("type", mStrings[i]);
							map.put("filename", "filename");
							items.add(map);
						}								
						showDocList();
						FileUtil.writeLogToFile("Detect the USB Device ,it exist.");
					}
					else
					{	
						FileUtil.writeLogToFile("Detect the USB Device,it doesn't exist.");
						setContentView(R.layout.document_nousb);
						
						if(LoginActivity.Mode.equals("ddns") && TransferAgent.mRemoteAccess.equals("DISABLE")){
							// Replaces the no-USB layout just set, so only the no-remote page is
							// seen.
							setContentView(R.layout.document_noremote);
							FileUtil.writeLogToFile("Remote Disable.");
						}
						
						logout = (Button)findViewById(R.id.btn_logout);
						logout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(DocumentActivity.this, LoginActivity.class));
								finish();
							}
						});
					}
				}
			}
		}; 

		// Mode 1 checks the device online; any other mode shows the offline page and starts no
		// check.
		if (Config.mode == 1)
		{
			change = true;
			check = new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
			   		msg.what = 1;			   				
				
					// deviceavable blocks on the network, which is why it runs here and not on the
					// UI thread.
					status = deviceavable();
					
					// One retry after a second when the device has not yet reported its total
					// size.
					if(TransferAgent.mTotolSize.isEmpty()){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						status = deviceavable();
					}
					
					// The message is sent whatever the status, so the handler always decides which
					// page to show.
					mHandler_check.sendMessage(msg);	
				}
			});	
			check.start();		
			
			// Clearing the field only drops this reference; the started thread keeps running to
			// the end.
			if(check != null)
				check = null;
			
			if(mHandler_check != null)
				mHandler_check.removeCallbacks(check);
		}
		else {
			setContentView(R.layout.offline_document);
		}		
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	protected void onResume() {
		// After the image pager, photo caches are cleared; the view is redrawn only if
		// updatePhotoList supplied a different array, and Layer decides grid or list.
		if(isBackFromGallery){
			redown_pic.clear();
			items_photo.clear();
			if(needToUpdatePhoto()){
				if(Layer.equals("GridView"))
					updatePhotoGrid(updatePhoto_list);
				else if(Layer.equals("ListView"))
					updatePhotoListView(updatePhoto_list);
			}
			isBackFromGallery = false;
		}
		super.onResume();
	}

	//if storage info exists, status = "OK"
    private String deviceavable()
    {
    	// Asks the device for storage info and waits; TransferAgent fills mTotolSize, mUsbPath and
    	// mRemoteAccess from the reply.
    	TransferAgent.sendRequest(Config.apiIP, "GetStorageInfo", null);
    	TransferAgent.waitToResponse();
    	
    	// "OK" needs a non-empty total size and must not be ddns mode with remote access disabled.
    	if(!TransferAgent.mTotolSize.isEmpty() 
    			&& !(LoginActivity.Mode.equals("ddns") && TransferAgent.mRemoteAccess.equals("DISABLE")))
    	{    		
    		// On the first check, "default" is replaced by the first USB path, e.g.
    		// ["sda1","sdb1"] gives "sda1" and index 0.
    		if(Config.patition.equals("default")){
    			Config.patition = TransferAgent.mUsbPath.get(0);
    			Config.usbselect = 0;
    		}
    		return "OK";
    	}
		return "ERROR";
    }
    
	/**
	 * Waiting screen after going back: Layer "Init" makes goToStorageTypePage ignore taps on the
	 * type rows until the storage check redraws the page.
	 */
	private void showinit()
	{
		pb = (ProgressBar)findViewById(R.id.buffer_progressBar);
		pb.setVisibility(View.VISIBLE);
		search_bar.setVisibility(View.VISIBLE);
		Layer = "Init";
		// The second setText wins, so the title reads the storage string.
		title.setText(getString(R.string.document));
		title.setText(getString(R.string.storage));
		music_bar = (RelativeLayout)findViewById(R.id.music_bar);
		music_bar2 = (LinearLayout)findViewById(R.id.music_bar2);
		allmusic = (Button)findViewById(R.id.allmusic);
		favorite = (Button)findViewById(R.id.favorite);
		btnRefresh = (Button)findViewById(R.id._btn_refresh);
		music_bar.setVisibility(View.GONE);
		music_bar2.setVisibility(View.GONE);
		allmusic.setVisibility(View.GONE);
		favorite.setVisibility(View.GONE);
		btnChangeToFolder = (Button)findViewById(R.id.doc_btn_change_to_folder);
		btnChangeToFolder.setOnClickListener(this);
		logout = (Button)findViewById(R.id.btn_logout);
		logout.setOnClickListener(this);
		btnStorage = (Button)findViewById(R.id.btn_storage);
		btnStorage.setOnClickListener(this);
		listView_1 = (ListView)findViewById(R.id.mylistview_1);
		listView_1.setEnabled(true);
		// Uses the doctype_init row layout; showDocList uses doctype_select for the usable list.
		listView_1.setAdapter(Document_init());
		listView_1.setOnItemClickListener(this);
		search(false);
	}
		
	/**
	 * Rebuilds the type list page from a fresh layout and sets Layer to "File".
	 */
	private void showDocList() 
	{		
		System.gc(); 
		// All widgets below are looked up again because this call replaces the whole view tree.
		setContentView(R.layout.documentactivity);
		pb = (ProgressBar)findViewById(R.id.buffer_progressBar);
		pb.setVisibility(View.INVISIBLE);
		logout.setVisibility(View.VISIBLE);
		btnStorage.setVisibility(View.INVISIBLE);
		Layer ="File";
		title.setText(getString(R.string.document));
		title.setText(getString(R.string.storage));
		music_bar = (RelativeLayout)findViewById(R.id.music_bar);
		music_bar2 = (LinearLayout)findViewById(R.id.music_bar2);
		allmusic = (Button)findViewById(R.id.allmusic);
		favorite = (Button)findViewById(R.id.favorite);
		btnRefresh = (Button)findViewById(R.id._btn_refresh);
		music_bar.setVisibility(View.GONE);
		music_bar2.setVisibility(View.GONE);
		allmusic.setVisibility(View.GONE);
		favorite.setVisibility(View.GONE);
		btnEdit.setVisibility(View.GONE);
		btnChangeToFolder = (Button)findViewById(R.id.doc_btn_change_to_folder);
		btnChangeToFolder.setOnClickListener(this);
		logout = (Button)findViewById(R.id.btn_logout);
		logout.setOnClickListener(this);
		btnStorage = (Button)findViewById(R.id.btn_storage);
		btnStorage.setOnClickListener(this);

		listView_1 = (ListView)findViewById(R.id.mylistview_1);
		listView_1.setEnabled(true);
		listView_1.setAdapter(Document_List());
		listView_1.setOnItemClickListener(this);
		btnStorage = (Button)findViewById(R.id.btn_storage);
		// The storage-switch button appears only when the device reports two or more USB paths.
		if(TransferAgent.mUsbPath.size() >= 2)
			btnStorage.setVisibility(View.VISIBLE);
		// Search is enabled once any list has been loaded, since an all-types search needs the raw
		// texts.
		if(Music_list != null || Video_list != null || Photo_list != null || Doc_list != null) {
			search(true);
		} else {
			search(false);
		}	
		
	}
	
	/**
	 * Storage picker: shows the loading chrome, checks the device on a worker thread, and
	 * mHandler_check shows the picker when the status is "OK".
	 */
	public void showMultidesk()
	{
		Layer = "Multidesk";
		Storage_start();
		check = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
		   		msg.what = 1;	
		   		status= deviceavable();
		   		mHandler_check.sendMessage(msg);			   		
			}
		});	
		check.start();
		
		mHandler_check = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);			
				
				if (status.equals("OK"))
				{
					showStorageSelect();
				}
			}
		};	
		if(check != null)
			check = null;
		
		if(mHandler_check != null)
			mHandler_check.removeCallbacks(check);
		
	}
	       
	/**
	 * Lists the device's USB paths so one can be picked; a tap is handled by onItemClick in the
	 * "Multidesk" layer.
	 */
	public void showStorageSelect() 
	{
		pb.setVisibility(View.INVISIBLE);
		btnStorage = (Button)findViewById(R.id.btn_storage);
		btnStorage.setOnClickListener(this);
		if (TransferAgent.mUsbPath != null) 
		{
			listView_1.setVisibility(View.VISIBLE);
			btnChangeToFolder = (Button)findViewById(R.id.doc_btn_change_to_folder);
			btnChangeToFolder.setOnClickListener(this);
			btnChangeToFolder.setVisibility(View.GONE);
			// Keeps the chosen partition only if the device still reports it, e.g. "sdc1" against
			// ["sda1","sdb1"] falls back to "sda1" with index 0.
			boolean same = false;
			for(int j=0;j<TransferAgent.mUsbPath.size();j++){
				if(TransferAgent.mUsbPath.get(j).equals(Config.patition))
					same = true;
			}
			if(!same){
				Config.patition = TransferAgent.mUsbPath.get(0);
				Config.usbselect = 0;
			}
			final ListView listView_1 = (ListView)findViewById(R.id.mylistview_1);
			listView_1.setAdapter(new MultiStorageAdapter(this,this,TransferAgent.mUsbPath));
			btnRefresh = (Button)findViewById(R.id._btn_refresh);
			btnRefresh.setOnClickListener(this);
			// This listener replaces the one set on the line above; refresh reruns the whole
			// picker check.
			btnRefresh.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					pb.setVisibility(View.VISIBLE);
					listView_1.setVisibility(View.INVISIBLE);
					showMultidesk();
				}
			});
		} 
	}

	/**
	 * Shows the document list; refresh reloads through startcheck("Document"), whose reply returns
	 * here through mHandler.
	 */
	public void showDocument() 
	{
		FileUtil.writeLogToFile("Enter Storage [Document]");
		pb.setVisibility(View.INVISIBLE);
		// With no documents the list is hidden and search disabled; the loading dialog is still
		// closed.
		if ( Doc_list == null || Doc_list.equals("")) 
		{	
			listView_1.setVisibility(View.INVISIBLE);
	    	dialog_doc.dismiss();
	    	search(false);
		} 
		else 
		{
			search(true);
			listView_1.setVisibility(View.VISIBLE);
			listView_1.setAdapter(new Document_Adapter(this,this,Doc_list,popMenu));
			dialog_doc.dismiss();
			
			btnEdit =  (Button)findViewById(R.id._btn_edit);
			btnEdit.setVisibility(View.VISIBLE);
		    btnEdit.setOnClickListener(this);
			
			// Replaces the activity listener just set; the edit button toggles edit mode through
			// gomenu.
			btnEdit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					gomenu();
				}
			});

		}
		btnRefresh = (Button)findViewById(R.id._btn_refresh);
		btnRefresh.setOnClickListener(this);
		btnRefresh.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				dialog_doc.show();
				listView_1.setVisibility(View.INVISIBLE);
				items_doc.clear();
				startcheck("Document");
			}
		});
		
		btnSelect = (Button)findViewById(R.id._btn_select);
		btnSelect.setOnClickListener(this);
		btnSelect.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				if(Doc_list != null){
					// Select-all puts key i mapped to true for every row; select-none removes the
					// keys, since taps treat a missing key as unchecked.
					if(select_mode == false){ //select all
						for(int i=0;i<Doc_list.length;i++){
							Document_Adapter.state.put(i, true);
						}
						select_mode = true;
						btnSelect.setBackgroundResource(R.drawable.head_selectnull);
					}else{ //select null
						for(int i=0;i<Doc_list.length;i++){
							Document_Adapter.state.remove(i);
						}
						select_mode = false;
						btnSelect.setBackgroundResource(R.drawable.head_selectall);
					}
					// invalidateViews redraws the rows so the checkboxes follow the new state.
					listView_1.invalidateViews();
				}
			}
		});
		// Only now may gomenu open the edit menu for this page.
		Menu_lock = true;
	}
	
	/**
	 * Video page; the same pattern as showDocument, with Video_Adapter and a reload through
	 * startcheck("Video").
	 */
	public void showVideo() 
	{
		FileUtil.writeLogToFile("Enter Storage [Video]");
		pb.setVisibility(View.INVISIBLE);		
		if ( Video_list == null || Video_list.equals("")) 
		{
			listView_1.setVisibility(View.INVISIBLE);
			dialog_video.dismiss();
			search(false);
		} 
		else 
		{
			listView_1.setVisibility(View.VISIBLE);
			// This local variable hides the field for the adapter call; both point to the same
			// list view.
			ListView listView_1 = (ListView)findViewById(R.id.mylistview_1);
			listView_1.setAdapter(new Video_Adapter(this,this,Video_list,popMenu));
			dialog_video.dismiss();
			search(true);
			
			btnEdit =  (Button)findViewById(R.id._btn_edit);
			btnEdit.setVisibility(View.VISIBLE);
		    btnEdit.setOnClickListener(this);
			
			btnEdit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					gomenu();
				}
			});

		}
		// The click listener is set on the old button reference before the lookup and then
		// replaced on the new one.
		btnRefresh.setOnClickListener(this);
		btnRefresh = (Button)findViewById(R.id._btn_refresh);
		btnRefresh.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				dialog_video.show();
				listView_1.setVisibility(View.INVISIBLE);
				items_video.clear();
				startcheck("Video");
			}
		});
		
		btnSelect = (Button)findViewById(R.id._btn_select);
		btnSelect.setOnClickListener(this);
		btnSelect.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{

				if(Video_list != null){
					if(select_mode == false){ //select all
						// Selection for this page is kept in Video_Adapter.state, keyed by row
						// index.
						for(int i=0;i<Video_list.length;i++){
							Video_Adapter.state.put(i, true);
						}
						select_mode = true;
						btnSelect.setBackgroundResource(R.drawable.head_selectnull);
					}else{ //select null
						for(int i=0;i<Video_list.length;i++){
							Video_Adapter.state.remove(i);
						}
						select_mode = false;
						btnSelect.setBackgroundResource(R.drawable.head_selectall);
					}
					listView_1.invalidateViews();
				}
			}
		});
		Menu_lock = true;
	}
		
	/**
	 * Music page: tags each track as favourite or not, shows the all-music list and wires the
	 * all-music and favourite tabs.
	 */
	public void showMusic() 
	{
		FileUtil.writeLogToFile("Enter Storage [Music_All]");
		pb.setVisibility(View.INVISIBLE);
		if (Music_list == null || Music_list.equals(""))
		{
			listView_1.setVisibility(View.INVISIBLE);
			dialog_music.dismiss();
			// With no tracks both tabs stay unclickable.
			allmusic.setClickable(false);
			favorite.setClickable(false);
		} 
		else 
		{	
			search(true);
			allmusic.setClickable(false);
			select_bar.setVisibility(View.GONE);
			// The all-music view shows Music_list itself; taps and the edit menu then read
			// Music_allmusic_list.
			Music_allmusic_list = Music_list;			
			music_info.clear();
			Config.music_select = 0;
			
			btnEdit =  (Button)findViewById(R.id._btn_edit);
			btnEdit.setVisibility(View.VISIBLE);
		    btnEdit.setOnClickListener(this);
			
			btnEdit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					gomenu();
				}
			});
					
			if(popMenu != null){
				popMenu.dismiss();
			}
			
			type = 0;
			
			//----create allmusic_info_list--
			if(Music_favorite_list == null){
				Music_favorite_list = new String[]{""};
			}else if(Music_favorite_list.length == 0)
				Music_favorite_list = new String[]{""};
			
			// For each track the favourites are scanned until a match; the first match adds a "1"
			// entry and stops the scan.
			for(int j=0;j<Music_allmusic_list.length;j++){
				
				for(int i=0;i<Music_favorite_list.length;i++){
					
					String[] prefix = Music_allmusic_list[j].split("\\.");	
					String[] Fprefix = Music_favorite_list[i].split("\\.");
					
					// The last dot-separated part is removed from both names before comparing,
					// e.g. "/sda1/m/song.mp3" and "/sda1/m/song.flac" both become "/sda1/m/song."
					// and match; replace removes every occurrence of that text, not only the
					// suffix.
					if(Music_allmusic_list[j].replace(prefix[prefix.length-1], "").equals(
							Music_favorite_list[i].replace(Fprefix[Fprefix.length-1], ""))){
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ID", j);
						map.put("Name", Music_allmusic_list[j]);
						map.put("Favorite", "1");
						music_info.add(map);
						break;
					}else{
						// A "0" entry is added only after the last favourite fails, so each track
						// gets exactly one entry and music_info stays aligned with the track
						// indices.
						if(i == Music_favorite_list.length-1){
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("ID", j);
							map.put("Name", Music_allmusic_list[j]);
							map.put("Favorite", "0");
							music_info.add(map);
						}
					}
				}
			}
			dialog_music.dismiss();

			listView_1.setVisibility(View.VISIBLE);
			ListView listView = (ListView)findViewById(R.id.mylistview_1);
			
			listView.setAdapter(new Music_Adapter(this,this,Music_allmusic_list,music_cover,items_music_cover,music_info,popMenu));
			listView.setOnItemClickListener(this);
			
			
			
			// The all-music tab is disabled while it is the active tab; the favourite tab enables
			// it again.
			allmusic.setClickable(false);	
			allmusic.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Going back to all music clears selection and edit mode before reinstalling
					// the all-music adapter.
					Music_allmusic_list = Music_list;
					Document_Adapter.state.clear();
					type = 0;
					Config.music_select = 0;
					Layer = "Music"; 
					Music_mode = "allmusic";
					select_bar.setVisibility(View.GONE);
					if(popMenu != null){
						popMenu.dismiss();
						select(false);
					}
					allmusic.setBackgroundResource(R.drawable.ibtn_allmusic);
					favorite.setBackgroundResource(R.drawable.btn_favorite);
					allmusic.setClickable(false);
					favorite.setClickable(true);
					
					ListView listView = (ListView)findViewById(R.id.mylistview_1);
					listView.setAdapter(new Music_Adapter(DocumentActivity.this,DocumentActivity.this,Music_allmusic_list,music_cover,items_music_cover,music_info,popMenu));
					listView.setOnItemClickListener(DocumentActivity.this);
				}
			});
			// The favourite tab builds its list from music_info without asking the device again.
			favorite.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					showMusicFavorite();
				}
			});
		}
		btnRefresh.setOnClickListener(this);
		btnRefresh = (Button)findViewById(R.id._btn_refresh);
		btnRefresh.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				// A refresh hides the list and waits behind the loading dialog; refresh closes it
				// when the favourites reload ends.
				listView_1.setVisibility(View.INVISIBLE);			
				dialog_music.show(); // wait for refresh done
				refresh("Music");			
			}
		});
		
		btnSelect = (Button)findViewById(R.id._btn_select);
		btnSelect.setOnClickListener(this);
		btnSelect.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				if(Music_list != null){
					if(select_mode == false){ //select all
						// Music selection lives in Music_Adapter.editState rather than the state
						// maps of the other adapters.
						for(int i=0;i<Music_list.length;i++){
							Music_Adapter.editState.put(i, true);
						}
						select_mode = true;
						btnSelect.setBackgroundResource(R.drawable.head_selectnull);
					}else{ //select null
						for(int i=0;i<Music_list.length;i++){
							Music_Adapter.editState.remove(i);
						}
						select_mode = false;
						btnSelect.setBackgroundResource(R.drawable.head_selectall);
					}
				}
				listView_1.invalidateViews();
			}
		});
		Menu_lock = true;
	}

	/**
	 * Builds the favourite list from the music_info flags and shows it; each favourite row keeps
	 * the index of its track in the all-music list as "ID".
	 */
	private void showMusicFavorite() 
	{
		FileUtil.writeLogToFile("Enter Storage [Music_Favorite]");
		select_bar.setVisibility(View.GONE);
		Document_Adapter.state.clear();
		type = 0;
		Layer = "Music";
		Config.music_select = 0;
		if(popMenu != null){
			popMenu.dismiss();
			select(false);
		}
		Music_mode = "favorite";
		allmusic.setBackgroundResource(R.drawable.btn_allmusic);
		favorite.setBackgroundResource(R.drawable.ibtn_favorite);
		allmusic.setClickable(true);
		// The favourite tab cannot be pressed again while it is shown.
		favorite.setClickable(false); // can't click favorite activity
		
		Music_favorite_list = null;
		stringArrayList_favorite.clear();
		music_favorite_info.clear();
		
		// Relies on music_info holding one entry per track of Music_allmusic_list, as built in
		// showMusic.
		if(Music_list != null){
			for(int i=0;i<Music_allmusic_list.length;i++){
				
				if(music_info.get(i).get("Favorite").equals("1")){
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("Favorite", "1");
					map.put("ID", i);
					music_favorite_info.add(map);
					stringArrayList_favorite.add(Music_allmusic_list[i]);
				}
			}
		}
		
		// -------set list to listview -----
		Music_favorite_list = stringArrayList_favorite.toArray(new String[stringArrayList_favorite.size()]);
		ListView listView = (ListView)findViewById(R.id.mylistview_1);
		listView.setAdapter(new Music_Adapter(this,this,Music_favorite_list,music_cover,items_music_cover,music_favorite_info,popMenu));
		listView.setOnItemClickListener(this);
		
		if(dialog_music.isShowing())
			dialog_music.dismiss();
		
	}
	
	/**
	 * List-mode photo page: inflates document_listview, sets Layer "ListView" and shows names from
	 * getRedownPhotoName.
	 */
	public void showPhotoList() 
	{		
		FileUtil.writeLogToFile("Enter Storage [Photo_ListView]");
		Utilities.SetPageTracker(DocumentActivity.this, "StoragePage_Photo-Listview");
		Layer = "ListView";
		// If the edit menu is open, edit mode ends before the layout is replaced.
		if(popMenu.getPop() != null){
			if(popMenu.getPop().isShowing()){
				Document_Adapter.state.clear();
				select_bar.setVisibility(View.GONE);
				popMenu.dismiss();
				type = 0;
			}
		}	

		dialog_photo.dismiss();

		
		// The new root is made focusable and requests focus, including in touch mode, before it
		// becomes the content view.
		View view = LayoutInflater.from(this).inflate(R.layout.document_listview, null);	
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.requestFocusFromTouch();
		setContentView(view);
		
		Dialog loading_photo = new Dialog(getParent(),R.style.My_Dialog);
		loading_photo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loading_photo.setContentView(R.layout.progress_dialog1);
		TextView message_d = (TextView) loading_photo.findViewById(R.id.message);
		message_d.setText(getString(R.string.photo_loading));
		photoListView = (ListView)findViewById(R.id.status_listView);
		photoListView.setVisibility(View.VISIBLE);
		
		Button changetogrid = (Button)findViewById(R.id.doc_btn_change_to_gridview);
		btnRefresh = (Button)findViewById(R.id._btn_refresh);

		// Refresh reloads photos through startcheck("ListView") and at once rebuilds items_photo
		// from the current Photo_list; the worker's reply later runs reSplitPhotoList and
		// showPhotoList with the new list.
		btnRefresh.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				dialog_photo.show();
				redown_pic.clear();
				items_photo.clear();
				photoListView.setVisibility(View.INVISIBLE);
				startcheck("ListView");
				if ( Photo_list != null )
				{
					if ( redown_pic.size() == 0 ) 
					{
						for(int i=0;i<Photo_list.length;i++)
						{
							String pic_temp = Photo_list[i];
							
							// For "/sda1/dir/a.jpg", split gives ["", "sda1", "dir", "a.jpg"], so
							// pic_file[1] is the partition name.
							String[] pic_file = Photo_list[i].split("/");
							String path_temp = pic_file[pic_file.length-1];					
							String filepath = Photo_list[i].substring(0, Photo_list[i].length() - path_temp.length());									
							// replace removes every occurrence of the partition name, e.g.
							// "/sda1/dir/a.jpg" becomes "//dir/a.jpg".
							String file_pic = Photo_list[i].replace(pic_file[1], "");

							Map<String,Object> map = new HashMap<String,Object>();
							map.put("downsize_pic", Config.downloadIP + pic_file[1] +"/.EnGenius"+ file_pic);
							// Dropping the leading slash joins the path to the download address,
							// e.g. "/sda1/dir/a.jpg" gives downloadIP + "sda1/dir/a.jpg".
							map.put("real_pic", Config.downloadIP+pic_temp.substring(1));
							items_photo.add(map);		
						}
					}
				}
			}
		});
		
		btnSelect = (Button)findViewById(R.id._btn_select);
		btnSelect.setOnClickListener(this);
		btnSelect.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				// The row count equals the length of Photo_list, or 0 when it is null.
				int length = getRedownPhotoName().length;
				if(select_mode == false)
				{
					for(int i=0;i<length;i++){
						List_PhotoAdapter.state.put(i, true);
					}
					select_mode = true;
					btnSelect.setBackgroundResource(R.drawable.head_selectnull);
				}
				else
				{
					for(int i=0;i<length;i++)
					{
						List_PhotoAdapter.state.remove(i);
					}
					select_mode = false;
					btnSelect.setBackgroundResource(R.drawable.head_selectall);
				}
				photoListView.invalidateViews();
			}
		});
		
		changetogrid.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Switching to the grid sets the grid layout first; showPhoto then inflates its
				// own copy and replaces it.
				setContentView(R.layout.document_gridview);
				showPhoto();				
			}
		});
		
		// With no photo list the list is hidden and search disabled.
		if(Photo_list == null){
			
			photoListView.setVisibility(View.INVISIBLE);
			search(false);
		}else{
			search(true);
			
			btnEdit =  (Button)findViewById(R.id._btn_edit);
			btnEdit.setVisibility(View.VISIBLE);
		    btnEdit.setOnClickListener(this);
			
			btnEdit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					gomenu();
				}
			});
			
			// List_PhotoAdapter gets the smaller-copy URLs from getRedownPhotoName, one per
			// Photo_list entry.
			photoListView.setAdapter(new List_PhotoAdapter(this ,getRedownPhotoName() ,popMenu ,imageLoader));
			photoListView.setOnItemClickListener(new ListView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// In normal mode a tap opens the image pager with every photo URL and the
					// tapped position; during a photo search the URLs come from the search
					// results.
					if(type == 0)
					{
						if(Layer.equals("SearchInPhoto"))
						{
							String ftp_file = musicOrPhotoSearch[0];
							String[] file = new String[musicOrPhotoSearch.length];
					 		
					 		for(int i=0;i<musicOrPhotoSearch.length;i++)
					 		{
					 			file[i] = Config.downloadIP + musicOrPhotoSearch[i];
					 		}
							
					 		Intent intent = new Intent(DocumentActivity.this, ImagePagerActivity.class);
					 		intent.putExtra("URLPath", file);
					 		intent.putExtra("Position",position);
					 		startActivity(intent);
						}else
						{
					 		String[] file = new String[items_photo.size()];
					 		
					 		for(int i=0;i<items_photo.size();i++)
					 		{
					 			file[i] = String.valueOf(items_photo.get(i).get("real_pic"));
					 		}
					 		
					 		
					 		Intent intent = new Intent(DocumentActivity.this, ImagePagerActivity.class);
					 		intent.putExtra("URLPath", file);
					 		intent.putExtra("Position",position);
					 		startActivity(intent);
						}
					}else
					{
						CheckBox select = (CheckBox)view.findViewById(R.id.select);
						// In edit mode a missing key in Document_Adapter.state means unchecked, so
						// the tap checks the box, otherwise it unchecks it.
						if(Document_Adapter.state.get(position) == null){
							select.setChecked(true);
					
						}else{
							select.setChecked(false);
						}	
					}
				}
				
			});
		}
		// Only now may gomenu open the edit menu for this page.
		Menu_lock = true;
	}
	
	/**
	 * Grid photo page: resets grid selection, builds items_photo and the full-size URLs from
	 * Photo_list, shows the grid and, when album upload is enabled, the upload panel.
	 */
	public void showPhoto() 
	{	
		FileUtil.writeLogToFile("Enter Storage [Photo_GridView]");
		Utilities.SetPageTracker(DocumentActivity.this, "StoragePage_Photo-Gridview");
		Layer = "GridView";

		select_mode = false;
		Grid_PhotoAdapter.state.clear();
		
		Boolean first = false;
		
		if(items_photo == null){
			first = true;
		}
		
		// Stored in the static view so startAlbumUpload can find the upload widgets in this
		// layout.
		view = LayoutInflater.from(this).inflate(R.layout.document_gridview, null);
		pb.setVisibility(View.INVISIBLE);
		Button changetolist = (Button)view.findViewById(R.id.doc_btn_change_to_listview);

		changetolist.setOnClickListener(this);
		changetolist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoList();				
			}
		});
			
		dialog_photo.dismiss();
		btnRefresh = (Button)view.findViewById(R.id._btn_refresh);
		btnRefresh.setOnClickListener(this);
		btnRefresh.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				dialog_photo.show();
				redown_pic.clear();
				items_photo.clear();
				startcheck("GridView");
			}
		});
		
		select_bar.setVisibility(View.GONE);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		
		// The upload panel and its switch exist only while album upload mode is enabled.
		if(Config.album_uploading_mode){
			
			startAlbumUpload();
			
			upload_switch.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// With a saved folder name the switch turns the flag on, fades the panel in
					// and starts the upload; without one it asks for a name, and saving that name
					// clicks this switch again.
					if(!album.getString("foldername", "").equals("")){
						SharedPreferences.Editor e = album.edit();
						e.putBoolean("flag", true);
						e.commit();
						Animation animFadein = AnimationUtils.loadAnimation(DocumentActivity.this,R.anim.alpha);
						album_upload.startAnimation(animFadein);
						album_upload.setVisibility(View.VISIBLE);
						startAlbumUpload();
						
					}else {
						edit_folder_name(DocumentActivity.this);
					}
				}
			});	
		}
		

		view.requestFocusFromTouch();
		// The view becomes the content only after the upload widgets were looked up in it.
		setContentView(view);
		items_photo.clear();
		
		File file_cache  = new File (Config.SD_PATH+"/.MESSHU_Drive-temp/cache");

		// Creates the local cache folder under the SD path when it is missing.
		if(!file_cache.exists())
			file_cache .mkdirs();
			
		if ( Photo_list != null )
		{
			// Rows are built only when no bitmaps are cached; the edit button appears only when
			// there are photos.
			if ( redown_pic.size() == 0 ) 
			{
				for(int i=0;i<Photo_list.length;i++)
				{
					String pic_temp = Photo_list[i];					
					String[] pic_file = Photo_list[i].split("/");
					String path_temp = pic_file[pic_file.length-1];					
					// The folder part with its trailing slash, e.g. "/sda1/dir/" for
					// "/sda1/dir/a.jpg".
					String filepath = Photo_list[i].substring(0, Photo_list[i].length() - path_temp.length());
		
					Map<String,Object> map = new HashMap<String,Object>();
					// The smaller copy sits in a fixed hidden folder beside the photo: downloadIP
					// + "/sda1/dir/" + that folder + "a.jpg".
					map.put("downsize_pic", Config.downloadIP + filepath + "/.EnGenius/"+Photo_list[i].replace(filepath, ""));
					map.put("real_pic", Config.downloadIP+pic_temp.substring(1));		
	
					String filename = pic_temp.substring(pic_temp.lastIndexOf("/")+1);				
					items_photo.add(map);
				}
				
				btnEdit =  (Button)findViewById(R.id._btn_edit);
				btnEdit.setVisibility(View.VISIBLE);
			    btnEdit.setOnClickListener(this);
				
				btnEdit.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						gomenu();
					}
				});
			}
		} 

		// Full-size URLs in Photo_list order; the select-all loop below uses the same count.
		final String[] fileURL = new String[items_photo.size()];
 		
 		for(int i=0;i<items_photo.size();i++)
 		{
 			fileURL[i] = String.valueOf(items_photo.get(i).get("real_pic")) ;
 		}
 		
		gridView01 = (GridView)findViewById(R.id.gridView1);
		


		gridPhotoAdapter = new Grid_PhotoAdapter(this ,Config.vWidth ,Config.vHeight ,fileURL ,getRedownPhotoName() ,popMenu,
				imageLoader, gridView01);
		gridView01.setAdapter(gridPhotoAdapter);
		

		btnSelect = (Button)findViewById(R.id._btn_select);
		btnSelect.setOnClickListener(this);
		btnSelect.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				// Select-all and select-none write Grid_PhotoAdapter.state by index, the same as
				// the list pages.
				if(select_mode == false){ //select all
					for(int i=0;i<fileURL.length;i++){
						Grid_PhotoAdapter.state.put(i, true);
					}
					select_mode = true;
					btnSelect.setBackgroundResource(R.drawable.head_selectnull);
				}else{ //select null
					for(int i=0;i<fileURL.length;i++){
						Grid_PhotoAdapter.state.remove(i); 
					}
					select_mode = false;
					btnSelect.setBackgroundResource(R.drawable.head_selectall);
				}
				gridView01.invalidateViews();
			}
		});
		
		Menu_lock = true;
		
						
	}
	
	/**
	 * Sets up the upload panel and, when uploading is allowed, either shows progress of the
	 * running upload or collects new phone photos and starts uploading them on a worker thread.
	 */
	private void startAlbumUpload() {

		album_upload = (LinearLayout)view.findViewById(R.id.album_upload);
		album_upload_offline = (LinearLayout)view.findViewById(R.id.album_upload_offline);
		upload_switch = (TextView)view.findViewById(R.id.upload_switch);
		album_upload_all = (LinearLayout)view.findViewById(R.id.album_upload_all);
		album_upload_all.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		upload_pic = (ImageView)view.findViewById(R.id.upload_pic);
		upload_pic_filename = (TextView)view.findViewById(R.id.filename);
		upload_pic_persent = (TextView)view.findViewById(R.id.persent);
		
		
		SharedPreferences share = getSharedPreferences("album", Context.MODE_PRIVATE);
	
		boolean albumFlag = share.getBoolean("flag", false);
		// The saved device address must equal the connected device's, so an album set up for one
		// device does not upload to another; "null" is the default text when nothing is saved.
		boolean sameMac = share.getString("mac", "null").equals(TransferAgent.mMac);
		boolean flag = albumFlag && sameMac;
		
		if(Config.debug)Log.e("", "album.flag"+share.getBoolean("flag", false)+"album.mac"+share.getString("mac", "null")+"mMac"+TransferAgent.mMac);
		
		// Wi-Fi-only defaults to true, so by default uploads need a Wi-Fi connection.
		boolean wifiOnly = share.getBoolean("wifionly", true);
		boolean isWifi = Utilities.isWifi(DocumentActivity.this);
		if(flag && wifiOnly)
			flag = isWifi;

		if(flag && !Config.general_uploading)flag = true;
		
		if(flag){
			
			if(Config.debug && Config.DEBUG)Log.d("Album upload state", "start"); 
			// With an upload already running, only the preview is refreshed, showing the item at
			// albumUploadIndex.
			if(Config.album_uploading && albumUploadIndex>=0 && albumUploadItems!=null){
				TunnelUtil.open2000Tunnel();
				FileUtil.writeLogToFile("Start Upload");
				String previewImage = albumUploadItems.get(albumUploadIndex).get("filePath").toString();
				String photoName = albumUploadItems.get(albumUploadIndex).get("filename").toString();
				// The preview tries the photo itself, then its thumbnail, then the built-in photo
				// icon.
				Bitmap bitmap = BitmapFactory.decodeFile(previewImage);
				if(bitmap==null)
					bitmap = BitmapFactory.decodeFile((String) albumUploadItems.get(albumUploadIndex).get("thumbnail"));
				if(bitmap==null)
					upload_pic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.photo));
				else{
					// The preview is scaled to about a twelfth of the screen less a margin, e.g.
					// 1080 by 1920 pixels gives (880/12, 1720/12) = (73, 143).
					bitmap=Utilities.scaleImage(bitmap, (Config.vWidth - 200) / 12, (Config.vHeight - 200) / 12);
					upload_pic.setImageBitmap(bitmap);
				}
				upload_pic_filename.setText(photoName);
				
				// Shows how many items are left, counting the current one: 10 items at index 7
				// show 3, and the last item uses the singular string.
				if(albumUploadItems.size()-albumUploadIndex==1)
					upload_pic_persent.setText(String.format(getResources().getString(R.string.last_one), albumUploadItems.size()-albumUploadIndex));
				else
					upload_pic_persent.setText(String.format(getResources().getString(R.string.last), albumUploadItems.size()-albumUploadIndex));
			}
			else if(!Config.album_uploading){
				final String foldername = share.getString("foldername", "");
				
				Utilities.check_folder(foldername);
				
				// The default date 0 makes every photo count the first time.
				long lastdate = share.getLong("date", 0);
				upload_pic_filename.setText(R.string.pre_upload);
			
				// Waits, checking once a second, until the media list lock is free; the calling
				// thread is blocked meanwhile.
				while(!StartActivity.thumbnailUtilLock.tryLock()){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Any failure while reading the media list is ignored; the finally block releases
				// the lock taken above.
				try{
					if(Config.debug)Log.e("Album upload", "size: "+StartActivity.thumbnailUtil.getMediaMapList().size());
					for(Map thumb:StartActivity.thumbnailUtil.getMediaMapList()){
					
						// mediaAddTime is held as text and parsed for the comparison.
						if(Long.parseLong((String) thumb.get("mediaAddTime"))> lastdate){//added after the last upload date
							Map item = new HashMap<String, Object>();
							String date = Utilities.toDate(Long.valueOf((String) thumb.get("mediaAddTime")));
							String[] path = ((String) thumb.get("mediaPath")).split("/");
							// The upload name is derived from the original file name and the date
							// through Utilities.replaceFileName.
							item.put("filename", Utilities.replaceFileName(path[path.length-1], date));
							item.put("filePath", thumb.get("mediaPath"));
							// Size values are placeholders until the upload code updates them.
							item.put("totalFileSize", 1000);
							item.put("currentFileSize", 0);
							item.put("isUploadSuccess", false);
							item.put("date",thumb.get("mediaAddTime"));
							item.put("thumbnail", thumb.get("thumbnail"));
							albumUploadItems.add(item);
						}
					}
				}catch(Exception e){}
				finally{
					StartActivity.thumbnailUtilLock.unlock();
				}
				
				// With nothing new, the panel shows 0 left and the all-done text.
				if(albumUploadItems.size()==0){
					upload_pic_persent.setText(String.format(getResources().getString(R.string.last), albumUploadItems.size()));
					upload_pic_filename.setText(getResources().getString(R.string.all_done));
				}
				
				
				final Handler upload_refresh = new Handler(){
					
					public void handleMessage(Message msg) {
						
					}
				};
				
				
				// Uploads the queue in order while Config.album_uploading stays true; clearing
				// that flag elsewhere skips the remaining items.
				Thread upload = new Thread(new Runnable() {
					
					@Override
					public void run() {
						if(albumUploadItems.size() != 0)
						{
							// The uploading flag, the tunnel and the polling service are started
							// only when there is something to upload.
							Config.album_uploading = true;
							TunnelUtil.open2000Tunnel();
							FileUtil.writeLogToFile("Start Upload");
							Intent poll_intent = new Intent(DocumentActivity.this, Polling_service.class);
							startService(poll_intent);
						}
						for(int i = 0;i<albumUploadItems.size();i++){
							
							if(Config.album_uploading){
								// Recording the index lets a later call of this method show the
								// item in progress.
								albumUploadIndex = i;
								EditModeUtility.uploadAFile3(DocumentActivity.this, foldername, i, albumUploadItems);
								upload_refresh.sendEmptyMessage(0);
							}
						}
					
						// The polling service is stopped when the loop ends, whether the queue was
						// empty or not.
						Intent poll_intent = new Intent(DocumentActivity.this, Polling_service.class);
						stopService(poll_intent);
					}
				});
			
				upload.start();
			
			}
		}else{
			if(Config.debug && Config.DEBUG)Log.d("Album upload state", "cancel");
		}
		// Panel visibility: shown when uploading is allowed; if the album is on but blocked,
		// hidden with the reason (another device, or waiting for Wi-Fi) and the switch hidden;
		// otherwise hidden.
		if(flag)
			album_upload.setVisibility(View.VISIBLE);
		else if(albumFlag){
			album_upload.setVisibility(View.GONE);
			TextView not_same = (TextView) view.findViewById(R.id.off_title_2);
			if(!sameMac){
				not_same.setText(R.string.wrong_storage);
			}else if(wifiOnly && !isWifi)
				not_same.setText(R.string.wifi_waiting);
			
			upload_switch.setVisibility(View.GONE);
		}
		else album_upload.setVisibility(View.GONE);
		
	}

	/**
	 * The four type rows for the waiting screen, in the order of mPics and mStrings.
	 */
	private SimpleAdapter Document_init() 
	{
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for(int i=0;i<=3;i++)
		{ 
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("type_pic", mPics[i]);
			map.put("type", mStrings[i]);
			data.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.doctype_init,
				new String[] { "type_pic", "type" }, new int[] {R.id.type_pic,R.id.type});
		return adapter;		
	}
	/**
	 * The same four rows with the selectable row layout used once storage is confirmed.
	 */
	private SimpleAdapter Document_List() 
	{
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for(int i=0;i<=3;i++) 
		{ 
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("type_pic", mPics[i]);
			map.put("type", mStrings[i]);
			data.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.doctype_select,
				new String[] { "type_pic", "type" }, new int[] {R.id.type_pic,R.id.type});
		return adapter;		
	}
	
	/**
	 * Opens the type page for a tapped row: 0 music, 1 video, 2 photo grid, 3 documents. It
	 * prepares the chrome, then loads the list in the background; mHandler picks the show method
	 * from Layer.
	 */
	private void goToStorageTypePage(int position)
	{
		switch (position) 
		{
		case 0:
			// Taps are ignored on the waiting screen until the storage check has finished.
			if(!Layer.equals("Init")){
				// Stops a pending storage-check reply from replacing this page with the type list.
				change = false;
				Layer = "Music";
				Music_start();
				startcheck("Music");
				Utilities.SetPageTracker(DocumentActivity.this, "StoragePage_Music");
			}
			break;
		case 1:
			if(!Layer.equals("Init")){
				change = false;
				Layer = "Video";
				Video_start();
				startcheck("Video");
				Utilities.SetPageTracker(DocumentActivity.this, "StoragePage_Video");
			}
			break;
		case 2:
			if(!Layer.equals("Init")){
				change = false;
				Layer = "GridView";
				Photo_start();
				// startcheck has no "Photo" branch, so this reload falls to its final branch and
				// reloads all five lists; mHandler then sees "GridView" and calls showPhoto.
				startcheck("Photo");
				Utilities.SetPageTracker(DocumentActivity.this, "StoragePage_Photo");
			}
			break;
		case 3:
			if(!Layer.equals("Init")){
				change = false;
				Layer = "Document";
				Doc_start();
				startcheck("Document");
				Utilities.SetPageTracker(DocumentActivity.this, "StoragePage_Document");
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
	{
		// Handles taps on the main list and the photo list; the position means a different row in
		// each Layer.
		int viewId = parent.getId();
		if (viewId == R.id.mylistview_1) 
		{
				
				if (Layer.equals("File")) 
				{
					// In UID mode the type page opens only after the tunnel thread ends, with a
					// loading dialog meanwhile; an interrupted thread just closes the dialog.
					if (TunnelUtil.isUIDMode()) {
						thread = new Tunnel9000Thread() {
							@Override
							protected void uiProcessBeforeThreadStart() {
								defaultLoadingDialogShow(DocumentActivity.this.getParent());
							}

							@Override
							protected void uiProcessAfterThreadEnd() {
								defaultLoadingDialogDismiss(DocumentActivity.this.getParent());
								goToStorageTypePage(position);
							}

							@Override
							protected void interruptedProcess() {
								defaultLoadingDialogDismiss(DocumentActivity.this.getParent());
							}
						};
						thread.start();	
					}
					else {
						goToStorageTypePage(position);
					}
				}
				else if (Layer.equals("Document")) 
				{
					// Normal mode opens the tapped document; edit mode toggles its checkbox.
					if(type == 0){
						DOF.openDoc(String
								.valueOf(Doc_list[position]), 0);
					}else{
						int p = position;
						CheckBox select = (CheckBox)view.findViewById(R.id.select);
						if(Document_Adapter.state.get(p) == null){
							select.setChecked(true);
						}else{
							select.setChecked(false);
						}						
					}
				} 
				else if (Layer.equals("Music")) 
				{
					if(type == 0){
						if(Music_mode.equals("allmusic")){
							// With the online player enabled the whole list and position are
							// handed over, so playback can continue through the list; otherwise
							// only the one path is opened.
							if ( Config.music_open == true ) 
							{
								DOF.openMusic("online", Music_allmusic_list, position);
							} 
							else 
							{
								DOF.openMusic(String.valueOf(Music_allmusic_list[position]));
							}

						}else{
							if ( Config.music_open == true ) 
							{
								DOF.openMusic("online", Music_favorite_list, position);
							} 
							else 
							{
								DOF.openMusic(String.valueOf(Music_favorite_list[position]));
							}
						}
					}else{
						CheckBox select = (CheckBox)view.findViewById(R.id.select);
						if(Document_Adapter.state.get(position) == null){
							select.setChecked(true);
							
						}else{
							select.setChecked(false);
						}						
					}
					
				} 
				else if (Layer.equals("Video")) 
				{
					if(type == 0){
						if ( Config.video_open == true ) 
						{
							DOF.openVideo("online", Video_list, position);
						} else {
							DOF.openVideo(String.valueOf(Video_list[position]));
						}
					}else{
						CheckBox select = (CheckBox)view.findViewById(R.id.select);
						if(Document_Adapter.state.get(position) == null){
							select.setChecked(true);
							
						}else{
							select.setChecked(false);
						}			
					}
				}
				else if (Layer.equals("Multidesk")) {
					// Picking the current partition just goes back; another one is stored with its
					// index first. Back from "Multidesk" rebuilds the type list for that
					// partition.
					if(Config.patition.equals(TransferAgent.mUsbPath.get(position)))
						onBackPressed();
					else {
						Config.patition = TransferAgent.mUsbPath.get(position);
						Config.usbselect = position;
						onBackPressed();
					}
				}
				else if(Layer.equals("AllSearch")){
					// An all-types search hit is opened by SearchUtil, which handles every file
					// kind.
					searchUtil.OpenFile(getParent(),musicOrPhotoSearch[position].toString());
				}else if(Layer.equals("SearchInDoc")){
						if(type == 0){
							DOF.openDoc(String
									.valueOf(musicOrPhotoSearch[position]), 0);
						}else{
							CheckBox select = (CheckBox)view.findViewById(R.id.select);
							if(Document_Adapter.state.get(position) == null){
								select.setChecked(true);
							}else{
								select.setChecked(false);
							}						
						}
				}else if(Layer.equals("SearchInMusic")){
					if(type == 0){
						if ( Config.music_open == true ) 
						{
							DOF.openMusic("online", musicOrPhotoSearch, position);
						} 
						else 
						{
							DOF.openMusic(String.valueOf(musicOrPhotoSearch[position]));
						}
					}else{
						CheckBox select = (CheckBox)view.findViewById(R.id.select);
						if(Document_Adapter.state.get(position) == null){
							select.setChecked(true);
						}else{
							select.setChecked(false);
						}						
					}
					
				}else if(Layer.equals("SearchInFavorite")){
					if(type == 0){
						if ( Config.music_open == true ) 
						{
							DOF.openMusic("online", musicOrPhotoSearch, position);
						} 
						else 
						{
							DOF.openMusic(String.valueOf(musicOrPhotoSearch[position]));
						}
					}else{
						CheckBox select = (CheckBox)view.findViewById(R.id.select);
						if(Document_Adapter.state.get(position) == null){
							select.setChecked(true);
						}else{
							select.setChecked(false);
						}						
					}
					
				}else if(Layer.equals("SearchInVideo")){
					if(type == 0){
						if ( Config.video_open == true ) 
						{
							DOF.openVideo("online", musicOrPhotoSearch, position);
						} else {
							DOF.openVideo(String.valueOf(musicOrPhotoSearch[position]));
						}
					}else{
						CheckBox select = (CheckBox)view.findViewById(R.id.select);
						if(Document_Adapter.state.get(position) == null){
							select.setChecked(true);
						}else{
							select.setChecked(false);
						}		
					}
				}
		}
		else if (viewId == R.id.status_listView)
		{
				// Photo list taps open the pager with every URL of the shown list, search results
				// or items_photo, starting at the tapped position.
				if(Layer.equals("SearchInPhoto")){
					Intent intent = new Intent(DocumentActivity.this, ImagePagerActivity.class);
		 			String ftp_file = String.valueOf(photoSearchResultItems.get(position).get("real_pic"));
			 		String[] file = ftp_file.split(Config.downloadIP);
			 		String[] file2 = new String[photoSearchResultItems.size()];
			 		for(int i=0;i<photoSearchResultItems.size();i++){
			 			String ss = String.valueOf(photoSearchResultItems.get(i).get("real_pic"));
			 			file2[i] = ss;
			 		}
			 		
			 		intent.putExtra("URLPath", file2);
			 		intent.putExtra("Position",position);
			 		startActivity(intent);
				}else{
			 		Intent intent = new Intent(DocumentActivity.this, ImagePagerActivity.class);
		 			String ftp_file = String.valueOf(items_photo.get(position).get("real_pic"));
			 		String[] file = ftp_file.split(Config.downloadIP);
			 		String[] file2 = new String[items_photo.size()];
			 		for(int i=0;i<items_photo.size();i++){
			 			String ss = String.valueOf(items_photo.get(i).get("real_pic"));
			 			file2[i] = ss;
			 		}
			 		
			 		intent.putExtra("URLPath", file2);
			 		intent.putExtra("Position",position);
			 		startActivity(intent);
				}
		}	
		
	}

	public void onClick(View v) 
	{
		int p = v.getId();
		if (p == R.id.btn_logout)
		{
			FileUtil.writeLogToFile("App Logout");
			// Any running album upload is stopped before going to the login screen.
			EditModeUtility.forceCloseAlbumUpload();
			startActivity(new Intent(DocumentActivity.this, LoginActivity.class));
			finish();
		}
		else if (p == R.id.doc_btn_change_to_folder)
		{
			// Opens the tunnel, hides the keyboard and swaps this page for the folder view inside
			// the storage activity group.
			TunnelUtil.open9000Tunnel();
			FileUtil.writeLogToFile("Enter Storage [FolderView]");
			Utilities.SetPageTracker(DocumentActivity.this, "StoragePage_FolderView");
			
			//---------------remove keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),2);
			final View view = StorageGroup.group.getLocalActivityManager()
					.startActivity("CitiesActivity",new Intent(this,FolderView.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView();
			
			StorageGroup.group.replaceView(view);
		}
		else if (p == R.id.btn_storage)
		{
			Utilities.SetPageTracker(DocumentActivity.this, "StoragePage_DiskChange");
			showMultidesk();
		}
		else if (p == R.id.search)
		{
			// A blank search from a search layer goes back to the unfiltered list; from other
			// layers it does nothing.
			String sfile = searchEditText.getText().toString();
			if(sfile == null ||sfile.trim().equals(""))
			{
				if(Layer.equals("SearchInMusic"))
				{
					onBackPressed();
				}else if(Layer.equals("SearchInPhoto"))
				{
					onBackPressed();
				}else if(Layer.equals("SearchInFavorite"))
				{
					onBackPressed();
				}else if(Layer.equals("SearchInVideo"))
				{
					onBackPressed();
				}else if(Layer.equals("SearchInDoc"))
				{
					onBackPressed();
				}
			}else
			{
				// An open edit menu is closed and edit mode ended before the results replace the
				// list.
				if(popMenu.getPop() != null){
					if(popMenu.getPop().isShowing()){
						select(false);
						Document_Adapter.state.clear();
						select_bar.setVisibility(View.GONE);
						popMenu.dismiss();
						listView_1.invalidateViews();
						type = 0;
					}
				}
				
				searchitems = new ArrayList<Map<String, Object>>();
				musicOrPhotoSearch = new String[]{};
				// The scope follows Layer, and Layer moves to the matching search layer; searching
				// again from a search layer searches the full list, not the previous hits.
				if(Layer.equals("File") || Layer.equals("AllSearch"))
				{
					Layer = "AllSearch";
					// The all-types search runs over the four raw list texts joined together.
					searchUtil = new SearchUtil(mPhoto+mDocument+mMusic+mVideo, sfile);
					musicOrPhotoSearch = searchUtil.StartToSearchAll();
					
				}else if((Layer.equals("Music") && Music_mode.equals("allmusic")) || (Layer.equals("SearchInMusic")))
				{
					Layer = "SearchInMusic";
					searchUtil = new SearchUtil(items_music, mMusic, sfile);
					musicOrPhotoSearch = searchUtil.StartToSearchInMusicAndPhoto(Music_allmusic_list,0); 
				}else if((Layer.equals("Music") && Music_mode.equals("favorite")) || (Layer.equals("SearchInFavorite")))
				{
					Layer = "SearchInFavorite";
					// Favourites are joined with newlines to match the raw list format SearchUtil
					// expects.
					String fl = "";
					for(int i=0;i<Music_favorite_list.length;i++)
					{
						fl += Music_favorite_list[i]+"\n";
					}
					searchUtil = new SearchUtil(items_music, fl, sfile);
					musicOrPhotoSearch = searchUtil.StartToSearchInMusicAndPhoto(Music_favorite_list,0);
				
				}
				else if(Layer.equals("Video") || Layer.equals("SearchInVideo"))
				{
					Layer = "SearchInVideo";
					searchUtil = new SearchUtil(items_video,mVideo,sfile);
					musicOrPhotoSearch = searchUtil.StartToSearchInMusicAndPhoto(Video_list,0);
				}
				else if(Layer.equals("ListView") || Layer.equals("SearchInPhoto"))
				{
					Layer = "SearchInPhoto";
					searchUtil = new SearchUtil(items_photo,mPhoto,sfile);
					// Photos use search mode 1, every other kind 0.
					musicOrPhotoSearch = searchUtil.StartToSearchInMusicAndPhoto(Photo_list,1);
				}
				else if(Layer.equals("Document") || Layer.equals("SearchInDoc"))
				{
					Layer = "SearchInDoc";
					searchUtil = new SearchUtil(items_doc, mDocument, sfile);
					musicOrPhotoSearch = searchUtil.StartToSearchInMusicAndPhoto(Doc_list, 0);
				}
				
				// searchitems was just created empty, so only the result count decides; the OK
				// button redraws the page of the current layer.
				if(searchitems.size()==0 && musicOrPhotoSearch.length==0){
					final Dialog dialog_search = new Dialog(getParent(), R.style.My_Dialog);
					dialog_search.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog_search.setContentView(R.layout.edit_show_message);
					TextView message_init = (TextView) dialog_search.findViewById(R.id.message);
					message_init.setText(R.string.dialog_search_file_not_find);
					Button ok_btn = (Button) dialog_search.findViewById(R.id.ok_btn);
					ok_btn.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							dialog_search.dismiss();
							if(Layer.equals("File") || Layer.equals("AllSearch"))
							{
								showDocList();
							}else if(Layer.equals("SearchInMusic") || (Layer.equals("Music") && Music_mode.equals("allmusic")))
							{
								showMusic();
							}else if(Layer.equals("SearchInFavorite") || (Layer.equals("Music") && Music_mode.equals("favorite")))
							{
								showMusic();
								favorite.performClick();
							}else if(Layer.equals("Video") || Layer.equals("SearchInVideo"))
							{
								showVideo();
							}else if(Layer.equals("ListView") || Layer.equals("SearchInPhoto"))
							{
								showPhotoList();
							}else if(Layer.equals("Document") || Layer.equals("SearchInDoc"))
							{
								showDocument();
							}
						}
					});
					dialog_search.show();
				}
				// Music hits get favourite tags the same way as showMusic, one entry per hit, so
				// Music_Adapter can show stars.
				if(Layer.equals("Music") || Layer.equals("SearchInMusic")){
					music_search_info.clear();
					Music_search_list=musicOrPhotoSearch;
					for(int j=0;j<Music_search_list.length;j++){
						
						for(int i=0;i<Music_favorite_list.length;i++){
							
							String[] prefix = Music_search_list[j].split("\\.");	
							String[] Fprefix = Music_favorite_list[i].split("\\.");
							
							if(Music_search_list[j].replace(prefix[prefix.length-1], "").equals(
									Music_favorite_list[i].replace(Fprefix[Fprefix.length-1], ""))){
							
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("ID", j);
								map.put("Name", Music_search_list[j]);
								map.put("Favorite", "1");
								music_search_info.add(map);
								break;
							}else{
								if(i == Music_favorite_list.length-1){
								
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("ID", j);
									map.put("Name", Music_search_list[j]);
									map.put("Favorite", "0");
									music_search_info.add(map);
								}
							}
						}
					}
					
					listView_1.setAdapter(new Music_Adapter(this,this,musicOrPhotoSearch,music_cover,items_music_cover,music_search_info,popMenu));
					listView_1.setOnItemClickListener(this);
					listView_1.setEnabled(true);
					
				}else if(Layer.equals("Music") || Layer.equals("SearchInFavorite")){
					music_favorite_info.clear();
					Music_search_list=musicOrPhotoSearch;
					for(int j=0;j<Music_search_list.length;j++){
						
						for(int i=0;i<Music_favorite_list.length;i++){
							
							String[] prefix = Music_search_list[j].split("\\.");	
							String[] Fprefix = Music_favorite_list[i].split("\\.");
							
							if(Music_search_list[j].replace(prefix[prefix.length-1], "").equals(
									Music_favorite_list[i].replace(Fprefix[Fprefix.length-1], ""))){
							
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("ID", j);
								map.put("Name", Music_search_list[j]);
								map.put("Favorite", "1");
								music_favorite_info.add(map);
								break;
							}else{
								if(i == Music_favorite_list.length-1){
								
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("ID", j);
									map.put("Name", Music_search_list[j]);
									map.put("Favorite", "0");
									music_favorite_info.add(map);
								}
							}
						}
					}
					
					listView_1.setAdapter(new Music_Adapter(this,this,musicOrPhotoSearch,music_cover,items_music_cover,music_favorite_info,popMenu));
					listView_1.setOnItemClickListener(this);
					listView_1.setEnabled(true);
				}else if(Layer.equals("Document") || Layer.equals("SearchInDoc")){
					listView_1.setAdapter(new Document_Adapter(this,this, musicOrPhotoSearch,popMenu));
					listView_1.setOnItemClickListener(this);
					listView_1.setEnabled(true);
				}else if(Layer.equals("Video") || Layer.equals("SearchInVideo")){
					listView_1.setAdapter(new Video_Adapter(this,this, musicOrPhotoSearch,popMenu));
					listView_1.setOnItemClickListener(this);
					listView_1.setEnabled(true);
				}else if(Layer.equals("ListView") || Layer.equals("SearchInPhoto")){
					// Photo hits are shown with their smaller-copy URLs; taps read
					// photoSearchResultItems.
					photoSearchResultItems = searchUtil.getPhotoSearchResult();
					photoListView.setAdapter(new List_PhotoAdapter(this,getRedownPhotoName(musicOrPhotoSearch) ,popMenu ,imageLoader));
					photoListView.setEnabled(true);
				}else{
					// All-types results and other layers fall back to the document row layout.
					listView_1.setAdapter(new Document_Adapter(this,this, musicOrPhotoSearch,popMenu));
					listView_1.setOnItemClickListener(this);
					listView_1.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Loads all five lists from TypeUtil into the static arrays; video and photo arrays keep their
	 * old value when their text is missing.
	 */
	public void get_AllList(){
		mMusic = TypeUtil.getFileTypeText("MUSIC");
		mFavorite = TypeUtil.getFileTypeText("FAVORITE");
		mVideo = TypeUtil.getFileTypeText("VIDEO");
		mPhoto = TypeUtil.getFileTypeText("PICTURE");
		mDocument = TypeUtil.getFileTypeText("DOCUMENT");
		
		if ( mMusic == null ) {
			Music_list = null;
		} else {
			Music_list = mMusic.split("\n");
		}
		
		if ( mFavorite == null ) {
			Music_favorite_list = null;
		} else {
			Music_favorite_list = mFavorite.split("\n");
		}
		
		if ( mVideo != null ) {
			Video_list = mVideo.split("\n");
		}
		
		if ( mPhoto != null ) {

			Photo_list = mPhoto.split("\n");
			int size = Photo_list.length;
			
		}
		if ( mDocument == null ) {
			Doc_list = null;
		} else {
			Doc_list = mDocument.split("\n");
		}
		
		// Guests only see paths on the chosen partition; each filter runs only when its text
		// exists, since guest_list needs a non-null array.
		if(Config.user_mode.equals("guest")){
			if(mMusic != null)
				guest_list(Music_G);
			if(mFavorite != null)
				guest_list(Favorite_G);
			if(mVideo != null)
				guest_list(Video_G);

			if(mPhoto != null)
				guest_list(Photo_G);
			if(mDocument != null)
				guest_list(Doc_G);
		}

	}
	
	/**
	 * Reloads the list named by in_status on a worker thread and then posts to mHandler; without
	 * any USB path nothing is sent and no page is redrawn.
	 */
	public void startcheck(final String in_status)
	{
		new Thread(new Runnable() {
			public void run() {
				if(!TransferAgent.mUsbPath.isEmpty())
				{
					Message msg = new Message();
			   		msg.what = 1;
			   		
				   if(in_status.equals("Music"))
				   {
					  music_info.clear();
					  
					  // Cleared first so nothing reads a half-updated list while the texts reload.
					  Music_allmusic_list = null;
			   		  Music_favorite_list = null;

			   		  mMusic = TypeUtil.getFileTypeText("MUSIC");
					  
					  if ( mMusic != null ){
							Music_list = mMusic.split("\n");
							
						}else
						{
							// A missing music text gives an empty array, so the loops below and
							// the show methods see zero tracks.
							Music_list = new String[]{};
						}	
					  

					  mFavorite = TypeUtil.getFileTypeText("FAVORITE");	  
					  
					  if ( mFavorite != null ){
						  Music_favorite_list = mFavorite.split("\n");
						}else
						{
							// Same one-entry placeholder as in showMusic, so each track still gets
							// an entry.
							Music_favorite_list = new String[]{""};
						}


					  if(Config.user_mode.equals("guest")){
							guest_list(Music_G);
							guest_list(Favorite_G);
						}

					  // music_info is built here off the UI thread; showMusic clears it and builds
					  // it again when the reply arrives.
					  Music_allmusic_list = Music_list;
					  if(Music_allmusic_list != null){
						for(int j=0;j<Music_allmusic_list.length;j++){
							for(int i=0;i<Music_favorite_list.length;i++){
								String[] prefix = Music_allmusic_list[j].split("\\.");	
								String[] Fprefix = Music_favorite_list[i].split("\\.");
							
								if(Music_allmusic_list[j].replace(prefix[prefix.length-1], "").equals(
									Music_favorite_list[i].replace(Fprefix[Fprefix.length-1], ""))){
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("ID", j);
									map.put("Name", Music_allmusic_list[j]);
									map.put("Favorite", "1");
									music_info.add(map);
									break;
								}else{
									if(i == Music_favorite_list.length-1){
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("ID", j);
										map.put("Name", Music_allmusic_list[j]);
										map.put("Favorite", "0");
										music_info.add(map);
									}
								}
							}
						  }
					   }
				   }else if(in_status.equals("Video"))
					   {
					
						  mVideo = TypeUtil.getFileTypeText("VIDEO");					  
						  if ( mVideo != null ){
							  Video_list = mVideo.split("\n");
							}else
							{
								Video_list = new String[]{};
							}
						  if(Config.user_mode.equals("guest")){
								guest_list(Video_G);
							}

					   }else if(in_status.equals("Document"))
					   {
						   mDocument = TypeUtil.getFileTypeText("DOCUMENT");
						  if ( mDocument != null ){
							  Doc_list = mDocument.split("\n");
							}else
							{
								Doc_list = new String[]{};
							}
						  
						  if(Config.user_mode.equals("guest")){
								guest_list(Doc_G);
							}
					   }else if(in_status.equals("GridView") || in_status.equals("ListView"))
					   {
						   mPhoto = TypeUtil.getFileTypeText("PICTURE");
						  if ( mPhoto != null ){
							  Photo_list = mPhoto.split("\n");
  							  if(Photo_list == null)
							  {
								  Photo_list = new String[]{};
							  }
							  int size = Photo_list.length;
							}else
							{
								Photo_list = new String[]{};
							}
						  
						  if(Config.user_mode.equals("guest")){
								guest_list(Photo_G);
							}
					   }else
					   {
						    mMusic = TypeUtil.getFileTypeText("MUSIC");
					   		mFavorite = TypeUtil.getFileTypeText("FAVORITE");
					   		mVideo = TypeUtil.getFileTypeText("VIDEO");
					   		mPhoto = TypeUtil.getFileTypeText("PICTURE");
					   		mDocument = TypeUtil.getFileTypeText("DOCUMENT");
						    
						  if ( mMusic != null ){
								Music_list = mMusic.split("\n");
							}else
							{
								Music_list = null;
							}
						  
						  if ( mFavorite != null ){
								Music_favorite_list = mFavorite.split("\n");
							}else
							{
								Music_favorite_list = null;
							}
						  
						  if ( mVideo != null ){
							  Video_list = mVideo.split("\n");
							}else
							{
								Video_list = null;
							}
						  
						  if ( mPhoto != null ){
							  Photo_list = mPhoto.split("\n");
							  int size = Photo_list.length;
							}else
							{
								Photo_list = null;
							}
						  
						  if ( mDocument != null ){
							  Doc_list = mDocument.split("\n");
							}else
							{
								Doc_list = null;
							}
						  
						  if(Config.user_mode.equals("guest")){
								if(mMusic != null)
									guest_list(Music_G);
								if(mFavorite != null)
									guest_list(Favorite_G);
								if(mVideo != null)
									guest_list(Video_G);
								
								if(mPhoto != null)
									guest_list(Photo_G);
								if(mDocument != null)
									guest_list(Doc_G);
							}
					   }
				   // Sent only after the lists are replaced, so the show method reads the new
				   // data.
				   mHandler.sendMessage(msg);
				}
			}
		}).start();
		
	}
	
	// Shows the page of the current layer after its list is loaded
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			// Layer is read when the message arrives, not when loading began, so the page shown
			// follows where the user is now.
			if ( Layer.equals("Music") || Layer.equals("SearchInMusic") )
			{
				showMusic();
			}
			else if ( Layer.equals("Video") || Layer.equals("SearchInVideo") )
			{	
				showVideo();
			} 
			else if( Layer.equals("Document") || Layer.equals("SearchInDoc") )
			{
				showDocument();
			} 
			else if( Layer.equals("GridView") )
			{
				showPhoto();
			}
			else if( Layer.equals("ListView") || Layer.equals("SearchInPhoto") )
			{
				// items_photo is rebuilt from the new Photo_list before the list page reads it.
				reSplitPhotoList();
				showPhotoList();
			}
			else
			{
				showDocList();
			}
		}
	};
	
	// Refreshes the page of the edited file type
	final Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			// 0 documents, 1 video, 2 music, 3 photo list; other values are ignored. The rename
			// and delete listeners pass this handler to FilelistThread.
			switch (msg.what) {
			case 0:
				showDocument();
				break;
			case 1:
				showVideo();
				break;
			case 2:
				if(Music_mode.equals("allmusic")){
					showMusic();
				}else{
					showMusic();
					// Clicking the favourite tab runs showMusicFavorite after the all-music page
					// is built.
					favorite.performClick();
				}
				break;
			case 3:
				reSplitPhotoList();
				showPhotoList();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Builds the smaller-copy URL of each photo, e.g. "/sda1/share/dir/a.jpg" gives usb_path
	 * "sda1/share/" and folder "/dir/", then downloadIP + "sda1/share/" + hidden folder +
	 * "/dir/a.jpg".
	 */
	public String[] getRedownPhotoName()
	{
		String[] fileURL = new String[0];
		try {
			if(Photo_list != null){
				fileURL = new String[Photo_list.length];
				for(int i=0;i<Photo_list.length;i++){
					String pic_temp = Photo_list[i];
					String[] pic_file = Photo_list[i].split("/");
					String file_name = pic_file[pic_file.length-1];
					String usb_path = pic_file[1] + "/" + pic_file[2] + "/";
					// Removing the file name and then the first two segments leaves the folders
					// below them with both slashes.
					String folder = pic_temp.replace(file_name, "").replace(usb_path, "");
					fileURL[i] = Config.downloadIP + usb_path + ".EnGenius" + folder + file_name;
				}
			}else{
				fileURL = new String[0];
			}
		}catch(Exception e){}
		return fileURL;
	}
	
	/**
	 * The same mapping for search results, with a leading slash on the storage prefix; for
	 * "/sda1/share/dir/a.jpg" folder becomes "dir/".
	 */
	private String[] getRedownPhotoName(String[] paths)
	{
		String[] fileURL = new String[paths.length];
		for(int i=0;i<paths.length;i++){
			String pic_temp = paths[i];
			String[] pic_file = paths[i].split("/");
			String file_name = pic_file[pic_file.length-1];
			String usb_path = "/" + pic_file[1] + "/" + pic_file[2] + "/";
			String folder = pic_temp.replace(file_name, "").replace(usb_path, "");
			fileURL[i] = Config.downloadIP + usb_path + ".EnGenius/" + folder + "/" + file_name;
		}
		return fileURL;
	}
	
	@Override
	public void onBackPressed() {
		// Leaving any page ends select-all, hides the select button and clears the search text.
		select_mode = false;
		select(false);
		searchEditText.setText("");
		// "GridToShow" and list mode return to the photo grid.
		if(Layer.equals("GridToShow")){
			setContentView(R.layout.document_gridview);
			showPhoto();
		}
		else if(Layer.equals("ListView")){
			if(popMenu.getPop() != null){
				if(popMenu.getPop().isShowing()){
					// While the edit menu is open, back only closes it and ends edit mode, staying
					// on the same page.
					popMenu.changeToMuti(false, PopMenu.DOCUMENT);
					Document_Adapter.state.clear();
					select_bar.setVisibility(View.GONE);
					popMenu.dismiss();
					type = 0;
					photoListView.invalidateViews();
				}else{
					setContentView(R.layout.document_gridview);
					showPhoto();
				}
			}else{
				setContentView(R.layout.document_gridview);
				showPhoto();
			}
		}
		else if(Layer.equals("SearchInPhoto")){
			if(popMenu.getPop() != null){
				if(popMenu.getPop().isShowing()){
					popMenu.changeToMuti(false, PopMenu.DOCUMENT);
					Document_Adapter.state.clear();
					Video_Adapter.state.clear();
					select_bar.setVisibility(View.GONE);
					popMenu.dismiss();
					type = 0;
					photoListView.invalidateViews();
				}else{
					showPhotoList();
				}
			}else{
				showPhotoList();
			}
		}
		else if(Layer.equals("SearchInMusic")){
			if(popMenu.getPop() != null){
				if(popMenu.getPop().isShowing()){
					popMenu.changeToMuti(false, PopMenu.DOCUMENT);
					Document_Adapter.state.clear();
					Video_Adapter.state.clear();
					select_bar.setVisibility(View.GONE);
					popMenu.dismiss();
					type = 0;
					listView_1.invalidateViews();
				}else{
					listView_1.setAdapter(new Music_Adapter(this,this,Music_allmusic_list,music_cover,items_music_cover,music_info,popMenu));
					Layer = "Music";
				}
			}else{
				// With no menu ever created, the search result is replaced by the full music list.
				listView_1.setAdapter(new Music_Adapter(this,this,Music_list,music_cover,items_music_cover,music_info,popMenu));
				Layer = "Music";
			}
		}
		else if(Layer.equals("SearchInFavorite")){
			// Back from a favourite search rebuilds the favourite list from the music_info flags;
			// music_info must be aligned with Music_list.
			type = 0;
			if(popMenu != null){
				popMenu.dismiss();
			}
			Music_mode = "favorite";
			allmusic.setBackgroundResource(R.drawable.btn_allmusic);
			favorite.setBackgroundResource(R.drawable.ibtn_favorite);
			music_favorite_info.clear();
			stringArrayList_favorite.clear();
			for(int i=0;i<music_info.size();i++){
				if(music_info.get(i).get("Favorite").equals("1")){
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("Favorite", music_info.get(i).get("Favorite"));
					music_favorite_info.add(map);
					stringArrayList_favorite.add(Music_list[i]);
				}
			}
			Music_favorite_list = stringArrayList_favorite.toArray(new String[stringArrayList_favorite.size()]);
			listView_1.setVisibility(View.VISIBLE);
			ListView listView = (ListView)findViewById(R.id.mylistview_1);
			listView.setAdapter(new Music_Adapter(this,this,Music_favorite_list,music_cover,items_music_cover,music_favorite_info,popMenu));
			if(dialog_music.isShowing())
				dialog_music.dismiss();
			Layer = "Music";
		}
		else if(Layer.equals("SearchInVideo")){
			if(popMenu.getPop() != null){
				if(popMenu.getPop().isShowing()){
					popMenu.changeToMuti(false, PopMenu.DOCUMENT);
					Document_Adapter.state.clear();
					Video_Adapter.state.clear();
					select_bar.setVisibility(View.GONE);
					popMenu.dismiss();
					type = 0;
					listView_1.invalidateViews();
					Layer = "Video";
				}else{
					listView_1.setAdapter(new Video_Adapter(this,this,Video_list,popMenu));
					Layer = "Video";
				}
			}else{
				listView_1.setAdapter(new Video_Adapter(this,this,Video_list,popMenu));
				Layer = "Video";
			}
		}
		else if(Layer.equals("SearchInDoc")){
			if(popMenu.getPop() != null){
				if(popMenu.getPop().isShowing()){
					popMenu.changeToMuti(false, PopMenu.DOCUMENT);
					Document_Adapter.state.clear();
					Video_Adapter.state.clear();
					select_bar.setVisibility(View.GONE);
					popMenu.dismiss();
					type = 0;
					listView_1.invalidateViews();
				}else{
					listView_1.setAdapter(new Document_Adapter(this,this,Doc_list,popMenu));
					Layer = "Document";
				}
			}else{
				listView_1.setAdapter(new Document_Adapter(this,this,Doc_list,popMenu));
				Layer = "Document";
			}
		}
		else if(Layer.equals("GridView")){
			if(popMenu.getPop() != null){
				if(popMenu.getPop().isShowing()){
					// Back from the grid with the menu open clicks edit, which closes the menu
					// through gomenu.
					btnEdit.performClick();
				}else{
					setContentView(R.layout.documentactivity);
					showDocList();
					select_bar.setVisibility(View.GONE);
				}
			}else{
				setContentView(R.layout.documentactivity);
				showDocList();
				select_bar.setVisibility(View.GONE);
			}
			// In UID mode leaving the grid stops the polling service and interrupts the adapter's
			// loading thread.
			if(TunnelUtil.isUIDMode()){
				stopService(new Intent(this, Polling_service.class));
				if(Grid_PhotoAdapter.thread != null)
					Grid_PhotoAdapter.thread.interrupt();
			}
		}
		else if(!Layer.equals("File")){
			if(popMenu.getPop() != null){
				if(popMenu.getPop().isShowing()){
					popMenu.changeToMuti(false, PopMenu.DOCUMENT);
					Document_Adapter.state.clear();
					Video_Adapter.state.clear();
					select_bar.setVisibility(View.GONE);
					popMenu.dismiss();
					type = 0;
					listView_1.invalidateViews();
				}else{
					// With a menu created but hidden, the type list is rebuilt straight away.
					setContentView(R.layout.documentactivity);
					btnRefresh = (Button)findViewById(R.id._btn_refresh);
					btnRefresh.setVisibility(View.INVISIBLE);
					showDocList();
				}
			}else{
				// With no menu ever created, storage is checked again as in initStorage, showing
				// the waiting screen until the reply.
				setContentView(R.layout.documentactivity);
				btnRefresh = (Button)findViewById(R.id._btn_refresh);
				btnRefresh.setVisibility(View.INVISIBLE);
				showinit();
				change = true;
				check = new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
				   		msg.what = 1;
				   		status = deviceavable();
				   		mHandler_check.sendMessage(msg);
					}
				});
				check.start();
				
				mHandler_check = new Handler() {
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// Same reply handling as initStorage; this logout also stops any album
						// upload.
						if(change){
							if (status.equals("OK"))
							{
								for(int i=0; i<=3; i++) 
								{
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("type_pic", mPics[i]);
									map.put("type", mStrings[i]);
									map.put("filename", "filename");
									items.add(map);
								}
								showDocList();
							}
							else
							{
								setContentView(R.layout.document_nousb);
								if(LoginActivity.Mode.equals("ddns") && TransferAgent.mRemoteAccess.equals("DISABLE")){
									setContentView(R.layout.document_noremote);
								}
								logout = (Button)findViewById(R.id.btn_logout);
								logout.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										EditModeUtility.forceCloseAlbumUpload();
										startActivity(new Intent(DocumentActivity.this, LoginActivity.class));
										finish();
									}
								});
							}
						}
					}
				};
				if(check != null)
					check = null;
				
				if(mHandler_check != null)
					mHandler_check.removeCallbacks(check);
			}
		}
	}
	
	// System menu-----------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The menu key opens or closes the edit menu only on pages where the edit button is
		// visible; the key is still passed on.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if(btnEdit.getVisibility()== View.VISIBLE)
				gomenu();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Rebuilds the grid adapter from items_photo; the position argument is not read.
	 */
	public void showChoiceMode(int position) {
		String[] fileURL = new String[items_photo.size()];
 		
 		for(int i=0;i<items_photo.size();i++)
 		{
 			fileURL[i] = String.valueOf(items_photo.get(i).get("real_pic")) ;
 		}
 		gridPhotoAdapter = new Grid_PhotoAdapter(this ,Config.vWidth ,Config.vHeight ,fileURL ,getRedownPhotoName() ,popMenu,
 				imageLoader, gridView01);
 		gridView01.setAdapter(gridPhotoAdapter);
	}
	
	/**
	 * Needs showPhoto to have created the grid adapter first.
	 */
	public boolean[] getSelectionToEdit() {
		return gridPhotoAdapter.getSelection();
	}
	
	/**
	 * Full-size URLs of all photos in items_photo, in list order.
	 */
	public static String[] getPhotoFileURL()
	{
 		String[] fileURL = new String[items_photo.size()];
 		
 		for(int i=0;i<items_photo.size();i++)
 		{
 			fileURL[i] = String.valueOf(items_photo.get(i).get("real_pic")) ;
 		}
 		return fileURL;
	}
	
	public static void updatePhotoList(String[] updatedList) {
		updatePhoto_list = updatedList;
	}
	
	/**
	 * The arrays are compared by reference, so a new array with the same paths still counts as a
	 * change.
	 */
	private boolean needToUpdatePhoto() {
		if(Photo_list != null && updatePhoto_list != null)
			if(Photo_list != updatePhoto_list)
				return true;
		return false;
	}
	
	public void updatePhotoGrid(String[] updatePhoto_list) {
		Photo_list = updatePhoto_list;
		updatePhotoGrid();
	}
	
	public void updatePhotoListView(String[] updatePhoto_list) {
		Photo_list = updatePhoto_list;
		updatePhotoListView();
	}

	public void updatePhotoGrid() {
		gridPhotoAdapter = new Grid_PhotoAdapter(this, Config.vWidth ,Config.vHeight ,updatePhoto() ,getRedownPhotoName(), popMenu,
				imageLoader, gridView01);
		gridView01.setAdapter(gridPhotoAdapter);
	}
	
	public void updatePhotoListView() {
		List_PhotoAdapter adapter = new List_PhotoAdapter(this ,updatePhoto() ,popMenu ,imageLoader);
		photoListView.setAdapter(adapter);
	}
	
	/**
	 * Rebuilds items_photo from Photo_list and returns the full-size URLs; Photo_list must be
	 * non-null, which needToUpdatePhoto checks before onResume calls here.
	 */
	public String[] updatePhoto() {
		items_photo.clear();
 		for(int i=0;i<Photo_list.length;i++)
		{
			String pic_temp = Photo_list[i];		
			
			String[] pic_file = Photo_list[i].split("/");
			String path_temp = pic_file[pic_file.length-1];		
			
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("downsize_pic", Config.downloadIP + pic_file[1] +"/.EnGenius"+ Photo_list[i].replace(pic_file[1], ""));
			map.put("real_pic", Config.downloadIP+pic_temp.substring(1));
			items_photo.add(map);						
		}
 		
 		String[] fileURL = new String[items_photo.size()];
 		
 		for(int i=0;i<items_photo.size();i++)
 		{
 			fileURL[i] = String.valueOf(items_photo.get(i).get("real_pic")) ;
 		}
 		return fileURL;
	}
	
	/**
	 * Sends one file request and waits for the reply; the JSON text is built by concatenation and
	 * the values are inserted as they are.
	 */
	private void runTransferAgent(String type,String path) {
		if(type.equals("GetFileListUnderFolder")){
			TransferAgent.sendRequest(Config.apiIP, "GetFileListUnderFolder", "{\n  \"CurrentFolderPath\" : \""+path+"\" \n}");
			TransferAgent.waitToResponse();
		}
		else if(type.equals("EditFilenameByName"))//EDIT
		{
			// The old name is the bare file name; the new name is trimmed and the folder is
			// currentPath.
			TransferAgent.sendRequest(Config.apiIP, "EditFilenameByName", "{\n  \"OldName\" : \""+path+"\", \"NewName\" : \""+newFileName.trim()+"\", \"Folder\" : \""+currentPath+"\" \n}");
			TransferAgent.waitToResponse();
		}
		else if(type.equals("DeleteFileByName"))//DELETE FOLDER
		{
			// Both delete requests insert path unquoted, so callers pass ready-made JSON array
			// text such as ["/sda1/a.txt",].
			TransferAgent.sendRequest(Config.apiIP, "DeleteFileByName", "{\n  \"Filename\" : "+path + ",  \"Folder\" : \""+currentPath+"\" \n}");
			TransferAgent.waitToResponse();
		}
		else if(type.equals("DeleteFileByFileName"))//DELETE FILE
		{
			TransferAgent.sendRequest(Config.apiIP, "DeleteFileByFileName", "{\n  \"Filename\" : "+path+" \n}");
			TransferAgent.waitToResponse();
		}
	}
	
	/**
	 * 編輯功能所需要的dialog設定
	 * 
	 */
	public OnClickListener getFolderViewDialogListener(final int state, final String fileName) {
		OnClickListener listener = null;
		// States 1 and 5 only close the message dialog, 2 renames, 3 deletes the selected files, 4
		// overwrites an existing file and renames.
		switch (state) {
		case 1:
			listener = new OnClickListener() {
				public void onClick(View v) {
					myDialog.dismiss();
				}
			};
			break;

		case 2: //檔名編輯執行
			listener = new OnClickListener() {
				public void onClick(View v) {
					// currentPath holds the file's own path here and becomes its folder, e.g.
					// "/sda1/dir/a.txt" gives "/sda1/dir/".
					currentPath = getParentFilePath(currentPath);
					newFileName = popMenu.myDialog.fileReNameEdittext.getText().toString();
					newFilePath = currentPath + newFileName;
					
					// Checked in order: empty name, leading dot, characters rejected by
					// StringRule, unchanged name; each shows its message, goes back and stops.
					if (newFileName.trim().equals("")){
						popMenu.myDialog.dismiss();
						myDialog.setDialogStringInfo(null,null, getString(R.string.dialog_grant), null);
						myDialog.setDialogView(R.layout.edit_show_message);
						myDialog.setDialogOnClickListenr(getFolderViewDialogListener(1, fileName), null);
						myDialog.setMsg(getResources().getString(R.string.dialog_cant_be_null));
						myDialog.showDialog(NORMAL);
						onBackPressed();
						return;
					}
					else if(newFileName.trim().indexOf(".") == 0){
						popMenu.myDialog.dismiss();
						myDialog.setDialogStringInfo(null,null, getString(R.string.dialog_grant), null);
						myDialog.setDialogView(R.layout.edit_show_message);
						myDialog.setDialogOnClickListenr(getFolderViewDialogListener(1, fileName), null);
						myDialog.setMsg(getResources().getString(R.string.edit_name_thesame));
						myDialog.showDialog(NORMAL);
						onBackPressed();
						return;
					}
					else if(Utilities.StringRule(newFileName)) {
						popMenu.myDialog.dismiss();
						myDialog.setDialogStringInfo(null,null, getString(R.string.dialog_grant), null);
						myDialog.setDialogView(R.layout.edit_show_message);
						myDialog.setDialogOnClickListenr(getFolderViewDialogListener(1, fileName), null);
						myDialog.setMsg(String.format(getResources().getString(R.string.string_rule), getResources().getString(R.string.string_rule_rename)));
						myDialog.showDialog(NORMAL);
						onBackPressed();
						return;
					}
					else if(newFileName.equals(fileName)) {
						popMenu.myDialog.dismiss();
						myDialog.setDialogStringInfo(null,null, getString(R.string.dialog_grant), null);
						myDialog.setDialogView(R.layout.edit_show_message);
						myDialog.setDialogOnClickListenr(getFolderViewDialogListener(1, fileName), null);
						myDialog.setMsg(getResources().getString(R.string.edit_name_thesame));
						myDialog.showDialog(NORMAL);
						onBackPressed();
						return;
					}
					
					// The new full path is compared with every path of the current list; a match
					// asks for confirmation, and confirming runs state 4.
					List<String> fileNameByType = new ArrayList<String>();
					if(Layer.equals("Document") || Layer.equals("SearchInDoc")){
						fileNameByType = Arrays.asList(Doc_list);
					}
					else if(Layer.equals("Video") || Layer.equals("SearchInVideo")){
						fileNameByType = Arrays.asList(Video_list);
					}
					else if(Layer.equals("Music") || Layer.equals("SearchInMusic")){
						fileNameByType = Arrays.asList(Music_allmusic_list);
					}
					else if(Layer.equals("SearchInFavorite")){
						// In favourite mode outside a search the layer is "Music", so the
						// all-music list is checked.
						fileNameByType = Arrays.asList(Music_favorite_list);
					}
					else if(Layer.equals("ListView") || Layer.equals("SearchInPhoto")){
						fileNameByType = Arrays.asList(Photo_list);	
					}
					
					
					for (int i = 0; i < fileNameByType.size(); i++) {
						String filePathByType = fileNameByType.get(i).toString();
						if (newFilePath.equals(filePathByType)) {
							popMenu.myDialog.dismiss();
							myDialog.setDialogStringInfo(null,null, getString(R.string.dialog_grant),
									getString(R.string.dialog_cancel));
							myDialog.setDialogView(R.layout.edit_delete_dialog);
							myDialog.setMsg(getResources().getString(R.string.dialog_filename_is_exist));
							myDialog.setDialogOnClickListenr(getFolderViewDialogListener(4, fileName), null);
							myDialog.showDialog(NORMAL);
							return;
						}
					}		
					popMenu.myDialog.dismiss();
					type = 0;
					// The device rename comes first, then the local list rename, then
					// FilelistThread reloads the list and posts to handler to redraw.
					runTransferAgent("EditFilenameByName", fileName);
					EditModeUtility.RenameFileInList(TypeUtil.getFileListTypeByLayer(Layer), currentPath+fileName,currentPath+newFileName.trim());
					FilelistThread thread = new FilelistThread(Layer);
					thread.setHandler(handler);
					thread.start();
					
					myDialog.setDialogStringInfo(null,null, getString(R.string.dialog_grant), null);
					myDialog.setDialogView(R.layout.edit_show_message);
					myDialog.setMsg(getResources().getString(R.string.dialog_change_success));
					myDialog.setDialogOnClickListenr(getFolderViewDialogListener(5, fileName), null);
					myDialog.showDialog(NORMAL);
					// Going back ends edit mode or the search before the list is redrawn.
					onBackPressed();
					select(false);
				}
			};
			break;
			
		case 3: //DELETE MENU
			listener = new OnClickListener() 
			{
				public void onClick(View v) {
					// Deletes the files checked in edit mode on a worker thread behind a progress
					// dialog; handlerDelete shows the result.
					popMenu.myDialog.dismiss();
					type = 0;
					final Dialog dialog_deleting;
					dialog_deleting = new Dialog(getParent(), R.style.My_Dialog);
					dialog_deleting.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog_deleting.setContentView(R.layout.progress_dialog1);
					TextView message_d = (TextView) dialog_deleting.findViewById(R.id.message);
					message_d.setText(getString(R.string.edit_deleteing));
					dialog_deleting.show();
							
					// For any result it reloads the list through FilelistThread, shows a message
					// and ends edit mode if the menu is still open.
					final Handler handlerDelete = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							dialog_deleting.dismiss();
							FilelistThread thread = new FilelistThread(Layer);
							thread.setHandler(handler);
							thread.start();
							
							switch (msg.what) {
							case 0:
								myDialog.setDialogStringInfo(null,null, getString(R.string.dialog_grant), null);
								myDialog.setDialogView(R.layout.edit_show_message);
								myDialog.setMsg(getResources().getString(R.string.dialog_delete_success));
								myDialog.setDialogOnClickListenr(getFolderViewDialogListener(5, fileName), null);
								myDialog.showDialog(NORMAL);
								break;
							case 1: // delete fail
							{
								// The failure list comes from TransferAgent in the message bundle.
								Bundle bundle = msg.getData();
								if(bundle == null)
									break;
								ArrayList<String> brokenFileList = bundle.getStringArrayList("mBrokenFileList");
								String data = getResources().getString(R.string.edit_operate_fail) + ":";
								// At most two failed names are listed, then "......", e.g. five
								// failures show names 0 and 1.
								for(int i = 0; i < brokenFileList.size(); i++) {
									if(i >= 2) {
										data += "......";
										break;
									}
									data += brokenFileList.get(i);
									data += "\n";
								}
								myDialog.setDialogStringInfo(null,null, getString(R.string.dialog_grant), null);
								myDialog.setDialogView(R.layout.edit_show_message);
								myDialog.setMsg(data);
								myDialog.setDialogOnClickListenr(getFolderViewDialogListener(5, fileName), null);
								myDialog.showDialog(NORMAL);
							}
								break;
							case 2: //操作失敗
								myDialog.setDialogStringInfo(null,null, getString(R.string.dialog_grant), null);
								myDialog.setDialogView(R.layout.edit_show_message);
								myDialog.setMsg(getResources().getString(R.string.edit_operate_fail));
								myDialog.setDialogOnClickListenr(getFolderViewDialogListener(5, fileName), null);
								myDialog.showDialog(NORMAL);
								break;

							default:
								break;
							}
							if(popMenu.getPop() != null){
								if(popMenu.getPop().isShowing()){
									Document_Adapter.state.clear();
									Video_Adapter.state.clear();
									Music_Adapter.state.clear();
									select_bar.setVisibility(View.GONE);
									popMenu.dismiss();
									listView_1.invalidateViews();
									type = 0;
									select(false);
								}
							}
						}
					};
					
					Thread threadDelete = new Thread(new Runnable(){
						public void run() {
							List<String> fileNameByType;
							// Search layers fall through to the current search results, so a
							// selection index matches the rows shown.
							if(Layer.equals("Document"))
								fileNameByType = Arrays.asList(Doc_list);
							else if(Layer.equals("Video"))								
								fileNameByType = Arrays.asList(Video_list);
							else if(Layer.equals("Music")){
								// The loading dialog must be shown from the UI thread.
								runOnUiThread(new Runnable() {
									public void run() {
										dialog_music.show();
									}
								});
								if(Music_mode.equals("allmusic"))
									fileNameByType = Arrays.asList(Music_allmusic_list);
								else
									fileNameByType = Arrays.asList(Music_favorite_list);
							}
							else if(Layer.equals("ListView"))
								fileNameByType = Arrays.asList(Photo_list);
							else
								fileNameByType = Arrays.asList(musicOrPhotoSearch);
							
							List<String> mFileNameByTypeList = new ArrayList<String>();
							for(int i = 0; i < fileNameByType.size(); i++) {
								// A row counts as selected when its index is a key in
								// Document_Adapter.state, for every layer.
								if(Document_Adapter.state.get(i) != null)
									mFileNameByTypeList.add(fileNameByType.get(i));
							}

							// delete in groups of 50 files
							int totalItemCount = mFileNameByTypeList.size();
							// Files are sent in groups of 50: 120 files give (119/50)+1 = 3
							// groups, [0,50), [50,100) and [100,120); with none selected,
							// (-1/50)+1 is 1, so one request with no names goes out.
							int groupCount = ((totalItemCount - 1) / 50) + 1;
							boolean successfulyComplete = true;
							
							for(int i = 0; i < groupCount; i++) {
								int start = i * 50;
								int end = 0;
								if(i < groupCount-1) {
									end = (i+1)*50;
								}
								else {
									end = mFileNameByTypeList.size();
								}			
								
								StringBuilder filePath = new StringBuilder();
								filePath.append("[");
								for(int j=start; j<end; j++) {
									Log.e("byte", "" + mFileNameByTypeList.get(j).getBytes().length);
									// Each name is quoted and followed by a comma, so two names
									// give ["a","b",].
									filePath.append("\""+mFileNameByTypeList.get(j)+"\",");
								}
								filePath.append("]");
								
								runTransferAgent("DeleteFileByFileName", filePath.toString());
								// On "ERROR", the files of this group not reported as broken are
								// removed from the local list, failure is reported with the broken
								// names, and no further group is sent; earlier groups stay
								// deleted.
								if(TransferAgent.mDeleteFileByFileNameResult.equals("ERROR")) {
									Message msg = new Message();
									msg.what = 1;
									Bundle bundle = new Bundle();
									bundle.putStringArrayList("mBrokenFileList", TransferAgent.mBrokenFileList);
									msg.setData(bundle);
									
									filePath = new StringBuilder();
									filePath.append("[");
									for(int x=start; x<end; x++){
										String fileName = mFileNameByTypeList.get(x);
										if(!TransferAgent.mBrokenFileList.contains(fileName)) {
											Log.e("byte", "" + fileName.getBytes().length);
											filePath.append("\""+mFileNameByTypeList.get(x)+"\",");
										}
									}
									filePath.append("]");
									
									EditModeUtility.DeleteFileFromList(TypeUtil.getFileListTypeByLayer(Layer), filePath.toString());
									handlerDelete.sendMessage(msg);
									successfulyComplete = false;
									break;
								}
								else if(TransferAgent.mDeleteFileByFileNameResult.equals("ERROR_FILE_NOT_EXISTED")) {
									Log.e("ERROR_FILE_NOT_EXISTED", "ERROR_FILE_NOT_EXISTED");
									handlerDelete.sendEmptyMessage(2);
									successfulyComplete = false;
									break;
								}
								else if(TransferAgent.mDeleteFileByFileNameResult.equals("Disable")){
									handlerDelete.sendEmptyMessage(2);
									successfulyComplete = false;
									break;
								}								
								else {
									// A successful group is removed from the local list before the
									// next one is sent.
									EditModeUtility.DeleteFileFromList(TypeUtil.getFileListTypeByLayer(Layer), filePath.toString());
								}
							}
							
							// Success is reported only when every group went through.
							if(successfulyComplete)
								handlerDelete.sendEmptyMessage(0);
						}
					});
					threadDelete.start();
				}
			};
			break;
				
		// Overwrite: deletes the file already at newFilePath, then renames; it relies on
		// newFilePath, newFileName and currentPath set by state 2.
		case 4: //DO REPLACE AND RENAME
			listener = new OnClickListener() 
			{
				public void onClick(View v) {
					
					List<String> fileNameByType = new ArrayList<String>();
					if(Layer.equals("Document") || Layer.equals("SearchInDoc")){
						fileNameByType = Arrays.asList(Doc_list);
					}
					else if(Layer.equals("Video") || Layer.equals("SearchInVideo")){
						fileNameByType = Arrays.asList(Video_list);
					}
					else if(Layer.equals("Music") || Layer.equals("SearchInMusic")){
						fileNameByType = Arrays.asList(Music_allmusic_list);
					}
					else if(Layer.equals("ListView") || Layer.equals("SearchInPhoto")){
						fileNameByType = Arrays.asList(Photo_list);	
					}
					
					// A one-element array such as ["/sda1/dir/b.txt",] in the same format as the
					// batch delete.
					StringBuilder filePath = new StringBuilder();
					filePath.append("[");
					
					filePath.append("\""+newFilePath+"\",");
					filePath.append("]");
					
					runTransferAgent("DeleteFileByFileName", filePath.toString());
					EditModeUtility.DeleteFileFromList(TypeUtil.getFileListTypeByLayer(Layer), filePath.toString());
					
					runTransferAgent("EditFilenameByName", fileName);
					TransferAgent.waitToResponse();		
					EditModeUtility.RenameFileInList(TypeUtil.getFileListTypeByLayer(Layer), currentPath+fileName,currentPath+newFileName.trim());
					FilelistThread thread = new FilelistThread(Layer);
					thread.setHandler(handler);
					thread.start();
					
					myDialog.dismiss();
					myDialog.setDialogStringInfo(null,null, getString(R.string.dialog_grant), null);
					myDialog.setDialogView(R.layout.edit_show_message);
					myDialog.setDialogOnClickListenr(getFolderViewDialogListener(5, fileName), null);
					myDialog.setMsg(getResources().getString(R.string.dialog_change_success));
					myDialog.showDialog(NORMAL);
					select(false);
					onBackPressed();
				}
			};
			break;
			
		case 5:
			listener = new OnClickListener() {
				public void onClick(View v) {
					myDialog.dismiss();
				}
			};
			break;
		default:
			break;
		}
		return listener;
	}
	
	/**
	 * Download URL of a file in currentPath, e.g. "/sda1/dir/" and "a.txt" give downloadIP +
	 * "/sda1/dir/a.txt".
	 */
	public String getSharePath(String path){
		return Config.downloadIP+currentPath+path;
	}
	
	/**
	 * Last slash-separated part, e.g. "/sda1/dir/a.txt" gives "a.txt".
	 */
	public static String getFileNameFormPath(String filePath) {
		String[] fileNamea = filePath.split("/");
		return fileNamea[fileNamea.length-1];
	}
	
	/**
	 * Every part but the last, each followed by a slash: "/sda1/dir/a.txt" gives "/sda1/dir/",
	 * "/sda1/dir/" gives "/sda1/", and "" gives "".
	 */
	public static String getParentFilePath(String filePath) {
		String[] parentFilePatha = filePath.split("/");
		String parentPath = "";
		for(int i = 0; i < parentFilePatha.length - 1; i++) {
			parentPath += parentFilePatha[i]+"/";
		}
		return parentPath;
	}
	
	public void setFilePath(String filePath) {
		currentPath= filePath;
	}
	
	/**
	 * Only music is handled: all-music mode reloads through startcheck, while favourite mode asks
	 * the device to rebuild its music list first and redraws through reload_favorite.
	 */
	public void refresh(String refreshType){
		select_bar.setVisibility(View.GONE);
		if(refreshType.equals("Music")){				
			items_music.clear();
			Config.music_check = 0;
			if(Music_mode.equals("allmusic")){
				start = 0;
				startcheck("Music");
				
			}
			else{
				select_bar.setVisibility(View.GONE);
				Config.music_select = 0;
				type = 0;
				if(popMenu != null){
					popMenu.dismiss();
				}
				Layer = "Music"; 
				Music_mode = "favorite";
				allmusic.setBackgroundResource(R.drawable.btn_allmusic);
				favorite.setBackgroundResource(R.drawable.ibtn_favorite);
				allmusic.setClickable(true);
				favorite.setClickable(false);
				
				new Thread(new Runnable() {
					
					public void run() {
						Message msg = new Message();
				   		msg.what = 1;
				   		mFavorite = null;
				   		//wait for filelist generate done			
						TransferAgent.sendRequest(Config.apiIP, "GenerateFileListByType", "{\n  \"UsbPath\" : \"/"+ Config.patition+"\",\n  \"FileType\" : \"MUSIC\" \n}");
						TransferAgent.waitToResponse_long();
						music_info.clear();
						music_favorite_info.clear();
						Music_allmusic_list = null; 
						Music_favorite_list = null;
						
						stringArrayList_favorite.clear();
						music_favorite_info.clear();
							
					   		mMusic = TypeUtil.getFileTypeText("MUSIC");
							mFavorite = TypeUtil.getFileTypeText("FAVORITE");
							// A missing music text gives an empty list, a missing favourite text
							// the one-entry placeholder.
							Music_list = mMusic == null ? new String[]{} : mMusic.split("\n");
							Music_allmusic_list = Music_list;
							Music_favorite_list = mFavorite == null ? new String[]{""} : mFavorite.split("\n");
								
							if(Config.user_mode.equals("guest")){
								if(Video_list != null)
									guest_list(Video_G);
								guest_list(Music_G);
								guest_list(Favorite_G);
							}
							reload_favorite.sendMessage(msg);
					}
				}).start();
				reload_favorite = new Handler(){
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
							// Rebuilds music_info as in showMusic, then the favourite list from
							// its flags.
							for(int j=0;j<Music_allmusic_list.length;j++){
								for(int i=0;i<Music_favorite_list.length;i++){
									String[] prefix = Music_allmusic_list[j].split("\\.");	
									String[] Fprefix = Music_favorite_list[i].split("\\.");
									
									if(Music_allmusic_list[j].replace(prefix[prefix.length-1], "").equals(
											Music_favorite_list[i].replace(Fprefix[Fprefix.length-1], ""))){
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("ID", j);
										map.put("Name", Music_allmusic_list[j]);
										map.put("Favorite", "1");
										music_info.add(map);
										break;
									}else{
										if(i == Music_favorite_list.length-1){
											Map<String, Object> map = new HashMap<String, Object>();
											map.put("ID", j);
											map.put("Name", Music_allmusic_list[j]);
											map.put("Favorite", "0");
											music_info.add(map);
										}
									}
								}
							}
							
								for(int i=0;i<Music_allmusic_list.length;i++){
									
									if(music_info.get(i).get("Favorite").equals("1")){
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("Favorite", "1");
										map.put("ID", i);
										music_favorite_info.add(map);
										stringArrayList_favorite.add(Music_allmusic_list[i]);
									}
								}
								Music_favorite_list = stringArrayList_favorite.toArray(new String[stringArrayList_favorite.size()]);
							
								listView_1.setVisibility(View.VISIBLE);
								ListView listView = (ListView)findViewById(R.id.mylistview_1);
								listView.setAdapter(new Music_Adapter(DocumentActivity.this,DocumentActivity.this,Music_favorite_list,music_cover,items_music_cover,music_favorite_info,popMenu));
								// This listener sets Layer back to "Music" and opens the tapped
								// favourite.
								listView.setOnItemClickListener(new ListView.OnItemClickListener(){

									@Override
									public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
										Layer = "Music";
										if ( Config.music_open == true ) 
										{
											DOF.openMusic("online", Music_favorite_list, position);
										} 
										else
										{
											DOF.openMusic(String.valueOf(Music_favorite_list[position]));
										}
										
									}
								});
								if(dialog_music.isShowing())
									dialog_music.dismiss();
					}
				};
				if(reload_favorite != null)
					reload_favorite.removeCallbacks(null);
			}
		}
	}
	
	/**
	 * Clears the search box and turns search on or off; the bar and box are looked up each time
	 * because the page layouts change.
	 */
	public void search(Boolean t) {
		search_bar = (LinearLayout)findViewById(R.id.search_bar);
		search_bar.setVisibility(View.VISIBLE);
		searchEditText = (EditText)findViewById(R.id.editText1);
		searchImageView = (ImageView)findViewById(R.id.search);		
		searchEditText.setText("");
		searchImageView.setOnClickListener(this);
		if(t) {
			searchImageView.setClickable(true);
			searchEditText.setClickable(true);
			searchEditText.setEnabled(true);
			searchEditText.setFocusable(true);
			searchEditText.setFocusableInTouchMode(true);
			// Touching or focusing the box closes an open edit menu and returns to type 0.
			searchEditText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(popMenu.getPop() != null){
						if(popMenu.getPop().isShowing()){
							popMenu.dismiss();
							type = 0;
							listView_1.invalidateViews();
						}
					}
					
				}
			});
			searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						if(popMenu.getPop() != null){
							if(popMenu.getPop().isShowing()){
								popMenu.dismiss();
								type = 0;
								listView_1.invalidateViews();
							}
						}
					}
					
				}
			});
			searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The keyboard's search action clicks the search icon, which runs the search
					// in onClick, and then hides the keyboard.
					if (EditorInfo.IME_ACTION_SEARCH == actionId)
					{
						searchImageView.performClick();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchImageView.getWindowToken(), 0);
						return true;
					}
					return false;
				}
			});
		} else {
			searchImageView.setClickable(false);
			searchEditText.setClickable(false);
			searchEditText.setEnabled(false);
			searchEditText.setFocusable(false);
			searchEditText.setFocusableInTouchMode(false);
		}
		
	}

	/**
	 * Rebuilds items_photo from Photo_list so the list page and pager read URLs for the current
	 * photos.
	 */
	public void reSplitPhotoList() {
		redown_pic.clear();
		items_photo.clear();
		
		if ( Photo_list != null )
		{
			if ( redown_pic.size() == 0 ) 
			{
				for(int i=0;i<Photo_list.length;i++)
				{
					String pic_temp = Photo_list[i];
					
					String[] pic_file = Photo_list[i].split("/");
					String path_temp = pic_file[pic_file.length-1];					
					String filepath = Photo_list[i].substring(0, Photo_list[i].length() - path_temp.length());									
					
					Map<String,Object> map = new HashMap<String,Object>();
					// Smaller-copy URL: the partition, the fixed hidden folder, then the path with
					// every occurrence of the partition name removed.
					map.put("downsize_pic", Config.downloadIP + pic_file[1] +"/.EnGenius"+Photo_list[i].replace(pic_file[1], ""));
					map.put("real_pic", Config.downloadIP+pic_temp.substring(1));
					items_photo.add(map);		
				}
			}
		}
		
	}

	/**
	 * Keeps only paths containing the chosen partition name anywhere in them; the list being
	 * filtered must be non-null.
	 */
	private void guest_list(Integer g){
		switch(g){
		case Music_G:
			Music_temp.clear();
			for(int i=0;i<Music_list.length;i++){
				if(Music_list[i].contains(Config.patition)){
					Music_temp.add(Music_list[i]);
				}
			}
			Music_list = null;
			Music_list = Music_temp.toArray(new String[Music_temp.size()]);
			break;
				
		case Favorite_G:
			Music_Favorite_temp.clear();
			for(int i=0;i<Music_favorite_list.length;i++){
				if(Music_favorite_list[i].contains(Config.patition)){
					Music_Favorite_temp.add(Music_favorite_list[i]);
				}
			}
			Music_favorite_list = null;
			// Nothing left keeps one "" entry, as an empty favourites file reads, since the track
			// loops need at least one favourite to compare with.
			Music_favorite_list = Music_Favorite_temp.isEmpty() ? new String[]{""}
					: Music_Favorite_temp.toArray(new String[Music_Favorite_temp.size()]);
			break;
				
		case Video_G:
			Video_temp.clear();
			for(int i=0;i<Video_list.length;i++){
				if(Video_list[i].contains(Config.patition)){
					Video_temp.add(Video_list[i]);
				}
			}
			Video_list = null;
			Video_list = Video_temp.toArray(new String[Video_temp.size()]);
			break;
				
		case Photo_G:
			Photo_temp.clear();
			for(int i=0;i<Photo_list.length;i++){
				if(Photo_list[i].contains(Config.patition)){
					Photo_temp.add(Photo_list[i]);
				}
			}
			Photo_list = null;
			Photo_list = Photo_temp.toArray(new String[Photo_temp.size()]);
			break;
				
		case Doc_G:
			Doc_temp.clear();
			for(int i=0;i<Doc_list.length;i++){
				if(Doc_list[i].contains(Config.patition)){
					Doc_temp.add(Doc_list[i]);
				}
			}
			Doc_list = null;
			Doc_list = Doc_temp.toArray(new String[Doc_temp.size()]);
			break;
				
		default:
			break;
		}
	}
	
	/**
	 * Shows the music page chrome while the list loads: tabs visible but unclickable, folder
	 * button hidden, search off, edit menu closed.
	 */
	public void Music_start()
	{	
		Menu_lock = false;
		pb.setVisibility(View.VISIBLE);
		select_bar.setVisibility(View.GONE);
		logout.setVisibility(View.GONE);
		btnStorage.setVisibility(View.GONE);
		btnRefresh.setClickable(false);
		Layer = "Music";
		// The dialog is shown here and dismissed at the end of this same call.
		if (!dialog_music.isShowing()) 
		{
			dialog_music.show();
		}
		if(popMenu.getPop() != null){
			if(popMenu.getPop().isShowing()){
				Document_Adapter.state.clear();
				select_bar.setVisibility(View.GONE);
				popMenu.dismiss();
				type = 0;
			}
		}
		if(popMenu != null){
			popMenu.dismiss();
		}
		
		title = (TextView)findViewById(R.id.title_layout);
		title.setText(getString(R.string.music));
		Button ftype = (Button)findViewById(R.id.doc_btn_change_to_folder);
		music_bar.setVisibility(View.VISIBLE);
		music_bar2.setVisibility(View.VISIBLE);
		allmusic.setVisibility(View.VISIBLE);
		favorite.setVisibility(View.VISIBLE);
		ftype.setVisibility(View.GONE);
		listView_1.setVisibility(View.INVISIBLE);
		Button ftype_2 = (Button)findViewById(R.id._btn_refresh);
		ftype_2.setVisibility(View.VISIBLE);
		listView_1.setVisibility(View.INVISIBLE);
		dialog_music.dismiss();
		allmusic.setClickable(false);
		favorite.setClickable(false);
		search(false);
	}

	/**
	 * Video page chrome while loading: refresh visible, folder button hidden, search off.
	 */
	public void Video_start()
	{	
		Menu_lock = false;
		pb.setVisibility(View.VISIBLE);
		logout.setVisibility(View.GONE);
		btnStorage.setVisibility(View.GONE);
		btnRefresh.setClickable(false);
		Layer = "Video";
		if (!dialog_video.isShowing()) 
		{
			dialog_video.show();
		}
		if(popMenu.getPop() != null){
			if(popMenu.getPop().isShowing()){
				Document_Adapter.state.clear();
				select_bar.setVisibility(View.GONE);
				popMenu.dismiss();
				type = 0;
			}
		}
		
		btnRefresh.setVisibility(View.VISIBLE);
		title = (TextView)findViewById(R.id.title_layout);
		title.setText(getString(R.string.video));
		Button ftype = (Button)findViewById(R.id.doc_btn_change_to_folder);
		ftype.setVisibility(View.GONE);
		listView_1.setVisibility(View.INVISIBLE);
		dialog_video.dismiss();
		search(false);
	}

	/**
	 * Document page chrome while loading, the same as for video.
	 */
	public void Doc_start()
	{	
		Menu_lock = false;
		pb.setVisibility(View.VISIBLE);
		logout.setVisibility(View.GONE);
		btnStorage.setVisibility(View.GONE);
		btnRefresh.setClickable(false);
		Layer = "Document";
		if (!dialog_doc.isShowing()) 
		{
			dialog_doc.show();
		}
		if(popMenu.getPop() != null){
			if(popMenu.getPop().isShowing()){
				Document_Adapter.state.clear();
				select_bar.setVisibility(View.GONE);
				popMenu.dismiss();
				type = 0;
			}
		}
		
		btnRefresh.setVisibility(View.VISIBLE);
		title = (TextView)findViewById(R.id.title_layout);
		title.setText(getString(R.string.document));
		Button ftype = (Button)findViewById(R.id.doc_btn_change_to_folder);
		ftype.setVisibility(View.GONE);
		listView_1.setVisibility(View.INVISIBLE);
		dialog_doc.dismiss();
		search(false);
	}

	/**
	 * Sets the grid layout with its own progress bar shown and the grid hidden; showPhoto replaces
	 * the layout once photos arrive.
	 */
	public void Photo_start()
	{	
		Menu_lock = false;
		logout.setVisibility(View.GONE);
		btnStorage.setVisibility(View.GONE);
		btnRefresh.setClickable(false);
		Layer="GridView";
		View view = LayoutInflater.from(this).inflate(R.layout.document_gridview, null);
		// pb now refers to the grid layout's progress bar, which showPhoto hides.
		pb = (ProgressBar) view.findViewById(R.id.buffer_progressBar);
		pb.setVisibility(View.VISIBLE);
		btnRefresh = (Button)view.findViewById(R.id._btn_refresh);
		btnRefresh.setClickable(false);
		Button ftype = (Button)view.findViewById(R.id.doc_btn_change_to_listview);
		ftype.setClickable(false);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.requestFocusFromTouch();
		setContentView(view);
		gridView01 = (GridView) findViewById(R.id.gridView1);
		gridView01.setVisibility(View.GONE);
	}

	/**
	 * Storage-picker chrome: title, refresh visible, folder button and search bar hidden.
	 */
	public void Storage_start()
	{	
		Menu_lock = false;
		pb.setVisibility(View.VISIBLE);
		logout.setVisibility(View.GONE);
		btnStorage.setVisibility(View.INVISIBLE);
		btnRefresh.setClickable(false);
		Layer = "Multidesk";
		
		if(popMenu.getPop() != null){
			if(popMenu.getPop().isShowing()){
				Document_Adapter.state.clear();
				select_bar.setVisibility(View.GONE);
				popMenu.dismiss();
				type = 0;
			}
		}
		
		btnRefresh.setVisibility(View.VISIBLE);
		title = (TextView)findViewById(R.id.title_layout);
		title.setText(getString(R.string.storage_select));
		Button ftype = (Button)findViewById(R.id.doc_btn_change_to_folder);
		ftype.setVisibility(View.GONE);
		listView_1.setVisibility(View.INVISIBLE);
		search_bar = (LinearLayout)findViewById(R.id.search_bar);
		search_bar.setVisibility(View.GONE);
	}

	/**
	 * Edit mode shows select-all in place of refresh; leaving edit mode also resets select-all and
	 * its image.
	 */
	public void select(Boolean t){
		if(t){
			btnSelect.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
		}else{
			btnSelect.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
			
			select_mode = false;
			btnSelect.setBackgroundResource(R.drawable.head_selectall);
		}
	}
	
	
	/**
	 * Lets code outside this instance set the select-all button and flag together.
	 */
	public static void select_s(Boolean t){
		
		if(t){
			btnSelect.setBackgroundResource(R.drawable.head_selectnull);
			select_mode = true;
		}else{ 
			btnSelect.setBackgroundResource(R.drawable.head_selectall);
			select_mode = false;
		}
	}
	
	/**
	 * Asks for the album folder name: StringRule failures and empty names show a message; a valid
	 * name is created on the device and saved with the flag and device address, then the upload
	 * switch is clicked to start uploading.
	 */
	private static void edit_folder_name(final Context context){
		
		final Dialog edit_folder_name =  new Dialog(((Activity)context).getParent(), R.style.My_Dialog);
		edit_folder_name.requestWindowFeature(Window.FEATURE_NO_TITLE);
		edit_folder_name.setContentView(R.layout.edit_foldername_dialog);
		final EditText rename = (EditText) edit_folder_name.findViewById(R.id.filename);
		Button cancel = (Button) edit_folder_name.findViewById(R.id.cancel_btn);
		Button ok= (Button) edit_folder_name.findViewById(R.id.ok_btn);
		cancel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				edit_folder_name.dismiss();
			}
		});
		ok.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				final Dialog dialog_rename = new Dialog(((Activity)context).getParent(), R.style.My_Dialog);
				dialog_rename.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog_rename.setContentView(R.layout.edit_show_message);
				TextView message_rename = (TextView) dialog_rename.findViewById(R.id.message);
				Button ok_btn_rename = (Button) dialog_rename.findViewById(R.id.ok_btn);
				
				if(Utilities.StringRule(rename.getText().toString().trim())) {
					message_rename.setText(context.getString(R.string.folder_string_rule));
					ok_btn_rename.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog_rename.dismiss();
						}
					});
					dialog_rename.show();
				}
				else if(rename.getText().toString().trim().equals("")){
					message_rename.setText(context.getString(R.string.folder_string_empty));
					ok_btn_rename.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog_rename.dismiss();
						}
					});
					dialog_rename.show();
				}
				else {
					Utilities.check_folder(rename.getText().toString().trim());
					SharedPreferences.Editor e = album.edit();
					e.putString("foldername", rename.getText().toString().trim());
					e.putBoolean("flag", true);
					// Saving the device address makes the later same-device check pass only on
					// this device.
					e.putString("mac", String.valueOf(TransferAgent.mMac));
					e.commit();
					edit_folder_name.dismiss();
					upload_switch.performClick();
				}
			}
		});
		edit_folder_name.show();
	}
	
	public void gomenu() {
		
		// Does nothing until the current page's show method has set Menu_lock.
		if(Menu_lock){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),2);
			select_bar = (LinearLayout)findViewById(R.id.select_bar);
			if(Layer.equals("GridView"))
			{	
				if(popMenu.getPop() != null){
					if(popMenu.getPop().isShowing()){
						select(false);
						popMenu.dismiss();
						Grid_PhotoAdapter.state.clear();
						select_bar.setVisibility(View.GONE);
						type = 0;
						// Walks the visible grid cells by child index and stops at the first
						// missing one, so only drawn cells change their checkboxes.
						for (int p = 0; p< items_photo.size(); p++) {
							Object item = gridPhotoAdapter.getItem(p);
							ViewGroup iv = (ViewGroup) gridView01.getChildAt(p);
							if( iv == null ) break;
							for(int n = 0; n < iv.getChildCount(); n++){
								if ( iv.getChildAt(n) instanceof CheckBox ) 
								{
									CheckBox select = (CheckBox) iv.getChildAt(n);
									select.setChecked(false);
									select.setVisibility(View.INVISIBLE);
								}
							}
						}
					}else{
						select(true);
						popMenu.showPopMenu(null,null, null, null,PopMenu.PHOTO_GRID_VIEW);
						// Edit mode: taps now toggle selection instead of opening photos.
						type = 1;
						for (int p = 0; p< items_photo.size(); p++) {
							Object item = gridPhotoAdapter.getItem(p);
							ViewGroup iv = (ViewGroup) gridView01.getChildAt(p);
							if( iv == null ) break;
							for(int n = 0; n < iv.getChildCount(); n++){
								if ( iv.getChildAt(n) instanceof CheckBox ) 
								{
									CheckBox select = (CheckBox) iv.getChildAt(n);
									select.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}else{
					select(true);
					popMenu.showPopMenu(null,null, null, null,PopMenu.PHOTO_GRID_VIEW);
					type = 1;
					for (int p = 0; p< items_photo.size(); p++) {
						Log.e("number", p+"/"+items_photo.size());
						Object item = gridPhotoAdapter.getItem(p);
						ViewGroup iv = (ViewGroup) gridView01.getChildAt(p);
						if( iv == null ) break;
						for(int n = 0; n < iv.getChildCount(); n++){
							if ( iv.getChildAt(n) instanceof CheckBox ) 
							{
								CheckBox select = (CheckBox) iv.getChildAt(n);
								select.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
			else if(Layer.equals("ListView") || Layer.equals("SearchInPhoto"))
			{
				if(popMenu.getPop() != null){
					if(popMenu.getPop().isShowing()){
						select(false);
						popMenu.dismiss();
						Document_Adapter.state.clear();
						select_bar.setVisibility(View.GONE);
						popMenu.dismiss();
						photoListView.invalidateViews();
						type = 0;
					}else{
						select(true);
						ArrayList<String> PL = new ArrayList<String>();
						// The menu gets Photo_list in list mode and the search results during a
						// photo search.
						if(Layer.equals("ListView")){
							if(Photo_list != null) PL.addAll(Arrays.asList(Photo_list));
						}
							else PL.addAll(Arrays.asList(musicOrPhotoSearch));
						popMenu.showPopMenu(null,PL, null, null,PopMenu.DOCUMENT);
						photoListView.invalidateViews();
						type = 1;
					}
				}else{
					select(true);
					ArrayList<String> PL = new ArrayList<String>();
					if(Layer.equals("ListView")){
						if(Photo_list != null) PL.addAll(Arrays.asList(Photo_list));
					}else PL.addAll(Arrays.asList(musicOrPhotoSearch));
					popMenu.showPopMenu(null,PL, null, null,PopMenu.DOCUMENT);
					type = 1;
					photoListView.invalidateViews();
				}
			}
			else if(Layer.equals("Document"))
			{
				if(popMenu.getPop() != null){
					if(popMenu.getPop().isShowing()){
						select(false);
						Document_Adapter.state.clear();
						Video_Adapter.state.clear();
						select_bar.setVisibility(View.GONE);
						popMenu.dismiss();
						listView_1.invalidateViews();
						type = 0;
					}else{
						select(true);
						ArrayList<String> DL = new ArrayList<String>();
						if(Doc_list != null) DL.addAll(Arrays.asList(Doc_list));
						popMenu.showPopMenu(null,DL, null, null,PopMenu.DOCUMENT);
						listView_1.invalidateViews();
						type = 1;
					}
				}else{
					select(true);
					ArrayList<String> DL;
					if(Doc_list != null) 
					{
						DL = new ArrayList<String>(Arrays.asList(Doc_list));
					}else
					{
						DL = new ArrayList<String>();
					}
					popMenu.showPopMenu(null,DL, null, null,PopMenu.DOCUMENT);
					listView_1.invalidateViews();
					type = 1;
				}
			}else if(Layer.equals("SearchInDoc"))
			{
				if(popMenu.getPop() != null){
					if(popMenu.getPop().isShowing()){
						select(false);
						Document_Adapter.state.clear();
						Video_Adapter.state.clear();
						select_bar.setVisibility(View.GONE);
						popMenu.dismiss();
						listView_1.invalidateViews();
						type = 0;
					}else{
						select(true);
						ArrayList<String> DL = new ArrayList<String>();
						DL.addAll(Arrays.asList(musicOrPhotoSearch));
						popMenu.showPopMenu(null,DL, null, null,PopMenu.DOCUMENT);
						listView_1.invalidateViews();
						type = 1;
					}
				}else{
					select(true);
					ArrayList<String> DL = new ArrayList<String>(Arrays.asList(musicOrPhotoSearch));
					popMenu.showPopMenu(null,DL, null, null,PopMenu.DOCUMENT);
					listView_1.invalidateViews();
					type = 1;
				}
			}
			else if(Layer.equals("Video") || Layer.equals("SearchInVideo"))
			{
				if(popMenu.getPop() != null){
					if(popMenu.getPop().isShowing()){
						select(false);
						Document_Adapter.state.clear();
						Video_Adapter.state.clear();
						select_bar.setVisibility(View.GONE);
						popMenu.dismiss();
						listView_1.invalidateViews();
						type = 0;
					}else{
						select(true);
						ArrayList<String> VL = new ArrayList<String>();
						if(Layer.equals("Video")) VL.addAll(Arrays.asList(Video_list));
						else VL.addAll(Arrays.asList(musicOrPhotoSearch));
						popMenu.showPopMenu(null,VL, null, null,PopMenu.DOCUMENT);
						listView_1.invalidateViews();
						type = 1;
					}
				}else{
					select(true);
					ArrayList<String> VL = new ArrayList<String>();
					if(Layer.equals("Video")) VL.addAll(Arrays.asList(Video_list));
					else VL.addAll(Arrays.asList(musicOrPhotoSearch));
					popMenu.showPopMenu(null,VL, null, null,PopMenu.DOCUMENT);
					listView_1.invalidateViews();
					type = 1;
				}
			}
			else if(Layer.equals("File"));
			else if(Layer.equals("Music") || Layer.equals("SearchInMusic") || Layer.equals("SearchInFavorite"))
			{
				if(popMenu.getPop() != null){
					if(popMenu.getPop().isShowing()){
						select(false);
						Document_Adapter.state.clear();
						select_bar.setVisibility(View.GONE);
						popMenu.dismiss();
						listView_1.invalidateViews();
						type = 0;
					}else{
						select(true);
						ArrayList<String> ML = new ArrayList<String>();
						// In the music page the menu gets the list of the active tab; in the music
						// search layers it gets the results.
						if(Layer.equals("Music")){
							if(Music_mode.equals("allmusic")){
								if(Music_allmusic_list != null) ML.addAll(Arrays.asList(Music_allmusic_list));
							}else{
								if(Music_favorite_list != null) ML.addAll(Arrays.asList(Music_favorite_list));
							}
						}else{
								ML.addAll(Arrays.asList(musicOrPhotoSearch));
						}
						popMenu.showPopMenu(null,ML, null, null,PopMenu.DOCUMENT);
						listView_1.invalidateViews();
						type = 1;
					}
				}else{
					select(true);
					ArrayList<String> ML = new ArrayList<String>();
					if(Layer.equals("Music")){
						if(Music_mode.equals("allmusic")){
							if(Music_allmusic_list != null) ML.addAll(Arrays.asList(Music_allmusic_list));
						}else{
							if(Music_favorite_list != null) ML.addAll(Arrays.asList(Music_favorite_list));
						}
					}else{
							ML.addAll(Arrays.asList(musicOrPhotoSearch));
					}
					popMenu.showPopMenu(null,ML, null, null,PopMenu.DOCUMENT);
					listView_1.invalidateViews();
					type = 1;
				}
			}
		}
	}

}

/*
 * Lets the user browse a folder tree on external storage under rootPath, open its files by type,
 * search the current folder, create folders and select many rows at once through a pop menu. It
 * also offers a photo picker that queues chosen items for upload in shared status lists before
 * starting Status_service. On resume it can copy files handed over by the parent TabsActivity into
 * the root folder. getFileDir lists a folder on a worker thread and posts the folders-first name
 * and path lists to the UI thread, and a handler message then lets showcontent build a
 * CollectionAdapter. Selection state lives in static fields (type, select_mode) and in
 * CollectionAdapter's static state, folderState and fileState, all keyed by list position.
 * folderSize marks the boundary between folder and file positions, and showcollection must bind
 * the views and create popMenu before any listing runs.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorsara.Utilities.SearchUtil;
import com.lorsara.Utilities.StatusThread;
import com.lorsara.Utilities.ThumbnailUtil;
import com.lorsara.Utilities.TypeUtil;
import com.lorsara.Utilities.Utilities;
import com.lorsara.customui.CollectionAdapter;
import com.lorsara.customui.MyDialog;
import com.lorsara.customui.PopMenu;
import com.lorsara.customui.Upload_Adapter;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CollectionActivity extends Activity  implements OnClickListener, OnItemClickListener {
	private final String SD_PATH = Config.SD_PATH ;
	/**
	 * Root of browsing: back navigation and onBackPressed compare against it to decide when to
	 * stop climbing.
	 */
	public String rootPath = SD_PATH+"/MESSHU_Drive";
	private static final boolean DEBUG = Config.DEBUG;
	/**
	 * Tap mode shared with the adapter: 0 opens the tapped item, 1 (set by gomenu while the pop
	 * menu shows) makes a tap toggle the row's checkbox instead.
	 */
	public static int type =0;
	public static String TAG="Thumbnails";
	
	/**
	 * Parallel to paths by position; the same index names one entry in both lists.
	 */
	private List<String> items = null;
	private List<String> itemSize = null;	

	private TextView mPath;
	private LinearLayout mRoot;
	private Button backTobeforeBtn;
	private Button backToRootBtn;	
	private Button createFolderBtn;	
	private Button btnEdit;
	/**
	 * Static so select_s can change the select-all icon from outside this activity.
	 */
	public static Button btnSelect;
	public static Button btnSelects;
	

	
	private String currentPath;
	private String beforePath;
	
	private TransferAgent ta;
	private PopupWindow mPop;
	private Document_OpenFile DOF;
	private List<String> paths = null;
	public static ListView listView;
	public static LinearLayout search_bar;
	public static LinearLayout select_bar; 
	/**
	 * Select-all toggle for the photo grid; showcollection resets it to false each time the main
	 * layout is rebuilt.
	 */
	public static Boolean select_switch = false;
	
    File[] files;
    CollectionAdapter collectionAdapter;
   
    //PopMenu
	private PopMenu popMenu;
	/**
	 * True while every row of the list is selected through btnSelect; select(false) and
	 * select_s(false) reset it.
	 */
	private static Boolean select_mode = false;

	/**
	 * Mode keys passed to MyDialog.showDialog; CREATE_NEW_FOLDER also gets a "_FROM_MOVE" suffix
	 * in createNewFolder.
	 */
	private final String NORMAL = "NORMAL";
	private final String CREATE_NEW_FOLDER = "CREATE_NEW_FOLDER";
	private final String RENAME  = "RENAME";
	private MyDialog myDialog;
	
	//Serach bar
	private EditText searchEditText;
	private ImageView searchImageView;
	
	//Select number
	private TextView select_number;
	
	//Foldler size
	public int folderSize;
	
	//Classification
	public List<String> folderItems;
	public List<String> folderPahts;
	
	//Handler
	public Handler mHandler;
	//Handler
	public Handler mHandler_collection;
	    
	//Photo
	public ImageButton upload_photo;
	public static final String FILE_PATH="/MESSHU_Drive";
	public GridView g;
	

	
	private boolean changeMenu = false;
	/**
	 * Static copy of the folder last passed to getFileDir.
	 */
	public static String upload_path="";
	
	
	
	ArrayList<Uri> uris = new ArrayList<Uri>(); 
	/**
	 * Which screen is showing: "collection", "collection_search" or "photo"; onBackPressed and
	 * gomenu branch on it.
	 */
	public String layer = "collection";

	final Uri sourceUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	final Uri thumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	Upload_Adapter uploadAdapter;
	ThumbnailUtil thumbnailUtil;
	
	static List<String> photoList = new ArrayList<String>();
	
	final String thumb_DATA = MediaStore.Images.Thumbnails.DATA;
	final String thumb_IMAGE_ID = MediaStore.Images.Thumbnails.IMAGE_ID;	
	ProgressBar pb;
	
	/**
	 * Both folders are created in showcollection if they do not exist yet.
	 */
	String path = Config.SD_PATH +"/MESSHU_Drive";
	String path_open = Config.SD_PATH +"/.MESSHU_Drive-temp";
	public static ArrayList<String> picture_path = new ArrayList<String>();
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	
	List<String> it = null;
	/**
	 * Parallel lists for the photo picker (thumbnail, real path, type, duration), one index per
	 * media item; the done handler uses an index into lists_thum to read lists_real.
	 */
	List<String> lists_thum = null;
	List<String> lists_real = null;
	List<String> lists_type = null;
	List<String> lists_duration = null;
	
	
	/**
	 * Rebuilt on every item tap from the current items so the player gets the folder's music or
	 * video in list order.
	 */
	String[] Music_play_list = null;
	String[] Video_play_list = null;
	ArrayList<String> Music_ArrayList = new ArrayList<String>();
	ArrayList<String> Video_ArrayList = new ArrayList<String>();	
	
    /** Called when the activity is first created. */
    
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allocated before showcollection because the photo picker may hand these same lists to a
        // new ThumbnailUtil to fill.
        lists_thum= new ArrayList<String>();
    	lists_real= new ArrayList<String>();
    	lists_type = new ArrayList<String>();
    	lists_duration=new ArrayList<String>();
        showcollection(); 
    }  


	public void showcollection() {
		// Replaces the whole view tree, so every view field is looked up again; onBackPressed
		// calls this to return from the photo layout.
		setContentView(R.layout.collectionactivity);
		FileUtil.writeLogToFile("Enter -Collection-");
		layer = "collection";
		mPath = (TextView) findViewById(R.id.mPath);
		listView = (ListView) findViewById(R.id.mylistview_1);
		backTobeforeBtn = (Button) findViewById(R.id.backTobeforeBtn);
		backToRootBtn = (Button) findViewById(R.id.backToRootBtn);		
		createFolderBtn = (Button) findViewById(R.id.collection_create_folder_btn);
		btnSelect = (Button)findViewById(R.id._btn_select);
		btnEdit =  (Button)findViewById(R.id._btn_edit);
	    btnEdit.setVisibility(View.GONE);
		backTobeforeBtn.setEnabled(false);
		backToRootBtn.setEnabled(false);
		paths = new ArrayList<String>();
		select_number = (TextView) findViewById(R.id.select_number);
		
		// Created before getFileDir runs, which reads popMenu.getPop().
		popMenu = new PopMenu(this);

		searchEditText = (EditText) findViewById(R.id.editText1);
		searchEditText.clearFocus();
		searchImageView = (ImageView) findViewById(R.id.search);
		searchImageView.setOnClickListener(this);
		
		//Search
		
		search_bar=(LinearLayout)findViewById(R.id.search_bar);
		select_bar=(LinearLayout)findViewById(R.id.select_bar);

		upload_photo=(ImageButton)findViewById(R.id.upload_photo);
		select_switch = false;
		// Makes sure the browsing root and the temp folder exist before the first listing.
		File file=new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		File file1=new File(path_open);
		if(!file1.exists()){
			file1.mkdirs();
		}
		// In offline mode (Config.mode 0) the upload button is dimmed, and its click only shows
		// the offline toast.
		if(Config.mode == 0)
		upload_photo.setAlpha(80);
		

		
		upload_photo.setOnClickListener(new  OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaving for the photo picker closes the pop menu and returns taps to open mode
				// (type 0).
				if (popMenu.getPop() != null && popMenu.getPop().isShowing()) {

					popMenu.dismiss();
				}
				layer="photo";
				
				type = 0;
				listView.invalidateViews();
				
				
				if(Config.mode == 0){
					Toast.makeText(CollectionActivity.this, R.string.offline, Toast.LENGTH_LONG).show();
				}else{
					// Swaps to the picker layout; layer "photo" makes onBackPressed rebuild the
					// collection layout.
					setContentView(R.layout.upload_picture);
					g = (GridView) findViewById(R.id.gridView1);
					final Button done = (Button) findViewById(R.id.done);
					btnSelects = (Button)findViewById(R.id._btn_select);
					final ProgressBar pb = (ProgressBar) findViewById(R.id.buffer_progressBar);
					
					// setOnClickListener in the handler makes the button clickable again, so done
					// only reacts once the lists are loaded.
					done.setClickable(false);
				
					g.setVisibility(View.GONE);
					
					// Runs on the UI thread after the loader thread below has filled the lists,
					// and binds them into an Upload_Adapter.
					mHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							pb.setVisibility(View.INVISIBLE);
							uploadAdapter = new Upload_Adapter(CollectionActivity.this, Config.vWidth, Config.vHeight, lists_thum, lists_real, lists_type,lists_duration, imageLoader);
							g.setAdapter(uploadAdapter);
							
							
							btnSelects.setOnClickListener(new OnClickListener() {				
								public void onClick(View v) {
									// State is cleared on both branches: select-all marks every
									// index true, and the other branch leaves it empty, meaning
									// nothing is selected.
									Upload_Adapter.state.clear();
									if(select_switch == false){						
										for (int i = 0; i < lists_thum.size(); i++) {
											Upload_Adapter.state.put(i, true);
										}
										select_switch = true;
										btnSelects.setBackgroundResource(R.drawable.head_selectnull);
									}else{
										select_switch = false;
										btnSelects.setBackgroundResource(R.drawable.head_selectall);
									}

									g.invalidateViews();
								}
							});
							done.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// An empty state map means no item is chosen, so only a notice
									// is shown.
									if (Upload_Adapter.state.size()==0){
										
										final Dialog dialog = new Dialog(CollectionActivity.this, R.style.My_Dialog);
										dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
										dialog.setContentView(R.layout.edit_show_message);
										TextView message = (TextView) dialog.findViewById(R.id.message);
										message.setText(R.string.dialog_need_choose_file);
										
										Button ok = (Button) dialog.findViewById(R.id.ok_btn);
										ok.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										});
										
										dialog.show();
									}
									
									else{
										// While Config.album_uploading is true no new entries are
										// queued and show_dialog asks the user to wait.
										if (Config.album_uploading == false){
											Intent intent = new Intent(CollectionActivity.this,Status_service.class);
											// Each selected index becomes one status map with
											// fixed starting sizes; the same map object is added
											// to the service list and both StatusActivity lists,
											// plus a "1" type tag, and the service starts only
											// after all entries are queued.
											for (int i = 0; i < lists_thum.size(); i++) {
												
												if (Upload_Adapter.state.get(i)!=null){
													final String s = lists_real.get(i);
													
													HashMap<String, Object> map = new HashMap<String, Object>();
													map.put("filename", s);
													map.put("totalFileSize", 1000);
													map.put("currentFileSize", 0);
													map.put("type", StatusThread.UPLOAD_TYPE);
													map.put("isUploadSuccess", false);
													Status_service.threadIDs.add(map);
													StatusActivity.running_status .add(map);	
													StatusActivity.running_status_show.add(map);
													StatusActivity.running_status_type.add(String.valueOf("1"));
												}
											}		
											
											startService(intent);
											GoToStatus(CollectionActivity.this);
										}else{
											show_dialog(CollectionActivity.this);
										}
									}
								}
							});
							

						}
					};
					
					// Reuses the lists already built by StartActivity's ThumbnailUtil when one
					// exists (replacing these fields), otherwise fills the lists allocated in
					// onCreate; the message is sent only after the lists are ready.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							Message msg = new Message();
							msg.what = 1;
							if (StartActivity.thumbnailUtil != null ){
								 lists_thum = StartActivity.thumbnailUtil.getLists_thum();
							    	lists_real = StartActivity.thumbnailUtil.getLists_real();
							    	lists_type = StartActivity.thumbnailUtil.getLists_type();
							    	lists_duration = StartActivity.thumbnailUtil.getLists_duration(); 
							}else{
								thumbnailUtil = new ThumbnailUtil(CollectionActivity.this,lists_thum,lists_real,lists_type,lists_duration);
								thumbnailUtil.doThumbnailInCollection();  							
							}

							mHandler.sendMessage(msg);
						}
					}).start();
					
					if(mHandler != null){
						mHandler.removeCallbacks(null);
					}					
					g.setVisibility(View.VISIBLE);
				}
				
			}
		});


		// Tapping or focusing the search field closes the pop menu and leaves selection mode.
		searchEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (popMenu.getPop() != null && popMenu.getPop().isShowing()) {   

					popMenu.dismiss();
					type = 0;
					listView.invalidateViews();
				}
			}
		});
		
		
		searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && popMenu.getPop() != null && popMenu.getPop().isShowing()) {   

					popMenu.dismiss();
					type = 0;
					listView.invalidateViews();
				}
			}
		});
		
		// The keyboard's search action is routed to the search icon's click handler, then the
		// keyboard is hidden; returning true consumes the action.
		searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchImageView.performClick();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchImageView.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
		
		mRoot = (LinearLayout) findViewById(R.id.main);
		// First listing is always the root; the back buttons stay disabled until a subfolder is
		// entered.
		getFileDir(rootPath);
		
		if(mPop != null && mPop.isShowing()){
			mPop.dismiss();
		}
		
		// Shared message dialog reused by search, folder creation and their error notices.
		myDialog = new MyDialog(this, this,popMenu,1);
		DOF = new Document_OpenFile(this);
		
		backTobeforeBtn.setOnClickListener(this);
		backToRootBtn.setOnClickListener(this);
		createFolderBtn.setOnClickListener(this);
		btnSelect.setOnClickListener(this); 
		
		  if(this.getIntent() != null
	       		    && this.getIntent().getAction() != null
	       		    && this.getIntent().getAction().equals(Intent.ACTION_SEND)){
		  }

	}
    
    
	/**
	 * Lists filePath asynchronously: it clears the image caches, shows the progress bar, leaves
	 * selection mode if the pop menu is open, then starts the worker that fills items, paths and
	 * folderSize.
	 */
	public void getFileDir(final String filePath) {
		CollectionAdapter.imageLoader.clearMemoryCache();
		CollectionAdapter.imageLoader.clearDiscCache();
		pb = (ProgressBar) findViewById(R.id.buffer_progressBar);  
		pb.setVisibility(View.VISIBLE);  
		if (popMenu.getPop() != null && popMenu.getPop().isShowing()) {   
			CollectionAdapter.state.clear();
			CollectionAdapter.fileState.clear();
			CollectionAdapter.folderState.clear();
			select_bar.setVisibility(View.GONE);
			search_bar.setVisibility(View.VISIBLE);
			popMenu.changeToMuti(false,PopMenu.COLLECTION);
			popMenu.dismiss();
			type=0;
		}      
		
		// currentPath is updated at once, before the listing finishes, so back and create-folder
		// act on the new folder.
		currentPath = filePath;
		upload_path=filePath;
		mPath.setText(currentPath);
		// Started once its handler below is set.
		Thread lister = new Thread(new Runnable() {
			
			@Override
			public void run() {
				File f = new File(filePath);

				files = f.listFiles();
				// Sorts by path name; the split below keeps this order within the folder group and
				// within the file group.
				Arrays.sort(files);

				final List<String> newItems = new ArrayList<String>();
				final List<String> newItemSize = new ArrayList<String>();
				final List<String> newPaths = new ArrayList<String>();


				// Back and root buttons are off at the root, with or without a trailing "/", and on
				// below it. Views change on the UI thread.
				final boolean atRoot = new File(filePath).getPath().equals(new File(rootPath).getPath());
				runOnUiThread(new Runnable() {
					public void run() {
						backTobeforeBtn.setEnabled(!atRoot);
						backToRootBtn.setEnabled(!atRoot);
					}
				});
				// beforePath is updated only at the root.
				if (atRoot) {
					beforePath = rootPath;
				}

				newItems.clear();
				newPaths.clear();

				folderItems = new ArrayList<String>();
				List<String> itemsBeforeAddfolderItems = new ArrayList<String>();
				folderPahts = new ArrayList<String>();
				List<String> pathsBeforeAddfolderPahts = new ArrayList<String>();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];  

					// Names starting with "." are hidden from the listing.
					if(file.getName().startsWith(".")){
						continue;
					}
					if (file.isDirectory()) {

						folderItems.add(file.getName());
						folderPahts.add(file.getPath());														

					} else {
						itemsBeforeAddfolderItems.add(file.getName());
						pathsBeforeAddfolderPahts.add(file.getPath());

					}                
				}  
				// Example: 2 folders and 3 files give items [folderA, folderB, a, b, c] with
				// folderSize 2, so positions 0 and 1 are folders.
				final int newFolderSize = folderItems.size();
				newItems.addAll(folderItems);
				newItems.addAll(itemsBeforeAddfolderItems);
				newPaths.addAll(folderPahts);
				newPaths.addAll(pathsBeforeAddfolderPahts);
				// Posted to the main looper before the handler message below, so the fields are
				// set before showcontent reads them, since both run in queue order on the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						items = newItems;
						itemSize = newItemSize;
						paths = newPaths;
						folderSize = newFolderSize;
					}
				});
				if(DEBUG)Log.e("size", String.valueOf(itemsBeforeAddfolderItems.size()));
				if(itemsBeforeAddfolderItems.size() > 0 || folderItems.size() > 0){
					mHandler_collection.sendEmptyMessage(1);
				}else{
					mHandler_collection.sendEmptyMessage(2);
				}          
			}

		});

		mHandler_collection = new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					showcontent(true);      
					break;
				case 2:
					showcontent(false);   
					break;
				default:
					break;
				}
			};
		};
		lister.start();

		if(mHandler_collection != null ){
			mHandler_collection.removeCallbacks(null);
		}	
	}
	
	/**
	 * Builds a fresh adapter for each listing; on an empty folder the list is hidden and the edit
	 * button keeps its earlier visibility.
	 */
	public void showcontent(Boolean flag) { 
		pb.setVisibility(View.INVISIBLE);  
		if (flag) {
			listView.setVisibility(View.VISIBLE);
			
			//New adapter
			collectionAdapter = new CollectionAdapter(this, items, paths,itemSize, 0, popMenu);
			listView.setAdapter(collectionAdapter);
			listView.setOnItemClickListener(this);
			listView.invalidateViews();			
			
			
			btnEdit = (Button)findViewById(R.id._btn_edit);
			btnEdit.setVisibility(View.VISIBLE);
			btnEdit.setOnClickListener(this);

			// Replaces the listener set just above, so the edit button always calls gomenu.
			btnEdit.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					gomenu();
				}
			});
		} else {
			listView.setVisibility(View.GONE);
		}

	}    
	
	/**
	 * Hands the file to any app that accepts ACTION_VIEW for the MIME type guessed from its
	 * extension.
	 */
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);

		String type = getMIMEType(f);

		intent.setDataAndType(Uri.fromFile(f), type);

		startActivity(intent);
	}
	
	private String getMIMEType(File file) {
		String type = "";
		
		String fileName = file.getName();
		String end = fileName.substring(fileName.lastIndexOf(".") + 1,
				fileName.length()).toLowerCase();
		
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4") || end.equals("mov")
				|| end.equals("avi") || end.equals("wmv")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		if(end.equals("apk")) {
		} else {
			type += "/*";
		}
		return type;
	}
	
	/**
	 * Same extension rule as getMIMEType, but the category comes from TypeUtil's file type enum.
	 */
	private String getMIMETypeByFilename(File file) {
		String type = "";
		String fileName = file.getName();
		String end = fileName.substring(fileName.lastIndexOf(".") + 1,
				fileName.length()).toLowerCase();
		
		TypeUtil.FileType filetype = TypeUtil.getFiletypeByFilename(end);
		
		switch (filetype) {
		case AUDIO:
			type = "audio/*";
			break;
		case VIDEO:
			type = "video/*";
			break;
		case PHOTO:
			type = "image/*";
			break;
		case APP:
			type = "application/vnd.android.package-archive";
			break;
		default:
			type = "*/*";
			break;
		}
		return type;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Any touch that reaches the activity closes mPop and drops the reference.
		if (mPop != null && mPop.isShowing()) {

			mPop.dismiss();
			mPop = null;

		}

		return super.onTouchEvent(event);
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the pop menu only when the edit button is visible, i.e. after a
		// listing with content; the key still goes on to the default handling.
		if(keyCode == KeyEvent.KEYCODE_MENU && btnEdit.getVisibility() == View.VISIBLE){
			gomenu();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Lets other classes set the select-all icon and flag without a reference to the activity.
	 */
	public static void select_s(Boolean select){
		if(select){
			btnSelect.setBackgroundResource(R.drawable.head_selectnull);
			select_mode =true;
		}else{
			btnSelect.setBackgroundResource(R.drawable.head_selectall);
			select_mode =false;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backTobeforeBtn:
			// Playback from Document_OpenFile is stopped before leaving the folder.
			if (Document_OpenFile.mMediaPlayer != null) {
				Document_OpenFile.mMediaPlayer.stop();	
			} 
			File file = new File(currentPath);
			// Example: currentPath "/sd/MESSHU_Drive/a/b/" normalizes to ".../a/b", whose parent
			// ".../a" is not the root, so the listing moves to ".../a/"; if the parent equals the
			// root, the root is listed and both buttons are disabled.
			boolean toRoot = file.getParent().equals(new File(rootPath).getPath());
			if(toRoot){
				backTobeforeBtn.setEnabled(false);
				backToRootBtn.setEnabled(false);
			}
			getFileDir(toRoot ? rootPath : file.getParent()+"/");
			break;
		case R.id.backToRootBtn:		
			backTobeforeBtn.setEnabled(false);
			backToRootBtn.setEnabled(false);
			getFileDir(rootPath);
			break;
		case R.id.collection_create_folder_btn:	 
			createNewFolder(CollectionActivity.this, currentPath,0);
			break;
		case R.id.search:
			final String inputString = searchEditText.getText().toString();
			SearchUtil searchUtil = new SearchUtil();
			// Blank or whitespace-only input does nothing.
			if(inputString.trim().equals("")) {
				return;
			}
			File[] files = searchUtil.searchFileInCollection(inputString,currentPath);
			
			// No match shows a notice and clears the field; the current listing stays.
			if(files.length == 0){
				myDialog.setDialogStringInfo(null, null, "ok", null);
			    myDialog.setDialogView(R.layout.edit_show_message);
				TextView message = (TextView) myDialog.getDialog().findViewById(R.id.message);
				message.setText(R.string.dialog_search_file_not_find);
				myDialog.showDialog(NORMAL);
				searchEditText.setText("");
			}else{
				// Results replace items and paths with folders first and reset folderSize so the
				// folder/file split in selection still holds; itemSize keeps the last listing's
				// list.
				layer = "collection_search";
				
				items = new ArrayList<String>();	
				paths = new ArrayList<String>();
				
				folderItems = new ArrayList<String>();
				
				for(File f: files){
					if(f.isDirectory()){
						items.add(f.getName());
						paths.add(f.getPath());
						folderItems.add(f.getName());
					}
				}
				folderSize = folderItems.size();
				for(File f: files){
					if(!f.isDirectory()){
						items.add(f.getName());
						paths.add(f.getPath());
					}
				}
				
				listView.setAdapter(new CollectionAdapter(this, items, paths,itemSize, 0, popMenu));
				listView.setOnItemClickListener(this);
				listView.setEnabled(true);
			}
			break;
		case R.id._btn_select:

			// Both typed maps are cleared first, then rebuilt from state on select-all.
			CollectionAdapter.folderState.clear();
			CollectionAdapter.fileState.clear();

			if (!select_mode) {

				// Example: 5 items with folderSize 2 put indexes 0 and 1 in folderState and 2 to 4
				// in fileState, and the counter reads "5" followed by the selected label.
				for (int i = 0; i < items.size(); i++) {

					CollectionAdapter.state.put(i, true);
					if(i < folderSize)
						CollectionAdapter.folderState.put(i, true);
					else
						CollectionAdapter.fileState.put(i, true);
				}
				select_mode = true;
				btnSelect.setBackgroundResource(R.drawable.head_selectnull);
				search_bar.setVisibility(View.GONE);
				select_bar.setVisibility(View.VISIBLE);
				select_number.setText(items.size() + " " +getResources().getText(R.string.selected));
			} else{
				// Deselect removes each index from state and from the map its position belongs to,
				// then restores the search bar.
				for (int i = 0; i < items.size(); i++) {
					CollectionAdapter.state.remove(Integer.valueOf(i));
					if(i < folderSize)
						CollectionAdapter.folderState.remove(Integer.valueOf(i));
					else
						CollectionAdapter.fileState.remove(Integer.valueOf(i));
				}
				select_mode = false;
				btnSelect.setBackgroundResource(R.drawable.head_selectall);
				search_bar.setVisibility(View.VISIBLE);
				select_bar.setVisibility(View.GONE);

			}
			listView.invalidateViews();
			break;
		default:
			break;
		}
	}

	public void gomenu(){
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard using the currently focused view's window.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        
        // In the photo layout the menu does nothing.
        if(layer.equals("photo")){
        }else{
            if (popMenu.getPop() != null && popMenu.getPop().isShowing()) {   

    			// Menu already open: leave selection mode, clear row state and return taps to open
    			// mode.
    			select(false);
    			CollectionAdapter.state.clear();
    			select_bar.setVisibility(View.GONE);
    			search_bar.setVisibility(View.VISIBLE);
    			popMenu.dismiss();
    			type=0;
    			listView.invalidateViews();
    		}
    		else{
    			select(true);
    			// Opens the menu for the current folder with the listed names and paths; the casts
    			// hold since every assignment of items and paths in this class is an ArrayList;
    			// type 1 turns taps into checkbox toggles.
    			popMenu.showPopMenu(new File(currentPath+"/"), (ArrayList<String>) items, (ArrayList<String>) paths, null,PopMenu.COLLECTION);
    			type=1;
    			listView.invalidateViews();
    		}
        }

	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		String name = items.get(position).toString();
	
		File file = new File(paths.get(position));
		
		// Example: items [x.mp3, y.txt, z.mp3] and a tap on z.mp3 give the music list [.../x.mp3,
		// .../z.mp3] with music_positon 1, because the index is taken as size-1 right after the
		// match.
		Music_ArrayList.clear();
		Music_play_list=null;
		int music_positon=0;		
		for(int i =0 ; i< items.size(); i++){
			if(TypeUtil.isOfflineMusic(items.get(i).toString())){
				Music_ArrayList.add(currentPath+"/"+items.get(i).toString());
			}
			if(items.get(i).toString().equals(name)){
				music_positon = Music_ArrayList.size()-1;
			}

		}
		Music_play_list =  Music_ArrayList.toArray(new String[Music_ArrayList.size()]);
		
		Video_ArrayList.clear();
		Video_play_list=null;
		int video_positon=0;		
		for(int i =0 ; i< items.size(); i++){
			if(TypeUtil.isOfflineVideo(items.get(i).toString())){
				Video_ArrayList.add(currentPath+"/"+items.get(i).toString());
			}
			if(items.get(i).toString().equals(name)){
				video_positon = Video_ArrayList.size()-1;
			}

		}
		Video_play_list =  Video_ArrayList.toArray(new String[Video_ArrayList.size()]);
		
		// Open mode: folders are entered, files go to the player or viewer.
		if (type==0){
			if (file.isDirectory()) {
				if (popMenu != null) {
					popMenu.dismiss();
				}
	
				layer="collection";
				getFileDir(paths.get(position) + "/");
			} 
			else {
	
				changeMenu = false;
				Document_OpenFile DOF = new Document_OpenFile(this);

				// With Config.music_open, music and video open through the playlist built above at
				// the tapped item; otherwise only single .mp3 and .mp4 files use the collection
				// player. Suffix tests are case-sensitive, so "A.PDF" falls through to openFile.
				if(Config.music_open){

					if (name.endsWith("txt") || name.endsWith("doc")
							|| name.endsWith("docx") || name.endsWith("ppt")
							|| name.endsWith("pptx") || name.endsWith("xls")
							|| name.endsWith("xlsx") || name.endsWith("pdf")) {
						DOF.collection_openDoc(currentPath + "/" + name,1);
					} else if (TypeUtil.isOfflineMusic(name)) {
						DOF.openMusic("offline",Music_play_list,music_positon);
					} else if (TypeUtil.isOfflineVideo(name)) {
						DOF.openVideo("offline",Video_play_list,video_positon);
					} else if (name.endsWith("jpg")|| name.endsWith("JPG")) {
						openFile(file);
					} else {
						openFile(file);
					}
				}else{
					if (name.endsWith("txt") || name.endsWith("doc")
							|| name.endsWith("docx") || name.endsWith("ppt")
							|| name.endsWith("pptx") || name.endsWith("xls")
							|| name.endsWith("xlsx") || name.endsWith("pdf")) {
						DOF.collection_openDoc(currentPath + "/" + name,1);
					} else if (name.endsWith("mp3")) {
						DOF.collection_openMusic(currentPath + "/" + name);
					} else if (name.endsWith("mp4")) {
						DOF.collection_openVideo(currentPath + "/" + name);
					} else if (name.endsWith("jpg")|| name.endsWith("JPG")) {
						openFile(file);
					} else {
						openFile(file);
					}
				}

			}
		}else if(type ==1){ 

			// Selection mode: the counts read here are from before this tap toggles the row, so no
			// folder selected means this tap picks the first one, and exactly one selected that is
			// this row means it is being unselected.
			if(position<folderSize){
				if(CollectionAdapter.folderState.size()==0 ){
					popMenu.changeToChooseFolder(true);

				}else if( (CollectionAdapter.folderState.size()==1)  ){
					if(CollectionAdapter.folderState.get(position)!=null){
						popMenu.changeToChooseFolder(false);
					}
				}

			}else {	
				if(CollectionAdapter.fileState.size()==0 ){
					popMenu.changeToChooseFile(true);

				}else if( (CollectionAdapter.fileState.size()==1) ){
					if(CollectionAdapter.fileState.get(position)!=null){
						popMenu.changeToChooseFile(false);
					}
				}

			}


			CheckBox cb = (CheckBox) v.findViewById(R.id.select);
			// A row with no state entry is being selected, so its checkbox is checked; otherwise
			// it is cleared.
			if(CollectionAdapter.state.get(position)== null){			    	        
				cb.setChecked(true);
			}
			else{
				cb.setChecked(false);
			}


		}
		
	}

	

	
	
	@Override
	public void onBackPressed() {
		// Any back press clears the search text first.
		searchEditText.setText("");
		if(layer.equals("collection") ||layer.equals("collection_search")  ){
			select(false);
			if (popMenu.getPop() != null){
	            // With the pop menu open, back only leaves selection mode and does not navigate.
	            if (popMenu.getPop().isShowing()) {   
	            	popMenu.changeToMuti(false,PopMenu.COLLECTION);
	    			CollectionAdapter.state.clear();
	    			select_bar.setVisibility(View.GONE);
	    			search_bar.setVisibility(View.VISIBLE);
	    			popMenu.dismiss();
	    			type=0;
	    			listView.invalidateViews();
	    		} else{	
	    			File file = new File(currentPath);  
	    			
	    			// In a listing, back climbs to the parent until the root; at the root the
	    			// activity finishes only in offline mode (Config.mode 0), otherwise back is
	    			// ignored there.
	    			if(layer.equals("collection")) {
	    				if(!file.getPath().equals(rootPath)) {
	    					getFileDir(file.getParent()+"/");
	    				} else {
	    					if(Config.mode == 0){
	       						super.onBackPressed();
	    					}
	    				}
	    			} else {
	    				// From search results, back relists the folder that was searched.
	    				layer="collection";
	    				getFileDir(file.getPath()+"/");	 
	    			}
	    		}
	        } else{
	        	File file = new File(currentPath);  
    			
    			if(layer.equals("collection")) {
    				if(!file.getPath().equals(rootPath)) {
    					getFileDir(file.getParent()+"/");
    				} else {
    					if(Config.mode == 0){
       						super.onBackPressed();
    					}
    				}
    			} else {
    				layer="collection";
    				getFileDir(file.getPath()+"/");	 
    			}
	        }
		}else{
			// From the photo layout, back rebuilds the collection layout and relists the root.
			showcollection();
		}

		

	}
	
	

	public void GoToStatus(Activity act){
	}

	
	
	/**
	 * Copies file into the MESSHU_Drive folder on external storage under the name file_list; it
	 * returns 0 on success and -1 when the target resolves outside that folder or any open, read
	 * or write fails.
	 */
	public int CopyToEnshare(String file_list,File file) {
		int errorMsg = 0;

		File file_cpote = null;
		
		File baseDir = new File(Environment.getExternalStorageDirectory(), "/MESSHU_Drive/");
		file_cpote = new File(Environment.getExternalStorageDirectory(), "/MESSHU_Drive/" + file_list);

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			// The canonical target must start with the folder path plus a separator, so names such
			// as "../x" that resolve outside it are rejected before any file is opened.
			if (!file_cpote.getCanonicalPath().startsWith(basePath)) {
				return -1;
			}
			in = new FileInputStream(file);
			out = new FileOutputStream(file_cpote);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
			in.close();
			out.close();
		} catch (FileNotFoundException fnfe1) {
			
			return -1;
		} catch (Exception e) {
			
			return -1;

		} finally {
			// Closing again in finally covers the paths that return early after a stream was
			// opened.
			try { if (in != null) in.close(); } catch (Exception e) { }
			try { if (out != null) out.close(); } catch (Exception e) { }
		}

		return errorMsg;
	}
	
	/**
	 * Collects .jpg and .jpeg files found one level inside each DCIM subfolder, skipping the
	 * ".thumbnails" folder.
	 */
	private List<String> getSD() {

		//get the SD card root path 
		it = new ArrayList<String>();				  
		File f = null;
		File[] paths = null;
		String PATH = SD_PATH+"//DCIM" ;//set default path

		f = new File(PATH);
		paths = f.listFiles(); 
		for(int i=0;i<paths.length;i++){

			String[] aString = String.valueOf(paths[i]).split("/");
			if (aString[aString.length-1].equals(".thumbnails")) {
				continue ; 
			}

			File[] paths_dcim = null;
			paths_dcim = paths[i].listFiles();

			for (int j=0;j<paths_dcim.length;j++){

				if(getImageFile(paths_dcim[j].getPath()))
					it.add(paths_dcim[j].getPath());
			}
		}

		return it;
	}
	/**
	 * Extension test is case-insensitive, so "IMG.JPG" matches.
	 */
	private boolean getImageFile(String fName) {
		boolean re;
		// 取得副檔名
		String end = fName.substring(fName.lastIndexOf(".") + 1,
				fName.length()).toLowerCase();
		// 型態
		if (end.equals("jpg")  || end.equals("jpeg")) {
			re = true;
		} else {
			re = false;
		}
		return re;
	}
	 @Override
	 protected void onResume() {
	  super.onResume();
	  // The flag is cleared first so the copy runs once per hand-over; the parent must be a
	  // TabsActivity carrying parallel filesName and files arrays.
	  if (TabsActivity.isShareToCollectionPage == true) {
	   TabsActivity.isShareToCollectionPage = false;
	   final String[] filesName = (String[]) ((TabsActivity) getParent()).filesName;
	   final File[] files = (File[]) ((TabsActivity) getParent()).files;
	   final Dialog dialog = new Dialog(this,R.style.My_Dialog);
       dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
       dialog.setContentView(R.layout.progress_dialog1);
       final TextView message = (TextView) dialog.findViewById(R.id.message);

       message.setText("Copy to Enshare");
       dialog.show();
	   // Created on the UI thread, so message 0 relists the root and closes the progress dialog
	   // there after the worker finishes.
	   final Handler handler = new Handler() {
		   public void handleMessage(Message msg) {
		    switch (msg.what) {
		    case 0:
				getFileDir(rootPath);
		     dialog.dismiss();
		     break;
		    }
		   };
		  };
		  
		  final Runnable copyTask = new Runnable() {
			  public void run() {
				  // Copies pair by index: filesName[count] becomes the target name for
				  // files[count].
				  for(int count = 0; count < files.length; count ++) {
					  CopyToEnshare(filesName[count], files[count]);
				  }
				  handler.sendEmptyMessage(0);
			  }
		  };
		  
		  final Thread thread = new Thread(copyTask);
		  thread.start();
		  
	  }
	 }

	 /**
	  * Shows a name dialog and creates the folder inside the given path; moveState 0 reports
	  * success in CREATE_NEW_FOLDER mode, any other value in the "_FROM_MOVE" mode. The
	  * currentPath parameter shadows the field.
	  */
	 public void createNewFolder(final Context context, final String currentPath,final int moveState) {
			/*
			 * create new folder dialog UI
			 */
			final Dialog createFolderDialog = new Dialog(context,R.style.My_Dialog);
			createFolderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			createFolderDialog.setContentView(R.layout.create_folder_dialog);
			final EditText editText = (EditText) createFolderDialog
					.findViewById(R.id.filename);
			Button cancel_btn = (Button) createFolderDialog
					.findViewById(R.id.cancel_btn);
			Button ok_btn = (Button) createFolderDialog.findViewById(R.id.ok_btn);
			/*
			 * deal with what after dialog action
			 */
			cancel_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					createFolderDialog.dismiss();
				}
			});
			ok_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final String folderName = editText.getText().toString();
					// Blank names are refused with a notice.
					if(folderName.trim().equals("")) {
						myDialog.setDialogStringInfo(null, null, "ok", null);
					    myDialog.setDialogView(R.layout.edit_show_message);
						TextView message = (TextView) myDialog.getDialog().findViewById(R.id.message);
						message.setText(R.string.dialog_cant_be_null);
						myDialog.showDialog(NORMAL);
					} else if (Utilities.StringRule(folderName)) {
						myDialog.setDialogStringInfo(null, null, getString(R.string.dialog_grant), null);
						myDialog.setDialogView(R.layout.edit_show_message);
						myDialog.setMsg(String.format(getResources().getString(R.string.string_rule),getResources().getString(R.string.string_rule_rename)));
						myDialog.showDialog(NORMAL);
					}else {
						final File newFile = new File(currentPath + "/"+ folderName);
						// mkdir creates one level only and returns false if the folder exists or
						// cannot be made, which shows the failure notice.
						if (newFile.mkdir()) {
							myDialog.setDialogStringInfo(null, null, "ok", null);
							myDialog.setDialogView(R.layout.edit_show_message);
							TextView message = (TextView) myDialog.getDialog()
									.findViewById(R.id.message);
							message.setText(R.string.dialog_create_folder_success);
							myDialog.setDialogInCollectionActivity(currentPath,null,null);
							if(moveState == 0) {
								myDialog.showDialog(CREATE_NEW_FOLDER);					
							} else {
								myDialog.showDialog(CREATE_NEW_FOLDER+"_FROM_MOVE");	
							} 
						} else {
							myDialog.setDialogStringInfo(null, null, "ok", null);
							myDialog.setDialogView(R.layout.edit_show_message);
							TextView message = (TextView) myDialog.getDialog()
									.findViewById(R.id.message);
							message.setText(R.string.dialog_create_folder_fail);
							myDialog.showDialog(NORMAL);
						}
					}
					// The input dialog closes after OK whatever the outcome.
					createFolderDialog.dismiss();
				}
				
			});
			createFolderDialog.show();
		}
	 /**
	  * true swaps the create-folder button for the select-all button; false swaps back and resets
	  * select_mode and its icon.
	  */
	 public void select(Boolean set){
		 if(set){
		 		createFolderBtn.setVisibility(View.GONE);
				btnSelect.setVisibility(View.VISIBLE);		

		 }else{
			 createFolderBtn.setVisibility(View.VISIBLE);
			 	btnSelect.setVisibility(View.GONE);	
				select_mode = false;
				btnSelect.setBackgroundResource(R.drawable.head_selectall);
		 }
	 }
	
	/**
	 * Tells the user to wait while an album upload is in progress; the dialog has a single OK
	 * button that only dismisses it.
	 */
	public void show_dialog(final Context context){
		final Dialog dialog =new Dialog(context, R.style.My_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.edit_show_message);
		TextView message = (TextView) dialog.findViewById(R.id.message);		
		message.setText((String) context.getString(R.string.album_wait));
		
		Button ok_btn = (Button) dialog.findViewById(R.id.ok_btn);

		ok_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		dialog.show();
	}

	
}

/*
 * Browses one storage partition through a request API and lets the user open, search, select,
 * rename and delete its entries. runTransferAgent sends each request and reads results from static
 * TransferAgent fields, and getFileDir copies the fetched folder, file and size lists into this
 * activity and binds them to a CollectionAdapter, whose static state maps hold the selected row
 * positions. The modeType field (normal, edit, search, search-edit) decides what a row tap, the
 * back key and the menu do, and parentPath is the stack used to walk back up. Rename and delete
 * run through listeners from getFolderViewDialogListener, which also update the per-type lists
 * kept by EditModeUtility.
 */
package com.lorsara.cloud;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsara.Utilities.EditModeUtility;
import com.lorsara.Utilities.StatusThread;
import com.lorsara.Utilities.TypeUtil;
import com.lorsara.Utilities.Utilities;
import com.lorsara.customui.CollectionAdapter;
import com.lorsara.customui.MyDialog;
import com.lorsara.customui.PopMenu;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the folders and files of the USB storage and handles browsing,
 * searching, renaming, deleting and opening them.
 */
@SuppressLint({ "HandlerLeak", "HandlerLeak", "HandlerLeak", "HandlerLeak" })
public class FolderView extends BaseActivity implements OnClickListener,OnItemClickListener{

	private static final boolean DEBUG = Config.DEBUG ;
	// Created in onCreate on the UI thread; the loading thread sends it one message once the root
	// listing is fetched, and it then calls showfoderview.
	public Handler mHandler; // for ProgressBar
	/*------for set UI and show data ----------*/
	private ImageView searchImageView;
	private Button btnChangeToType,btnEdit;
	// Static so the static select and select_s methods can switch them without an instance; they
	// are looked up in showinit.
	private static Button btnRefresh,btnSelect;
	// Folder being shown, ending with '/' as built here (the root is '/' + partition + '/', and a
	// subfolder appends its name and '/'), so entry names are appended directly to form full
	// paths. It is public and static and is read as FolderView.currentPath.
	public static String currentPath;    
	// True while the select button has every file row marked; select(false) and select_s reset it.
	public static Boolean select_mode = false;
	public ListView listView;
	public ProgressBar pb;
	
	// ------ for change directory----------
	private List<String> parentPath;
	// Folder left by the last navigation or search; it is pushed onto the parentPath stack above
	// only once the new listing returns OK, so a failed fetch can restore currentPath from it.
	private String beforePath;

	// ------ for the Menu screen------------
	private PopMenu popMenu;
	/*------for edit mode ----------*/ 
	public LinearLayout select_bar;
	public LinearLayout search_bar;
	private TextView select_number;
	// for mode
	public int modeType = NORMAL_MODE;
	// NORMAL_MODE and SEARCH_MODE open a tapped file, while EDIT_MODE and SEARCH_EDIT_MODE flip
	// its checkbox. gomenu moves NORMAL to EDIT and any other mode to SEARCH_EDIT; closing the
	// menu moves EDIT back to NORMAL and any other mode to SEARCH.
	public static final int NORMAL_MODE = 0;
	public static final int EDIT_MODE = 1;
	public static final int SEARCH_MODE = 2;
	public static final int SEARCH_EDIT_MODE = 3;
	// Passed as the type argument to every showDialog call in this class.
	private final String NORMAL = "NORMAL";

	/*------for search mode ----------*/ 
	private EditText searchEditText ;
	// Shared by all result and error messages; each use sets its text, layout and listeners again
	// before showing.
	private MyDialog myDialog; //show error message
	
	
	private TypeUtil typeUtil = new TypeUtil();
	
	/*------for FP----------*/ 

	String folderListResult = "";
	// File names, their sizes and folder names of the shown listing; fileSize runs parallel to
	// fileItems by index.
	private List<String> fileItems = new ArrayList<String>();
	private List<String> fileSize = new ArrayList<String>();
	private List<String> folderItems = new ArrayList<String>();
	// Folders first, then files, so a list position below folderItems.size() is a folder and a
	// file's index in fileItems is the position minus that size. CollectionAdapter.state is keyed
	// by these positions.
	private List<String> items = new ArrayList<String>();
	private String usbPath;
	// Stays null when showinit finds no USB path and calls finish, which makes onCreate stop
	// before loading.
	private String rootPath=null;
	// Set by the rename listener; runTransferAgent sends it as NewName, and the overwrite listener
	// deletes the entry with this name before renaming.
	private String newFileName;
	
	/*------for Dialog----------*/ 
	//for LoadFP Dialog
	public Dialog dialog_folder;

	public EditText dialogInputNewFileName;
	//	
	ArrayList <String> fileItems_temp = new ArrayList<String>();
	// Hold search matches; after a search with hits they become the live file, size and folder
	// lists, and the next search clears them.
	ArrayList <String> fileSize_temp  = new ArrayList<String>();
	ArrayList<String> folderItems_temp = new ArrayList<String>();

	public TextView title_layout;//for the top position
	
	/*------for Play ----------*/ 
	String[] Music_play_list=null,Video_play_list=null;
	// Full paths of the playable music and video entries of the shown list, rebuilt on each row
	// tap and turned into the arrays handed to the player together with the tapped entry's index.
	ArrayList<String> Music_ArrayList = new ArrayList<String>();
	ArrayList<String> Video_ArrayList = new ArrayList<String>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = LayoutInflater.from(this).inflate(
				R.layout.document_folderview, null);
		// The root view takes focus so the search field starts without it.
		view.setFocusable(true);//for Edit Text
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.requestFocusFromTouch();
		setContentView(view);
		// showinit may call finish when no USB path is known; rootPath then stays null and the
		// loading below is skipped.
		showinit();  // init
		if (rootPath == null) {
			return;
		}
		// Built on the UI thread, so showfoderview runs there after the background fetch.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				showfoderview();

			}
		};
		// The root listing is requested off the UI thread; currentPath is set to the root first,
		// and the message is sent only after runTransferAgent returns.
		new Thread(new Runnable() {//send request and get data
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				currentPath = rootPath;
				runTransferAgent("GetFileListUnderFolder", currentPath, null);
				mHandler.sendMessage(msg);
			}
		}).start();
		
		if (mHandler != null) {
			mHandler.removeCallbacks(null);
		}
	}

	// Binds views, creates the pop menu and dialogs, clears leftover selection in
	// CollectionAdapter.state and derives rootPath from Config.patition, e.g. partition "p" gives
	// "/p/". Listeners that need a listing are set later in showfoderview.
	private void showinit(){
		pb = (ProgressBar) findViewById(R.id.buffer_progressBar);//set ProgressBar
		pb.setVisibility(View.VISIBLE);

		popMenu = new PopMenu(FolderView.this);
		myDialog = new MyDialog(this,1);
		
		select_bar=(LinearLayout) findViewById(R.id.select_bar);
		search_bar=(LinearLayout) findViewById(R.id.search_bar);
		
		select_number=(TextView) findViewById(R.id.select_number);
		
		CollectionAdapter.state.clear();
		select_bar.setVisibility(View.GONE);
		select_mode=false;
		
		if (TransferAgent.mUsbPath.size() == 0) {
			finish();
		} else {
			usbPath = Config.patition;
			rootPath = "/"+usbPath+"/";
		}
		listView = (ListView) findViewById(R.id.mylistview_1);
		btnChangeToType = (Button) findViewById(R.id.doc_btn_change_to_type);
		btnRefresh = (Button) findViewById(R.id._btn_refresh);	// Refresh and select
		parentPath = new ArrayList<String>();
		dialogInputNewFileName=new EditText(this);
		searchEditText = (EditText) findViewById(R.id.editText1);
		searchEditText.clearFocus();
		searchImageView = (ImageView) findViewById(R.id.search);
		searchImageView.setOnClickListener(this);
		dialog_folder = new Dialog(this, R.style.My_Dialog);
		dialog_folder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_folder.setContentView(R.layout.progress_dialog1);
		((TextView) dialog_folder.findViewById(R.id.message)).setText(getString(R.string.file_loading));
		
		title_layout=(TextView) findViewById(R.id.title_layout);
		title_layout.setText(getString(R.string.storage));
		
		btnEdit = (Button) findViewById(R.id._btn_edit);
		btnEdit.setVisibility(View.GONE);
		
		btnSelect = (Button) findViewById(R.id._btn_select);
		btnSelect.setOnClickListener(this);
		// Replaces the listener set on the line above. It toggles selection of all file rows; rows
		// below folderItems.size() are folders and are never marked. Example: 2 folders and 3
		// files mark positions 2, 3 and 4 and show "3 selected".
		btnSelect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CollectionAdapter.folderState.clear();
				CollectionAdapter.fileState.clear();
				CollectionAdapter.state.clear();
				if (select_mode == false){
					for (int i = 0; i < items.size(); i++) {
						if (i < folderItems.size()){
							
						}else{
							CollectionAdapter.state.put(i, true);
							CollectionAdapter.fileState.put(i, true);
						}	
					}
					select_mode = true;
					btnSelect.setBackgroundResource(R.drawable.head_selectnull);
					search_bar.setVisibility(View.GONE);
					select_bar.setVisibility(View.VISIBLE);
					select_number.setText(fileItems.size()+" "+getResources().getText(R.string.selected));
				} else {
					// Unselect removes only file positions, after all three maps were already
					// cleared above.
					for (int i = 0; i < items.size(); i++) {
						if (i < folderItems.size()){
							
						}else{
							CollectionAdapter.state.remove(i);
							CollectionAdapter.fileState.remove(i);
						}	
					}
					select_mode = false;
					btnSelect.setBackgroundResource(R.drawable.head_selectall);
					search_bar.setVisibility(View.VISIBLE);
					select_bar.setVisibility(View.GONE);

				}
				listView.invalidateViews(); //update folderView	
			}
		});
	}
	// Runs on the UI thread after the root listing arrives: shows it, then wires refresh, the
	// change-to-type button and the search field.
	private void showfoderview() { 
		
		pb.setVisibility(View.INVISIBLE); //stop ProgressBar
		//getfiledir
		getFileDir(currentPath);
	
		// set the onclick listener
		btnRefresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					// Refresh clears the search text, refetches currentPath on the UI thread and
					// rebuilds the list; getFileDir dismisses the loading dialog shown here.
					dialog_folder.show();
					
					searchEditText.setText("");
					runTransferAgent("GetFileListUnderFolder", currentPath, null);
					getFileDir(currentPath);
				}		
		});
		btnChangeToType.setOnClickListener(this);
		
		search(); //set Search On Click
		
		// Set after search(), so this listener replaces the identical one that search() registers:
		// the keyboard's search key clicks the search icon and hides the keyboard.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId==EditorInfo.IME_ACTION_SEARCH){
			searchImageView.performClick();
			
				InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm1.hideSoftInputFromWindow(searchImageView.getWindowToken(), 0);
				return true;
		    }
		return false;
		}
	});
	}//
	
	protected void onResume() {
		super.onResume();
	}
	/**
	 * show the  directry of this usb
	 * @param dirPath   now folder's Path:  currentDirPath
	 */
	
	
	private void getFileDir(String dirPath) {
		
		// Rebuilds the list from the TransferAgent lists of the last fetch, so callers fetch
		// dirPath first; dirPath itself only sets currentPath and the title. Any open pop menu is
		// closed and the mode returns to NORMAL_MODE.
		modeType=NORMAL_MODE;
		if (popMenu.getPop() != null){
			if(popMenu.getPop().isShowing()){
				CollectionAdapter.state.clear();
				select_bar.setVisibility(View.GONE);
				search_bar.setVisibility(View.VISIBLE);
				popMenu.changeToMuti(false,PopMenu.FOLDER_VIEW);
				popMenu.dismiss();
				modeType=NORMAL_MODE;
			}
		}
		currentPath = dirPath;
		// for clear  ListId
		fileItems.clear();
		fileSize.clear();
		folderItems.clear();
		items.clear();
		//Get the folder data
		fileItems = (List<String>) TransferAgent.mFileNameList.clone();
		fileSize = (List<String>) TransferAgent.mFileSizeList.clone();
		folderItems = (List<String>) TransferAgent.mFolderList.clone();
		// Folders before files; position handling in onItemClick and the delete listener relies on
		// this order.
		items.addAll(folderItems);
		items.addAll(fileItems);
		
		
		//show the title
		if(!currentPath.equals(rootPath)){
			btnChangeToType .setVisibility(View.GONE);
			String[] folderStr=FolderView.currentPath.toString().split("/");
			String str=folderStr[folderStr.length-1];
			
			if(str.length()>13)
				title_layout.setText(str.substring(0, 10)+"...");
			else
				title_layout.setText(str);	
				
		}else{
			btnChangeToType .setVisibility(View.VISIBLE);
			title_layout.setText(getString(R.string.storage));
			beforePath = rootPath;
		}
		
		if(DEBUG) Log.e("size",String.valueOf(fileItems.size()));
		
		// The edit button, and with it the menu key, is offered only when the folder holds at
		// least one file.
		if(fileItems.size()>0){
			btnEdit = (Button) findViewById(R.id._btn_edit);
			btnEdit.setVisibility(View.VISIBLE);
			btnEdit.setOnClickListener(this);
			btnEdit.setOnClickListener(new OnClickListener() {				
				public void onClick(View v) {
					gomenu();		
				}
			});
		}else{
			btnEdit.setVisibility(View.GONE);
		}
		
	
		// Closes the loading dialog that refresh opens.
		dialog_folder.dismiss();
		listView.setAdapter(new CollectionAdapter(FolderView.this, folderItems, fileItems,fileSize, 1, popMenu));
		listView.setOnItemClickListener(this);
		
	}
	
	// The menu key opens or closes the pop menu only when getFileDir has shown the edit button.
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_MENU) &&(btnEdit.getVisibility()==View.VISIBLE)) 
			gomenu();
		return super.onKeyDown(keyCode, event);
	}
	
	public void onBackPressed(){	

		// Back first clears the search text and hides the select button. If the pop menu is open
		// it only closes it: EDIT_MODE returns to NORMAL_MODE and any other mode to SEARCH_MODE.
		// Otherwise it goes up one folder, or in search mode reloads the current folder from the
		// last fetched listing, or at the root in normal mode swaps to DocumentActivity inside
		// StorageGroup.
		searchEditText.setText("");
		
		select(false); //pop menu  icon
		
		if (popMenu.getPop() != null) { // popmenu exists
			if (popMenu.getPop().isShowing()) {   //popmenu show
					popMenu.changeToMuti(false,PopMenu.FOLDER_VIEW);
					CollectionAdapter.state.clear();
					select_bar.setVisibility(View.GONE);
					search_bar.setVisibility(View.VISIBLE);
					popMenu.dismiss();
					if(modeType==EDIT_MODE){
						modeType = NORMAL_MODE;
					}else
						modeType = SEARCH_MODE;
				listView.invalidateViews();
			} else {											  //popmenu dismiss
				// With the menu already created, search mode below the root stays in the folder
				// and only drops the search; without it, the branch below goes up whatever the
				// mode.
				if (!currentPath.equals(rootPath) && modeType!=SEARCH_MODE) {  
					backToParentFile();
				}else{ 
					if(modeType==SEARCH_MODE){ 
						getFileDir(currentPath); //refresh sreach mode data
						
			    	}else{
			    		// Replaces this activity's view in the StorageGroup container instead of
			    		// finishing the activity.
			    		View view = StorageGroup.group.getLocalActivityManager().startActivity("CitiesActivity",
								new Intent(this, DocumentActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
						StorageGroup.group.replaceView(view);
			    	}
				}
			}
			
		}else{
			if (!currentPath.equals(rootPath) ) {  
				backToParentFile();
			}else{ 
				if(modeType==SEARCH_MODE){ //search not in root
					getFileDir(currentPath);
		    	}else{
		    		View view = StorageGroup.group.getLocalActivityManager().startActivity("CitiesActivity",
								new Intent(this, DocumentActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
						StorageGroup.group.replaceView(view);
						
		    	}
			}
		}
	}
	
	
	// Sends the paths as given, without a folder prefix.
	private void deleteFilelist(String type, List<String> Path){
		deleteFilelist(type, Path, null);
	}
	
	// Builds a JSON array string of quoted, escaped paths and hands it to EditModeUtility for the
	// given type. A non-null absPath only switches on prefixing, and the prefix is currentPath,
	// e.g. "a.mp3" in "/p/music/" becomes "/p/music/a.mp3"; each entry is followed by a comma. An
	// empty list sends nothing.
	private void deleteFilelist(String type, List<String> Path,String absPath){
		if(Path.size()==0)
			return;
		String filepath ="",files;
		StringBuilder Str_buf=new StringBuilder(); 
		Str_buf.append("[");
		for(String path:Path){
			if(absPath!=null)
				files="\""+jsonEscape(FolderView.currentPath+path)+"\",";
			else
				files="\""+jsonEscape(path)+"\",";
			Str_buf.append(files);
		}filepath= Str_buf.append("]").toString(); 
		EditModeUtility.DeleteFileFromList(type,filepath);
	}
	
	
	
	
	// Returns the click listener for one dialog button: 1 only closes myDialog, 2 checks and
	// performs a rename, 3 deletes the selected rows, 4 overwrites an existing name during rename,
	// and 5 refetches and redraws the current folder; any other id returns null. fliename is the
	// entry's name and filepath its full path where a case needs one.
	public View.OnClickListener getFolderViewDialogListener(final int buttnId, final String fliename, final String filepath) {
		View.OnClickListener l = null;

		switch (buttnId) {
		case 1:
			l = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					myDialog.dismiss();
				 
				}
			};
			break;
		case 2:
			l = new View.OnClickListener() {	//rename onclick adapter			
				@Override
				public void onClick(View v) {
					popMenu.myDialog.dismiss();
					// The typed name is read from the pop menu's rename field after that dialog is
					// dismissed.
					newFileName = popMenu.myDialog.fileReNameEdittext.getText().toString();
					String folderPath=FolderView.currentPath;
					String oldPathName;
					
				
					/* ---if Cancel Check---- */
					if(newFileName.equals("")){//name is null
						myDialog.setDialogStringInfo(null, null, getString(R.string.dialog_grant),null);
						myDialog.setDialogView(R.layout.edit_show_message);
						myDialog.setDialogOnClickListenr(getFolderViewDialogListener(1,fliename, null),null);
						myDialog.setMsg(getResources().getString(R.string.dialog_cant_be_null));	
						myDialog.showDialog(NORMAL);
						onBackPressed();
						return ;
					}else if(newFileName.trim().indexOf(".")==0){ //name start with a "."
						myDialog.setDialogStringInfo(null, null, getString(R.string.dialog_grant),null);
						myDialog.setDialogView(R.layout.edit_show_message);
						myDialog.setDialogOnClickListenr(getFolderViewDialogListener(1,fliename, null),null);
						myDialog.setMsg(getResources().getString(R.string.edit_name_invalid));	
						myDialog.showDialog(NORMAL);
						onBackPressed();
						return;
					}else if(Utilities.StringRule(newFileName)){  // name Check       
						popMenu.myDialog.dismiss();
						myDialog.setDialogStringInfo(null, null, getString(R.string.dialog_grant),null);
						myDialog.setDialogView(R.layout.edit_show_message);
						myDialog.setDialogOnClickListenr(getFolderViewDialogListener(1,fliename, null),null);
						myDialog.setMsg(String.format(getResources().getString(R.string.string_rule),	getResources().getString(R.string.string_rule_rename)));
						myDialog.showDialog(NORMAL);
						onBackPressed();
						return;
					}else if(newFileName.equals(fliename)){ //nawFilename equal to fliename				
						popMenu.myDialog.dismiss();
						onBackPressed();
						return;
					}
					
					/* ---search Means File exist Check---- */
					String newFilePaths = newFileName ;
					String newPathName = currentPath  + newFileName ;
					String oldPathName_abs = currentPath + fliename;
					// In search-edit mode the folder comes from the entry's own path instead of
					// currentPath.
					if(modeType==SEARCH_EDIT_MODE){
						oldPathName=fileItems.get(0);
						// A search result given as a path keeps its folder, e.g. "/p/music/a.mp3"
						// minus "a.mp3" gives "/p/music/"; a bare name is in the searched folder.
						int fliename_long=fliename.length();
						String folderPath1=filepath.indexOf('/') >= 0 ? filepath.substring(0,filepath.length()-fliename_long) : currentPath;
		
						folderPath=folderPath1;//
						newPathName  = folderPath1 + newFileName;
						oldPathName_abs=folderPath1+fliename;
					}
					boolean havethesame = false;
					if(modeType==SEARCH_EDIT_MODE){
						boolean boolen_folder = false;
						
						// The duplicate check searches StatusThread with the part before the first
						// dot, e.g. "song.v2.mp3" searches "song", and then needs an exact name
						// match in the same folder.
						String getFileIndex = newFileName.split("\\.")[0];
						ArrayList<String> file = StatusThread.search(getFileIndex);
						if(file.size()!=0){
							break1:
							for (int i = 0; i < file.size(); i++) {
								String[] dir = file.get(i).split("/");
								// The folder of a hit is its path minus its name, e.g.
								// "/a/b/c.txt" gives the name "c.txt" and the folder
								// "/a/b/".
								String namepath = file.get(i);
								String filename1 = dir[dir.length - 1];
								String path=namepath.substring(0, namepath.length()-filename1.length());
								
								if (filename1.equals(newFileName) && path.equals(folderPath)) {
									boolen_folder = true;
									break break1;
								}
							}
							
						}
						// A clash asks for confirmation; its OK runs case 4 with the old absolute
						// path.
						if(boolen_folder == true){
							myDialog.setDialogStringInfo(null, null, getString(R.string.dialog_grant), getString(R.string.dialog_cancel));
							myDialog.setDialogView(R.layout.edit_delete_dialog);
							myDialog.setMsg(getResources().getString(R.string.dialog_filename_is_exist));
							myDialog.setDialogOnClickListenr(getFolderViewDialogListener(4,fliename, oldPathName_abs), null);
							myDialog.showDialog(NORMAL);
							return;
							}
						
					}
					else{
						// Outside search, the new name is compared only with the file names of the
						// shown list; folder names are not compared.
						for (int i = 0; i < fileItems.size(); i++) {
							oldPathName=fileItems.get(i);
							if (newFilePaths.equals(oldPathName.toString())) {
								havethesame = true;
								myDialog.setDialogStringInfo(null, null, getString(R.string.dialog_grant), getString(R.string.dialog_cancel));
								myDialog.setDialogView(R.layout.edit_delete_dialog);
								myDialog.setMsg(getResources().getString(R.string.dialog_filename_is_exist));
								myDialog.setDialogOnClickListenr(getFolderViewDialogListener(4,fliename, oldPathName_abs), null);
								myDialog.showDialog(NORMAL);
								break;
							}
						}
					}
					/* -----------Send Request----------------*/
					if (!havethesame) {  //name isn't similar
						runTransferAgent("EditFilenameByName", folderPath, fliename);
						String fileType = TypeUtil.designFileTypeByFileName(fliename);
						if(!fileType.equals("")){
							EditModeUtility.RenameFileInList(fileType,oldPathName_abs,newPathName);
							
						}
						myDialog.setDialogStringInfo(null, null, getString(R.string.dialog_grant), null);
						myDialog.setDialogView(R.layout.edit_show_message);
						myDialog.setMsg(getResources().getString(R.string.dialog_change_success));
						myDialog.setDialogOnClickListenr(getFolderViewDialogListener(5,fliename, null), null);
						myDialog.showDialog(NORMAL);
						onBackPressed();
					}
				}
			};
			break;
		case 3:
			l = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popMenu.myDialog.dismiss();
					// Delete shows a progress dialog and sends the requests on a worker thread;
					// this handler, created on the UI thread, closes the dialog and reports 0 as
					// success, 1 as an ERROR result with its broken-file list, and 2 as
					// not-existed or Disable.
					final Dialog dialog_deleting = new Dialog(FolderView.this, R.style.My_Dialog);
					dialog_deleting.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog_deleting.setContentView(R.layout.progress_dialog1);
					((TextView) dialog_deleting.findViewById(R.id.message)).setText(getString(R.string.edit_deleteing));
					dialog_deleting.show();
					final Handler h = new Handler(){
						public void handleMessage(Message msg) {
							dialog_deleting.dismiss();
							switch (msg.what) {
							case 0:
								myDialog.setDialogStringInfo(null, null, getString(R.string.dialog_grant), null);
								myDialog.setDialogView(R.layout.edit_show_message);
								myDialog.setMsg(getResources().getString(R.string.dialog_delete_success));
								myDialog.setDialogOnClickListenr(getFolderViewDialogListener(5,fliename, null), null);
								myDialog.showDialog(NORMAL);
								onBackPressed();
								break;		
							case 1:
								Bundle b = msg.getData();
								if(b==null)break;

								ArrayList<String> failList = b.getStringArrayList("mBrokenFileList");
								
								// The failed names are listed one per line, at most two, then
								// "......"; e.g. three failures show the first two.
								String msg_show=getResources().getString(R.string.edit_operate_fail)+":";
							    
								// show at most two failed files
								for(int i=0; i<failList.size(); i++){
									if(i<2)msg_show+=((failList.get(i))+"\n");
									else
									{  
										msg_show+="......";
										break;
									}
								}
								myDialog.setDialogStringInfo(null, null, getString(R.string.dialog_grant), null);
								myDialog.setDialogView(R.layout.edit_show_message);
								myDialog.setMsg(msg_show);
								myDialog.setDialogOnClickListenr(getFolderViewDialogListener(5,fliename, null), null);
								myDialog.showDialog(NORMAL);
								break;
								
							case 2:
								myDialog.setDialogStringInfo(null, null, getString(R.string.dialog_grant), null);
								myDialog.setDialogView(R.layout.edit_show_message);
								myDialog.setMsg(getResources().getString(R.string.edit_operate_fail));
								myDialog.setDialogOnClickListenr(getFolderViewDialogListener(5,fliename, null), null);
								myDialog.showDialog(NORMAL);
								break;
							default:
								break;
							}
						}
					};
					new Thread(new Runnable() {
						public void run() { 
							ArrayList<String> mListItems = new ArrayList<String>();
							// Selected rows are the positions present in CollectionAdapter.state;
							// their names, not full paths, are collected.
							for (int i = 0; i < items.size(); i++) {
								if (CollectionAdapter.state.get(i)!=null){
									mListItems.add(items.get(i));
								}
							} 
							List<String> music_filePaths = new ArrayList<String>();
							List<String> video_filePaths= new ArrayList<String>();
							List<String> image_filePaths = new ArrayList<String>();
							List<String> document_filePaths = new ArrayList<String>();
							int valueSize = mListItems.size();
							// files are deleted in pages of 50
							int totalPageCount = (valueSize-1)/50;
							String typePath;
							boolean isFileExist=true;
							for(int p=0; p<totalPageCount+1;p++) {
								int totalCount;
								if(p<totalPageCount)
									totalCount=p*50+50;
								else
									totalCount=mListItems.size()-(totalPageCount-p)*50;
							/*Request data*/
								StringBuilder Str_buf=new StringBuilder(); 
								Str_buf.append("[");
								for(int i=50*p; i<totalCount;i++){
									if(DEBUG)Log.e("byte", ""+mListItems.get(i).getBytes().length);
									typePath="\""+jsonEscape(mListItems.get(i))+"\",";
									Str_buf.append(typePath);
								
								}Str_buf.append("]");
								if (modeType==SEARCH_EDIT_MODE){
									// Both modes send the same request against currentPath, and
									// the array holds names relative to it.
									runTransferAgent("DeleteFileByName", currentPath, Str_buf.toString());
								 }else{
									 runTransferAgent("DeleteFileByName", currentPath, Str_buf.toString());
								 }
								music_filePaths.clear();
								video_filePaths.clear();
								image_filePaths.clear();
								document_filePaths.clear();
								
								// Names not reported in mBrokenFileList are sorted by TypeUtil
								// into the four type lists so their entries can be removed below;
								// other types are skipped.
								for(int i=50*p; i<totalCount; i++){ //verifier the  paths 
									typePath=mListItems.get(i);
									if(!TransferAgent.mBrokenFileList.contains(typePath)){
										if(DEBUG)Log.e("byte", ""+typePath.getBytes().length); 
										String type=TypeUtil.designFileTypeByFilePath(typePath);
										
										if(type.equals("MUSIC")){
											music_filePaths.add(typePath);
										} else if(type.equals("VIDEO")){
											video_filePaths.add(typePath);
										} else if(type.equals("PICTURE")){
											image_filePaths.add(typePath);
										} else if(type.equals("DOCUMENT")){
											document_filePaths.add(typePath);
										}
									}
								}
								
								// Each mode test is paired with its opposite, so only the result
								// string decides the branch. ERROR still removes this page's
								// non-broken files from the type lists, reports failure and stops
								// before any later page.
								if ((modeType==SEARCH_EDIT_MODE&&(TransferAgent.mDeleteFileByNameResult.equals("ERROR")))||(modeType!=SEARCH_EDIT_MODE&&(TransferAgent.mDeleteFileByNameResult.equals("ERROR")))){
									Message msgv = new Message(); //failed
									msgv.what = 1;
									Bundle b = new Bundle();
									b.putStringArrayList("mBrokenFileList", TransferAgent.mBrokenFileList);
									msgv.setData(b);
									
									
									if (modeType==SEARCH_EDIT_MODE){//Edit List Database
										deleteFilelist("MUSIC",music_filePaths,currentPath);
										deleteFilelist("VIDEO",video_filePaths,currentPath);
										deleteFilelist("PICTURE",image_filePaths,currentPath);
										deleteFilelist("DOCUMENT",document_filePaths,currentPath);
									 }else{	
										 deleteFilelist("MUSIC",music_filePaths,currentPath);
										 deleteFilelist("VIDEO",video_filePaths, currentPath);
										 deleteFilelist("PICTURE",image_filePaths, currentPath);
										 deleteFilelist("DOCUMENT",document_filePaths,currentPath);
									 }
									
									h.sendMessage(msgv);			 									
									isFileExist=false;
									break;
								}else if ((modeType==SEARCH_EDIT_MODE&&(TransferAgent.mDeleteFileByNameResult.equals("ERROR_FILE_NOT_EXISTED")))||(modeType!=SEARCH_EDIT_MODE&&(TransferAgent.mDeleteFileByNameResult.equals("ERROR_FILE_NOT_EXISTED")))){
									if(DEBUG)Log.e("ERROR_FILE_NOT_EXISTED","ERROR_FILE_NOT_EXISTED");
									Message msg = new Message(); //failed
									msg.what = 2;
									h.sendMessage(msg);
									isFileExist=false;
									break;
								}else if ((modeType==SEARCH_EDIT_MODE&&(TransferAgent.mDeleteFileByNameResult.equals("Disable")))||(modeType!=SEARCH_EDIT_MODE&&(TransferAgent.mDeleteFileByNameResult.equals("Disable")))){	
									Message msg = new Message(); //failed
									msg.what = 2;
									h.sendMessage(msg);
									isFileExist=false;
									break;
								}else{
									// Any other result counts as success for this page.
									if(modeType==SEARCH_EDIT_MODE){ //Edit List Database
										deleteFilelist("MUSIC",music_filePaths,currentPath);									
										deleteFilelist("VIDEO",video_filePaths, currentPath);
										deleteFilelist("PICTURE",image_filePaths, currentPath);
										deleteFilelist("DOCUMENT",document_filePaths, currentPath);
									
									}else{	
										deleteFilelist("MUSIC",music_filePaths,currentPath);
										deleteFilelist("VIDEO",video_filePaths, currentPath);
										deleteFilelist("PICTURE",image_filePaths, currentPath);
										deleteFilelist("DOCUMENT",document_filePaths,currentPath);
									}
								}
									
							}
							// Success is posted only when no page stopped the loop.
							if (isFileExist==true) {  //true
								Message msg = new Message();
								msg.what = 0;
								h.sendMessage(msg);
							} 
							
						}
					}).start();// thread_send start						
				}
			};
			break;
		case 4:
			l = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Overwrite deletes the existing target named newFileName in the entry's
					// folder, then renames fliename to it, updating the type lists for both steps.
					// The folder is filepath minus the name, e.g. "/p/a/old.txt" minus "old.txt"
					// gives "/p/a/".
					String delFilePaths;
					delFilePaths = "\""+ jsonEscape(newFileName) + "\"," ;
					String folderPath1=filepath.substring(0,filepath.length()-fliename.length());
					runTransferAgent("DeleteFileByName", folderPath1, "["+delFilePaths+"]");
					String fliePath=folderPath1+newFileName;
					// The type comes from fliename, so the deleted target is removed from the list
					// for the old name's type.
					String fileType = TypeUtil.designFileTypeByFilePath(fliename);
					if(!fileType.equals("")){
						EditModeUtility.DeleteFileFromList(fileType , "[\""+ jsonEscape(fliePath) +"\"]"); //Edit List Database
					}
					runTransferAgent("EditFilenameByName", folderPath1, fliename);
					String oldfliePath=folderPath1+fliename;
					
					if(!fileType.equals("")){
						EditModeUtility.RenameFileInList(fileType, oldfliePath, fliePath);//Edit List Database
					}
					// getFileDir redraws from the last fetched listing; the success message's OK
					// (case 5) then refetches.
					getFileDir(currentPath);
					myDialog.dismiss();
					myDialog.setDialogStringInfo(null, null, getString(R.string.dialog_grant), null);
					myDialog.setDialogView(R.layout.edit_show_message);
					myDialog.setMsg(getResources().getString(R.string.dialog_change_success));
					myDialog.setDialogOnClickListenr(getFolderViewDialogListener(5,fliename, null), null);
					myDialog.showDialog(NORMAL);
					onBackPressed();
				}
			};
			break;
		case 5:
			l = new View.OnClickListener() {
				public void onClick(View v) {
					// Refetch, then rebuild, so the list shows the folder after a rename or
					// delete.
					runTransferAgent("GetFileListUnderFolder", currentPath, null);
					getFileDir(currentPath);
					myDialog.dismiss();
				}
			};	
			break;
		 
		}
		return l;
	}
	
	
	/**
	 * Opens a file by its full path with a viewer chosen by its extension.
	 * @param currentPath full path of the file
	 */
	public void downloadFilebyPath(String currentPath) {
		// The type is decided from the lowercased last path segment while the path is passed
		// unchanged; documents are checked first, and anything unmatched opens as a document.
		Document_OpenFile doc_openfile = new Document_OpenFile(FolderView.this);
		String[] dir = currentPath.split("/");
		String filename = dir[dir.length-1].toLowerCase();
			if (TypeUtil.isDocTypeByFilenameExtension(filename)) {
				doc_openfile.openDoc(currentPath, 0);
			} else if (TypeUtil.isMusicTypeByFilenameExtension(filename)) {
				doc_openfile.openMusic(currentPath);
			} else if (TypeUtil.isVideoTypeByFilenameExtension(filename)) {
				doc_openfile.openVideo(currentPath);
			}else if (TypeUtil.isImageTypeByFilenameExtension(filename)) {
				doc_openfile.openPhoto(currentPath);
			}else {
				doc_openfile.openDoc(currentPath, 0);
			}
	}

	/**
	 * Opens a file of the current folder with a viewer chosen by its extension.
	 * @param fliename name of the file in the current folder
	 * @param indexPaths position of the file in the music play list
	 * @param indexPathv position of the file in the video play list
	 */
	private void downloadFile(String fliename,int indexPaths, int indexPathv) {
		// The extension tests use a lowercased copy while the path keeps the original case.
		Document_OpenFile doc_openfile = new Document_OpenFile(FolderView.this);
		String fliename1 = fliename.toLowerCase();
		
		// With music_open set, music and video open from the play lists built in onItemClick at
		// the tapped entry's index; otherwise each file opens by path alone.
		if(Config.music_open){  // music and video are played from the play lists
		if (TypeUtil.isDocTypeByFilenameExtension(fliename1)) {
			doc_openfile.openDoc(currentPath + fliename, 0);
		} else if (TypeUtil.isOfflineMusic(fliename1)) {
			doc_openfile.openMusic("online",Music_play_list,indexPaths);
		} else if (TypeUtil.isOfflineVideo(fliename1)) {
			doc_openfile.openVideo("online",Video_play_list,indexPathv);
		}else if (TypeUtil.isImageTypeByFilenameExtension(fliename1)) {
			doc_openfile.openPhoto(currentPath + fliename);
		}else {
			doc_openfile.openDoc(currentPath + fliename, 0);
		}
			
		}else{
			if (TypeUtil.isDocTypeByFilenameExtension(fliename1)) {
				doc_openfile.openDoc(currentPath + fliename, 0);
			} else if (TypeUtil.isMusicTypeByFilenameExtension(fliename1)) {
				doc_openfile.openMusic(currentPath + fliename);
			} else if (TypeUtil.isVideoTypeByFilenameExtension(fliename1)) {
				doc_openfile.openVideo(currentPath + fliename);
			}else if (TypeUtil.isImageTypeByFilenameExtension(fliename1)) {
				doc_openfile.openPhoto(currentPath + fliename);
			}else {
				doc_openfile.openDoc(currentPath + fliename, 0);
			}
				
			}
		}
	
	// Queues one download per name and starts Status_service once after all are added. Each URL is
	// Config.downloadIP plus the URL-encoded path without its leading "/", e.g. currentPath
	// "/p/music/" and "a.mp3" encode "p/music/a.mp3". The same map goes into
	// Status_service.threadIDs and the three StatusActivity lists, starting at currentFileSize 0
	// of totalFileSize 1000 with type DOWNLOAD_TYPE.
	public void multiDownloadFile(ArrayList<String> filename )
    {
		StatusActivity.running_status.size();
		Intent Downloadser = new Intent(FolderView.this, Status_service.class); 
		ArrayList<String> filepath = new ArrayList<String>();
		
		for (int n = 0 ; n < filename.size() ; n++)
		{
			filepath.add(currentPath + filename.get(n));
			String download_link = currentPath + filename.get(n);
			String[] DownloadFile_name =  String.valueOf(download_link).split("/");
			String downloadAPI_Filename = DownloadFile_name[DownloadFile_name.length-1];
			download_link = download_link.substring(1,download_link.length()-downloadAPI_Filename.length());
	        String downloadlink = Config.downloadIP + Utilities.UrlEnCode(download_link + downloadAPI_Filename);
	        Map<String,Object> Thread_state =  new HashMap<String,Object>();
	        Thread_state.put("filename", downloadAPI_Filename);
	        Thread_state.put("downloadPath", downloadlink);
	        Thread_state.put("totalFileSize",1000);
	        Thread_state.put("currentFileSize",0);
	        Thread_state.put("type",StatusThread.DOWNLOAD_TYPE);
	        Status_service.threadIDs.add(Thread_state);
	        StatusActivity.running_status.add(Thread_state);
	        StatusActivity.running_status_show.add(Thread_state);
	        StatusActivity.running_status_type.add(String.valueOf("0"));
		}
		startService(Downloadser);
    } 
	
	
	// Not encoded: downloadIP followed directly by currentPath and the name, e.g.
	// "/p/music/a.mp3".
	public String getSharePath(String filename) {
		return  Config.downloadIP+currentPath + filename;
	}
	
	
	
	// Handles the change-to-type button and the search icon; other ids do nothing.
	public void onClick(View v) {// change
		switch (v.getId()) {
		
		case R.id.doc_btn_change_to_type:
			// Hides the keyboard, swaps to DocumentActivity inside StorageGroup and closes any
			// open pop menu.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);	
			View view = StorageGroup.group.getLocalActivityManager().startActivity("CitiesActivity",
							new Intent(this, DocumentActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
					StorageGroup.group.replaceView(view);
					if (popMenu.getPop() != null && popMenu.getPop().isShowing()){
						popMenu.dismiss();
					}		
			break;
		case R.id.search:   //search
			// The mode switches to SEARCH_MODE even when the query is blank and nothing else
			// happens.
			modeType = SEARCH_MODE; 
			String str = searchEditText.getText().toString().toLowerCase();
			if(str.trim().equals(""))break;
			if(popMenu!=null)popMenu.dismiss();
			beforePath = currentPath;
			// Search refetches the current folder and filters it locally with a case-insensitive
			// substring match; subfolders are not searched. On OK currentPath is pushed onto
			// parentPath.
			runTransferAgent("GetFileListUnderFolder", currentPath, null);
			if(folderListResult.equals("OK")){
				parentPath.add(beforePath);
				fileItems.clear();
				fileSize.clear();
				folderItems.clear();
				items.clear();
				//Get data
				fileItems = (List<String>) TransferAgent.mFileNameList.clone();
				fileSize = (List<String>) TransferAgent.mFileSizeList.clone();
				folderItems = (List<String>) TransferAgent.mFolderList.clone();
				fileItems_temp.clear();
				fileSize_temp.clear();
				folderItems_temp.clear();
				
				// Example: the query "rep" keeps "Report.pdf" and "reports" but not "draft.doc"; a
				// kept file takes its size from the same index.
				for(int i =0;i < folderItems.size();i++){   //folder search
					if(folderItems.get(i).toLowerCase().contains(str)){
						folderItems_temp.add(folderItems.get(i).toString());
					}
				}
				
				for(int i =0;i < fileItems.size();i++){  //file search
					if(fileItems.get(i).toLowerCase().contains(str)){
						fileItems_temp.add(fileItems.get(i));
						fileSize_temp.add(fileSize.get(i));
					}
				}
				
				if(folderItems_temp.size()!=0||fileItems_temp.size()!=0){
					fileItems.clear();  //for clear the list
					fileSize.clear();
					folderItems.clear();
					// The temp lists now serve as the live lists, and items is refilled folders
					// first.
					folderItems = folderItems_temp;
					fileItems = fileItems_temp;
					fileSize = fileSize_temp;
					items.addAll(folderItems);
					items.addAll(fileItems);
					listView.setAdapter(new CollectionAdapter(FolderView.this, folderItems, fileItems,fileSize, 1, popMenu));
					listView.setOnItemClickListener(this);
				} else{ 					
					myDialog.setDialogStringInfo(null, null, "ok", null);
					myDialog.setDialogView(R.layout.edit_show_message);
					((TextView)myDialog.getDialog().findViewById(R.id.message)).setText(R.string.dialog_search_file_not_find);
					myDialog.showDialog(NORMAL);
					onBackPressed();
				}
			}else{
				currentPath = beforePath;
					
			}		
			break;
		}
	}
	/**
	 * itemOnclick deal
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Before acting, the music and video play lists are rebuilt from the current items and the
		// tapped entry's index is recorded. Example: items "a.mp3", "b.txt", "c.mp3" and a tap on
		// "c.mp3" give p = 1. For a tap on a non-music entry, p holds the index of the last music
		// entry before it, or -1 if there is none.
		String fileName = items.get(position).toString();
		
		int p=0,v=0; //music&video play number 
		
		/*check music data and music play number*/
		Music_ArrayList.clear();
		Music_play_list=null;
		
		for (int i = 0; i < items.size(); i++) {
			String f_name = items.get(i).toString();			
			if(TypeUtil.isOfflineMusic(f_name)){
				Music_ArrayList.add(currentPath +items.get(i).toString());
			}
			String f_name_check=f_name;
			if(f_name_check.equals(fileName)){
				p=Music_ArrayList.size()-1;
			}
		}
		Music_play_list=Music_ArrayList.toArray(new String[Music_ArrayList.size()]);
		
		
		/*check video data and video play number*/
		Video_ArrayList.clear();
		Video_play_list=null;

		for (int i = 0; i < items.size(); i++) {
			String f_name = items.get(i).toString();			
			if(TypeUtil.isOfflineVideo(f_name)){
				Video_ArrayList.add(currentPath +items.get(i).toString());
			}
			String f_name_check=f_name;
			if(f_name_check.equals(fileName)){
				v=Video_ArrayList.size()-1;
			}
		}
		Video_play_list=Video_ArrayList.toArray(new String[Video_ArrayList.size()]);
		
		
		// A folder row is entered only if its listing returns OK, which pushes the old path;
		// otherwise currentPath is restored.
		if (position < folderItems.size()  ) {   //the "folder"  interface
			CollectionAdapter.state.clear();
			select(false);
			
			if (popMenu != null)
				popMenu.dismiss();
			beforePath = currentPath;
			currentPath = currentPath + folderItems.get(position).toString() + "/";
			runTransferAgent("GetFileListUnderFolder", currentPath, null);
			if(folderListResult.equals("OK")){
				parentPath.add(beforePath);
				getFileDir(currentPath);
			}else{
				currentPath = beforePath;				
			}
		} else {			//the  "File"    interface
			// The file index is the position minus the folder count, e.g. position 5 with 2
			// folders is fileItems index 3.
			String fliename = fileItems.get(position-folderItems.size());
			if(modeType == NORMAL_MODE ) {
				if(DEBUG)Log.e("filedown",fliename);
				downloadFile(fliename,p,v);// Download file
			}else if(modeType==SEARCH_MODE){
				if(DEBUG)Log.e("searchfiledown",fliename);
				downloadFile(fliename,p,v); //  search  
			} else if (modeType == EDIT_MODE || modeType == SEARCH_EDIT_MODE) {
				// In edit modes a tap sets the row's checkbox to the opposite of whether
				// CollectionAdapter.state holds the position.
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.select);
				if(CollectionAdapter.state.get(position)==null){ 
					checkBox.setChecked(true);				
				}else{ 
					checkBox.setChecked(false);
				}
						
			}
				listView.invalidateViews();		
		}
		
	}
	
	
	/*category various kinds of operation of send functions*/
	private void runTransferAgent(String actionCmd,String file_path,String file_name ){
		// Builds each request body as JSON text by concatenation, escaping string values with
		// jsonEscape, sends it to Config.apiIP and calls waitToResponse before returning. Only
		// GetFileListUnderFolder copies a result, into folderListResult; the other requests leave
		// their results in TransferAgent fields.
		if( actionCmd.equals("GetFileListUnderFolder")){
			// Cleared before sending so that folderListResult reflects only this request.
			TransferAgent.mGetFileListUnderFolderResult = "";
			TransferAgent.sendRequest(Config.apiIP,
				"GetFileListUnderFolder",
				"{\n  \"CurrentFolderPath\" : \""+jsonEscape(file_path)+"\" \n}");
			TransferAgent.waitToResponse();
			folderListResult = TransferAgent.mGetFileListUnderFolderResult;
		}else if( actionCmd.equals("EditFilenameByName")){
			// NewName comes from the newFileName field, not a parameter, so the field must be set
			// before this call.
			TransferAgent.sendRequest(Config.apiIP,
					"EditFilenameByName",
					"{\n  \"OldName\" : \""+jsonEscape(file_name)+"\", \"NewName\" : \""+jsonEscape(newFileName)+"\", \"Folder\" : \""+jsonEscape(file_path)+"\" \n}");
			TransferAgent.waitToResponse();
		}else if( actionCmd.equals("DeleteFileByName")){
			// file_name is an already formatted JSON array of names
			TransferAgent.sendRequest(Config.apiIP,
					"DeleteFileByName",
					"{\n  \"Filename\" : "+ file_name +",  \"Folder\" : \""+jsonEscape(file_path)+"\" \n}");
			TransferAgent.waitToResponse();
		}
	}
	
	/*escapes a value for use inside a JSON string literal*/
	private static String jsonEscape(String s) {
		if (s == null)
			return String.valueOf(s);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/*category return function*/
	private void backToParentFile(){
		// Peeks at the top of parentPath, fetches it, and only on OK shows it and pops the entry,
		// so a failed fetch leaves both the stack and the view unchanged.
		beforePath = parentPath.get(parentPath.size()-1);
		runTransferAgent("GetFileListUnderFolder", beforePath, null);
		if(folderListResult.equals("OK")){
			getFileDir(beforePath);
			parentPath.remove(parentPath.size()-1);
		}
	}
	
	
	/**
	 * searchFile onItemSearhClick
	 */
	public void search() {
		
		// Looks the search views up again and wires them: the icon runs the search branch of
		// onClick, and tapping or focusing the field closes an open pop menu and returns to
		// NORMAL_MODE.
		searchEditText = (EditText) findViewById(R.id.editText1);
		searchImageView = (ImageView) findViewById(R.id.search);
		searchImageView.setClickable(true);
		searchEditText.setFocusable(true);
		searchImageView.setOnClickListener(this);
		searchEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popMenu.getPop() != null && popMenu.getPop().isShowing()){
					popMenu.dismiss();
					modeType = NORMAL_MODE;
					listView.invalidateViews();
				}
			}
			
		});
		
		searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus && popMenu.getPop() != null && popMenu.getPop().isShowing()){
					popMenu.dismiss();
					modeType = NORMAL_MODE;
					listView.invalidateViews();
			}
			}
		});
		
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
				searchImageView.performClick();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);		
					imm.hideSoftInputFromWindow(searchImageView.getWindowToken(),0);	
					return true;
			    }
			return false;
			}
		});
	
	}
	
	
	
	/*category search button display and menu button display */
	public static void select(Boolean search){
		
		// true shows the select-all button in place of refresh, as the edit modes need; false
		// restores refresh and resets select_mode and its icon.
		if(search==true){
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
	 * SelectAll_Or_No buttom Fp
	 */
	public static void select_s(Boolean s){
		// Sets only the select-all icon and select_mode, without changing visibility or
		// selections.
		if(s){
			btnSelect.setBackgroundResource(R.drawable.head_selectnull);
			select_mode = true;
			}else{
			btnSelect.setBackgroundResource(R.drawable.head_selectall);
				select_mode = false;
			}
	}
	
	
	/*category Menu FP*/
	public void gomenu() {
		
		// Toggles the pop menu. Closing clears the selection and turns EDIT_MODE into NORMAL_MODE
		// or any other mode into SEARCH_MODE. Opening passes the current items and path to
		// showPopMenu and turns NORMAL_MODE into EDIT_MODE or any other mode into
		// SEARCH_EDIT_MODE. When getPop() returns null the menu is opened the same way.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);	
		if (popMenu.getPop() != null) {
			if(popMenu.getPop().isShowing()){
				CollectionAdapter.state.clear();
				select_bar.setVisibility(View.GONE);
				search_bar.setVisibility(View.VISIBLE);
				popMenu.dismiss();
				if(modeType==EDIT_MODE){
					modeType = NORMAL_MODE;
					select(false);
				}else{
					modeType = SEARCH_MODE;
					select(false);
				}
				listView.invalidateViews();
			}else{
				popMenu.showPopMenu(new File(currentPath + "/"),(ArrayList<String>)items, null,currentPath,PopMenu.FOLDER_VIEW);
				if(modeType==NORMAL_MODE){
					modeType = EDIT_MODE;
					select(true);
					}else{
						modeType = SEARCH_EDIT_MODE;
						select(true);
					}
				listView.invalidateViews();
							
			}
		}else{
			popMenu.showPopMenu(new File(currentPath + "/"),(ArrayList<String>)items, null,currentPath,PopMenu.FOLDER_VIEW);
			if(modeType==NORMAL_MODE){
				modeType = EDIT_MODE;
				select(true);
	
			}else{
				modeType = SEARCH_EDIT_MODE;
				select(true);
			}
			listView.invalidateViews();
			}		

}
	
}

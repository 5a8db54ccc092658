/*
 * A worker thread that handles the transfer entry at a fixed index of
 * StatusActivity.running_status. It starts that entry's download or upload, loops until its
 * currentFileSize equals totalFileSize, and then posts a message to a main-thread handler. The
 * handler moves the entry into history and notifies EditModeUtility.waitForUpdatePositionLock, on
 * which the worker has been waiting. Because removal shifts the next entry into the same index,
 * the worker then picks that entry up and repeats. It stops once Status_service.threadIDs is empty
 * or the index runs past the list. Static helpers send file-name searches through TransferAgent
 * and fetch per-type file lists over HTTP to refresh DocumentActivity's cached arrays.
 */
package com.lorsara.Utilities;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lorsara.cloud.DocumentActivity;
import com.lorsara.cloud.Polling_service;
import com.lorsara.cloud.StatusActivity;
import com.lorsara.cloud.Status_service;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class StatusThread extends Thread {

	String downloadPath ;
	public String file ; 
	ArrayList<String> filePaths ;
	/**
	 * This index into running_status stays fixed while the entries under it change as finished
	 * ones are removed.
	 */
	public int position = 0;
	private int startId;
	/**
	 * The run loop keeps going while this is true; close() and the stop paths in run clear it.
	 */
	public boolean flag = true;
	public static final int DOWNLOAD_TYPE = 0 ;
	public static final int UPLOAD_TYPE = 1 ;
	public static boolean waitForUpdatePosition = false;
	public int type;
	String saveName;
	/**
	 * When set, the completion check is skipped and the current entry goes straight to the finish
	 * step; run resets it after each finish.
	 */
	public boolean removeFlag= false;
	public boolean OK = false;
	public HttpPost post = null;
	Looper looper = Looper.getMainLooper();
	/**
	 * A snapshot of the entry the worker is handling. The handler compares it by identity to the
	 * entry now at position, so it removes only that entry.
	 */
	Map<String , Object> item ;
	/**
	 * Bound to the main looper, so adapter refreshes and list edits run on the UI thread, one
	 * message at a time.
	 */
	Handler handler2 = new Handler(looper) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// What 0 does: it only refreshes the status adapter when one exists.
			case 0:
				if (StatusActivity.status_Adapter != null) {
					StatusActivity.status_Adapter.notifyDataSetChanged();
				}
				break;
			case 1:
				// The worker holds this lock until its wait() releases it. This handler therefore
				// cannot notify before the worker is waiting, and no wake-up is lost.
				synchronized (EditModeUtility.waitForUpdatePositionLock) {
					Map<String , Object> theCurrentItem = item;	
					if(StatusActivity.running_status.size()!=0&&(item!=null))
					{ 
						// This check acts only if the snapshot is still the very object at this
						// index; otherwise nothing is removed, but the worker is still notified
						// below.
						if(item == StatusActivity.running_status.get(position))
						{
							Status_service.threadIDs.remove(position);
						
						String filename = (String) StatusActivity.running_status.get(position).get("filename");
						String typeString = StatusActivity.running_status_type.get(position);
						// A failed upload goes to the front of history with type "3" and is saved
						// through saveFile. Every other entry is appended with its own type
						// string.
						if((((Integer)(StatusActivity.running_status.get(position)).get("type"))==StatusThread.UPLOAD_TYPE)&&!((Boolean)(StatusActivity.running_status.get(position).get("isUploadSuccess"))))
						{
							StatusActivity.history_status.add(0, filename);
							StatusActivity.history_status_type.add(0, "3");
							saveTheFileHistoryIfUploadFail(filename,"3");
						}
						else
						{
							StatusActivity.history_status.add(filename);
							StatusActivity.history_status_type.add(typeString);
							StatusActivity.saveTheFileHistoryAfterFinishStatus(filename, typeString);
						}

						
						// The entry is removed from the parallel lists at the same index, which
						// shifts the next entry into position for the worker.
						StatusActivity.running_status.remove(position);
						StatusActivity.running_status_type.remove(position);
						if(StatusActivity.running_status_show.size()!=0)
							StatusActivity.running_status_show.remove(position);

						
					}
				}
				


					// This call runs whether or not an entry was removed, so the waiting worker
					// always wakes.
					EditModeUtility.waitForUpdatePositionLock.notifyAll();
				}
				if(StatusActivity.isInStatusActivity){
					StatusActivity.status_Adapter.notifyDataSetChanged();
				}
				
				break;
			}
		}
		
	};
	
	public StatusThread ()
	{
		super();
		this.startId =this.startId;
		this.position=this.position;
		this.saveName = this.saveName;
		this.type = this.type;
	}
	/**
	 * The intent is not read. run takes filename and downloadPath from the running_status entry,
	 * not from these fields.
	 */
	public StatusThread(Intent intent, int startId, int position,String saveName,int type) {
		super();
		this.startId = startId;
		this.position = position;
		this.saveName = saveName;
		this.type = type;
	}
	public StatusThread(Intent intent, int startId, int position,String saveName,String downloadPath,int type) {
		super();
		this.startId = startId;
		this.position = position;
		this.saveName = saveName;
		this.downloadPath =downloadPath;
		this.type = type;
	}
	public void saveTheFileHistoryIfUploadFail(String name,String typeString)
	{
		StatusActivity.saveFile(name, typeString);
	}
	
	@Override
	public void run() {
		super.run();
		
		// The entry at position is read once to snapshot it and pick download or upload before the
		// first transfer starts.
		item = StatusActivity.running_status.get(position);	
        int theTaskType = ((Integer) StatusActivity.running_status.get(position).get("type"));
        if (theTaskType == DOWNLOAD_TYPE) {
            EditModeUtility.downloadFile2(StatusActivity.running_status.get(position).get("filename").toString(), 
                    StatusActivity.running_status.get(position).get("downloadPath").toString() ,this);
        } else {
			EditModeUtility.uploadAFile2(StatusActivity.running_status.get(position).get("filename").toString(), this);

        }
        // Each pass has three steps: wait for completion, have the handler finish the entry, then
        // start whatever entry now sits at position.
        while (flag) {
			if(StatusActivity.running_status.size()>position){
				try {
					
		         // The file sizes are compared with equals, so both must be the same boxed type to
		         // match. Until they match and no removal is requested, the loop spins with no
		         // sleep.
		         if((StatusActivity.running_status.size()!=0)&&!StatusActivity.running_status.get(position).get("currentFileSize").equals(StatusActivity.running_status.get(position).get("totalFileSize"))&&(!removeFlag))
		         {
					// For an upload flagged as successful, the total is copied into the current
					// size so the next pass sees it as complete.
					if (theTaskType==StatusThread.UPLOAD_TYPE&&(((Boolean) (StatusActivity.running_status.get(position).get("isUploadSuccess"))))) {
						StatusActivity.running_status
								.get(position)
								.put("currentFileSize",
										StatusActivity.running_status
												.get(position).get(
														"totalFileSize"));
					}
					continue;
		         }
		         // Sending and waiting inside the lock hands the lock to the handler only once
		         // wait() starts.
		         synchronized (EditModeUtility.waitForUpdatePositionLock) {
		        
					handler2.sendEmptyMessage(1);
					EditModeUtility.waitForUpdatePositionLock.wait();
		         }
				// An empty threadIDs ends the thread: the flag is cleared and Polling_service is
				// stopped. The continue then leaves the loop.
				if(Status_service.threadIDs.size() == 0){
					flag = false;
					// general_uploading is cleared here only when Config.debug is set.
					if(Config.debug){
						Config.general_uploading = false ;
						Log.i("Status_service","General_uploading = "+String.valueOf(Config.general_uploading));
					}
					Intent intent1 = new Intent(StatusActivity.Context, Polling_service.class);
			        StatusActivity.Context.stopService(intent1);
			        continue;
				}
				removeFlag = false;
				// After the finished entry is removed, this index holds the next entry, so the
				// snapshot and type are taken again.
				item = StatusActivity.running_status.get(position);	
				theTaskType = ((Integer) StatusActivity.running_status.get(position).get("type"));
			} catch (Exception e){
				Log.e("StatusThread", "The threads position are changing now");
				continue;
			}
			   try{
				if (theTaskType == StatusThread.DOWNLOAD_TYPE) {
					EditModeUtility
							.downloadFile2(
									StatusActivity.running_status.get(position)
											.get("filename").toString(),
									StatusActivity.running_status.get(position)
											.get("downloadPath").toString(),this);

				} else if (!Config.general_uploading) {

					// With general uploading off, an upload is not sent. It is marked complete by
					// copying the total size, so the next pass finishes it at once.
					StatusActivity.running_status.get(position).put(
							"currentFileSize",
							StatusActivity.running_status.get(position)
									.get("totalFileSize"));
				} else {

					EditModeUtility.uploadAFile2(
							StatusActivity.running_status.get(position).get("filename").toString(),this);

				}
			}catch (Exception e){
				Log.e("StatusThread", "The threads position are changing now");
			}
    		} else {
    			// Once the index is past the end of the list there is no entry left to handle, and
    			// the thread ends.
    			flag = false;
    		}
        }
	}

	/**
	 * The loop sees this at its next condition check; a thread blocked in wait() stays blocked
	 * until the handler notifies.
	 */
	public void close() {
		flag = false;
	}
	
	private static String rootPath;
	private static String usbPath;
	
	/**
	 * Static synchronized, so calls to these helpers queue on the class lock and don't overlap
	 * their requests.
	 */
	public synchronized static ArrayList<String> search(String filename)
	{
		usbPath=TransferAgent.mUsbPath.get(0);
		rootPath = "/" + usbPath+ "/"; 
		// The JSON body carries the first USB path and the raw file name.
		String FilePath = "{\n" + 
				"  \"UsbPath\" : \"" + usbPath+ "\",\n" + 
				" \"FileName\" : \"" + filename + "\" \n" + 
				"}";
		// This sends the request and blocks for the reply, then returns TransferAgent's shared
		// result list, which the next search replaces.
		TransferAgent.sendRequest(Config.apiIP,"SearchFileByName",FilePath);	
		TransferAgent.waitToResponse();
		return TransferAgent.mSearchedFiles;
	}
	private synchronized static void AddFileIntoFileList(String apath)
	{

		String fileType = null;
		new TypeUtil();
		// Checked in order: document, music, video, image. A music file also resets
		// Config.music_check to 0, and any other type returns without touching any list.
		if(TypeUtil.isDocumentTypeByFilenameExtension(apath)){
			fileType="DOCUMENT";
		}else if(TypeUtil.isMusicTypeByFilenameExtension(apath)){
			fileType="MUSIC";
			Config.music_check =0;
		}else if(TypeUtil.isVideoTypeByFilenameExtension(apath)){
			fileType="VIDEO";
		}else if(TypeUtil.isImageTypeByFilenameExtension(apath)){
			fileType="PICTURE";
		}else{
			return;
		}
		searchinlocallist(apath, fileType);
		
	}
	
	private synchronized static void searchinlocallist(String apath,String fileType)
	{
		Boolean issearch = false ;
		// The four branches are identical except for the type name and the cached array they use.
		if(fileType.equals("DOCUMENT")){
			// A cached list whose first entry is empty triggers a GetFileListByType request. If
			// that returns "ERROR", GenerateFileListByType is requested and the method returns
			// without adding the file.
			if((DocumentActivity.Doc_list != null) && (DocumentActivity.Doc_list[0].equals(""))){
				String FilePath = "{\n" + 
						"  \"UsbPath\" : \"/" + TransferAgent.mUsbPath.get(0)+ "\",\n" +
						"  \"FileType\" : \"DOCUMENT\" \n" +
						"}";
				TransferAgent.sendRequest(Config.apiIP,"GetFileListByType",FilePath);	
				TransferAgent.waitToResponse();	
				if(TransferAgent.mGetFileListByTypeResult.equals("ERROR")){
					FilePath = "{\n" + 
							"  \"UsbPath\" : \"/" + TransferAgent.mUsbPath.get(0)+ "\",\n" +
							"  \"FileType\" : \"DOCUMENT\" \n" +
							"}";
					TransferAgent.sendRequest(Config.apiIP, "GenerateFileListByType",FilePath);	
				    TransferAgent.waitToResponse();	
				    return ;
				}
			}
			// Only the last segment of each cached path is compared with apath. issearch becomes
			// true only when the final index is reached without a match. For example, with
			// ["/u/a.txt","/u/b.txt"], "c.txt" sets it at i = 1, while "a.txt" breaks at i = 0. An
			// empty array never sets it.
			for(int i=0;i<DocumentActivity.Doc_list.length;i++){
				String[] fileNamefile_arry_list_name=DocumentActivity.Doc_list[i].split("/");
				String fileNamefileName = fileNamefile_arry_list_name[fileNamefile_arry_list_name.length-1];
				if(apath.equals(fileNamefileName)){
					
					break ;
				}else if(i==DocumentActivity.Doc_list.length-1){
					issearch = true ;
				}
			}
		}else if(fileType.equals("MUSIC")){
			if((DocumentActivity.Music_list != null) && (DocumentActivity.Music_list[0].equals("")))
			{
				String FilePath = "{\n" + 
						"  \"UsbPath\" : \"/" + TransferAgent.mUsbPath.get(0)+ "\",\n" +
						"  \"FileType\" : \"MUSIC\" \n" +
						"}";
				TransferAgent.sendRequest(Config.apiIP,"GetFileListByType",FilePath);	
				TransferAgent.waitToResponse();		
				if(TransferAgent.mGetFileListByTypeResult.equals("ERROR")){
					FilePath = "{\n" + 
							"  \"UsbPath\" : \"/" + TransferAgent.mUsbPath.get(0)+ "\",\n" +
							"  \"FileType\" : \"MUSIC\" \n" +
							"}";
					TransferAgent.sendRequest(Config.apiIP, "GenerateFileListByType",FilePath);	
				    TransferAgent.waitToResponse();
				    return ;
				}
			}
			for(int i=0;i<DocumentActivity.Music_list.length;i++){
				String[] fileNamefile_arry_list_name=DocumentActivity.Music_list[i].split("/");
				String fileNamefileName = fileNamefile_arry_list_name[fileNamefile_arry_list_name.length-1];
				if(apath.equals(fileNamefileName)){
					break ;
				}else if(i==DocumentActivity.Music_list.length-1){
					issearch = true ;
				}
			}
		}else if(fileType.equals("VIDEO")){
			if((DocumentActivity.Video_list != null)  && (DocumentActivity.Video_list[0].equals(""))){
				String FilePath = "{\n" + 
						"  \"UsbPath\" : \"/" + TransferAgent.mUsbPath.get(0)+ "\",\n" +
						"  \"FileType\" : \"VIDEO\" \n" +
						"}";
				TransferAgent.sendRequest(Config.apiIP,"GetFileListByType",FilePath);	
				TransferAgent.waitToResponse();
				if(TransferAgent.mGetFileListByTypeResult.equals("ERROR")){
					FilePath = "{\n" + 
							"  \"UsbPath\" : \"/" + TransferAgent.mUsbPath.get(0)+ "\",\n" +
							"  \"FileType\" : \"VIDEO\" \n" +
							"}";
					TransferAgent.sendRequest(Config.apiIP, "GenerateFileListByType",FilePath);	
				    TransferAgent.waitToResponse();
				    return ;
				}
			}

			for(int i=0;i<DocumentActivity.Video_list.length;i++){
				String[] fileNamefile_arry_list_name=DocumentActivity.Video_list[i].split("/");
				String fileNamefileName = fileNamefile_arry_list_name[fileNamefile_arry_list_name.length-1];
				if(apath.equals(fileNamefileName)){
					break ;
				}else if(i==DocumentActivity.Video_list.length-1){
					issearch = true ;
				}
			}
		}else if(fileType.equals("PICTURE")){
			if((DocumentActivity.Photo_list != null)  && (DocumentActivity.Photo_list[0].equals(""))){
				String FilePath = "{\n" + 
						"  \"UsbPath\" : \"/" + TransferAgent.mUsbPath.get(0)+ "\",\n" +
						"  \"FileType\" : \"PICTURE\" \n" +
						"}";
				TransferAgent.sendRequest(Config.apiIP,"GetFileListByType",FilePath);	
				TransferAgent.waitToResponse();				
				if(TransferAgent.mGetFileListByTypeResult.equals("ERROR")){
					FilePath = "{\n" + 
							"  \"UsbPath\" : \"/" + TransferAgent.mUsbPath.get(0)+ "\",\n" +
							"  \"FileType\" : \"PICTURE\" \n" +
							"}";
					TransferAgent.sendRequest(Config.apiIP, "GenerateFileListByType",FilePath);	
				    TransferAgent.waitToResponse();
				    return ;
				}
			}
			for(int i=0;i<DocumentActivity.Photo_list.length;i++){
				String[] fileNamefile_arry_list_name=DocumentActivity.Photo_list[i].split("/");
				String fileNamefileName = fileNamefile_arry_list_name[fileNamefile_arry_list_name.length-1];
				if(apath.equals(fileNamefileName)){
					break ;
				}else if(i==DocumentActivity.Photo_list.length-1){
					issearch = true ;
				}
			}
		}

		if(issearch){
			// The new file's path is built as the USB root plus apath.
			String str = "/" + TransferAgent.mUsbPath.get(0) + "/" + apath ;
			EditModeUtility.AddFileIntoList(fileType,str);
			String typeText = getFileTypeText(fileType);
			// A null list text, from a failed fetch or no USB path, leaves the cached array as it
			// was.
			if(typeText == null){
				return ;
			}
			// The cached array is replaced with the fetched list split on newlines.
			if(fileType.equals("DOCUMENT")){
				DocumentActivity.Doc_list = typeText.split("\n");
			}else if(fileType.equals("MUSIC")){
				DocumentActivity.Music_list = typeText.split("\n");
			}else if(fileType.equals("VIDEO")){
				DocumentActivity.Video_list = typeText.split("\n");
			}else if(fileType.equals("PICTURE")){
				DocumentActivity.Photo_list = typeText.split("\n");
			}
			
		}
	}
	    /**
	     * Returns null, without a request, when no USB path is known. It also returns null if the
	     * request fails or the body cannot be read.
	     */
	    public static String getFileTypeText(String fileType){
			String list = null ;
			if(!TransferAgent.mUsbPath.isEmpty()){
				HttpClient httpclient =  new DefaultHttpClient();
				// The list file lives under the USB path's config folder and is named from the
				// lowercase type plus "_list", so DOCUMENT gives document_list.
				String url = Config.downloadIP + TransferAgent.mUsbPath.get(0) + "/.Fujitsu_config/" + fileType.toLowerCase() +"_list";
				final HttpPost downloadFile = new HttpPost(url);
				HttpResponse response = null;
				try {
					response = httpclient.execute(downloadFile);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					httpclient.getConnectionManager().shutdown();
					return list ;
				} catch (IOException e) {
					e.printStackTrace();
					httpclient.getConnectionManager().shutdown();
					return list ;
				}
				HttpEntity entity = response.getEntity();
				try {
					list = EntityUtils.toString(entity) ;
					// ISO-8859-1 maps each byte to one char, so re-encoding with it recovers the
					// raw bytes, which are then decoded as UTF-8.
					list = new String(list.getBytes("ISO-8859-1"),"UTF-8");
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// The connection manager is shut down whether or not the body was read.
						httpclient.getConnectionManager().shutdown();
					}
			}
			return list ;
	    }
	    	
	    
	    
}

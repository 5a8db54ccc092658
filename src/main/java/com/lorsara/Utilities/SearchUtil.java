/*
 * Filters file paths by a lowercase substring of each file's base name, meaning the last path
 * segment without its final extension. It returns the matching paths and records their indices in
 * the shared static music_id_list. dataPathSplit must run first to build stringsForSearch in the
 * same order as the path list, and the matcher then reads it by index. The class also opens a file
 * with a handler picked by extension, and lists the entries of a directory whose names contain a
 * substring.
 */
package com.lorsara.Utilities;

import android.content.Context;
import android.graphics.Bitmap;

import com.lorsara.cloud.Document_OpenFile;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchUtil {
	String filesForSearch;
	ArrayList<String> stringsForSearch;
	String[] musicOrPhotoFileList;
	String searchString;
	/**
	 * This list is static, so every instance shares it, and each search clears it before
	 * refilling.
	 */
	public static ArrayList<Integer> music_id_list=new ArrayList<Integer>();
	public List<Map<String, Object>> findItems;
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> photoItems = new ArrayList<Map<String, Object>>();
	Document_OpenFile document_OpenFile;
	
	ArrayList<Bitmap> redown_pic = new ArrayList<Bitmap>();
	String[] real_pic;
	/**
	 * The search fields stay unset here, so only OpenFile and searchFileInCollection, which don't
	 * read them, fit this constructor.
	 */
	public SearchUtil(){
		
	}
	/**
	 * The search text is lowercased once here to match the lowercased names built in
	 * dataPathSplit.
	 */
	public SearchUtil(String files, String searchString){
		this.filesForSearch = files;
		this.searchString = searchString.toLowerCase();
	}
	
	public SearchUtil(List<Map<String, Object>> items, String files, String searchString){
		this.filesForSearch = files;
		this.searchString = searchString.toLowerCase();
		this.items = items;
	}
	
	/**
	 * Type 0 leaves photoItems untouched; only the path list comes back.
	 */
	public String[] StartToSearchAll(){
		DataPreprocessingAll();
		return SearchMethodInMusicAndPhoto(musicOrPhotoFileList, 0);
	}
	
	/**
	 * The given array serves both as the names to split and as the result source, so the indices
	 * line up.
	 */
	public String[] StartToSearchInMusicAndPhoto(String[] list, int type){
		musicOrPhotoFileList = list;
		DataPreprocessingInMusicAndPhoto();
		return SearchMethodInMusicAndPhoto(list, type);
	}
	
	private void DataPreprocessing() {
		dataPathSplit(0);
	}
	private void DataPreprocessingInMusicAndPhoto() {
		dataPathSplit(1);
	}
	private void DataPreprocessingAll() {
		dataPathSplit(2);
	}
	
	private String[] SearchMethodInMusicAndPhoto(String[] list, int type) {
		ArrayList<String> resultForSearch = new ArrayList<String>();
		// Cleared before matching so the indices describe only this search.
		music_id_list.clear();
		// For type 1, items must be parallel to list, since the match index i picks both the path
		// and its map.
		if(type==1)
			photoItems = new ArrayList<Map<String, Object>>();
		for(int i=0;i<stringsForSearch.size();i++){
				if(stringsForSearch.get(i).contains(searchString)){
					resultForSearch.add(list[i]);
					music_id_list.add(i);
					if(type==1)
					{
						photoItems.add(items.get(i));
					}
				}
		}
		String[] resultForSearchInArray = new String[resultForSearch.size()];
		for(int i=0;i<resultForSearch.size();i++)
			resultForSearchInArray[i]=resultForSearch.get(i);
		return resultForSearchInArray;
	}

	/**
	 * Type 1 reuses the array already set; any other type re-splits filesForSearch on newlines.
	 */
	private void dataPathSplit(int type){
		String[] fileList = null;
		if(type == 1){
			fileList = musicOrPhotoFileList;
		}else{
			musicOrPhotoFileList = filesForSearch.split("\n");
			// In guest mode only paths containing the first USB path are kept, and the filtered
			// array replaces the full one.
			if(Config.user_mode.equals("guest")){
				ArrayList<String> file_arry_list = new ArrayList<String>();
		 		file_arry_list.clear();
		 		for(int i=0;i<musicOrPhotoFileList.length;i++)
		 		{
		 			if(musicOrPhotoFileList[i].contains(TransferAgent.mUsbPath.get(0)))
		 			file_arry_list.add(musicOrPhotoFileList[i]);
		 		}
		 		musicOrPhotoFileList=null;
		 		musicOrPhotoFileList=file_arry_list.toArray(new String[file_arry_list.size()]);
			}
			fileList = musicOrPhotoFileList;
			  }
		stringsForSearch = new ArrayList<String>();
		for(int i=0;i<fileList.length;i++){
			// The name is lowercased and cut to its last segment. For example, "/usb/My.Song.mp3"
			// gives "my.song.mp3", whose dot parts ["my","song","mp3"] are rejoined without the
			// last part as "my.song". A name with no dot yields an empty string.
			String[] fileNameSpilt = fileList[i].toLowerCase().split("/");
			String fileName = fileNameSpilt[fileNameSpilt.length-1];
			String[] fileNameSpiltInDot = fileName.split("\\.");
			String rfileName = "";
			for(int j=0; j<fileNameSpiltInDot.length-1; j++){
				rfileName = rfileName + fileNameSpiltInDot[j];
				if(j != fileNameSpiltInDot.length-2){
					rfileName = rfileName + ".";
				}
			}
			stringsForSearch.add(rfileName);
		}
	}
	public ArrayList<Bitmap> getPhotoSearchBitmap(){
		return redown_pic;
	}
	public List<Map<String, Object>> getPhotoSearchResult(){
		return photoItems;
	}
	/**
	 * The handler is chosen from the lowercased last path segment, checked in order: document,
	 * music, video, image. Anything else falls back to openDoc.
	 */
	public void OpenFile(Context context, String url){
		
		document_OpenFile = new Document_OpenFile(context);
		new TypeUtil();
		String[] fileNamefile_arry_list_name=url.split("/");
		String realFileName = fileNamefile_arry_list_name[fileNamefile_arry_list_name.length-1].toLowerCase();
		if(TypeUtil.isDocTypeByFilenameExtension(realFileName)){
			document_OpenFile.openDoc(url,0);
		}else if(TypeUtil.isMusicTypeByFilenameExtension(realFileName)){
			document_OpenFile.openMusic(url);
		}else if(TypeUtil.isVideoTypeByFilenameExtension(realFileName)){
			document_OpenFile.openVideo(url);
		}else if(TypeUtil.isImageTypeByFilenameExtension(realFileName)){
			document_OpenFile.openPhoto(url);
		}else{
			document_OpenFile.openDoc(url,0);
		}
	}
	public File[] searchFileInCollection(String filename,String filelist){
		String result="";
		List<File> fileList = new ArrayList<File>();
		File[] fileArry = new File(filelist).listFiles();
		for (File f : fileArry) {
			// This is a case-insensitive substring test on entry names; an empty filename matches
			// every entry.
			if (f.getName().toLowerCase().indexOf(filename.toLowerCase()) >= 0) {
				result = result + f.getPath() + "\n";
				fileList.add(f);
			}

		}
		 
		 return fileList.toArray(new File[fileList.size()]);
		
		
	}
}

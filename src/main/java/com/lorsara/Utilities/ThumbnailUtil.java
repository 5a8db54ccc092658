/*
 * Gathers photos and videos from the device's external media store into parallel lists of file
 * path, thumbnail path, type, duration label and, in one mode, modification time. Both public
 * entry points first read every image thumbnail row into temporary id and path lists. They then
 * look up each image, filter it and append it, and finally append the videos that have a
 * thumbnail. Entries in lists_real, lists_thum, lists_type and lists_duration are appended
 * together, so one index describes one item across them. The auto-update entry also fills
 * lists_addTime and builds a date-sorted list of maps, and callers read every result through
 * getters that hand back the live lists.
 */
package com.lorsara.Utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;

import com.lorsara.cloud.StartActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ThumbnailUtil
{
	private ContentResolver cr;
	/**
	 * Parallel result lists: entry i of lists_thum, lists_real, lists_type and lists_duration
	 * describes the same media item, and photos get "photo" as their duration label.
	 */
	List<String> lists_thum;
	List<String> lists_real;
	List<String> lists_type;
	List<String> lists_duration;
	/**
	 * DATE_MODIFIED in seconds, stored as a string, for each item in lists_real order; only the
	 * auto-update path fills it.
	 */
	List<String> lists_addTime;
	/**
	 * Only photos add an entry here, and they are added before any video, so entry i matches
	 * lists_real entry i for photos only.
	 */
	List<String> lists_id = null;
	/**
	 * Raw thumbnail rows read by getColumnData: lists_thum_temp holds thumbnail file paths and
	 * lists_id_temp the matching image ids at the same index.
	 */
	List<String> lists_thum_temp;
	List<Integer> lists_id_temp;
	private Context context;
	/**
	 * Mode values for getVedioThum: 0 records only the play length, while 1 also records the
	 * modification time.
	 */
	private final int showMediaDurationTime=0;
	private final int showMediaAddTime=1;
	

	/**
	 * Filled only by doThumbnailInPhotoAutoUpdate, with one map per item keyed mediaPath,
	 * mediaAddTime and thumbnail.
	 */
	List<HashMap<String, String>> mediaMapList;
	
	/**
	 * Starts every result list empty and owned by this object.
	 */
	public ThumbnailUtil(Context context) {
		lists_thum=null;
		lists_real=null;
		lists_type=null;
		lists_duration=null;
		lists_addTime=null;
		lists_id = new ArrayList<String>();
		lists_thum_temp=new ArrayList<String>();
		lists_id_temp = new ArrayList<Integer>();
		mediaMapList = new ArrayList<HashMap<String,String>>();
		this.context=context;
		cr=context.getContentResolver();
		lists_thum=new ArrayList<String>();
		lists_real=new ArrayList<String>();
		lists_type=new ArrayList<String>();
		lists_duration=new ArrayList<String>();
		lists_addTime=new ArrayList<String>();
		
	}
	
	/**
	 * Here lists_type and lists_addTime start as new empty lists, since both collection methods
	 * append to lists_type, and the auto-update path also appends to lists_addTime.
	 */
	public ThumbnailUtil(Context context, List<String> lists_thum, List<String> lists_real, List<String> lists_duration) {
		lists_type=new ArrayList<String>();
		lists_addTime=new ArrayList<String>();
		lists_id = new ArrayList<String>();
		lists_thum_temp=new ArrayList<String>();
		lists_id_temp = new ArrayList<Integer>();
		mediaMapList = new ArrayList<HashMap<String,String>>();
		this.context=context;
		cr=context.getContentResolver();
		// The caller's lists are appended to in place, so the caller sees results without going
		// through the getters.
		this.lists_thum=lists_thum;
		this.lists_real=lists_real;
		this.lists_duration=lists_duration;
	}
	
	/**
	 * lists_addTime starts as a new empty list here, since doThumbnailInPhotoAutoUpdate appends to it.
	 */
	public ThumbnailUtil(Context context, List<String> lists_thum, List<String> lists_real,
			List<String> lists_type, List<String> lists_duration) {
		lists_addTime=new ArrayList<String>();
		lists_id = new ArrayList<String>();
		lists_thum_temp=new ArrayList<String>();
		lists_id_temp = new ArrayList<Integer>();
		mediaMapList = new ArrayList<HashMap<String,String>>();
		this.context=context;
		cr=context.getContentResolver();
		this.lists_thum=lists_thum;
		this.lists_real=lists_real;
		this.lists_type=lists_type;
		this.lists_duration=lists_duration;
	}
	
	/**
	 * Collection mode: photos come in the order the thumbnail query returns them, each with its
	 * own thumbnail, followed by videos labelled with their play length.
	 */
	public void doThumbnailInCollection()
	{
		String columns[] =
			{ Thumbnails._ID, Thumbnails.IMAGE_ID,Thumbnails.DATA };
		Cursor cur = cr.query(
			Thumbnails.EXTERNAL_CONTENT_URI, columns, 
			null, null, null );
		getColumnData(cur);
		cur.close();
		// Must run after getColumnData, because it walks lists_id_temp and reads lists_thum_temp
		// by the same index.
		getPhotoThumbnails();
		getVedioThum(showMediaDurationTime);	
	}
	
	public void doThumbnailInPhotoAutoUpdate()
	{
		String columns[] =
			{ Thumbnails._ID, Thumbnails.IMAGE_ID,Thumbnails.DATA };
		// Thumbnails are ordered by image id ascending because createPhotoThumbnailsList finds a
		// photo's thumbnail with Collections.binarySearch on lists_id_temp, which needs sorted
		// input.
		String thumbnailOrderBy =
			Thumbnails.IMAGE_ID+" asc";
		
		Cursor cur = cr.query(
			                Thumbnails.EXTERNAL_CONTENT_URI, 
			                columns, 
			                null, null, 
			                thumbnailOrderBy );
		getColumnData(cur);
		cur.close();
		// Photos come by modification time ascending, then videos, and both add to lists_addTime,
		// which getMedioMapListSortByDate reads by the same index as lists_real.
		getPhotoThumbnailsSortByDate();
		getVedioThum(showMediaAddTime);
		getMedioMapListSortByDate();
		Log.e("Thumbnail","ThumbnailFinish");
	}

	/**
	 * Appends each thumbnail row's file path and image id to the temporary lists in cursor order,
	 * so the caller's sort order carries over; an empty cursor adds nothing.
	 */
	private void getColumnData(Cursor cur)
	{
		if ( cur.moveToFirst() ) {
			
			
			int idColumn = cur.getColumnIndex(
				Thumbnails._ID );
			
			int thumbID =
				cur.getColumnIndex(
					Thumbnails.IMAGE_ID );
			
			int thumbPath =
				cur.getColumnIndex(
					Thumbnails.DATA );

			do {
				
				int thID =
					cur.getInt(thumbID);
				String tPath =
					cur.getString(thumbPath);
				String thid =
					cur.getString(idColumn);
				
				lists_thum_temp.add(tPath);
				Collections.addAll(lists_id_temp,thID);
			} while ( cur.moveToNext() );
		}
	}
		
	private void getPhotoThumbnails()
	{
		String tID = "";
		Cursor cur = null;

		// One media-store query per thumbnail row; when the image row is not found, that thumbnail
		// adds nothing.
		for(int i=0;i<lists_id_temp.size();i++){
			
			tID = String.valueOf(lists_id_temp.get(i));
			cur = getPhotoThumbnailCursor(tID);
			
			if ( cur != null && cur.moveToFirst() ) {
				createPhotoThumbnailsList(cur,tID,i);
			}
			cur.close();
		}
	}
	
	private void getPhotoThumbnailsSortByDate()
	{
		String tID = "";
		Cursor cur = null;
		cur = getPhotoThumbnailCursorByOrder();
		
		if ( cur != null && cur.moveToFirst() ) {
			do{
				tID = cur.getString(cur.getColumnIndex(Media._ID));
				// Passing -1 selects the date path in createPhotoThumbnailsList, which reads
				// DATE_MODIFIED and searches for the thumbnail instead of using an index.
				createPhotoThumbnailsList(cur,tID,-1);
			}while(cur.moveToNext());
		}
		cur.close();
	}
	
	/**
	 * Decides whether a photo is listed and appends it. When StartActivity.imageList has entries,
	 * only photos whose "imageID" equals tID are listed; when it is empty, a photo is listed if
	 * its file exists on disk. A non-negative s_index takes the thumbnail from the temporary lists
	 * at that index.
	 */
	private void createPhotoThumbnailsList(Cursor cur,String tID,int s_index)
	{
		boolean grantPermission=false;
		if(StartActivity.imageList.size() != 0)
		{
			for(HashMap<String, String> tempMap:StartActivity.imageList)
			{
				if(tempMap.get("imageID").equals(tID))
				{
					grantPermission = true;
					break;
				}
			}
		}
		else
		{
			if(new File(cur.getString(
					cur.getColumnIndex(
							Media.DATA))).exists())
			{
				grantPermission = true;
			}
		}
		if(grantPermission == true){
			if(s_index >=0 )
			{
				String fPath = cur.getString(
						cur.getColumnIndex(
								Media.DATA));

				lists_real.add(fPath);
				lists_type.add("photo");
				lists_duration.add("photo");
				// s_index lines up the id and thumbnail with this photo because getPhotoThumbnails
				// passes its loop index, which also indexes both temporary lists.
				lists_id.add(String.valueOf(lists_id_temp.get(s_index)));
				lists_thum.add(lists_thum_temp.get(s_index));
			}
			else
			{
				String fPath = cur.getString(
						cur.getColumnIndex(
								Media.DATA));
				long longAddTime = cur.getLong(
					cur.getColumnIndex(
							Media.DATE_MODIFIED));
				String addTime = String.valueOf(longAddTime);

				lists_real.add(fPath);
				lists_type.add("photo");
				lists_duration.add("photo");
				lists_addTime.add(addTime);
				lists_id.add(tID);

				// Binary search works because lists_id_temp was filled in ascending image id
				// order. Example: with ids [3, 7, 12], tID "7" gives position 1 and that thumbnail
				// path, while tID "9" gives a negative position, so the photo's own path is used
				// as its thumbnail.
				int position = Collections.binarySearch(lists_id_temp, Integer.valueOf(tID));

				if(position >= 0){
					lists_thum.add(lists_thum_temp.get(position));
				}
				else{
					lists_thum.add(fPath);
				}
			}
		}
	}
	
	private Cursor getPhotoThumbnailCursor(String tID)
	{
		String[] projection = {Media._ID,Media.DATA};
		Cursor cur = cr.query(
			Media.EXTERNAL_CONTENT_URI, 
			projection, 
			Media._ID + "=" + tID, 
			null, null);
		
		return cur;
	}
	
	private Cursor getPhotoThumbnailCursorByOrder()
	{
		String[] projection = {Media._ID,Media.DATA,Media.DATE_ADDED,Media.DATE_MODIFIED,Media.DATE_TAKEN};
		// Rows without a modification time are excluded, so every listed photo has a date to sort
		// on.
		String condition = Media.DATE_MODIFIED + " >0";
		String videoOrderBy =
			Media.DATE_MODIFIED+" asc";
		Cursor cur = cr.query(
			Media.EXTERNAL_CONTENT_URI, 
			projection, 
			condition, 
			null, videoOrderBy);
		
		return cur;
	}
	
	/**
	 * Appends videos in ascending modification order. Time chooses what is recorded:
	 * showMediaDurationTime adds the play length only, and showMediaAddTime also adds
	 * DATE_MODIFIED to lists_addTime. A video whose id yields no matching thumbnail row is not
	 * listed.
	 */
	private void getVedioThum(int Time)
    {
        String[] proj = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED };
        
        String condition = Media.DATE_MODIFIED + " >0";
        String videoOrderBy =
			Media.DATE_MODIFIED+" asc";
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, condition, null, videoOrderBy);
        
        if (cursor != null)
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
            	String videoPath="";
            	int duration=0;
                videoPath = cursor.getString(0);
                File pathCheck = new File(videoPath);

                // Only files ending in mp4, 3gp or flv that exist on disk are considered; other
                // rows fall through to the advance at the end of the loop.
                if ((videoPath.endsWith("mp4") || videoPath.endsWith("3gp")||videoPath.endsWith("flv"))
                		&& pathCheck.exists() 
                		){
                String videoID = String.valueOf(cursor.getLong(1));
                String[] thumbColumn = {MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA};
                
               // skip videos for which no thumbnail can be produced
               if(MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Integer.valueOf(cursor.getString(
                       cursor.getColumnIndex(MediaStore.Video.Media._ID))), MediaStore.Video.Thumbnails.MINI_KIND, null)==null){
            	   // Advances before continue, since the loop otherwise moves forward only at its
            	   // end and would read the same row again.
            	   cursor.moveToNext();
                   continue;
               }
                // Thumbnail rows are looked up by video id, and the do-loop keeps only the first
                // row whose VIDEO_ID matches, then breaks.
                Cursor thum = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumn, MediaStore.Video.Thumbnails.VIDEO_ID + " = " +  Long.valueOf(videoID), null, null);

					if (thum != null && thum.moveToFirst())
					{	
	                    do
	                    {
	                    	if (thum.getInt(thum.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID)) == Long.valueOf(videoID))
	                    	{
		                            String tempThum="";
		                            videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
		                            
		                            // The player is created only to read the length and is
		                            // released in finally; if creation or reading fails, duration
		                            // stays 0 and the label becomes 00:00.
		                            MediaPlayer mp_duration=null;
		                            try{
		                            	mp_duration=MediaPlayer.create(context, Uri.fromFile(new File(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)))));
		                            	duration = mp_duration.getDuration();
		                            }
		                            catch(Exception e){
		                            }
		                            finally{
		                            	if(mp_duration != null)
		                            		mp_duration.release();
		                            }
		                            tempThum = thum.getString(thum.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
		                        
		                                lists_real.add(videoPath);
		                                lists_thum.add(tempThum);
		                                lists_type.add("video");
		                            if(Time == showMediaDurationTime)
		                            	lists_duration.add(toTime(duration));
		                            else if(Time == showMediaAddTime){
		                                long longAddTime = cursor.getLong(
		                                        cursor.getColumnIndex(
		                                                Media.DATE_MODIFIED));
		                                lists_duration.add(toTime(duration));
		                                lists_addTime.add(String.valueOf(longAddTime));
		                            }
		                            break;
	                        }
	                    	
	                    }while(thum.moveToNext());
                }
					if (thum != null)
						thum.close();
            }
                // Ends the loop after the last row; together with the isAfterLast check this also
                // covers an empty cursor.
                if (!cursor.moveToNext())
	            {
	                break;
	            }
           
            }
            cursor.close();
        }
    }
	
	/**
	 * Formats milliseconds as mm:ss, and the modulo drops whole hours. Example: 3725000 ms is 3725
	 * s, so minute 62 % 60 = 2 and second 5, giving "02:05".
	 */
	public String toTime(int time) {

	    int minute = (time / 1000) / 60;
	    int second = (time / 1000) % 60;
	    minute %= 60;

	    return String.format("%02d:%02d", minute, second);
	}
	
	/**
	 * Rebuilds mediaMapList from the parallel lists and sorts it by mediaAddTime, comparing the
	 * time strings character by character. Every index of lists_real needs a matching
	 * lists_addTime entry.
	 */
	private void getMedioMapListSortByDate()
	{
		// A fresh list on each call, so a list returned earlier by getMediaMapList is left
		// unchanged.
		mediaMapList = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> mediaMap;
		
		for(int i=0;i<lists_real.size();i++)
		{
			
			mediaMap = new HashMap<String, String>();
			mediaMap.put("mediaPath", lists_real.get(i));
			mediaMap.put("mediaAddTime", lists_addTime.get(i));
			mediaMap.put("thumbnail", lists_thum.get(i));
			mediaMapList.add(mediaMap);
		}
		
		Collections.sort(mediaMapList, new Comparator<HashMap<String,String>>() {

	        @Override
	        public int compare(HashMap<String,String> s1, HashMap<String,String> s2)
	        {

	            return s1.get("mediaAddTime").compareTo(s2.get("mediaAddTime"));
	        }

	    });
	}
	
	/**
	 * Getters return the live lists, so later collection calls show up in lists already handed
	 * out.
	 */
	public List<String> getLists_id() {
		return lists_id;
	}
	
	public List<String> getLists_thum() {
		return lists_thum;
	}
	
	/**
	 * Replaces the list that later collection calls append to.
	 */
	public void setLists_thum(List<String> lists_thum) {
		this.lists_thum = lists_thum;
	}
	
	public List<String> getLists_real() {
		return lists_real;
	}
	
	public void setLists_real(List<String> lists_real) {
		this.lists_real = lists_real;
	}
	
	public List<String> getLists_type() {
		return lists_type;
	}
	
	public void setLists_type(List<String> lists_type) {
		this.lists_type = lists_type;
	}
	
	public List<String> getLists_duration() {
		return lists_duration;
	}
	
	public void setLists_duration(List<String> lists_duration) {
		this.lists_duration = lists_duration;
	}
	
	public List<String> getLists_addTime() {
		return lists_addTime;
	}
	
	public void setLists_addTime(List<String> lists_addTime) {
		this.lists_addTime = lists_addTime;
	}
	
	public List<HashMap<String, String>> getMediaMapList() {
		return mediaMapList;
	}
	
	public void setMediaMapList(List<HashMap<String, String>> mediaMapList) {
		this.mediaMapList = mediaMapList;
	}
	
	
}

/*
 * Backs a photo GridView whose cells show a thumbnail and a selection checkbox. For normal-UID
 * logins, a background loader fills the bitmaps array one position at a time across the visible
 * range and posts each finished position to handler, which sets that image on the matching
 * on-screen cell. getView shows the stored bitmap or a placeholder, then notifies Lock so a
 * waiting loader rescans after a scroll. For other logins, getView passes each URL to
 * ImageLoader.displayImage instead. Selection is kept in the static state map and the activity's
 * thumbnailsselection array; it drives the select bar, its count and the popup menu's multi mode.
 */
package com.lorsara.customui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lorsara.cloud.DocumentActivity;
import com.lorsara.cloud.ImagePagerActivity;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.Polling_service;
import com.lorsara.cloud.R;
import com.lorsara.cloud.tunnel.TunnelUtil;
import com.lorsara.util.SenaoUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class Grid_PhotoAdapter extends BaseAdapter {
	private String TAG = "Grid_PhotoAdapter";
	private Context mContext;
	private int width, height;
	private String[] realURLList;
	private String[] redownURLList;
	private LayoutInflater mInflater;
	/**
	 * Maps each checked position to true; a key exists only while its box is checked, so size() is
	 * the selection count. The map is static, so it is shared by all adapter instances and is not
	 * cleared when the adapter is rebuilt.
	 */
	public static HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();
	DocumentActivity activity;
	private boolean multiChooseMode = false;

	DocumentActivity documentActivity;
	private PopMenu popMenu;

	/**
	 * Holds one slot per entry of redownURLList, where null means not loaded yet. The loader
	 * thread and Work write it, while getView and handler read it on the UI thread.
	 */
	private Bitmap[] bitmaps;
	ImageLoader imageLoader;
	DisplayImageOptions options;

	private GridView gridView;
	/**
	 * The loader thread waits on this monitor between passes, and getView and Work wake it with
	 * notifyAll.
	 */
	private Object Lock = new Object();
	private LinearLayout select_bar;
	private TextView select_number;
	
	public Grid_PhotoAdapter(DocumentActivity a, int w, int h, String[] ru,
			String[] rdu, PopMenu p, ImageLoader i, GridView gridView) {

		mContext = a;
		activity = a;

		this.width = w;
		this.height = h;
		this.realURLList = ru;
		this.redownURLList = rdu;
		this.popMenu = p;
		this.documentActivity = a;
		this.imageLoader = i;
		this.gridView = gridView;

		// getCount uses ru's length, while every bound position indexes this array, so a cell
		// position must stay below rdu.length.
		bitmaps = new Bitmap[rdu.length];

		initPhoto = BitmapFactory.decodeResource(
				a.getResources(), R.drawable.photo_l);

		// Only the non-normal-UID path in getView uses these options: a placeholder stub, memory
		// and disc caching, RGB_565 (2 bytes per pixel instead of 4), exact scaling and a 500 ms
		// delay before each load.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.photo_l)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).delayBeforeLoading(500)
				.build();

		mInflater = LayoutInflater.from(mContext);
		
		// A fresh all-false array replaces the activity's flags, but the static state map keeps
		// its earlier entries.
		a.thumbnailsselection = new boolean[ru.length];
		select_bar = (LinearLayout) ((Activity) mContext).findViewById(R.id.select_bar);
		select_number = (TextView) ((Activity) mContext).findViewById(R.id.select_number);
		if (LoginActivity.uidType == LoginActivity.UIDType.NORMAL_UID) {
			getPhotoBitmapBySquencial();
			mContext.startService(new Intent( mContext,Polling_service.class));
		}
	}
	
	/**
	 * Drops thumbnails cached under the old positions. Interrupting the old thread makes its
	 * Lock.wait() throw; a pass still running stops at its next check once it is no longer the
	 * current loader.
	 */
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
		// The new array takes the current redownURLList length, which the loader's posted runnable
		// may have just replaced.
		bitmaps = new Bitmap[redownURLList.length];
		if (thread != null) {
			thread.interrupt();
		}
		flag = true;
		if (LoginActivity.uidType == LoginActivity.UIDType.NORMAL_UID) {
			getPhotoBitmapBySquencial();
		}

	}
	
	public void registerDataSetObserver(DataSetObserver obser){
		super.registerDataSetObserver(obser);
	}

	public void disableImageLoader() {
		// After the memory cache is cleared, the loader's cache lookup finds nothing and falls
		// back to loadImageSync.
		imageLoader.clearMemoryCache();
		imageLoader.stop();
	}

	public boolean[] getSelection() {
		return documentActivity.thumbnailsselection;
	}

	public int getCount() {
		return realURLList.length;
	}

	/**
	 * getItem and getItemId carry no data, so callers can identify a cell only by its position.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	 /**
	  * A failing position gets up to two retries, so three attempts in all, before it is given up.
	  * The counter is shared by all positions and resets on success or give-up. For example, the
	  * first failure takes the count from 0 to 1, the second from 1 to 2, and the third sees 2
	  * (not below 2), stores the placeholder and resets to 0.
	  */
	 final int MaxTryCount = 2;  
	 int currentTryCount = 0;    
	/**
	 * The Handler binds to the looper of the thread that builds the adapter, and msg.what is the
	 * grid position. The child index is that position minus the first visible position, so a cell
	 * that has scrolled off gives null, and the resulting exception is swallowed; its bitmap then
	 * shows at the next getView.
	 */
	Handler handler = new Handler(){
		@Override
        public void handleMessage(Message msg){
			int id =msg.what;
			int offset = gridView.getFirstVisiblePosition();

			try{
				ViewHolder holder = (ViewHolder) gridView.getChildAt(id-offset).getTag();
				holder.imageview.setImageBitmap(bitmaps[id]);
			}catch(Exception e){
				
			}
			
			
		}
	};
	
	
     Bitmap initPhoto;
    	
    	
	/**
	 * Points to the current loader. Each pass compares it with Thread.currentThread() and stops
	 * once a newer loader has replaced it.
	 */
	public static Thread thread;
	// Loads the thumbnails of the visible range one by one, then waits until the grid is scrolled.
	private void getPhotoBitmapBySquencial(){
		
		thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
				 // startPosition is the first visible position at the start of the previous pass,
				 // and the first pass starts at 0.
				 int startPosition = 0;
				 int LvisiblePosition = redownURLList.length-1;  
				 while(true){
				 int FvisiblePosition = startPosition;  
				 // After each handled position, the two bounds are re-read from the grid below, so
				 // the pass ends once i leaves the visible range. For example, if the grid scrolls
				 // so the first visible position is 20 while i is 5, i becomes 6, which is below
				 // 20, and the loop exits. A retry sets --i so that the loop's i++ lands on the
				 // same position again.
				 for(int i = FvisiblePosition; i <= LvisiblePosition && i >= FvisiblePosition; i++){
					if(thread != Thread.currentThread()) return;
					if(bitmaps[i] == null){
						
					// If the tunnel is closed and opens, the lists reload and this loader ends. If
					// it fails to open, the position is retried twice, then skipped with its slot
					// left null and no re-read of the bounds.
					if(TunnelUtil.loginMode == TunnelUtil.LOGIN_UID){
						
						if(LoginActivity.uidType == LoginActivity.UIDType.NORMAL_UID){
								  if(!TunnelUtil.is9000TunnelConnect){
					                   if( TunnelUtil.open9000Tunnel()){
										 // The new lists go in on the UI thread with the notice,
										 // which sizes the thumbnails and starts a new loader.
										 final String[] ru = activity.updatePhoto();
										 final String[] rdu = activity.getRedownPhotoName();
										 handler.post(new Runnable() {
											 public void run() {
												 realURLList = ru;
												 redownURLList = rdu;
												 activity.thumbnailsselection = Arrays.copyOf(activity.thumbnailsselection, ru.length);
												 notifyDataSetChanged();
											 }
										 });
										 return;
										 }
									   else {
											if(currentTryCount < MaxTryCount){
												currentTryCount++;
												--i; 
												continue;
											}else{
												currentTryCount = 0;
												continue;
											}
										   }
				               	  }
						 }
					}
						
					Bitmap result = null;
					// Escaping '%' as "%25" keeps a literal percent in a file name from being read
					// as an escape, so "a%b.jpg" becomes "a%25b.jpg".
					String name = redownURLList[i].replace("%", "%25");
					
					// the memory cache key is the path after the host part of the URL
					String Key = redownURLList[i].substring(10);
			
					String[]  Key_Key = Key.split("/");
					
					Key="";
					
					for(int j= 1 ; j< Key_Key.length ;j++)
					{
						
						Key +="/"+Key_Key[j];
					}
					
					// Keys match by substring, so any cached key that contains the path counts,
					// and the first match is used.
					List<String> result_key = Grid_PhotoAdapter.findCacheKeysForImageUri(Key, ImageLoader.getInstance().getMemoryCache());
					boolean isListNotEmpty = !result_key.isEmpty();
					
					if(!isListNotEmpty){
						
						// The second lookup uses the same path with a fixed folder segment
						// removed.
						result_key = Grid_PhotoAdapter.findCacheKeysForImageUri(Key.replace(".Fujitsu/", ""), ImageLoader.getInstance().getMemoryCache());
						isListNotEmpty = !result_key.isEmpty();
						
					}
					
					if(isListNotEmpty){
						result = ImageLoader.getInstance().getMemoryCache().get(result_key.get(0));
					}
					
					if(!isListNotEmpty){
					
					 // This call blocks the loader thread and decodes to about 50x50. If it
					 // returns null, one more attempt is made with another fixed folder segment
					 // removed.
					 result = imageLoader.loadImageSync(name, new ImageSize(50, 50));
					  
					  if(result == null){
						  
					         name = name.replace(".EnGenius/", "");
					         result = imageLoader.loadImageSync(name, new ImageSize(50, 50));
					         SenaoUtilities.LOG.e("tunnel", "bitmap"+ result);
		             
					   }
					  
					}
					  
					// The check runs again after the blocking load, so a loader replaced in the
					// meantime does not write into the newly allocated array or post its position.
					if(thread != Thread.currentThread()) return;
					if(result !=null){
						bitmaps[i]=result;
						handler.sendEmptyMessage(i);
						currentTryCount = 0;
					}
                      else {
                    	  
							// A null result keeps i on the same position for a retry, and a
							// give-up stores initPhoto so later passes skip that slot.
							if(currentTryCount < MaxTryCount){
								--i;
								currentTryCount++;
							}else{
								bitmaps[i]=initPhoto;
								currentTryCount = 0;
							}
						
						
					}
					}
					 FvisiblePosition = gridView.getFirstVisiblePosition();  
					 LvisiblePosition = gridView.getLastVisiblePosition();  
					 // getLastVisiblePosition follows getCount (realURLList), so it can go past
					 // the array. For example, with a count of 12, an array of 10 and a last
					 // visible position of 11, the bound is clamped to 9.
					 if(LvisiblePosition >= bitmaps.length) {
						 LvisiblePosition = bitmaps.length -1;
						 SenaoUtilities.LOG.e("tunnel", "FvisiblePosition "+ FvisiblePosition+" LvisiblePosition "+ LvisiblePosition);
					 }
				 }
				 
					 // Reading the top after the pass shows whether the grid scrolled while this
					 // pass ran. If it did, the next pass starts right away without waiting.
					 int FvisiblePosition_Check = gridView.getFirstVisiblePosition();
					 LvisiblePosition = gridView.getLastVisiblePosition();  
					 if(LvisiblePosition >= bitmaps.length) {
						 LvisiblePosition = bitmaps.length -1;
						 SenaoUtilities.LOG.e("tunnel", "FvisiblePosition "+ FvisiblePosition_Check+" LvisiblePosition "+ LvisiblePosition);
					 }
			
					 // nothing scrolled since the last pass: wait until getView wakes us up
					 if(thread != Thread.currentThread()) return;
					 if(startPosition == FvisiblePosition_Check ||isPause==true){
					 synchronized (Lock) {
			
						try {
							Lock.wait();
							
						} catch (InterruptedException e) {
							
							e.printStackTrace();
							return;
						}
						
					 }
					 }
					 // The next pass starts from the top recorded here, which is the new top after
					 // a scroll.
					 startPosition = FvisiblePosition_Check;
				 }
			
				
				} catch (Exception e) {
					Log.e("photo", "interrupt"+e.getMessage());
				}
			
				
			}
		});
		thread.start();
	}
	boolean isPause = false;
	
	
	boolean flag = true;
	/**
	 * Loads one URL with a fixed folder segment removed into its slot, storing the placeholder
	 * when the result is null, and then wakes the waiting loader.
	 */
	class Work implements Runnable{

		private int id;
		private String url;
		
		
		public Work(int id ,String url){
			this.id =id;
			this.url = url;
			
		}
		public void run(){
			
					Bitmap result = imageLoader.loadImageSync(url.replace(".EnGenius/", ""), new ImageSize(50,50));
					if (result != null) {
						bitmaps[id] = result;
					} else {
						bitmaps[id] = initPhoto;
					
					}
				
				synchronized (Lock) {
					Lock.notifyAll();
				}
				
		}
	}



	@SuppressLint("ResourceAsColor")
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate( R.layout.galleryitem, null);

			// Each cell is a square a quarter of the grid width minus 30 px. For example, a width
			// of 1080 gives (1080-30)/4 = 262 px.
			AbsListView.LayoutParams vp = new AbsListView.LayoutParams((width - 30) / 4,
					(width - 30) / 4);
			convertView.setLayoutParams(vp);
			convertView.setPadding(8, 6, 2, 6);

			holder = new ViewHolder();
			holder.imageview = (ImageView) convertView
					.findViewById(R.id.thumbImage);
			holder.imageview.setDrawingCacheEnabled(true);
			holder.imageview.buildDrawingCache();
			holder.imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.itemCheckBox);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.checkbox.setId(position);
		holder.imageview.setId(position);

		// The listener is replaced on every bind and captures this position. It is set before
		// setChecked below, so a recycled checkbox never fires a listener still bound to its old
		// position.
		holder.checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked == true) {
							state.put(position, isChecked);
							documentActivity.thumbnailsselection[position] = true;
							// select_s(true) fires only when the count reaches the total, for
							// example on the tenth check out of 10 photos.
							if(state.size() == realURLList.length) DocumentActivity.select_s(true);;

						} else {
							state.remove(position);
							documentActivity.thumbnailsselection[position] = false;
							if(state.size() != realURLList.length) DocumentActivity.select_s(false);;
						}

						// In type 1, more than one check switches the popup to multi mode.
						// Dropping below two switches it back only while the popup is showing;
						// otherwise only the flag is reset.
						if (state.size() > 1 && multiChooseMode == false
								&& documentActivity.type == 1) {
							popMenu.changeToMuti(true, PopMenu.PHOTO_GRID_VIEW);
							multiChooseMode = true;
						} else if (state.size() < 2
								&& multiChooseMode == true
								&& documentActivity.type == 1
								&& popMenu.getPop().isShowing()) {
							popMenu.changeToMuti(false, PopMenu.PHOTO_GRID_VIEW);
							multiChooseMode = false;
						} else if (state.size() < 2 && multiChooseMode == true) {
							multiChooseMode = false;
						}
						
						if(state.size() > 0){
							select_bar.setVisibility(View.VISIBLE);
							select_number.setVisibility(View.VISIBLE);
							select_number.setText(state.size() +" "+ documentActivity.getResources().getText(R.string.selected) );
						}else{
							select_bar.setVisibility(View.GONE);
							select_number.setVisibility(View.GONE);
						}
					}
				});
		
		// Refreshing the bar on every bind keeps it matched to state after the data changes.
		if(state.size() > 0){
			select_bar.setVisibility(View.VISIBLE);
			select_number.setVisibility(View.VISIBLE);
			select_number.setText(state.size() +" "+ documentActivity.getResources().getText(R.string.selected) );
		}else{
			select_bar.setVisibility(View.GONE);
			select_number.setVisibility(View.GONE);
		}

		if (state.get(position) == null) {
			state.remove(position);
			holder.checkbox.setChecked(false);
		} else {
			state.put(position, true);
			holder.checkbox.setChecked(true);
		}

		final ViewHolder holder2 = holder;

		
		if (activity.type == 1) {
			// 0 is VISIBLE and 4 is INVISIBLE, which keeps the checkbox's space in the layout. In
			// type 1 a tap toggles the checkbox; otherwise it opens the pager with every real_pic
			// URL and this position.
			holder.checkbox.setVisibility(0);
			
			holder2.imageview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					holder2.checkbox
							.setChecked(!holder2.checkbox.isChecked());
				}
			});
		} else {
			holder.checkbox.setVisibility(4);
			
			holder2.imageview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					  DocumentActivity.Layer = "GridToShow";
					  String[] imageUrlList = new String[DocumentActivity.items_photo.size()];
	                  for(int i=0;i < DocumentActivity.items_photo.size() ;i++){
	                  imageUrlList[i] = String.valueOf(DocumentActivity.items_photo.get(i).get("real_pic"));
	                  }
	                  
	                  Intent intent = new Intent(documentActivity,
	                      ImagePagerActivity.class);
	                    intent.putExtra("URLPath", imageUrlList);
	                    intent.putExtra("Position", position);
	                    documentActivity.startActivity(intent);
				}
			});
		}

		// Every bind wakes the loader, because getView runs whenever the grid scrolls or redraws.
		synchronized (Lock) {
			Lock.notifyAll();
		}
		holder.id = position;

		Bitmap bm = bitmaps[position];

		if (LoginActivity.uidType == LoginActivity.UIDType.NORMAL_UID) {

			if (bm == null) {
				
				holder.imageview.setImageBitmap(initPhoto);
				
				
			}else{
			holder.imageview.setImageBitmap(bm);
			}

		} else {
			// On failure, or on completion with no bitmap, the display is retried once with a
			// fixed folder segment removed and default options.
			imageLoader.displayImage(redownURLList[position].replace("%", "%25"),
					                 (ImageView) holder.imageview, options,
					                  new SimpleImageLoadingListener() {
				
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if (imageUri == null || loadedImage == null) {
						onLoadingFailed(imageUri, view, null);
					}
				}
				public void onLoadingFailed(String imageUri,
						View view, FailReason failReason) {
					
					String retryUri = imageUri.replace(".EnGenius/", "");
					if (view != null) {
						imageLoader.displayImage(retryUri, (ImageView) view);
					}

				}				
				public void onLoadingStarted(String imageUri, View view) {

				}
			});
		}
		
		
		 return convertView;
	}
	
	public void setGridView(GridView gridView){
		// handler and the loader read gridView at each use, so a new grid takes effect for both
		// from then on.
		this.gridView = gridView;
		
	}
	
	class ViewHolder {
		RelativeLayout bolder;
		ImageView imageview;
		CheckBox checkbox;
		int id;
	}
	
	
	/**
	 * Returns every key that contains imageUri, in the cache's key order, or an empty list if none
	 * match.
	 */
	public static List<String> findCacheKeysForImageUri(String imageUri, MemoryCacheAware<String, Bitmap> memoryCache) {
		List<String> result = new ArrayList<String>();
		Collection<String> keys = memoryCache.keys();
		for (String key : keys) {
			if (key.contains(imageUri)) {
				result.add(key);
			}
		}
		return result;
	}
	
	public static void removeFromCache(String imageUri, MemoryCacheAware<String, Bitmap> memoryCache) {
	    List<String> keysToRemove = new ArrayList<String>();
	    Collection<String> keys = memoryCache.keys();
	    // The keys are collected first and removed afterwards, so the key collection is not
	    // changed while it is being iterated.
	    for (String key : keys) {
	        if (key.contains(imageUri)) {
	            keysToRemove.add(key);
	        }
	    }

	    for (String keyToRemove : keysToRemove) {
	        memoryCache.remove(keyToRemove);
	    }
	}
	
	
	public static File findInCache(String imageUri, DiscCacheAware discCache) {
	    File cacheFile = discCache.get(imageUri);
	    // Returns the file only when the disc cache maps the URI to a file that exists; otherwise
	    // it returns null.
	    return cacheFile!=null && cacheFile.exists() ? cacheFile : null;
	}
	
	public static boolean removeFromCache(String imageUri, DiscCacheAware discCache) {
	    File cacheFile = discCache.get(imageUri);
	    // Returns true only when the cached file existed and was deleted.
	    return cacheFile!=null && cacheFile.exists() && cacheFile.delete();
	}
}

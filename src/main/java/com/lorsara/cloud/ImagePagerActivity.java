/*
 * Shows a swipeable pager of images whose URLs come from the launching intent. Each page's bitmap
 * is loaded lazily through imageLoader into an array that runs parallel to the URL array, and the
 * activity and its inner adapter share both arrays. removePage and updatePage build replacement
 * arrays, hand them to the adapter and reattach it so every page is rebuilt. The menu key toggles
 * a pop menu titled with the current file name, and swiping is disabled while that menu is open.
 */
package com.lorsara.cloud;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lorsara.customui.CustomViewPager;
import com.lorsara.customui.PopMenu;
import com.lorsara.settings.Config;

/**
 * 顯示圖片的activity 這個activity主要是顯示圖片時所傳進來的參數
 */
public class ImagePagerActivity extends BaseActivity {

	private static final String TAG = "ImagePagerActivity";
	private static final boolean DEBUG = Config.DEBUG;

	private static final String STATE_POSITION = "STATE_POSITION";

	public static boolean goToStatus;

	DisplayImageOptions options;

	String[] imageUrls;
	/**
	 * Holds one bitmap per URL at the same index, with null meaning not yet loaded; the adapter is
	 * given this same array, so a load written here is seen by both.
	 */
	Bitmap[] loadedImage;

	CustomViewPager pager;
	PopMenu PM;
	ImagePagerAdapter adapter;

	@Override
    public void onBackPressed() 
	{
		// In the GridToShow and ListView layers an open pop menu is closed first, and a later
		// press leaves the screen; GridToShow also switches Layer to GridView before leaving.
		// AllSearch and any other value leave at once, and any other value is rewritten to
		// SearchInPhoto.
		if(DocumentActivity.Layer.equals("GridToShow"))
		{
			if (PM.getPop() != null) 
			{
				if (PM.getPop().isShowing()) 
				{
					showPopMenu();
				}
				else
				{
					DocumentActivity.Layer = "GridView";
					super.onBackPressed();
				}
			} 
			else 
			{
				DocumentActivity.Layer = "GridView";
				super.onBackPressed();
			}
		}
		else if(DocumentActivity.Layer.equals("ListView"))
		{
			DocumentActivity.Layer = "ListView";

			if (PM.getPop() != null) 
			{
				if (PM.getPop().isShowing()) 
				{
					showPopMenu();
				}
				else
				{
					super.onBackPressed();
				}
			} 
			else 
			{
				super.onBackPressed();
			}
		}
		else if(DocumentActivity.Layer.equals("AllSearch"))
		{
			DocumentActivity.Layer = "AllSearch";
			super.onBackPressed();
		}
		else 
		{
			DocumentActivity.Layer = "SearchInPhoto";
			super.onBackPressed();
		}
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_pager);
		Bundle args = getIntent().getExtras();

		// Assumes the extras carry a URLPath array, since its length sizes the bitmap array below.
		imageUrls = args.getStringArray("URLPath");

		int pagerPosition = args.getInt("Position", 0);

		// A position saved by onSaveInstanceState takes priority over the Position extra, so the
		// same page comes back after the activity is recreated.
		if (savedInstanceState != null) 
		{
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.photo)
				// 讀取錯誤時顯示的圖片
				.showImageOnFail(R.drawable.photo)
				// 開始讀取前重置
				.resetViewBeforeLoading()
				// 是否載入到cache
				.cacheInMemory()
				// 縮放圖片的方式，在圖片的layout 和　原圖不同時，圖片的縮放模式
				.imageScaleType(ImageScaleType.EXACTLY)
				// 使用16bit
				.bitmapConfig(Bitmap.Config.RGB_565)
				// 淡入的設定, 越小越快
				.displayer(new FadeInBitmapDisplayer(300)).build();

		// Starts with every slot null, so each page triggers a load the first time it is built.
		loadedImage = new Bitmap[imageUrls.length];

		adapter = new ImagePagerAdapter(imageUrls, loadedImage);

		pager = (CustomViewPager) findViewById(R.id.pager);

		pager.setAdapter(adapter);

		pager.setCurrentItem(pagerPosition);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) 
			{
				if (DEBUG)
					Log.e(TAG, "onPageSelected");

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
			{
				if (DEBUG)
					Log.e(TAG, "onPageScrolled");

			}

			@Override
			public void onPageScrollStateChanged(int state) 
			{
				if (DEBUG)
					Log.e(TAG, "onPageScrollStateChanged");
			}
		});
		// Created last; onBackPressed and showPopMenu both read it together with the pager.
		PM = new PopMenu(ImagePagerActivity.this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Stored under STATE_POSITION so onCreate can restore the page.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	/**
	 * 按下menu鍵時切換pop menu
	 * 
	 * @param keyCode
	 * @param event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Returning true consumes the menu key so the default menu does not also open.
		if (keyCode == KeyEvent.KEYCODE_MENU) 
		{
			showPopMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showPopMenu() 
	{
		// check the path
		String path[] = imageUrls[pager.getCurrentItem()].split("/");

		// Toggles the menu. If it is showing, it is dismissed, swiping is re-enabled and the pager
		// title is hidden. Otherwise, including before any popup exists, the title is set, the
		// menu is shown and swiping is disabled.
		if (PM.getPop() != null) 
		{
			if (PM.getPop().isShowing()) 
			{
				PM.dismiss();
	
				// pager can use slide then
				setPagingEnable(true);

				RelativeLayout title = (RelativeLayout) findViewById(R.id.pager_title);

				if(title != null)
				{
					title.setVisibility(View.INVISIBLE);
				}
				
			} 
			else 
			{
				PM.init_title();
				PM.title_show(path[path.length - 1]);
				PM.showPopMenu(null, null, null, null, PopMenu.PHOTO_IMAGE_PAGER);
	
				// not use simple image pager
				setPagingEnable(false);
			}
		}
		else
		{
			PM.init_title();
			PM.title_show(path[path.length - 1]);
			PM.showPopMenu(null, null, null, null, PopMenu.PHOTO_IMAGE_PAGER);

			// not use simple image pager
			setPagingEnable(false);
		}
	}
	
	public void setPagingEnable(boolean p)
	{
		pager.setPagingEnabled(p);
	}
	
	/**
	 * 讓外部可以取得目前parager的path
	 */
	public String getFilePath()
	{
		// Returns null when the current index lies past the URL array rather than indexing out of
		// range.
		if(pager.getCurrentItem() >= imageUrls.length)
		{
			if(DEBUG)Log.e(TAG,"Request a not exist order");
			
			return null;
		}
		
		return imageUrls[pager.getCurrentItem()];
	}
	
	public int getPagePosition()
	{
		// 0 base
		return pager.getCurrentItem();
	}
	/**
	 * 將slide的position 移出
	 * @param position
	 */
	public void removePage(int position)
	{
		// 在dest的陣列長度中會少一個
		Bitmap dest[] = new Bitmap[imageUrls.length-1];
		// Position must be between 0 and length-1. For example, with [a,b,c] and position 1, the
		// copy below keeps [a] and the loop moves c into slot 1, giving [a,c].
		String destUrl[] = new String[imageUrls.length -1];
		
		
		// position 0 base
		System.arraycopy(loadedImage, 0, dest, 0, position);
		System.arraycopy(imageUrls, 0, destUrl, 0, position);
		// 將目前position的項目移除
		
		for(int x=position;x<imageUrls.length-1;x++)
		{
			dest[x] = loadedImage[x+1];
			destUrl[x] = imageUrls[x+1];
		}
		
		loadedImage = null;
		imageUrls = null;
		
		loadedImage = dest;
		imageUrls = destUrl;
		DocumentActivity.isBackFromGallery = true;

		adapter.setImages(destUrl, dest);
		// Reattaching the adapter, together with getItemPosition returning POSITION_NONE, rebuilds
		// every page. setCurrentItem then shows the item that shifted into the removed slot.
		pager.setAdapter(adapter);
		pager.setCurrentItem(position);	
		System.gc();
		
		// Closes the viewer once the last image has been removed.
		if(destUrl.length <= 0)
		{
			finish();
		}
	}

	public void updatePage(int position , String url)
	{
		// Copies the URLs and replaces only the one at position. The cached bitmap at that index
		// is passed through unchanged.
		String[] dest = new String[imageUrls.length];
		System.arraycopy(imageUrls, 0, dest, 0, imageUrls.length);
		dest[position] = url;
		
		imageUrls = null;
		imageUrls = dest;
		DocumentActivity.isBackFromGallery = true;
		adapter.setImages(dest, loadedImage);
		pager.setAdapter(adapter);
		pager.setCurrentItem(position);	
		System.gc();
	}
	
	private class ImagePagerAdapter extends PagerAdapter 
	{

		/**
		 * After setImages these normally point at the activity's current arrays.
		 */
		private Bitmap[] loadedImages;
		private String[] images;
		private LayoutInflater inflater;
		
		ImagePagerAdapter(String images[] , Bitmap[] loadedImages) 
		{
			this.images = images;
			this.loadedImages = loadedImages;

			inflater = getLayoutInflater();
		}

		public void setImages(String images[] , Bitmap[] loadedImages)
		{
			this.loadedImages = loadedImages;
			this.images = images;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() 
		{
			// Counts bitmap slots, which always match the URL array in length because both arrays
			// are resized together.
			return loadedImages.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) 
		{
			View imageLayout = inflater.inflate(R.layout.item_pager_image,
					view, false);
			
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
				
				// Only empty slots start a load. A cached bitmap is shown directly.
				if(loadedImages[position] == null)
				{
					final String requestedUrl = images[position];
					// Escapes percent signs so a literal % in a path is not read as an escape,
					// turning "50%.jpg" into "50%25.jpg".
					imageLoader.loadImage(images[position].replace("%", "%25" ), options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,View view, Bitmap loadedImg) 
							{
								// Drops a result that arrives after the arrays were replaced and
								// this slot now holds a different URL or no longer exists.
								if (position >= images.length || !requestedUrl.equals(images[position]))
								{
									return;
								}
								// Writes the bitmap to both arrays, which are normally the same
								// object.
								loadedImage[position] = loadedImg;
								loadedImages[position] = loadedImg;
								spinner.setVisibility(View.GONE);
								
								// Because every page returns POSITION_NONE, this rebuilds the
								// pages, and the new build draws the cached bitmap.
								notifyDataSetChanged();

							}

							@Override
							public void onLoadingStarted(String imageUri, View view) 
							{
								spinner.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
							{
								// 回收之前滑動到的圖片
								for (int x = 0; x < loadedImages.length; x++) 
								{
									// 將以前開過但非目前位置前後三張的圖片回收
									if (loadedImage[x] != null) {
										// Frees bitmaps more than three pages away, so a failure
										// at position 5 keeps slots 2 through 8.
										if (x > (position + 3)
												|| x < (position - 3)) {
											loadedImage[x].recycle();
											loadedImage[x] = null;
										}
									}
								}
								System.gc();
								
								if(DEBUG)
								{
									Log.e( TAG ,"onLoadingFailed pic URL is " + imageUri );
								}
							}
						});	
				}	
		
			// On the first build this sets null and leaves the spinner showing until a completed
			// load triggers a rebuild.
			imageView.setImageBitmap(loadedImages[position]);
			
			((ViewPager) view).addView(imageLayout, 0);
		
			// Returns the inflated layout as the page key, which isViewFromObject matches by
			// identity.
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			return view == object;
		}

		@Override
		public void finishUpdate(View container) 
		{
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) 
		{
		}

		@Override
		public Parcelable saveState() 
		{
			// Returns no state, so pages are always rebuilt from the arrays.
			return null;
		}

		@Override
		public void startUpdate(View container) 
		{
		}
		
		// 每次資料變更時都重建所有頁面
		@Override
		public int getItemPosition(Object object)
		{
			// Marks every page as changed so each data change rebuilds all of them.
			return POSITION_NONE;
		}
		
	}

}

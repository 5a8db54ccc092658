/*
 * Shows a grid of square thumbnails for local files, each with a check box, and keeps the checked
 * positions in the static state map, which every instance shares and the constructor clears. The
 * three lists passed as data, data2 and data3 are read in parallel by row position: file path,
 * type, and duration. getView binds a row from these lists and starts an asynchronous thumbnail
 * load through the image loader that the constructor configures. Each check change updates the
 * activity's selection bar and its select-all button.
 */
package com.lorsara.customui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.lorsara.cloud.CollectionActivity;
import com.lorsara.cloud.R;
import com.lorsara.cloud.Upload_Picture;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class Upload_Adapter extends BaseAdapter{
	private Context mContext;
	private List<String> List;
	private List<String> List_type; 
	private List<String> List_real; 
	private List<String> List_duration;
	
	/**
	 * Maps a checked row position to true; a position that is not checked has no key, so size() is
	 * the number of checked rows.
	 */
	static public HashMap<Integer,Boolean> state=new HashMap<Integer,Boolean>();
	private Integer width,height;
	private LayoutInflater mInflater;
	private LinearLayout select_bar;
	private TextView select_number;
	CollectionActivity collectionactivity;
    Upload_Picture upload_picture;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();
	Bitmap bitmap;
	/**
	 * data1 is not stored, and List_real is never assigned. The activity passed in must already
	 * hold the select_bar and select_number views, because they are looked up and hidden here.
	 */
	public Upload_Adapter(CollectionActivity c,int Screen_width,int Screen_height,List<String> data,List<String> data1,List<String> data2,List<String> data3,ImageLoader image) {
        mContext = c;
        width=Screen_width;
        height=Screen_height;
        List=data;
        List_type=data2;
        List_duration=data3;
        imageLoader = image;
        
        state.clear();
    	
    	// Shows photo_l as a stub until the real thumbnail arrives, and keeps decoded images in
    	// both memory and disk caches.
    	options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.photo_l)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
    	
    	//暫存設定
		File cacheDir = StorageUtils.getCacheDirectory(mContext);
		// Loads one image at a time on a low-priority thread, with unlimited disk caching in the
		// app cache directory. Memory caching is capped near 2,000,000 bytes and keeps one size
		// per image.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
		.discCache(new UnlimitedDiscCache(cacheDir))
		.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1000 * 1000))
		.denyCacheImageMultipleSizesInMemory()
		.threadPoolSize(1)
		.threadPriority(3)
		.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
		.build();
		// Configures the loader passed to the constructor, not the singleton read in the field
		// initializer.
		imageLoader.init(config);
		
		mInflater = (LayoutInflater) mContext.getSystemService(  
				Context.LAYOUT_INFLATER_SERVICE);
        select_bar=(LinearLayout) ((Activity) mContext).findViewById(R.id.select_bar);
        select_number=(TextView) ((Activity) mContext).findViewById(R.id.select_number);
    	
        select_bar.setVisibility(View.GONE);
        select_number.setVisibility(View.GONE);
        
    }

    /**
     * The row count comes from the path list only, so the type and duration lists need at least as
     * many entries.
     */
    public int getCount() {
        return List.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
    
    public boolean[] getSelection()
    {
    	return upload_picture.thumbnailsselection;
    }
   
    class ViewHolder{
    	public CheckBox checkbox;
    	public ImageView imageview;
    	ImageView mark;
    	TextView duration;
    	public int id;
    }
    
    /**
     * Recycles a row through its ViewHolder, then rebinds the listeners, check state, video badge
     * and thumbnail for this position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final ViewHolder holder;
        if (convertView == null) {
            convertView =  mInflater.inflate(R.layout.upload_items, null);
            // Makes each cell a square a quarter of the screen width less 30 pixels; for example,
            // a width of 1080 gives 262 by 262.
            convertView.setLayoutParams(new AbsListView.LayoutParams((width-30)/4, (width-30)/4));
            convertView.setPadding(8, 6, 2, 6);
            

            holder = new ViewHolder();
            holder.imageview = (ImageView)convertView.findViewById(R.id.thumbImage);
            holder.imageview.setDrawingCacheEnabled(true);
            holder.imageview.buildDrawingCache();
           
            holder.mark =  (ImageView) convertView.findViewById(R.id.mark);
            holder.imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
            holder.duration=(TextView) convertView.findViewById(R.id.time);
        
            convertView.setTag(holder);          
        }
        else {
        	holder = (ViewHolder) convertView.getTag();        
        }
        
        holder.checkbox.setId(position);
        holder.duration.setId(position);
        holder.mark.setId(position);
        holder.imageview.setId(position);
        // A new listener is attached on every bind so that it captures the current position; a
        // recycled check box would otherwise update the entry of the row it showed before.
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
        	

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				
				if(isChecked)
				{
					state.put(position, isChecked);
					// Once every row is checked (for example 12 of 12), the activity's switch is
					// set and its button shows the clear-selection image.
					if(state.size()==List_type.size())
					{
						CollectionActivity.select_switch=true;
						CollectionActivity.btnSelects.setBackgroundResource(R.drawable.head_selectnull);
					}	
				}
				else
				{ 
					state.remove(position);
					
					if(state.size()!=List_type.size())
					{		
						CollectionActivity.select_switch=false;
						CollectionActivity.btnSelects.setBackgroundResource(R.drawable.head_selectall);
					}
					
				}
	
				// The bar and the count text are shown only while at least one row is checked.
				if(state.size()>0)
				{
					select_bar.setVisibility(View.VISIBLE);	
					select_number.setVisibility(View.VISIBLE);
					select_number.setText(state.size()+" "+mContext.getResources().getText(R.string.selected));
				}					
				else
				{
					select_bar.setVisibility(View.GONE);
					select_number.setVisibility(View.GONE);
				}	
			}
        	
    
        });
        
       
        // The listener is already attached, so restoring the check state here can fire it for this
        // same position; it rewrites the same entry and refreshes the selection bar.
        if(state.get(position) == null)
        {
        	state.remove((Integer)position);
        	holder.checkbox.setChecked(false);
        }
        else
        {
        	state.put(position, true);
        	holder.checkbox.setChecked(true);
        }
        
        final ViewHolder hold=holder;
        // Tapping the thumbnail toggles the check box, and the toggle runs through the same
        // listener as a direct tap.
        holder.imageview.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				hold.checkbox.setChecked(!hold.checkbox.isChecked());
			}
        	
        });
          
        holder.id=position;
        holder.checkbox.setId(position);
        // Only rows of type "video" get the video badge and a duration label padded with spaces.
        // Other rows clear both, because the view may be recycled from a video row.
        if(List_type.get(position).equals("video"))
        {
        	holder.mark.setImageResource(R.drawable.ic_action_video);
        	holder.duration.setText(" "+List_duration.get(position)+" ");
        }
        else
        {
        	holder.mark.setImageBitmap(null);
        	holder.duration.setText("");
        }

        imageLoader.displayImage(("file:/"+List.get(position)), holder.imageview, options,animateFirstListener);
		
        return convertView;
    }
    
    
 
    
    /**
     * Reads only the bounds first, then decodes at a reduced size. For a 400×300 file the loop
     * gives 200/150, then 100/75, then 50/37, where it stops, so sampleSize ends at 3.
     */
    public Bitmap decodeBitmap(String filePath){ 
    	BitmapFactory.Options options=new BitmapFactory.Options(); 
    	int sampleSize = 1; 
    	options.inJustDecodeBounds = true; 

    	BitmapFactory.decodeFile(filePath, options); 

    	// Halve the dimensions until either side would drop below 50 pixels
    	int outWidth = options.outWidth;
    	int outHeight = options.outHeight;
    	while (true) {
    		outWidth /= 2;
    		if (outWidth < 50) {
    			break;
    		}
    		outHeight /= 2;
    		if (outHeight < 50) {
    			break;
    		}
    		sampleSize++;
    	}

    	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    	decodeOptions.inSampleSize = sampleSize; 

    	    return BitmapFactory.decodeFile(filePath, decodeOptions); 
    	    } 
    
    
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so the record of which URIs have already faded in is kept across every adapter
		 * instance and every recycled row.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Fades an image in over 500 ms only the first time its URI finishes loading.
				// Later loads of the same URI, such as on scroll-back, appear at once.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
					
				}
			}
		}
	}
    
    private static class AA extends SimpleImageLoadingListener {

    	static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

    	@Override
    	public void onLoadingStarted(String imageUri, View view) {
    		super.onLoadingStarted(imageUri, view);
    	}
    	
		@Override
		public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
		// Posts the bitmap assignment to the main looper, so the view is touched on the UI thread
		// whatever thread reports completion.
		new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ((ImageView) view).setImageBitmap(loadedImage);
            }
        }.sendEmptyMessage(0);
		}
		
    }
    
 
}

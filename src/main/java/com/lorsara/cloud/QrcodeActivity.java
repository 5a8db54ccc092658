/*
 * Fetches the Wi-Fi network name and key from the device, shows the first key as a QR code and
 * lets the user share that image. start sends up to four sequential TransferAgent requests on a
 * worker thread and fills the static mSSID and mKey arrays. It then messages a Handler on the UI
 * thread, which renders the QR bitmap, saves it as EnShareQRCode.jpg on external storage and
 * enables the share button. After sharing, flag makes onResume rebuild the code from the cached
 * key instead of fetching again, and onBackPressed clears the cached values.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.lorsara.Utilities.EditModeUtility;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class QrcodeActivity extends Activity {
	/**
	 * Index 0 holds the first radio's values and index 1 the second radio's. The arrays are
	 * static, so they persist across instances until onBackPressed clears them.
	 */
	public static String mSSID[] = {"", ""} ;	
	public static String mKey[] = {"", ""} ;	
	private Button share  ;
	private TextView key ;		
	private TextView wait  ;
	private Handler mHandler_reload ;
	private ProgressBar pb ;
	private ImageView qrCode ;
	private Bitmap image = null ;
	/**
	 * Set once the share chooser has been launched, so that returning to this screen skips the
	 * network fetch.
	 */
	private boolean flag = false ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏掉标题        
        setContentView(R.layout.qrcode);
        initView() ;
        share.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				EditModeUtility.init( QrcodeActivity.this );
		        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EnShareQRCode.png";   		         		         		         		        
		        ArrayList<Uri> uris = new ArrayList<Uri>();
		        uris.add( Uri.fromFile(new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/EnShareQRCode.jpg" ))) ;
				share( uris , "image/*", "EnShare" , getString(R.string.qrcode_share_title) ) ;
				flag = true ;
			}
		});
	}
		
	@Override
	protected void onResume() {
		// After sharing, the key is already in mKey[0]. If encoding it throws, the remaining
		// control updates are skipped.
		if ( flag ){
			try {				
				image = this.createTwoQRCode(mKey[0]);
				share.setClickable(true);
				share.setEnabled(true);				
				pb.setVisibility(View.INVISIBLE);
				key.setText(mKey[0]); 
				wait.setVisibility(View.INVISIBLE);				
			} catch ( Exception e) {
				e.printStackTrace();
			}
		}else {
			start();
		}		
		super.onResume();
	}
	
	private void initView(){
		share = (Button)findViewById( R.id.btn_share ) ;
		key = (TextView)findViewById( R.id.key ) ;
		wait = (TextView)findViewById(R.id.wait) ;
		qrCode = (ImageView)findViewById( R.id.qr_code ) ;
		pb = (ProgressBar)findViewById(R.id.pb) ;		
	} 
	
	private void start(){
		// Share stays disabled until the handler has a usable key and the image has been written.
		share.setClickable(false);
		share.setEnabled(false);
		Thread worker = new Thread(new Runnable() {			
			public void run() {
				Message message = new Message() ;
				message.what = 1 ;				 				
				// Each request is followed by waitToResponse, and its result is copied out at
				// once, because TransferAgent reports into shared fields (mSSID, mKey) that the
				// next request overwrites.
				TransferAgent.sendRequest( Config.apiIP, "GetWLanRadioSettings", "{\n  \"RadioID\" : \"" + TransferAgent.mRadioId[0] + "\",\n" + 
										   " \"SSIDID\" : \"1\" \n}") ;
				TransferAgent.waitToResponse();
				mSSID[0] = TransferAgent.mSSID ;				
				TransferAgent.sendRequest( Config.apiIP, "GetWLanRadioSecurity", "{\n  \"RadioID\" : \"" + TransferAgent.mRadioId[0] + "\",\n" + 
						   " \"SSIDID\" : \"1\" \n}") ;
				TransferAgent.waitToResponse();			
				mKey[0] = TransferAgent.mKey ;				
				// The second radio is queried only when its ID is 5GHZ; otherwise mSSID[1] and
				// mKey[1] keep whatever they held before.
				if ( TransferAgent.mRadioId[1].equals("5GHZ")){	
					TransferAgent.sendRequest( Config.apiIP, "GetWLanRadioSettings", "{\n  \"RadioID\" : \"" + TransferAgent.mRadioId[1] + "\",\n" + 
										        " \"SSIDID\" : \"1\" \n}") ;
					TransferAgent.waitToResponse();
					mSSID[1] = TransferAgent.mSSID ;					
					TransferAgent.sendRequest( Config.apiIP, "GetWLanRadioSecurity", "{\n  \"RadioID\" : \"" + TransferAgent.mRadioId[1] + "\",\n" + 
	 				   " \"SSIDID\" : \"1\" \n}") ;
					TransferAgent.waitToResponse();						
					mKey[1] = TransferAgent.mKey ;					
				}				
			 mHandler_reload.sendMessage(message);
			}
		}) ;		
		// Assigned before worker.start(), since the worker sends to mHandler_reload at the end of
		// its run. Created with no looper argument on the calling thread, it delivers
		// handleMessage on that thread's looper.
		mHandler_reload = new Handler( ){
    		@Override
            public void handleMessage(Message msg) {
    			super.handleMessage(msg) ;
    			pb.setVisibility(View.INVISIBLE);
    			Bitmap e_img = null ;
    			try {
    				// A null, empty or "Disable" key shows the failure text and leaves share
    				// disabled; an encoding exception has the same effect.
    				if ( mKey[0]!=null && !"".equals(mKey[0]) && !mKey[0].equals("Disable") ){
    					e_img = createTwoQRCode(mKey[0]);
        				share.setClickable(true);
        				share.setEnabled(true);
        				key.setText(mKey[0]);
        				wait.setVisibility(View.INVISIBLE);
    				} else {
    					wait.setText(getString( R.string.qrcode_fail ) ) ;
    				}												  									
				}catch ( Exception e) {		
					wait.setText(getString( R.string.qrcode_fail ) ) ;
					e.printStackTrace();
				}   		    			    						
    			if ( e_img != null ){
    				qrCode.setImageBitmap( e_img );    				
    				try { 		    	        		    	        			  
    		    	  String fileName = Environment.getExternalStorageDirectory().getAbsolutePath();		    	  
    		    	  // The share button sends this JPEG, written at quality 90, so if the write
    		    	  // throws, share points at a file from an earlier run or at no file.
    		    	  FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EnShareQRCode.jpg");     	    
    		    	  e_img.compress(Bitmap.CompressFormat.JPEG, 90, fos);
    		    	  fos.close();    		    	  
    		    	}catch ( Exception e ) {
    		    		e.printStackTrace();    		    		
    		    	}
    			}
    		}
    	};	   
    	worker.start() ;
    	if ( mHandler_reload!=null){
    		mHandler_reload.removeCallbacks(null);
    	}
	}

	/**
	 * Encodes str as a 300 by 300 QR code and turns the bit matrix into an opaque ARGB bitmap:
	 * black where a module is set, white elsewhere. Errors from the writer propagate to the
	 * caller.
	 */
	public Bitmap createTwoQRCode(String str) throws Exception {
	        
        MultiFormatWriter writer = new MultiFormatWriter();
    	BitMatrix martix = writer.encode(str, BarcodeFormat.QR_CODE, 300, 300);
        int width = martix.getWidth();
        int height = martix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (martix.get(x, y)) {
                    // Pixels are stored row by row, so with a width of 300 the module at x=2, y=1
                    // lands at index 1*300+2 = 302.
                    pixels[y * width + x] = 0xff000000;
                } else {
                    pixels[y * width + x] = 0xffffffff;
                }
                
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);  
        return bitmap;
    }
	
	// Offers every app that accepts multiple items, except this one, in a chooser
	private void share( final ArrayList<Uri> uris , final String type , final String s , final String t) {
        List<Intent> shareIntents = new ArrayList<Intent>();
        Intent mIntent = new Intent( Intent.ACTION_SEND_MULTIPLE  );
        mIntent.setType( type );
        // Only activities that accept ACTION_SEND_MULTIPLE for this MIME type are listed; if none
        // resolve, nothing is started.
        final List<ResolveInfo> resInfos = this.getPackageManager().queryIntentActivities(mIntent, 0);
        if (!resInfos.isEmpty()) {
           for (final ResolveInfo ri : resInfos) {
	       	  final String packageName = ri.activityInfo.packageName;		       	  
	       	  final Intent shareIntent = new Intent( Intent.ACTION_SEND_MULTIPLE );	       				          
		       shareIntent.putExtra( Intent.EXTRA_STREAM , uris ) ;		       
		       shareIntent.setType( type );			    
	       	   shareIntent.putExtra( Intent.EXTRA_SUBJECT , s );
	       	   // Each kept intent targets a single package, so the chooser lists that app as its
	       	   // own entry carrying the same stream, subject and text.
	       	   if ( !packageName.equals("com.lorsara.cloud")) {
	       		shareIntent.putExtra( Intent.EXTRA_TEXT , t );
                shareIntent.setPackage(packageName);
	       		shareIntents.add(shareIntent);
	       	   }
           }
           
           if ( shareIntents.isEmpty() ) {
        	   return ;
           }
           // The first targeted intent becomes the chooser's main target and the rest are added as
           // extra initial intents. With only one app, that array is empty.
           Intent openInChooser = Intent.createChooser( shareIntents.remove(0) , this.getString(  R.string.qrcode_share ) + " " + this.getString(R.string.qrcode_to ) );
           Parcelable[] intentArray = shareIntents.toArray( new Parcelable[]{});
           openInChooser.putExtra( Intent.EXTRA_INITIAL_INTENTS , intentArray );
           this.startActivity( openInChooser );  
        }
	}
	
	public void onBackPressed() {		
		// Clearing the static caches makes the next launch start from empty values instead of
		// showing the previous key.
		mKey[0] = "" ;
		mKey[1] = "" ;
		mSSID[0] = "" ;
		mSSID[1] = "" ;
		finish() ;
	}

}

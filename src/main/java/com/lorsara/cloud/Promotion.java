/*
 * Shows a promotion screen that lets the user name an album folder before moving on to the tabs.
 * The enable button opens a rename dialog. A valid name is passed to Utilities.check_folder and
 * saved, with a flag and the TransferAgent MAC, in the "album" preferences; the dialog then clicks
 * done itself. The done button sets "first" to true in the same preferences, opens TabsActivity at
 * position 0 and finishes this activity, so both paths end the same way.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsara.Utilities.Utilities;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

public class Promotion extends Activity {
	private Button enable ;
	/**
	 * Static so that the static dialog helper can write to the same preferences; it is assigned in
	 * onCreate and is null until then.
	 */
	public static  SharedPreferences album ;
	/**
	 * Static for the same reason: the dialog's OK handler reuses done's click logic through
	 * performClick.
	 */
	private static Button done ;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.album_promotion);       
        album = getSharedPreferences( "album", 0 );	
        done = (Button)findViewById(R.id.done) ;
        enable = (Button)findViewById( R.id.enable ) ;
        enable.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Promotion.edit_folder_name(Promotion.this);		
			}
		});
        done.setOnClickListener( new Button.OnClickListener() {
			
			public void onClick(View v) {
				SharedPreferences.Editor editor4 = Promotion.album.edit();
            	editor4.putBoolean( "first" , true );   
            	editor4.commit();
            	Intent intent = new Intent ( Promotion.this , TabsActivity.class );
        		intent.putExtra( "Position" , 0 );
        		startActivity(intent);			
        		Promotion.this.finish() ;
			}
		}) ;
	}
	
	/**
	 * Builds and shows the rename dialog. Its OK button opens a second message dialog whenever the
	 * name is rejected, and the rename dialog stays open so the user can try again.
	 */
	private static void edit_folder_name( final Context context) {
    	final Dialog editDialog = new Dialog( context , R.style.My_Dialog);
    	editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);     	
    	editDialog.setContentView(R.layout.edit_rename_dialog);       	      	
    	final EditText rename = (EditText)editDialog.findViewById(R.id.filename) ;    	   	        	
    	if ( Config.patition.equals("default") )
    		Config.usbselect = 0 ;
		Button cancel = (Button)editDialog.findViewById(R.id.cancel_btn) ;        	
		cancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				editDialog.dismiss();			
			}

        });         	        	
		Button ok = (Button)editDialog.findViewById(R.id.ok_btn) ;        	
		ok.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {				
				final Dialog myDialog = new Dialog( context , R.style.My_Dialog);
		    	myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);     	
		    	myDialog.setContentView(R.layout.edit_show_message);	    
		    	TextView message = (TextView)myDialog.findViewById(R.id.message) ;	    	
				Button okDialog = (Button)myDialog.findViewById(R.id.ok_btn) ;
				// Both checks use the trimmed text, so "  ab " is checked and saved as "ab". The
				// StringRule check runs first, so only text it lets through can reach the
				// empty-name message.
				if( Utilities.StringRule( rename.getText().toString().trim())){
					message.setText( context.getString( R.string.folder_string_rule )) ;
					 okDialog.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View v) {						
								myDialog.dismiss();						
						}
					});	
					myDialog.show();
				}else if ( rename.getText().toString().trim().equals("")){
					message.setText( context.getString(R.string.folder_string_empty) ) ;
					 okDialog.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View v) {						
								myDialog.dismiss();						
						}
					});	
					myDialog.show();
				}else{
					// The preferences are written only after check_folder returns. Because commit
					// writes synchronously, these values are stored before done's handler writes
					// "first" to the same file.
					Utilities.check_folder( rename.getText().toString().trim() );	
					SharedPreferences.Editor editor = Promotion.album.edit();
	            	editor.putString( "foldername" , rename.getText().toString().trim() );	
	            	editor.putBoolean( "flag" , true );   
	            	editor.putString( "mac" , String.valueOf(TransferAgent.mMac) ) ;
	            	editor.commit();
					editDialog.dismiss();
					// Runs done's click listener directly, which opens TabsActivity and finishes
					// this activity without a second tap.
					Promotion.done.performClick();
			}				
			}

      });         	        	        	
		editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
		editDialog.show();
		        	       	  
    }
}

/*
 * Runs a barcode scanning screen: it shows a camera preview, decodes codes live through a
 * CaptureEventHandler or from an image the user picks, and hands the result to the caller as
 * extras on the launching intent. Camera setup waits for the preview surface: onResume opens the
 * camera at once when hasSurface is still true, or else registers this activity as the surface
 * callback so that surfaceCreated calls initCamera. A decode from a picked image is stored in
 * laterResult and replayed by initCamera, because onActivityResult runs before onResume, when no
 * handler exists yet. Results flow from handleDecode to handleDecodeExternally, which posts the
 * reply intent to the handler after a display delay. The static isDeleting flag, set on leaving,
 * makes any instance created or resumed before onDestroy clears it finish straight away.
 */
package com.lorsara.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lorsara.Utilities.QrcodeViewfinder;
import com.lorsara.settings.Config;
import com.lorsara.share.zxing.BeepManager;
import com.lorsara.share.zxing.CaptureEventHandler;
import com.lorsara.share.zxing.CaptureHolder;
import com.lorsara.share.zxing.DecodeFormatManager;
import com.lorsara.share.zxing.DecodeHintManager;
import com.lorsara.share.zxing.FinishListener;
import com.lorsara.share.zxing.Viewfinder;
import com.lorsara.share.zxing.camera.CameraManager;
import com.lorsara.share.zxing.result.ResultHandler;
import com.lorsara.share.zxing.result.ResultHandlerFactory;
import com.lorsara.util.SenaoUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the CaptureHolder that the capture handler and viewfinder query; the three getters
 * return fields that stay null until onResume and initCamera fill them, and onPause sets the
 * handler back to null.
 */
public final class QrcodeScanner extends Activity implements SurfaceHolder.Callback, CaptureHolder {

    private static final String TAG = "QrcodeScanner";

    private static final boolean DEBUG = Config.DEBUG;
    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    private static final int ACTIVITY_FILE_PICKUP = 1000;
    /**
     * Default delay between showing a result and sending the reply message. The launching intent
     * can override it with the RESULT_DISPLAY_DURATION_MS extra; a value of 0 or less skips the
     * status text and sends the message at once.
     */
    private static final long DEFAULT_INTENT_RESULT_DURATION_MS = 500L;
    /**
     * Static, so it outlives an instance: myGoBack sets it and onDestroy clears it. While it is
     * true, onCreate skips all setup and onResume finishes the activity after 100 ms.
     */
    private static boolean isDeleting = false; //current deleting status
    private Activity activity;
    private CameraManager cameraManager;
    private CaptureEventHandler handler;
    private SurfaceView surfaceView;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; onResume reads it to choose between
     * opening the camera now and waiting for the surface callback.
     */
    private boolean hasSurface;
    private Collection<BarcodeFormat> decodeFormats;
    private Map<DecodeHintType, ?> decodeHints;
    private String characterSet;
    private BeepManager beepManager;
    private TextView statusView;
    private Camera camera;
    /**
     * On/off state of the light button, flipped on each click and passed to light().
     */
    Boolean light_control = false;
    Button btnLight;
    /**
     * Message code that restartPreviewAfterDelay posts to the handler.
     */
    private static int idRestartPreview = 7;
    /**
     * Message code for the reply intent built in handleDecodeExternally.
     */
    private static int idReturnScanResult = 8;
    private Result lastResult;
    private Button uiCancel;
    private Button uiReadAlbum;
    private QrcodeViewfinder myViewfinder;
    @Override
    public Viewfinder getViewfinder() { return myViewfinder; }
    @Override
    public Handler getHandler() { return handler; }
    @Override
    public CameraManager getCameraManager() { return cameraManager; }
    private ImageView scopeView;
    // decoded result from a picked image, delivered once the camera is ready
    private Result laterResult;
    /**
     * Bitmap paired with laterResult. Because it is non-null, the replay in initCamera takes the
     * same path in handleDecode as a live scan, beep included.
     */
    private Bitmap laterBitmap;


    @Override
    public void onCreate(Bundle icicle) {
        if (DEBUG)	Log.d(TAG,"onCreate") ;
        super.onCreate(icicle);
        activity = this;
        // A second instance created while the previous one is still finishing skips layout and
        // listener setup; its onResume then finishes it.
        if(isDeleting)
        {
            if(DEBUG) SenaoUtilities.LOG.e(TAG, "duplicated creation found!");
            return;
        }
        Window window = getWindow();
        // Keeps the screen on for as long as the scanner is in front.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.qrcode_scanner);
        hasSurface = false;
        // Both must start null so that initCamera has nothing to replay unless an image was
        // picked.
        laterResult = null;
        laterBitmap = null;
        surfaceView = (SurfaceView) findViewById(R.id.svPreview);
        beepManager = new BeepManager(this);
        uiCancel = (Button) findViewById(R.id.btn_cancel);
        Resources res = getResources();
        uiCancel.setBackgroundResource(R.drawable.qrcode_cancel_style);


        uiReadAlbum = (Button) findViewById(R.id.btn_readalbum);
        uiReadAlbum.setBackgroundDrawable(res.getDrawable(R.drawable.qrcode_readalbum_style));

        if (uiCancel!=null)
            uiCancel.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    onBackPressed();
                }});
        btnLight = (Button)findViewById( R.id.light);
        PackageManager pm = this.getPackageManager();
        // Devices without a camera flash get no light button; its listener is still attached
        // below.
        if( pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) ==false )
        {
            btnLight.setVisibility(View.GONE);
        }

        btnLight.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {

                if( light_control == false )
                {
                    light_control = true;
                }else{
                    light_control = false;
                }
                // Each click inverts the stored state and applies it, so the first click turns the
                // light on.
                light( light_control );
            }
        });
        if (uiReadAlbum!=null) {
            uiReadAlbum.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // From API 19 on, the document picker is used, and onActivityResult resolves
                    // its URIs back to a file path; older versions use ACTION_GET_CONTENT, whose
                    // URI is opened directly.
                    if (android.os.Build.VERSION.SDK_INT >= 19) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(intent, ACTIVITY_FILE_PICKUP);
                    }else{
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, ACTIVITY_FILE_PICKUP);
                    }
                }
            });
        }
        // The return value is ignored, and the method always returns false.
        showHelpOnFirstLaunch();
    }

    @Override
    protected void onResume() {
        if (DEBUG)	Log.d(TAG,"onResume") ;
        super.onResume();
        // A stale instance closes itself after 100 ms; the Timer runs on a background thread, so
        // finish() is posted back to the UI thread. The camera is never opened in this case.
        if(isDeleting){
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {activity.finish();}
                    }));

                }
            },100);
            return;
        }
        // A new CameraManager and viewfinder are built on each resume, because onPause closes the
        // driver.
        cameraManager = new CameraManager(this);
        scopeView = (ImageView) findViewById(R.id.vfScreen);
        myViewfinder = new QrcodeViewfinder(this, scopeView);
        myViewfinder.setCameraManager(cameraManager);
        statusView = (TextView) findViewById(R.id.tvResult);
        // A null handler makes initCamera build a fresh CaptureEventHandler; lastResult is cleared
        // again by resetStatusView.
        handler = null;
        lastResult = null;
        resetStatusView();
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
            //noinspection deprecation
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Decode formats and hints are parsed from the launching intent's extras on every resume;
        // characterSet always stays null.
        beepManager.updatePrefs();
        Intent intent = getIntent();
        decodeFormats = null;
        characterSet = null;
        if (intent != null) {
            decodeFormats = DecodeFormatManager.parseDecodeFormats(intent);
            decodeHints = DecodeHintManager.parseDecodeHints(intent);
        }
    }

    @Override
    protected void onPause() {
        if (DEBUG)	SenaoUtilities.LOG.d(TAG,"onPause") ;
        // The handler is shut down and dropped before the camera driver is closed; onResume builds
        // both again.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        if (cameraManager != null) cameraManager.closeDriver();
        // The surface callback is removed only when no surface exists; a surviving surface is used
        // directly on the next resume through hasSurface.
        if (!hasSurface && surfaceView != null) surfaceView.getHolder().removeCallback(this);
        super.onPause();
    }

    @Override

    protected void onDestroy() {
        if (DEBUG)	SenaoUtilities.LOG.d(TAG,"onDestroy") ;
        super.onDestroy();
        // Clearing the flag here lets the next launch set itself up normally.
        isDeleting = false;
    }

    @Override
    protected void onStart() {
        if (DEBUG)	SenaoUtilities.LOG.d(TAG,"onStart") ;
        super.onStart();
    }

    @Override
    protected void onRestart() {
        if (DEBUG)	SenaoUtilities.LOG.d(TAG,"onRestart") ;
        super.onRestart();
    }

    @Override
    protected void onStop() {
        if (DEBUG)	SenaoUtilities.LOG.d(TAG,"onStop") ;
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys switch the torch instead of changing the volume, focus and camera keys are
        // consumed, and back goes through onBackPressed so that a cancel result is set; any other
        // key gets the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraManager.setTorch(false);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                cameraManager.setTorch(true);
                return true;
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                // Handle these events so they don't launch the Camera app
                return true;
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged; initCamera then throws IllegalStateException for it.
        if (holder == null && DEBUG) SenaoUtilities.LOG.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        // The guard makes initCamera run once per surface, even if the callback fires again.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { hasSurface = false; }

    /**
     * Handler scan result
     *
     * @param result The contents of the barcode.
     * @param barcode   A greyscale bitmap of the camera data which was decoded.
     */
    @Override
    public void handleDecode(Result result, Bitmap barcode, float scaleFactor) {
        lastResult = result;
        ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(getString(R.string.txt_foundtext), result);
        // Only calls that carry a bitmap beep and vibrate, and handleDecodeExternally draws that
        // bitmap on the viewfinder.
        boolean fromLiveScan = barcode != null;
        if (fromLiveScan) beepManager.playBeepSoundAndVibrate();
        handleDecodeExternally(result, resultHandler, barcode);
    }


    @Override
    public void setScanResult(int resultCode, Intent intent) {
      // A null intent leaves any earlier result in place; either way, myGoBack(false) closes the
      // screen without overwriting the result with a cancel.
      if( intent != null)
      {
        setResult(resultCode, intent);
      }
      myGoBack(false);
    }
    @Override
    public void onBackPressed() {
        if (DEBUG) SenaoUtilities.LOG.d(TAG, "onBackPressed");
        myGoBack(true);
    }
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int request, int result, Intent intent){
        super.onActivityResult(request, result, intent);
        // Only a successful pick is handled; a cancelled picker changes nothing.
        if (request == ACTIVITY_FILE_PICKUP && result == RESULT_OK) {
            Uri uri = intent.getData();
            if (DEBUG) SenaoUtilities.LOG.d(TAG, "get URI: " + uri.toString());
            boolean found = false;
            try {
                // Picker URIs on API 19 and later end in a type:id segment, for example
                // "image:42", so the part after the colon, "42", is looked up as an image _ID in
                // MediaStore to read its DATA file path. The internal store is queried when
                // external storage is not mounted. Any exception here, such as a segment with no
                // colon or an empty cursor, goes to the catch below, which shows the failure toast
                // and returns.
                if (android.os.Build.VERSION.SDK_INT >= 19) { // resolve the document id to a file path
                    int takeFlags = intent.getFlags();
                    // Only the read and write grant bits of the returned flags are kept before the
                    // permission is persisted.
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    String uriString = uri.getLastPathSegment();
                    String ids[] = uriString.split(":");
                    uriString = ids[1];
                    String[] filePathColumn = {MediaStore.Images.Media.DATA };
                    String[] selectionArgs = {uriString};
                    Cursor cursor;
                    if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                        cursor = managedQuery(MediaStore.Images.Media.INTERNAL_CONTENT_URI, filePathColumn, MediaStore.Images.Media._ID + "=?", selectionArgs, null);
                    else
                        cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, MediaStore.Images.Media._ID + "=?", selectionArgs, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String imgDecodableString = cursor.getString(columnIndex);
                    if (DEBUG) SenaoUtilities.LOG.i(TAG, "get image path: " + imgDecodableString);
                    File target = new File(imgDecodableString);
                    uri = Uri.fromFile(target);
                }

                if (DEBUG) SenaoUtilities.LOG.d(TAG, "select image: " + uri.toString());
            } catch (Exception e) {
                if (DEBUG) SenaoUtilities.LOG.printStackTrace(TAG, e);
                Toast.makeText(this, getString(R.string.tst_qrcodedecodefailed), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                InputStream imageData = getContentResolver().openInputStream(uri);
                Bitmap image = BitmapFactory.decodeStream(imageData);
                if (image==null) {
                    if(DEBUG) SenaoUtilities.LOG.e(TAG, "uri is not a bitmap," + uri.toString());
                    Toast.makeText(this, getString(R.string.tst_qrcodedecodefailed), Toast.LENGTH_SHORT).show();
                    return;
                }
                else {
                    int width    = image.getWidth();
                    int height   = image.getHeight();
                    // One ARGB int per pixel, with a row stride equal to the width; a 640x480
                    // image, for example, needs 307200 ints.
                    int[] pixels = new int[width * height];
                    image.getPixels(pixels, 0, width, 0, 0, width, height);
                    RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    MultiFormatReader mr = new MultiFormatReader();
                    try {
                        Result ret = mr.decode(bitmap);
                        String retStr = ret.getText();
                        // A decode with empty text counts as not found.
                        if(retStr != null && retStr.length() > 0) {
                            found = true;
                            // The result is not shown now; it waits in laterResult until
                            // initCamera runs after onResume.
                            handleDecodeLater(ret, image);
                        }
                    } catch (NotFoundException e) {
                        if (DEBUG) SenaoUtilities.LOG.e(TAG, "decode exception:"+"\n"+e);
                    }
                    image.recycle();
                }
            } catch (FileNotFoundException e) {
                if (DEBUG) SenaoUtilities.LOG.e(TAG, "can not open file"+uri.toString()+":"+"\n"+e);
            }
            // One toast covers every miss: no barcode found, the file could not be opened, or the
            // text was empty.
            if (!found) Toast.makeText(this, getString(R.string.tst_qrcodedecodefailed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only stores the result; initCamera delivers it once and clears both fields.
     */
    private void handleDecodeLater(Result result, Bitmap barcode) {
        laterResult = result;
        laterBitmap = barcode;
    }

    /**
     * a delegate of handleDecode()
     *
     */
    private void handleDecodeExternally(Result rawResult, ResultHandler resultHandler, Bitmap barcode) {
        if (barcode != null) {
            myViewfinder.drawResultBitmap(barcode);
        }
        long resultDurationMS = DEFAULT_INTENT_RESULT_DURATION_MS;
        Intent intent = getIntent();
        // The launching intent may override the delay through the RESULT_DISPLAY_DURATION_MS
        // extra.
        if (intent != null) resultDurationMS = intent.getLongExtra("RESULT_DISPLAY_DURATION_MS", DEFAULT_INTENT_RESULT_DURATION_MS);
        if (resultDurationMS > 0) {
            String rawResultString = String.valueOf(rawResult);
            // Long results are cut to 32 characters plus " ..."; a 40-character text shows its
            // first 32.
            if (rawResultString.length() > 32) rawResultString = rawResultString.substring(0, 32) + " ...";
            String name = resultHandler.getDisplayTitle();
            if (name==null) statusView.setText(rawResultString);
            else statusView.setText(name + " : " +rawResultString);
        }
        // The reply is the launching intent itself, extended with SCAN_RESULT, SCAN_RESULT_FORMAT
        // and, when raw bytes exist, SCAN_RESULT_BYTES.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra("SCAN_RESULT", rawResult.toString());
        intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
        byte[] rawBytes = rawResult.getRawBytes();
        if (rawBytes != null && rawBytes.length > 0) intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
        // Delayed by resultDurationMS so the status text stays visible; the handler, not this
        // method, acts on the message.
        sendReplyMessage(idReturnScanResult, intent, resultDurationMS);
    }

    /**
     * With no handler, which is the case from onPause until initCamera, the message is dropped
     * with only a debug log.
     */
    private void sendReplyMessage(int id, Object arg, long delayMS) {
        if (handler != null) {
            Message message = Message.obtain(handler, id, arg);
            if (delayMS > 0L) {
                handler.sendMessageDelayed(message, delayMS);
            } else {
                handler.sendMessage(message);
            }
        } else {
            if (DEBUG) Log.e(TAG, "ERROR null handler");
        }
    }
    /**
     * Switches the camera light through cameraManager and swaps the button's icon to match.
     */
    public void light( boolean _status )
    {
        cameraManager.setLight( _status );
        if( _status == true )
        {
            btnLight.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_online));
        }else{
            btnLight.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_offline));

        }

    }
    private boolean showHelpOnFirstLaunch() {
        return false;
    }


    /**
     * Sets isDeleting before leaving, so any instance created or resumed before onDestroy finishes
     * itself. A back press stores RESULT_CANCELED with the launching intent, while a call from
     * setScanResult keeps whatever result was set.
     */
    private void myGoBack(boolean bPressed){
        isDeleting = true;
        //set return data
        if (bPressed){
            setResult(RESULT_CANCELED, getIntent());
        }

        super.onBackPressed();
        finish();
    }


    /**
     * Initializes the camera and starts the handler to begin previewing.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) throw new IllegalStateException("No SurfaceHolder provided");
        // Guards against a surface callback that arrives after the camera is already open.
        if (cameraManager.isOpen()) {
            if (DEBUG) SenaoUtilities.LOG.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            if (DEBUG) SenaoUtilities.LOG.d(TAG, "initCamera() now");
            cameraManager.openDriver(surfaceHolder, 90);
            // The handler is created only when onResume has cleared it, so a late open reuses the
            // existing one.
            if (handler == null) {
                handler = new CaptureEventHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
            }
            // A decode from a picked image is replayed only now, when the handler exists, so its
            // reply message is not dropped; clearing both fields makes it run once.
            if (laterResult!=null) {
                handleDecode(laterResult, laterBitmap, 1.0F);
                laterResult = null;
                laterBitmap = null;
            }
        } catch (IOException ioe) {
            if (DEBUG) SenaoUtilities.LOG.w(TAG, ioe.toString());
            displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) {
            if (DEBUG) SenaoUtilities.LOG.w(TAG, "Unexpected error initializing camera:\n"+e.toString());
            displayFrameworkBugMessageAndExit();
        }
    }

    /**
     * Both the button and cancelling the dialog go through FinishListener.
     */
    private void displayFrameworkBugMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.zxing_name));
        builder.setMessage(getString(R.string.dlg_cameraerror));
        builder.setPositiveButton(R.string.dialog_grant, new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }

    /**
     * Posts the preview restart message, if a handler exists, and clears the status text and
     * lastResult at once.
     */
    public void restartPreviewAfterDelay(long delayMS) {
        if (handler != null) handler.sendEmptyMessageDelayed(idRestartPreview, delayMS);
        resetStatusView();
    }

    private void resetStatusView() {
        statusView.setText("");
        lastResult = null;
    }

    @Override
    public void drawViewfinder() { myViewfinder.drawViewfinder(); }

    @Override
    public void launchProductQuery(String url) {}

}

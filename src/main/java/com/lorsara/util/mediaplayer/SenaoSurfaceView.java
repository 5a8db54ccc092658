/*
 * A SurfaceView that keeps its surface's base size and passes surface lifecycle to a listener, and
 * lets the layout be pulled larger between that base size and a set maximum. Because init may run
 * after surfaceCreated, it replays create and change so a late listener catches up. While a
 * stretch is active, surfaceChanged reports sizes through onSurfaceStretch and leaves the base
 * size alone. A resize with resizePulled during a stretch adopts a new base size, reported with
 * resized=true. surfaceDestroyed clears all size and pull state.
 */
package com.lorsara.util.mediaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class SenaoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final boolean DEBUG = true;
    private static final String TAG = "SenaoSurfaceView";

    private boolean inited = false;
    /**
     * True from the first effective stretch until a plain resize or surface destruction.
     */
    private boolean pulling = false;
    /**
     * Set by resize only while pulling; cleared by the next surfaceChanged, resizeDone or
     * surfaceDestroyed.
     */
    private boolean pulledResizing = false;
    /**
     * Stretch limits; at the default 0, any positive pull clamps to no growth until setMaxStretch
     * is called.
     */
    private int maxWidth = 0, maxHeight = 0;
    private int jid = -1;
    
    private SenaoSurfaceEventListener mListener = null;
    
    private SurfaceHolder myHolder = null;
    /**
     * Base size, used as the floor for shrinking in stretch; 0 means no sized surface, so stretch
     * returns false.
     */
    private int myWidth = 0;
    private int myHeight = 0;
    /**
     * Last surface size reported, stretched or not; written here but not read in this class.
     */
    private int sWidth = 0;
    private int sHeight = 0;
    private int myFormat = 0;
    
    
    public SenaoSurfaceView(Context context) {
        super(context);
        _init();
    }
    
    public SenaoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    private void _init() {
    	SenaoMediaPlayer.LOG.d(TAG, "_init.");
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }
    
    /**
     * Runs once; later calls are ignored, even with another id or listener.
     */
    void init(int id, SenaoSurfaceEventListener listener) {
    	if (inited) {
    		return;
    	}
    	inited = true;
    	
		SenaoMediaPlayer.LOG.d(TAG, "["+id+"] init.");
    	jid = id;
    	mListener = listener;
    	pulledResizing = false;
    	pulling = false;
		if (mListener != null && myHolder != null) {
			mListener.onSurfaceCreate(myHolder);
			// myWidth is positive only after a surfaceChanged, so a created but unsized surface
			// gets only onSurfaceCreate.
			if (myWidth > 0) {
				mListener.onSurfaceChange(myHolder, myFormat, myWidth, myHeight, false);
			}
		}
    }
    
    void setMaxStretch(int max_width, int max_height) {
    	maxWidth = max_width;
    	maxHeight = max_height;
    }

    @Override
    protected void onAttachedToWindow() {
		SenaoMediaPlayer.LOG.d(TAG, "["+jid+"] onAttachedToWindow");
    	super.onAttachedToWindow();
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	SenaoMediaPlayer.LOG.d(TAG, "["+jid+"] onDetachedFromWindow");
    	super.onDetachedFromWindow();
    }
    
    public void resize(int width, int height, boolean resizePulled) {
    	// A pulled resize counts only if a stretch is active; otherwise it acts as a plain layout
    	// resize.
    	pulledResizing = resizePulled && pulling;
    	ViewGroup.LayoutParams params = this.getLayoutParams();
    	int origin_w = params.width;
    	int origin_h = params.height;
    	if (pulledResizing) {
    		if (DEBUG) Log.d(TAG, "resize while pulling: " + origin_w + "x" + origin_h + " to " + width + "x" + height + ", origin " + myWidth + "x" + myHeight);
    		myWidth = width;
    		myHeight = height;
    		if (mListener != null) {
    			// The posted task reads the fields when it runs, so it sends the latest values,
    			// not those at posting time.
    			post(new Runnable() {
    				@Override
    				public void run() {
    					mListener.onSurfaceChange(myHolder, myFormat, myWidth, myHeight, true);
    				}
    			});
    		}
    	} else {
	    	// A plain resize ends any pull, so later surface changes become base sizes again.
	    	if (pulling) pulling = false;
    		params.width = width;
    		params.height = height;
    		if (DEBUG) Log.d(TAG, "resize: " + params.width + "x" + params.height + " (origin: " +  origin_w + "x" + origin_h + ")");
    		this.setLayoutParams(params);
    		this.invalidate();
    	}
    }
    
    /**
     * Clears the pending pulled resize if surfaceChanged has not already done so.
     */
    public void resizeDone(boolean resizePulled) {
    	if (resizePulled) {
	    	if (!pulledResizing) {
	    		Log.e(TAG, "resize done with missing stretch?");
	    	} else {
	    		pulledResizing = false;
	    	}
    	}
    }
    
    /**
     * Grows or shrinks the layout by the deltas, clamped to [base, max]; returns true only if
     * something changed. Example: base 640, width 700, max 800, dx=150 gives 850>800, so dx=100
     * and width 800; dx=-100 gives 600<640, so dx=-60 and width 640.
     */
    public boolean stretch(float dx, float dy) {
    	if (myWidth <= 0 || myHeight <= 0) {
    		return false;
    	}
    	if (dx == 0f && dy == 0f) {
    		return false;
    	}
    	// Kept so a pull with no effect does not leave pulling set.
    	boolean orig_pulling = pulling;
    	if (!pulling) {
    		pulling = true;
    	}
    	ViewGroup.LayoutParams params = this.getLayoutParams();
    	if (dx != 0) {
    		if (dx > 0) {
    			if (params.width+dx > maxWidth) {
    				dx = maxWidth - params.width;
    			}
    			// When already past the maximum, the clamped delta would be negative; zero keeps a
    			// positive pull from shrinking.
    			if (dx < 0) dx = 0;
    		} else {
    			if (params.width+dx < myWidth) {
    				dx = myWidth - params.width;
    			}
    			if (dx > 0) dx = 0;
    		}
    		if (DEBUG) Log.d(TAG, "pull right dx=" + dx);
    		params.width += dx;
    	} else {
    		dx = 0f;
    	}
    	if (dy != 0) {
    		if (dy > 0) {
    			if (params.height+dy > maxHeight) {
    				dy = maxHeight - params.height;
    			}
    			if (dy < 0) dy = 0;
    		} else {
    			if (params.height+dy < myHeight) {
    				dy = myHeight - params.height;
    			}
    			if (dy > 0) dy = 0;
    		}
    		if (DEBUG) Log.d(TAG, "pull down dy=" + dy);
    		params.height += dy;
    	} else {
    		dy = 0f;
    	}
    	if (!(dx == 0f && dy == 0f)) {
    		this.setLayoutParams(params);
    		this.invalidate();
    		return true;
    	} else {
    		if (!orig_pulling) pulling = false;
    		return false;
    	}
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	if (DEBUG) Log.d(TAG, "["+jid+"] surface changed" + (pulledResizing?" (pull-resizing)":(pulling?" (pulling)":"")) + ": format=" + format + " " + width + "x" + height + ".");
    	
    	myHolder = holder;
    	myFormat = format;
    	if (mListener != null) {
    		// A pending pulled resize makes this size the new base and consumes the flag.
    		if (pulledResizing) {
    	    	myWidth = width;
    			myHeight = height;
    	    	mListener.onSurfaceChange(holder, format, width, height, true);
    	    	pulledResizing = false;
    		} else {
	    		// While stretching, only the stretched size is recorded; the base stays as the
	    		// shrink floor.
	    		if (pulling) {
		    		sWidth = width;
		    		sHeight = height;
		    		mListener.onSurfaceStretch(holder, width, height);
	    		} else {
		    		sWidth = width;
		    		myWidth = width;
		    		sHeight = height;
		    		myHeight = height;
	    			mListener.onSurfaceChange(holder, format, width, height, false);
	    		}
    		}
    	} else {
    		// With no listener yet, sizes are still recorded so init can replay them.
    		sWidth = myWidth = width;
    		sHeight = myHeight = height;
    	}
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	if (DEBUG) Log.d(TAG, "["+jid+"] surface created.");
    	myHolder = holder;
    	if (mListener != null)
    		mListener.onSurfaceCreate(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	if (DEBUG) Log.d(TAG, "["+jid+"] surface destroyed.");
    	
		// Zeroing the base size makes stretch refuse until the next surfaceChanged.
		myHolder = null;
		myFormat = 0;
		sWidth = myWidth = 0;
		sHeight = myHeight = 0;
		pulledResizing = false;
		pulling = false;
		if (mListener != null)
			mListener.onSurfaceDestroy(holder);
	}
    
    interface SenaoSurfaceEventListener {
    	void onSurfaceCreate(SurfaceHolder holder);
    	void onSurfaceChange(SurfaceHolder holder, int format, int width, int height, boolean resized);
    	void onSurfaceDestroy(SurfaceHolder holder);
    	void onSurfaceStretch(SurfaceHolder holder, int width, int height);
    }
}

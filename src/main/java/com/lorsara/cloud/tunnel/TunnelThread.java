/*
 * Opens a tunnel on a worker thread and reports the result back to the thread that created the
 * object. The constructor runs uiProcessBeforeThreadStart, and run calls openTunnel. It then waits
 * while isTunnelConnecting holds and posts SUCCESS or FAIL to handler. The handler calls
 * uiProcessAfterThreadEnd or interruptedProcess on the looper of the creating thread, because a
 * no-argument Handler binds to the current thread's looper. Subclasses supply the port-specific
 * calls and the UI hooks.
 */
package com.lorsara.cloud.tunnel;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import com.lorsara.cloud.R;

public abstract class TunnelThread extends Thread{

    Dialog dialog_doc;

    public TunnelThread()
    {
        uiProcessBeforeThreadStart();
    }

    //非同步執行的緒時，會執行的內容區塊
    @Override
    public void run() {
        super.run();

        //執行非同步動作
        try
        {
            boolean opened = openTunnel();
            // Waits at most 10 × 500 ms = 5 s, and the result sent afterwards is still the one
            // openTunnel returned.
            int tunnel_wait_counter = 10;
            while ( tunnel_wait_counter > 0)
            {
                if (!isTunnelConnecting())
                    break;
                Thread.sleep(500);
                tunnel_wait_counter--;
            }
            // A set TunnelUtil.isTunnelIgnored counts as success even when openTunnel returned
            // false.
            handler.sendEmptyMessage(opened || TunnelUtil.isTunnelIgnored ? SUCCESS : FAIL);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            // An interruption during the wait is reported as a failure.
            handler.sendEmptyMessage(FAIL);
        }
    }

    /**
     * The codes sent by run and switched on by handler.
     */
    private static final int SUCCESS = 0;
    private static final int FAIL  = 1;

    //動作成功/失敗處理:可自行根據軟體需求，選擇要使用UI或thread
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    uiProcessAfterThreadEnd();
                    break;

                case FAIL:
                    interruptedProcess();
                    break;

                default:
                    break;
            } //end of switch
        } //end of handleMessage
    }; //end of Handler

    protected abstract boolean openTunnel();
    protected abstract boolean isTunnelConnecting();
    protected abstract void uiProcessBeforeThreadStart();
    protected abstract void uiProcessAfterThreadEnd();
    protected abstract void interruptedProcess();

    public void defaultLoadingDialogShow(Context context)
    {
        // dialog_doc is assigned only here, so defaultLoadingDialogDismiss must come after this
        // method.
        dialog_doc = new Dialog(context, R.style.My_Dialog);
        dialog_doc.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_doc.setContentView(R.layout.progress_dialog1);
        TextView tv = (TextView)dialog_doc.findViewById(R.id.message);
        tv.setText(context.getString(R.string.document_loading));
        dialog_doc.show();
    }

    public void defaultLoadingDialogDismiss(Context context)
    {
        dialog_doc.dismiss();
    }
}

/*
 * Activity that shows the newest firmware version, release date and changelog held in Config, and
 * lets the user start an update. Tapping done sends a DoAutoFirmwareUpdate request on a worker
 * thread. The worker posts 1 or 0 to mHandler on the main thread. On 1, showing runs a five-minute
 * progress animation and then reveals an ok button that returns to LoginActivity. On 0, showerror
 * opens a network error dialog. init must run before any view is used.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsara.Utilities.CircularProgressBar;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

public class firmware_upgrate_Activity extends Activity {

	Thread m_ThreadGet = null;
	String getchangelog, getid, gettoken, getGuid, getip, getport,
			getversion, getreleasedate;

	TextView newversion, releasedate, changelog;

	Button done,ok;

	ImageButton back;

	RelativeLayout loading;
	LinearLayout warning_layout;
	TextView firmware_upgrade_title;

	CircularProgressBar circularProgressBar;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the hardware back key keeps the user on this screen, so only the back
		// ImageButton (when clickable) closes it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下返回键
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getchangelog = Config.change_log;
		// The literal text "null" from Config is treated as no changelog.
		if (getchangelog.equals("null")) {
			getchangelog = "";
		}

		setContentView(R.layout.activity_firmware_upgrate);

		init();

		Config.warnning = false;

		newversion.setText(Config.lastFirmwareVersion);
		releasedate.setText(Config.release_date);

		// Markers in the stored changelog become real whitespace, e.g. "Fix A::_n::Fix B" shows as
		// two lines.
		String changelogText = getchangelog.replace("::_n::", "\n");
		changelogText = changelogText.replace("::_t::", "\t");
		changelog.setText(changelogText);

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Taps while a request thread is still alive are ignored, so only one update
				// request runs at a time.
				if (m_ThreadGet != null && m_ThreadGet.isAlive()) {
					return;
				}
				m_ThreadGet = new Thread() {
					public void run() {

						// The JSON body is built by string concatenation with Config.update_id
						// inserted as the id value.
						TransferAgent.sendRequest(Config.apiIP,
								"DoAutoFirmwareUpdate", "{\n  \"id\" : \"" + Config.update_id + "\" \n}");

						// mFirmware_result is read only after this call returns.
						TransferAgent.waitToResponse();

						Message m = new Message();

						// A case-insensitive "OK" maps to 1; any other value maps to 0.
						if (TransferAgent.mFirmware_result
								.equalsIgnoreCase("OK")) {
							m.what = 1;
						} else {
							m.what = 0;
						}

						// The worker thread does no UI work itself; mHandler was created on the
						// main thread, so handleMessage runs there.
						mHandler.sendMessage(m);
					}
				};

				m_ThreadGet.start();

			}
		});

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent i = new Intent(firmware_upgrate_Activity.this,LoginActivity.class);
				// With CLEAR_TOP, any activities above an existing LoginActivity in the task are
				// finished.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

			}
		});

		// Assigned after the click listeners are set up, but clicks are only delivered after
		// onCreate returns, so the worker always finds it set.
		mHandler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// msg.what becomes its decimal text, so 1 compares equal to "1".
				if ((""+msg.what).equals("1")) {// 如果等于 "1" 表示响应成功
					showing();
				} else {// 如果等于 "0" 表示响应失败
					showerror();
				}
			}
		};

	}

	Handler mHandler;

	protected void init() {
		newversion = (TextView) findViewById(R.id.TextVersion);
		releasedate = (TextView) findViewById(R.id.Textreleasedate);
		changelog = (TextView) findViewById(R.id.Textchangelog);
		done = (Button) findViewById(R.id.done);
		back = (ImageButton) findViewById(R.id.buttonBack);

		loading = (RelativeLayout) findViewById(R.id.loading_layout);
		warning_layout = (LinearLayout) findViewById(R.id.warning_layout);
		firmware_upgrade_title=(TextView) findViewById(R.id.firmware_upgrade_title);
		ok = (Button) findViewById(R.id.ok);

		circularProgressBar = (CircularProgressBar) findViewById(R.id.circularprogressbar);

	}

	protected void showerror() {

		final String network_error = getResources().getString(R.string.Network_error);
		final String network_message = getResources().getString(R.string.Network_message);

		final Dialog dialog = new Dialog(this, R.style.My_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_dialog1);

		TextView title = (TextView) dialog.findViewById(R.id.message);
		title.setText(network_error);

		TextView message = (TextView) dialog.findViewById(R.id.dialog_tv_msg);
		message.setText(network_message);

		Button btn_ok = (Button) dialog.findViewById(R.id.dialog_btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Dismissing the dialog only closes it; no retry is started.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		
		dialog.show();
	}

	protected void showing() {
		loading.setVisibility(View.VISIBLE);
		// Disabling done and back during the animation prevents a second request or leaving
		// mid-upgrade.
		done.setClickable(false);
		back.setClickable(false);

		// Animates from 0 to 100 over 300000 ms (five minutes), with the title tracking progress,
		// e.g. 50 shows "50%".
		circularProgressBar.animateProgressTo(0, 100, 300000,
				new CircularProgressBar.ProgressAnimationListener() {
					@Override
					public void onAnimationStart() {
						circularProgressBar.setTitle("0%");
					}

					@Override
					public void onAnimationProgress(int progress) {
						circularProgressBar.setTitle(progress + "%");
					}

					@Override
					public void onAnimationFinish() {
						// When the animation finishes, the warning is hidden, the ok button is
						// shown and the title switches to the finished text.
						warning_layout.setVisibility(View.GONE);
						ok.setVisibility(View.VISIBLE);
						firmware_upgrade_title.setText(getResources().getString(R.string.firmware_upgraging_end));
						
					}
				});

	}

}

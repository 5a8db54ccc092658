/*
 * Runs an information screen with three tabs (help, about and info), each showing its own panel
 * and hiding the other two. onCreate picks an asset folder from the stored or system language. It
 * loads the help and about HTML into WebViews with that folder as base URL, and wires the
 * firmware-alert switch, the cache-clean button and the language picker. A language change passes
 * from ShowAddMenu to setlanguage's confirm dialog and then to setlayout, which relabels the views
 * and reloads both pages. The cache size shown comes from dirSize on a temp folder under
 * Config.SD_PATH.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorsara.Utilities.Utilities;
import com.lorsara.settings.Config;
import com.lorsara.share.pjsip.udptunnel.udptunnel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * This is for the information page
 * 
 * */
public class InformationActivity extends Activity {
	public Dialog dialog;
	public Dialog dialog_done;
	private ImageView tab_about, tab_info, tab_help;
	private LinearLayout layout_about, layout_info, layout_help;
	private RelativeLayout help_b, about_b, info_b;
	private ScrollView scroll_1;
	private TextView app_version, gen_version, size;
	private TextView lib_version;
	private WebView about_image;
	private WebView help_image;
	private ToggleButton firmware_btn;
	/**
	 * Byte total of the temp folder, measured once in onCreate; the clean step resets
	 * RouterActivity.fileLen, not this field.
	 */
	public static Long fileLen;
	private Button btn;
	private TextView language;
	private InformationActivity mContent;
	private ImageButton btnlanguage;
	/**
	 * Language picker labels; ShowAddMenu rewrites all four on each call, and their order must
	 * match the indexes handled in its click switch.
	 */
	CharSequence[] menuItems = new CharSequence[4];
	private Handler mHandler_reload;
	/**
	 * Base URL for both WebViews, so relative images and links inside the HTML resolve in the
	 * matching asset folder; onCreate and setlayout both set it.
	 */
	String resource_path = "file:///android_asset/raw/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.informationactivity);
		// The tunnel is initialised here, before the about and info tabs read
		// udptunnel.getVersionName.
		udptunnel.initTunnel();
		mContent = this;
		menuItems[0] = "Auto";
		menuItems[1] = "English";
		menuItems[2] = "繁體中文";
		menuItems[3] = "简体中文";
		Utilities.getLanguage(mContent);
		// A stored code of TW, CN or EN wins; any other value, such as the AUTO the picker stores,
		// falls back to the system locale, where only zh_TW and zh_CN pick a Chinese folder.
		if (Utilities.getLanguage(mContent).equals("TW")) {
			resource_path = "file:///android_asset/raw-zh-rTW/";
		} else if (Utilities.getLanguage(mContent).equals("CN")) {
			resource_path = "file:///android_asset/raw-zh-rCN/";
		} else if (Utilities.getLanguage(mContent).equals("EN")) {
			resource_path = "file:///android_asset/raw/";
		} else {
			if (GotSystemLanguage().equals("zh_TW")) {
				resource_path = "file:///android_asset/raw-zh-rTW/";
			}
			else if(GotSystemLanguage().equals("zh_CN")){
				resource_path = "file:///android_asset/raw-zh-rCN/";
			}
			else {				
				resource_path = "file:///android_asset/raw/";
			}
		}

		tab_help = (ImageView) findViewById(R.id.help);
		tab_about = (ImageView) findViewById(R.id.about);
		tab_info = (ImageView) findViewById(R.id.info);
		layout_help = (LinearLayout) findViewById(R.id.layout_help);
		layout_about = (LinearLayout) findViewById(R.id.layout_about);
		layout_info = (LinearLayout) findViewById(R.id.layout_info);
		help_b = (RelativeLayout) findViewById(R.id.help_b);
		about_b = (RelativeLayout) findViewById(R.id.about_b);
		info_b = (RelativeLayout) findViewById(R.id.info_b);
		scroll_1 = (ScrollView) findViewById(R.id.scrollView1);

		app_version = (TextView) layout_info.findViewById(R.id.TextViewVersion);
		lib_version = (TextView) layout_info
				.findViewById(R.id.TextNetworkVersion);
		help_image = (WebView) layout_help.findViewById(R.id.webView1);
		about_image = (WebView) layout_about.findViewById(R.id.webView2);
		gen_version = (TextView) layout_about
				.findViewById(R.id.gen_version);
		// Help is the tab shown first.
		layout_help.setVisibility(View.VISIBLE);

		// Both WebViews get JavaScript, DOM storage and database support for the bundled help and
		// about pages.
		WebSettings webSettings = help_image.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		WebSettings webSettings1 = about_image.getSettings();
		webSettings1.setJavaScriptEnabled(true);
		webSettings1.setDomStorageEnabled(true);
		webSettings1.setDatabaseEnabled(true);
		firmware_btn = (ToggleButton) findViewById(R.id.switch_alert);
		// The switch starts from the stored alert preference.
		firmware_btn.setChecked(Utilities.getShowAlert(this));
		firmware_btn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Turning alerts on takes effect at once, with no confirmation.
						if (isChecked) {
							Utilities.setShowAlert(InformationActivity.this,
											true);
							Config.isFirmwareDetected = true;
						} else {

							// Turning alerts off asks first; the switch already shows off while
							// this dialog is open.
							final Dialog dialog = new Dialog(InformationActivity.this,
									R.style.My_Dialog);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.alert_dialog_firmware_upgrade_check);
							Button btn_cancel = (Button) dialog
									.findViewById(R.id.dialog_btn_cancel);
							Button btn_detail = (Button) dialog
									.findViewById(R.id.dialog_btn_detail);
							// The detail button is the one that confirms turning alerts off,
							// storing false.
							btn_detail
									.setOnClickListener(new Button.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (dialog != null) {
												dialog.dismiss();
											}
											Utilities
													.setShowAlert(
															InformationActivity.this,
															false);
											Config.isFirmwareDetected = false;
										}
									});
							// Cancel sets the switch back on, which fires this listener again with
							// isChecked true and so also stores true.
							btn_cancel
									.setOnClickListener(new Button.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (dialog != null) {
												dialog.dismiss();
											}
											Config.isFirmwareDetected = true;
											firmware_btn.setChecked(true);
										}
									});
							// Dismissing with back or an outside tap counts as cancel.
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface d) {
									firmware_btn.setChecked(true);
								}
							});
							dialog.show();

						}

					}
				});

		language = (TextView) findViewById(R.id.Language_setting);

		size = (TextView) findViewById(R.id.size);
		// Size is shown in KB, or in MB from 1023 KB up: 1,048,576 bytes gives s = 1024 and "1.00
		// MB", 512,000 bytes gives "500 KB", and under 1024 bytes gives "0 KB".
		String tempfilepath = Config.SD_PATH + "/.MESSHU_Drive-temp";
		fileLen = dirSize(new File(tempfilepath));
		int s = (int) (fileLen / 1024);
		if (s <= 0) {
			size.setText(0 + " KB");
		} else if (s >= 1023) {
			Double a = s / Double.valueOf(1024);
			size.setText(String.format("%.02f", a) + " MB");
		} else {
			size.setText(s + " KB");
		}

		btn = (Button) findViewById(R.id.listitem4_btn_action);
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// A loading dialog stays up while a worker thread deletes the cache and then
				// reports back through mHandler_reload.
				dialog = new Dialog(InformationActivity.this,
						R.style.My_Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.progress_dialog1);
				TextView tv_msg = (TextView) dialog.findViewById(R.id.message);
				tv_msg.setText(R.string.loading);
				dialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 1;
						File file = new File(Config.SD_PATH
								+ "/.MESSHU_Drive-temp");
						// Only direct children are deleted; File.delete fails on a non-empty
						// subfolder, so such folders keep their contents.
						if (file.isDirectory()) {
							String[] children = file.list();
							for (int i = 0; i < children.length; i++) {
								new File(file, children[i]).delete();
							}
						}
						// The pause keeps the loading dialog on screen for at least two seconds,
						// however quick the deletion is.
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mHandler_reload.sendMessage(msg);
					}
				}).start();
				// Built inside the click on the main thread, so handleMessage runs on the main
				// looper and may touch the dialogs and views.
				mHandler_reload = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						dialog.dismiss();
						dialog_done = new Dialog(InformationActivity.this,
								R.style.My_Dialog);
						dialog_done.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog_done.setContentView(R.layout.edit_show_message);
						TextView tv_msg = (TextView) dialog_done
								.findViewById(R.id.message);
						tv_msg.setText(R.string.clean_done);
						Button btn_ok = (Button) dialog_done
								.findViewById(R.id.ok_btn);
						btn_ok.setOnClickListener(new Button.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (dialog_done != null)
									dialog_done.dismiss();
								RouterActivity.fileLen = 0L;
								getResources();
								int newSize = 0;
								// With fileLen set to 0, log10 gives negative infinity, which
								// casts to Integer.MIN_VALUE, so s <= 0 and the label reads "0
								// MB".
								int s = (int) (Math.log10(RouterActivity.fileLen) / Math
										.log10(1024));
								if (s <= 0) {
									newSize = 0;
								} else {
									newSize = s;
								}
								size.setText(newSize + " MB");
							}
						});
						dialog_done.show();
					}
				};
				if (mHandler_reload != null) {
					mHandler_reload.removeCallbacks(null);
				}
			}
		});
		// Tablets get a separate help page; both variants use the language folder as base URL.
		if (Config.istablet) {
			help_image.loadDataWithBaseURL(resource_path,readTextFromResource(R.raw.information_help_tablet),
					"text/html", "UTF-8", null);
		} else {
			help_image.loadDataWithBaseURL(resource_path,readTextFromResource(R.raw.information_help),
					"text/html", "UTF-8", null);
		}
		about_image.loadDataWithBaseURL(resource_path,readTextFromResource(R.raw.information_about),
				"text/html", "UTF-8", null);

		// Each tab handler shows its own panel, hides the other two and swaps in the highlighted
		// image for its own tab icon only.
		help_b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				layout_help.setVisibility(View.VISIBLE);
				layout_about.setVisibility(View.INVISIBLE);
				layout_info.setVisibility(View.INVISIBLE);
				tab_help.setImageResource(R.drawable.ibtn_help);
				tab_about.setImageResource(R.drawable.btn_abouta);
				tab_info.setImageResource(R.drawable.btn_language);
				// The help panel reopens at the top of the scroll view.
				scroll_1.scrollTo(0, 0);

			}
		});
		about_b.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				layout_help.setVisibility(View.INVISIBLE);
				layout_about.setVisibility(View.VISIBLE);
				layout_info.setVisibility(View.INVISIBLE);
				about_image.setVisibility(View.VISIBLE);
				// The about text joins Config.version with the tunnel library version, labelled by
				// the Netversion string in the current locale.
				gen_version.setText("EnGenius EnShare "+Config.version + "\n"
						+ getResources().getString(R.string.Netversion) + "v"
						+ udptunnel.getVersionName());

				tab_help.setImageResource(R.drawable.btn_help);
				tab_about.setImageResource(R.drawable.ibtn_about);
				tab_info.setImageResource(R.drawable.btn_language);

			}
		});
		info_b.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				layout_help.setVisibility(View.INVISIBLE);
				layout_about.setVisibility(View.INVISIBLE);
				layout_info.setVisibility(View.VISIBLE);
				app_version.setText(Config.version);
				lib_version.setText("v" + udptunnel.getVersionName());
				tab_help.setImageResource(R.drawable.btn_help);
				tab_about.setImageResource(R.drawable.btn_abouta);
				tab_info.setImageResource(R.drawable.ibtn_language);
				// The label shows the stored choice, or a localised "Auto" when nothing specific
				// is stored, matching the fallback in onCreate.
				if (Utilities.getLanguage(mContent).equals("TW")) {
					language.setText("繁體中文");
				} else if (Utilities.getLanguage(mContent).equals("CN")) {
					language.setText("简体中文");
				} else if (Utilities.getLanguage(mContent).equals("EN")) {
					language.setText("English");
				} else {
					if (GotSystemLanguage().equals("zh_TW"))
						language.setText("自動");
					else if (GotSystemLanguage().equals("zh_CN"))
						language.setText("自动");
					else
						language.setText("Auto");
						
				}

			}
		});
		btnlanguage = (ImageButton) layout_info
				.findViewById(R.id.language_button);
		btnlanguage.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ShowAddMenu();
			}
		});
	}

	/**
	 * Builds the language picker from fresh labels each time, so earlier prefixes never pile up.
	 */
	void ShowAddMenu() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContent);
		builder.setTitle(getResources().getString(R.string.title_changelanguage));
		menuItems[0] = "Auto";
		menuItems[1] = "English";
		menuItems[2] = "繁體中文";
		menuItems[3] = "简体中文";
		// The current choice gets a check mark and the rest get four spaces so the labels line up;
		// the Auto label is translated when the stored or system language is Chinese.
		if (Utilities.getLanguage(this).equals("TW")) {			
			menuItems[0] = "    "+"自動";
			menuItems[1] = "    "+menuItems[1];
			menuItems[2] = "✓ "+menuItems[2];
			menuItems[3] = "    "+menuItems[3];
		} else if (Utilities.getLanguage(this).equals("CN")) {
			menuItems[0] = "    "+"自动";
			menuItems[1] = "    "+menuItems[1];
			menuItems[2] = "    "+menuItems[2];
			menuItems[3] = "✓ "+menuItems[3];
		} else if (Utilities.getLanguage(this).equals("EN")) {
			menuItems[0] = "    "+menuItems[0];
			menuItems[1] = "✓ "+menuItems[1];
			menuItems[2] = "    "+menuItems[2];
			menuItems[3] = "    "+menuItems[3];			
		} else {
			if (GotSystemLanguage().equals("zh_TW"))
				menuItems[0] = "    "+"自動";
			else if (GotSystemLanguage().equals("zh_CN"))
				menuItems[0] = "    "+"自动";
			else
				menuItems[0] = "    "+menuItems[0];
			menuItems[1] = "    "+menuItems[1];
			menuItems[2] = "    "+menuItems[2];
			menuItems[3] = "    "+menuItems[3];
		}
		// Item indexes follow menuItems order: 0 Auto, 1 English, 2 Traditional Chinese, 3
		// Simplified Chinese.
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					// Auto passes a null locale; setlanguage replaces it with the system locale
					// once the user confirms.
					setlanguage(null, "AUTO");
					break;
				case 1:
					setlanguage(Locale.ENGLISH, "EN");
					break;
				case 2:
					setlanguage(Locale.TRADITIONAL_CHINESE, "TW");
					break;
				case 3:
					setlanguage(Locale.CHINA, "CN");
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Logs the change as an event and asks for confirmation; nothing changes until the yes button
	 * is pressed.
	 */
	private void setlanguage(final Locale locale, final String language) {
		Utilities.SetEventTracker(InformationActivity.this, null,
				"InformationPage_ChangeLanguage", null);
		dialog = new Dialog(mContent, R.style.My_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_dialog_changelanguage);
		TextView tv_msg = (TextView) dialog.findViewById(R.id.dialog_tv_msg);
		// The message matches the code passed in, with any code other than TW, CN or EN treated as
		// auto.
		if (language.equals("TW")) {
			tv_msg.setText(getResources().getString(R.string.message_changeTW));
		} else if (language.equals("CN")) {
			tv_msg.setText(getResources().getString(R.string.message_changeCN));
		} else if (language.equals("EN")) {
			tv_msg.setText(getResources().getString(R.string.message_changeEN));

		} else {
			tv_msg.setText(getResources().getString(
					R.string.message_changeAUTO));
		}
		Button btn_no = (Button) dialog.findViewById(R.id.dialog_btn_no);
		Button btn_yes = (Button) dialog.findViewById(R.id.dialog_btn_yes);
		btn_no.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
				dialog.dismiss();
			}
		});
		btn_yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
				Resources res = getResources();
				Configuration config = res.getConfiguration();
				// The locale is written into the app's resource configuration, so later
				// getResources().getString calls return text in the new language.
				config.locale = locale;
				if (language.equals("AUTO")) {
					config.locale = Resources.getSystem().getConfiguration().locale;
				}
				res.updateConfiguration(config, res.getDisplayMetrics());
				// The code must be stored before setlayout runs, because setlayout reads it back
				// through Utilities.getLanguage to choose labels and the asset folder.
				Utilities.setLanguage(mContent, language);
				runOnUiThread(new Runnable() {
					public void run() {
						setlayout();
					}
				});
			}
		});
		dialog.show();
	}

	/**
	 * Relabels this screen in the new locale without recreating the activity, recomputes
	 * resource_path the same way onCreate does, and reloads both pages.
	 */
	private void setlayout() {
		TextView title1 = (TextView) findViewById(R.id.title_layout);
		TextView version = (TextView) layout_info
				.findViewById(R.id.TextViewDeviceName_1);
		TextView Nextwork = (TextView) layout_info
				.findViewById(R.id.Nextwork_version);
		TextView firmware_detect = (TextView) layout_info
				.findViewById(R.id.firmware_detect);
		TextView language_title = (TextView) layout_info
				.findViewById(R.id.Language_title);
		TextView cache_title = (TextView) layout_info
				.findViewById(R.id.cache_title);

		title1.setText(getResources().getString(R.string.information));
		version.setText(getResources().getString(R.string.version));
		Nextwork.setText(getResources().getString(R.string.Netversion));
		firmware_detect
				.setText(getResources().getString(R.string.firmware_alert));
		language_title.setText(getResources().getString(
				R.string.title_changelanguage));
		cache_title.setText(getResources().getString(R.string.clean_cache));
		language = (TextView) layout_info.findViewById(R.id.Language_setting);
		if (Utilities.getLanguage(mContent).equals("TW")) {
			language.setText("繁體中文");
			resource_path = "file:///android_asset/raw-zh-rTW/";
		} else if (Utilities.getLanguage(mContent).equals("CN")) {
			language.setText("简体中文");
			resource_path = "file:///android_asset/raw-zh-rCN/";
		} else if (Utilities.getLanguage(mContent).equals("EN")) {
			language.setText("English");
			resource_path = "file:///android_asset/raw/";
		} else {
			if (GotSystemLanguage().equals("zh_TW")){
				language.setText("自動");
				resource_path = "file:///android_asset/raw-zh-rTW/";
			}
			else if(GotSystemLanguage().equals("zh_CN")){
				language.setText("自动");
				resource_path = "file:///android_asset/raw-zh-rCN/";
			}
			else{
				language.setText("Auto");
				resource_path = "file:///android_asset/raw/";
			}
			
		}
		// Tab images are reset to the info tab highlighted, since the picker is reached from that
		// tab.
		Resources r = getResources();
		tab_help.setImageDrawable(r.getDrawable(R.drawable.btn_help));

		tab_about.setImageDrawable(r.getDrawable(R.drawable.btn_abouta));

		tab_info.setImageDrawable(r.getDrawable(R.drawable.ibtn_language));
		btn.setBackgroundDrawable(r.getDrawable(R.drawable.ic_btn_active));
		firmware_btn
				.setBackgroundDrawable(r.getDrawable(R.drawable.ic_btn_switch));
		if (Config.istablet) {
			help_image.loadDataWithBaseURL(resource_path,readTextFromResource(R.raw.information_help_tablet),
					"text/html", "UTF-8", null);
		} else {
			help_image.loadDataWithBaseURL(resource_path,readTextFromResource(R.raw.information_help),
					"text/html", "UTF-8", null);
		}
		about_image.loadDataWithBaseURL(resource_path,readTextFromResource(R.raw.information_about),
				"text/html", "UTF-8", null);
	}

	/**
	 * Reads the raw resource one byte at a time into memory; if an IOException occurs, the bytes
	 * read so far are still returned.
	 */
	private String readTextFromResource(int resourceId) {
		InputStream raw = getResources().openRawResource(resourceId);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int i;
		try {
			i = raw.read();
			while (i != -1) {
				stream.write(i);
				i = raw.read();
			}
			raw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// ByteArrayOutputStream.toString decodes with the platform default charset.
		return stream.toString();
	}

	/**
	 * Recursively sums file lengths in bytes under dir; for example, a 100-byte file plus a
	 * subfolder holding a 50-byte file gives 150.
	 */
	static long dirSize(File dir) {
		if (dir.exists()) {
			long result = 0;
			File[] fileList = dir.listFiles();
			// listFiles returns null for a path that is not a directory or cannot be read, so such
			// a path counts as 0.
			if (fileList == null) {
				return 0;
			}
			for (int i = 0; i < fileList.length; i++) {
				// Recursive call if it's a directory
				if (fileList[i].isDirectory()) {
					result += dirSize(fileList[i]);
				} else {
					// Sum the file size in bytes
					result += fileList[i].length();
				}
			}
			return result; // return the file size
		}
		return 0;
	}

	/**
	 * Defers to the default, which finishes the activity.
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();

	}

	/**
	 * Returns the system locale as a string such as "zh_TW" or "en_US", copying it into the app
	 * configuration object on the way.
	 */
	private String GotSystemLanguage() {
        // the app's current configuration
        Configuration config = getResources().getConfiguration();
        // the system configuration
        Configuration originalConfig = Resources.getSystem().getConfiguration();
        // copy the system locale into the app configuration
        config.locale = originalConfig.locale;

        // return language
     return config.locale+"";
	}
}

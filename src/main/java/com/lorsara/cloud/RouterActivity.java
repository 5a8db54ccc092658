/*
 * Shows the router admin tabs in one ListView whose rows are rebuilt for each tab. showPage
 * records the tab, sets the tool bars and the firmware button, and restarts the 3-second rate poll
 * on the status tab. refresh then runs load on the single worker, which fills the static fields
 * from TransferAgent requests, and posts a new EntryAdapter back to the UI thread. Saves, blocks
 * and reboot go through the same worker, so the screen's router calls run one after another, and
 * saves and blocks end with a refresh. The public static fields keep the last values read where
 * other code can reach them.
 */
package com.lorsara.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsara.Utilities.GoogleAnalyticsHelper;
import com.lorsara.Utilities.Utilities;
import com.lorsara.customui.EntryAdapter;
import com.lorsara.customui.EntryItem2_1;
import com.lorsara.customui.EntryItem2_1_alpha;
import com.lorsara.customui.EntryItem2_1_key;
import com.lorsara.customui.EntryItem3;
import com.lorsara.customui.EntryItem4;
import com.lorsara.customui.EntryItem4_1;
import com.lorsara.customui.EntryItem4_qrcode;
import com.lorsara.customui.EntryItem5_1;
import com.lorsara.customui.EntryItem5_1_2;
import com.lorsara.customui.EntryItem5_2;
import com.lorsara.customui.Item;
import com.lorsara.customui.SectionItem;
import com.lorsara.customui.SectionItem2;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Router tab (admins): device status with the live upload and download rate, the Wi-Fi settings
 * of each radio, the client manager (block / unblock) and the advanced settings (LAN, WAN,
 * configuration backup, Wi-Fi key QR code, cache, reboot, firmware upgrade). Every request runs
 * on one worker thread, since TransferAgent has one call in flight at a time.
 */
public class RouterActivity extends BaseActivity {

	/** Set when the language changed, so LoginActivity restarts the login. */
	public static boolean languageChanged = false;
	/** Index 0 is the 2.4 GHz radio, index 1 the 5 GHz radio. */
	public static String[] mSSID = { "", "" };
	/**
	 * Filled by whichever of the status or Wi-Fi tabs loaded last. The Wi-Fi tab stores the
	 * router's type name, or None when security is off.
	 */
	public static String[] mEncryption = { "", "" };
	public static String[] mKey = { "", "" };
	/**
	 * Whether each radio was on at the last read.
	 */
	public static boolean[] mSetEanbled = new boolean[2];
	/**
	 * The LAN and WAN addresses, as last read by the status or advanced tab.
	 */
	public static String lIP = "";
	public static String pIP = "";
	/** Size of the local cache in bytes. */
	public static long fileLen = 0L;

	/**
	 * Tab indexes. They also index PAGES and match the order of the tab buttons in onCreate.
	 */
	private static final int STATUS = 0, WIRELESS = 1, CLIENTS = 2, ADVANCED = 3;
	private static final String[] PAGES = { GoogleAnalyticsHelper.PAGE_ROUTERPAGE_DEVICESTATUS,
			GoogleAnalyticsHelper.PAGE_ROUTERPAGE_WIRELESSSETTING, GoogleAnalyticsHelper.PAGE_ROUTERPAGE_CLIENTMANAGER,
			GoogleAnalyticsHelper.PAGE_ROUTERPAGE_ADVANCEDSETTINGS };
	/** Security choices; the first needs no key. */
	private static final String[] SECURITY = { "None", "WPA-PSK", "WPA2-PSK" };
	/** Each Wi-Fi page radio has these rows: switch, SSID, security, new key. */
	private static final int RADIO_ROWS = 4;

	/** Gets a message after each GetSystemThroughput answer (ThroughputRequestRunnable). */
	Handler mHandler_speed;
	TextView tvUpload, tvDownload;
	private ListView list;
	private ProgressBar pb;
	private Button btn_save, btn_firmware;
	private View layout_speed, layout_tools;
	/**
	 * A single-thread scheduler: page loads, saves, blocks, reboot and the rate poll run one at a
	 * time, in the order they are queued.
	 */
	private ScheduledExecutorService worker;
	/**
	 * The running rate poll, or null before the first visit to the status tab.
	 */
	private ScheduledFuture<?> speed;
	/**
	 * The tab shown now; worker results for an earlier tab are compared against it and dropped.
	 */
	private int page = STATUS;
	/** Spinner rows of the page: each reports one selection when first laid out, which is no edit. */
	private int spinners;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to come before setContentView, which fixes the window's features.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.routeractivity);
		list = (ListView) findViewById(R.id.list);
		pb = (ProgressBar) findViewById(R.id.pb);
		tvUpload = (TextView) findViewById(R.id.tvUpload);
		tvDownload = (TextView) findViewById(R.id.tvDownload);
		layout_speed = findViewById(R.id.layout_speed);
		layout_tools = findViewById(R.id.layout_tools);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_firmware = (Button) findViewById(R.id.btn_firmware);
		mHandler_speed = new ThroughputUpdateHandler(this);
		worker = Executors.newSingleThreadScheduledExecutor();

		int[] tabs = { R.id.btn_status, R.id.btn_wireless, R.id.btn_clients, R.id.btn_advanced };
		for (int i = 0; i < tabs.length; i++) {
			// Copied to a final local for the lambda, so the third button, for example, shows
			// CLIENTS.
			final int p = i;
			findViewById(tabs[i]).setOnClickListener(v -> showPage(p));
		}
		btn_save.setOnClickListener(v -> save());
		findViewById(R.id.btn_reboot).setOnClickListener(v -> reboot());
		btn_firmware.setOnClickListener(v -> startActivity(new Intent(this, firmware_upgrate_Activity.class)));

		// A client row's block / unblock button (EntryAdapter) only broadcasts; the work is here.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only client-manager broadcasts act here. A btntype of "block" adds the client to
				// the block list, and any other value removes it.
				if ("GuestManager".equals(intent.getStringExtra("type")))
					block(intent.getStringExtra("name"), intent.getStringExtra("mac"),
							"block".equals(intent.getStringExtra("btntype")));
			}
		};
		registerReceiver(broadcastReceiver, new IntentFilter("UpdateRouterUI"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the current tab each time the screen returns, which also restarts the rate poll
		// when the status tab is shown.
		showPage(page);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the poll while the screen is hidden; cancel(false) lets a request already running
		// finish.
		if (speed != null)
			speed.cancel(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued tasks and interrupts the running one; tasks not yet started never run.
		worker.shutdownNow();
	}

	private void showPage(int p) {
		page = p;
		Utilities.SetPageTracker(this, PAGES[p]);
		layout_speed.setVisibility(p == STATUS ? View.VISIBLE : View.GONE);
		layout_tools.setVisibility(p == ADVANCED ? View.VISIBLE : View.GONE);
		// The firmware button is enabled only once a firmware version is known.
		btn_firmware.setEnabled(!Config.lastFirmwareVersion.equals(""));
		// The earlier poll is cancelled before a new one is scheduled, so at most one poll runs.
		if (speed != null)
			speed.cancel(false);
		refresh();
		// the live rate, while the status page shows
		if (p == STATUS)
			speed = worker.scheduleWithFixedDelay(new ThroughputRequestRunnable(this), 0, 3, TimeUnit.SECONDS);
	}

	/** Reads the page's settings from the router and shows them. */
	private void refresh() {
		// The captured tab lets the UI step tell whether the user switched tabs during the load.
		final int p = page;
		// Hidden until the new rows report edits through showBtn.
		btn_save.setVisibility(View.GONE);
		showPb(1);
		worker.execute(() -> {
			final ArrayList<Item> items = load(p);
			runOnUiThread(() -> {
				// A result for a tab no longer shown is discarded.
				if (page != p)
					return;
				// Both counters are reset before the new adapter lays out its rows. spinners is
				// the number of security rows, which showBtn uses to ignore the first automatic
				// selection of each one.
				EntryAdapter.count = 0;
				spinners = 0;
				for (Item i : items)
					if (i instanceof EntryItem5_2)
						spinners++;
				list.setAdapter(new EntryAdapter(this, items));
				showBtn(0);
				showPb(0);
			});
		});
	}

	/** Worker thread: the requests of page p and the rows they give. */
	private ArrayList<Item> load(int p) {
		ArrayList<Item> items = new ArrayList<>();
		// Radio ids are fetched first because every per-radio request uses them. A second radio
		// counts only when its id reads "5GHZ"; any other value gives 1.
		request(TransferAgent.GETWLANRADIOS, null);
		int radios = TransferAgent.mRadioId[1].equals("5GHZ") ? 2 : 1;
		if (p == STATUS) {
			request(TransferAgent.GETDEVICESTATUS, null);
			// The status tab takes the addresses and both radios' SSID, security and key from the
			// device status answer.
			lIP = TransferAgent.mLIP;
			pIP = TransferAgent.mPIP;
			mSSID = new String[] { TransferAgent.mSSID_24GHz, TransferAgent.mSSID_5GHz };
			mEncryption = new String[] { TransferAgent.mSecurity_24GHz, TransferAgent.mSecurity_5GHz };
			mKey = new String[] { TransferAgent.mKey_24GHz, TransferAgent.mKey_5GHz };
			items.add(new SectionItem(getString(R.string.router_device)));
			items.add(new EntryItem2_1(getString(R.string.router_model), TransferAgent.mModelName));
			items.add(new EntryItem2_1(getString(R.string.router_firmware_version), Config.fw_version));
			items.add(new EntryItem2_1(getString(R.string.router_lan_ip), lIP));
			items.add(new EntryItem2_1(getString(R.string.router_wan_ip), pIP));
			for (int i = 0; i < radios; i++) {
				// Asked per radio only for its on/off state; the values shown come from the status
				// answer above.
				request(TransferAgent.GETWLANRADIOSSETTING, radio(i));
				mSetEanbled[i] = TransferAgent.mSetEanbled;
				items.add(new SectionItem(getString(i == 0 ? R.string.router_wifi_24 : R.string.router_wifi_5)));
				// a radio that is off is dimmed
				if (mSetEanbled[i]) {
					items.add(new EntryItem2_1(getString(R.string.router_ssid), mSSID[i]));
					items.add(new EntryItem2_1(getString(R.string.router_security), mEncryption[i]));
					items.add(new EntryItem2_1_key(getString(R.string.router_key), mKey[i]));
				} else {
					items.add(new EntryItem2_1_alpha(getString(R.string.router_ssid), mSSID[i]));
					items.add(new EntryItem2_1_alpha(getString(R.string.router_security), mEncryption[i]));
					items.add(new EntryItem2_1_alpha(getString(R.string.router_key), mKey[i]));
				}
			}
		} else if (p == WIRELESS) {
			for (int i = 0; i < radios; i++) {
				request(TransferAgent.GETWLANRADIOSSETTING, radio(i));
				// The Wi-Fi tab reads each radio's settings and security separately and overwrites
				// that radio's slot in the shared arrays.
				mSSID[i] = TransferAgent.mSSID;
				mSetEanbled[i] = TransferAgent.mSetEanbled;
				request(TransferAgent.GETWLANRADIOSSECURITY, radio(i));
				mKey[i] = TransferAgent.mKey;
				// When security is off this shows SECURITY[0]; otherwise the router's type name is
				// used as it arrives.
				mEncryption[i] = TransferAgent.mSecEanbled.equals("true") ? TransferAgent.mType : SECURITY[0];
				// the new-key row is hidden until a security with a key is chosen (EntryAdapter)
				items.add(new SectionItem2(getString(i == 0 ? R.string.router_wifi_24 : R.string.router_wifi_5), mSetEanbled[i]));
				items.add(new EntryItem5_1(getString(R.string.router_ssid), mSSID[i]));
				items.add(new EntryItem5_2(getString(R.string.router_security), SECURITY,
						Arrays.asList(SECURITY).indexOf(mEncryption[i])));
				// Each radio has exactly four rows in this order, and save reads them back by
				// position using RADIO_ROWS.
				items.add(new EntryItem5_1_2(getString(R.string.router_new_key)));
			}
		} else if (p == CLIENTS) {
			request(TransferAgent.GETCLIENTSTATUS, null);
			items.add(new SectionItem(getString(R.string.router_clients_connected)));
			// The host, IP and MAC lists are read by the same index, so they are expected to have
			// the same length.
			for (int k = 0; k < TransferAgent.mCLMac.size(); k++)
				items.add(new EntryItem3(TransferAgent.mCLHost.get(k), TransferAgent.mCLIP.get(k), TransferAgent.mCLMac.get(k), "block"));
			// This blocked list is the one block later extends, so a block needs this tab to have
			// been loaded.
			request(TransferAgent.GETBLOCKEDCLIENTLIST, null);
			items.add(new SectionItem(getString(R.string.router_clients_blocked)));
			for (int k = 0; k < TransferAgent.mBlockMAC.size(); k++)
				items.add(new EntryItem3(TransferAgent.mBlockDevice.get(k), "", TransferAgent.mBlockMAC.get(k), "unblock"));
		} else {
			request(TransferAgent.GETLANSETTINGS, null);
			lIP = TransferAgent.mLIP;
			request(TransferAgent.GETWANSTATUS, null);
			boolean wanUp = TransferAgent.mGetWanStatusResult.equals("OK");
			request(TransferAgent.GETWANSETTINGS, null);
			pIP = TransferAgent.mPIP;
			// the cache EntryAdapter clears
			File cache = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? getExternalCacheDir() : getCacheDir();
			// A null cache dir counts as 0 bytes.
			fileLen = cache == null ? 0 : InformationActivity.dirSize(cache);
			items.add(new SectionItem(getString(R.string.router_lan)));
			items.add(new EntryItem5_1(getString(R.string.router_lan_ip), lIP));
			items.add(new SectionItem(getString(R.string.router_wan)));
			items.add(new EntryItem2_1(getString(R.string.router_wan_status), getString(wanUp ? R.string.router_wan_up : R.string.router_wan_down)));
			items.add(new EntryItem5_1(getString(R.string.router_wan_ip), pIP));
			items.add(new SectionItem(getString(R.string.router_tools)));
			items.add(new EntryItem4(getString(R.string.router_backup)));
			items.add(new EntryItem4_qrcode(getString(R.string.router_qrcode)));
			items.add(new EntryItem4_1(getString(R.string.clean_cache), Utilities.formatFileSize(fileLen)));
		}
		return items;
	}

	/** Sends the edits of the Wi-Fi or the advanced page; an input the router would refuse is refused here. */
	private void save() {
		final ArrayList<String[]> requests = new ArrayList<>();
		if (page == WIRELESS) {
			// There are four rows per radio, so 8 rows give radios 0 and 1. Radio i's switch,
			// SSID, spinner and key sit at positions i*4 through i*4+3.
			for (int i = 0; i < list.getCount() / RADIO_ROWS; i++) {
				boolean on = ((SwitchCompat) row(i * RADIO_ROWS).findViewById(R.id.sectionitem2_btn_switch)).isChecked();
				String ssid = text(i * RADIO_ROWS + 1);
				// 0 is "nothing selected": the security stays as it is
				int security = ((Spinner) row(i * RADIO_ROWS + 2).findViewById(R.id.value)).getSelectedItemPosition();
				String key = text(i * RADIO_ROWS + 3);
				// Checking stops at the first bad radio, and nothing is sent for any radio.
				if (ssid.trim().equals("")) {
					showMessage(R.string.router_ssid_empty);
					return;
				}
				// Positions 2 and above are the types that need a key, which must be 8 to 63
				// characters long; a 7-character key, for example, is refused.
				if (security >= 2 && (key.length() < 8 || key.length() > 63)) {
					showMessage(R.string.router_key_invalid);
					return;
				}
				// The radio setting is sent every time, even if unchanged; security is sent only
				// when the spinner has moved off 0.
				requests.add(new String[] { TransferAgent.SETWLANRADIOSSETTING,
						body("RadioID", TransferAgent.mRadioId[i], "SSIDID", "1", "Enabled", "" + on, "SSID", ssid) });
				// Position 1 turns security off, and a position p of 2 or more sends
				// SECURITY[p-1], so 3 gives WPA2-PSK.
				if (security == 1)
					requests.add(new String[] { TransferAgent.SETWLANRADIOSSECURITY,
							body("RadioID", TransferAgent.mRadioId[i], "SSIDID", "1", "Enabled", "false", "Type", SECURITY[0]) });
				else if (security >= 2)
					requests.add(new String[] { TransferAgent.SETWLANRADIOSSECURITY, body("RadioID", TransferAgent.mRadioId[i],
							"SSIDID", "1", "Enabled", "true", "Type", SECURITY[security - 1], "Key", key) });
			}
			Utilities.SetEventTracker(this, null, GoogleAnalyticsHelper.EVENT_ROUTERPAGE_WIRELESSSETTINGS_SAVE, null);
		} else {
			// On the advanced tab, position 1 is the LAN IP field and position 4 the WAN IP field,
			// matching the row order in load.
			String lan = text(1);
			String wan = text(4);
			// Both addresses must be valid before either request is sent.
			if (!Patterns.IP_ADDRESS.matcher(lan).matches() || !Patterns.IP_ADDRESS.matcher(wan).matches()) {
				showMessage(R.string.router_ip_invalid);
				return;
			}
			requests.add(new String[] { TransferAgent.SETLANSETTINGS, body("IPAddress", lan) });
			requests.add(new String[] { TransferAgent.SETWANSETTINGS, body("IPAddress", wan) });
			Utilities.SetEventTracker(this, null, GoogleAnalyticsHelper.EVENT_ROUTERPAGE_ADVANCED_SETTINGS, null);
		}
		btn_save.setVisibility(View.GONE);
		showPb(1);
		// Requests run in list order, and each one's own result field decides whether it
		// succeeded.
		worker.execute(() -> {
			boolean ok = true;
			for (String[] r : requests) {
				request(r[0], r[1]);
				// A request with no answer counts as a failure, since its result field would still
				// hold an earlier value.
				ok &= answered() && result(r[0]).equals("OK");
			}
			final boolean saved = ok;
			runOnUiThread(() -> {
				showMessage(saved ? R.string.router_saved : R.string.edit_operate_fail);
				// The refresh runs whether or not the save worked, so the tab shows what the
				// router now holds.
				refresh();
			});
		});
	}

	/** Puts a client on the router's block list (the whole list is sent) or takes it off. */
	private void block(final String name, final String mac, final boolean block) {
		showPb(1);
		worker.execute(() -> {
			if (block) {
				Utilities.SetEventTracker(this, null, GoogleAnalyticsHelper.EVENT_ROUTERPAGE_CLIENTMANAGER_BLOCK, null);
				JSONArray blocked = new JSONArray();
				// The router takes the whole block list, so the current entries are sent again
				// with the new client appended.
				for (int k = 0; k < TransferAgent.mBlockMAC.size(); k++)
					blocked.put(json("MacAddress", TransferAgent.mBlockMAC.get(k), "DeviceName", TransferAgent.mBlockDevice.get(k)));
				blocked.put(json("MacAddress", mac, "DeviceName", name));
				request(TransferAgent.EDITBLOCKEDCLIENTLIST, body("Enabled", "true", "BlockedClientList", blocked));
			} else {
				JSONArray unblocked = new JSONArray();
				unblocked.put(json("MacAddress", mac, "DeviceName", name));
				// An unblock sends only the one entry to remove.
				request(TransferAgent.DELETEBLOCKEDCLIENTLIST, body("BlockedClientList", unblocked));
			}
			// Reloading also refreshes the block list that the next block builds on.
			runOnUiThread(this::refresh);
		});
	}

	private void reboot() {
		new AlertDialog.Builder(this).setMessage(R.string.router_reboot_check).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, (d, which) -> worker.execute(() -> {
					request(TransferAgent.REBOOT, null);
					// On failure the screen stays and shows an error; on success it hands over to
					// the login screen.
					if (!answered() || !TransferAgent.mRebootResult.equals("OK")) {
						runOnUiThread(() -> showMessage(R.string.edit_operate_fail));
						return;
					}
					// the login screen waits for the router to come back
					Intent it = new Intent(this, LoginActivity.class);
					it.putExtra("mode", "reboot");
					// Starts a new task and clears the old one, so Back cannot return to the
					// router screens.
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					runOnUiThread(() -> startActivity(it));
				})).show();
	}

	/**
	 * Called with the number of edits made so far.
	 */
	public void showBtn(int count) {
		// The button shows only after more edit calls than there are spinner rows. With 2
		// spinners, for example, a count of 2 keeps it hidden and 3 shows it.
		btn_save.setVisibility(count > spinners ? View.VISIBLE : View.GONE);
	}

	/** Shows the progress indicator while count is above 0. */
	void showPb(int count) {
		pb.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	private void showMessage(int text) {
		final Dialog dialog = new Dialog(this, R.style.My_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.edit_show_message);
		((TextView) dialog.findViewById(R.id.message)).setText(text);
		dialog.findViewById(R.id.ok_btn).setOnClickListener(v -> dialog.dismiss());
		dialog.show();
	}

	/** The row's view; for a row off the screen, the one it shows when scrolled back (the adapter keeps no edits). */
	private View row(int position) {
		// Visible rows are the ListView's children, offset by the first visible position; position
		// 5 with 3 first visible is child 2.
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		return v != null ? v : list.getAdapter().getView(position, null, list);
	}

	private String text(int position) {
		return ((EditText) row(position).findViewById(R.id.value)).getText().toString();
	}

	private static String radio(int i) {
		// The per-radio request body: the radio's id with SSID 1, the only SSID this screen reads
		// or edits.
		return body("RadioID", TransferAgent.mRadioId[i], "SSIDID", "1");
	}

	private static void request(String type, String body) {
		// one API call at a time: the storage tab may be asking its mesh node meanwhile
		synchronized (TransferAgent.class) {
			// Sending and waiting happen together under the class lock, so no other caller can
			// send a request between them.
			TransferAgent.sendRequest(Config.apiIP, type, body);
			TransferAgent.waitToResponse();
		}
	}

	/** Whether the last request got an answer (otherwise its result field is an old one). */
	private static boolean answered() {
		return TransferAgent.getResponse && !TransferAgent.getResponse_refused;
	}

	private static String result(String type) {
		// Maps each set request to the result field it fills. Any other type falls through to the
		// WAN result, so only the four set types should be passed here.
		switch (type) {
		case TransferAgent.SETWLANRADIOSSETTING:
			return TransferAgent.mSetWLanRadioSettingsResult;
		case TransferAgent.SETWLANRADIOSSECURITY:
			return TransferAgent.mSetWLanRadioSecurityResult;
		case TransferAgent.SETLANSETTINGS:
			return TransferAgent.mSetLanSettingsResult;
		default:
			return TransferAgent.mSetWanSettingsResult;
		}
	}

	private static JSONObject json(Object... keyValues) {
		JSONObject o = new JSONObject();
		try {
			// Arguments are read as key, value pairs, and keys must be Strings; ("A", "1", "B",
			// true) gives {"A":"1","B":true}.
			for (int i = 0; i < keyValues.length; i += 2)
				o.put((String) keyValues[i], keyValues[i + 1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	private static String body(Object... keyValues) {
		// A JSONArray value is nested as an array, which is how block sends its BlockedClientList.
		return json(keyValues).toString();
	}
}

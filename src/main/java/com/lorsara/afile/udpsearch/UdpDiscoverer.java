/*
 * A background thread that repeatedly broadcasts a UDP discovery request and collects replies for
 * up to 2.5 seconds per round. Each reply is turned into hex text, and its first six hex digits
 * are checked against Config.upd_id_response. The rest is parsed as key=value fields into a
 * UdpSearchDeviceInfo that is passed to the listener. stopScan, called from another thread, clears
 * the flags and closes the socket, which unblocks receive and ends run. resetScan instead ends
 * only the current listen loop, after the next packet arrives.
 */
package com.lorsara.afile.udpsearch;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lorsara.settings.Config;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Random;

public class UdpDiscoverer extends Thread {
	private static final String TAG = "UdpDiscovery";
	private static final boolean DEBUG = true;
	private static final int DISCOVERY_PORT = 10000;
	/**
	 * Volatile because stopScan writes it from another thread while run and the listen loop poll
	 * it; it starts true, so calling stopScan before start makes run exit at once.
	 */
	private volatile boolean m_bIsScanning;
	private boolean isWizard = false;
	private UdpDeviceScanListener m_pUdpDeviceScanListener;
	private int scantimes = 0;
	/**
	 * 2500 ms, used both as the receive timeout that ends a round and as the delay before retrying
	 * after an IOException.
	 */
	private static final int TIMEOUT_MS = 500 * 5;
	private static final int PAUSE_MS = 500 * 1;
	/**
	 * Read after each received packet; clearing it ends listenForResponses early without stopping
	 * the scan.
	 */
	private volatile boolean m_bValidSocket = false;
	private DatagramSocket socket = null;
	private String m_strSessionID = "";
	private WifiManager mWifi;
	/**
	 * True only once a request has been sent in the current round, so resetScan acts only while
	 * the socket is listening.
	 */
	private boolean m_bSocketOk = false;

	public UdpDiscoverer(WifiManager wifi) {
		mWifi = wifi;
		m_bIsScanning = true;
	}

	public void stopScan() {
		m_bIsScanning = false;
		m_bValidSocket = false;
		if (socket != null)
			socket.close();
	}

	/**
	 * Counts loop iterations in run, including rounds that failed with an IOException.
	 */
	public int getScanTimes() {
		return scantimes;
	}

	public void setUdpDeviceScanListener(
			UdpDeviceScanListener pUdpDeviceScanListener, boolean mIsWizard) {
		m_pUdpDeviceScanListener = pUdpDeviceScanListener;
		isWizard = mIsWizard;
	}

	public void resetScan() {

		if (!m_bIsScanning)
			return;

		boolean mIsTimeOut = m_bValidSocket && m_bSocketOk;

		if (mIsTimeOut) {
			Log.d("UdpDiscovery", "reset scan now...");
			m_bValidSocket = false;
		}

	}

	@Override
	public void run() {
		boolean isException = false;
		while (m_bIsScanning) {
			try {
				m_bSocketOk = false;

				// The socket is rebound to DISCOVERY_PORT each round, so the previous one must be
				// closed first or the bind fails.
				if (socket != null)
					socket.close();
				// After a failed round, such as a bind error, wait 2.5 s before retrying so
				// failures don't spin.
				if (isException) {
					try {
						Thread.sleep(TIMEOUT_MS);
						isException = false;
					} catch (Exception e) {
						break;
					}
				}
				if (!m_bIsScanning)
					break;

				Log.d(TAG, "send discovery... " + scantimes + "1");
				socket = new DatagramSocket(DISCOVERY_PORT);
				socket.setBroadcast(true);
				socket.setSoTimeout(TIMEOUT_MS);
				sendDiscoveryRequest(socket);

				if (!m_bIsScanning)
					break;

				m_bValidSocket = true;
				m_bSocketOk = true;

				if (DEBUG)
					Log.d(TAG, "send discovery done");

				listenForResponses(socket);

				if (DEBUG)
					Log.d(TAG, "receive discovery done");

				if (!m_bIsScanning)
					break;
				try {
					Thread.sleep(PAUSE_MS);
				} catch (Exception e) {
					break;
				}

				if (m_pUdpDeviceScanListener != null && isWizard == false) {
					Log.d(TAG, "three" + m_pUdpDeviceScanListener.toString()
							+ " " + isWizard);
					// A null device tells the listener that one send-and-listen round has
					// finished.
					m_pUdpDeviceScanListener.onUdpDeviceFound(null);
				}

			} catch (IOException e) {
				Log.d(TAG, "four " + e.toString());
				isException = true;
			}
			scantimes++;
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}

	}

	/**
	 * Two random bytes as four lowercase hex digits; for example 10 and 171 give "0aab".
	 */
	private String genSessionID() {
		Random mRandom = new Random();

		String s = "";
		String mID = Integer.toHexString((mRandom.nextInt(256)));
		s += mID.length() == 1 ? "0" + mID : mID;
		mID = Integer.toHexString((mRandom.nextInt(256)));
		s += mID.length() == 1 ? "0" + mID : mID;

		return s;
	}

	/**
	 * Each pair of hex digits becomes one char, e.g. "4142" gives "AB"; a trailing odd digit is
	 * skipped, because the loop stops at length - 1.
	 */
	public static String convertHex2String(String hex) {
		StringBuilder sb = new StringBuilder();
		StringBuilder temp = new StringBuilder();

		// 49204c6f7665204a617661 split into two characters 49, 20, 4c...
		for (int i = 0; i < hex.length() - 1; i += 2) {
			// grab the hex in pairs
			String output = hex.substring(i, (i + 2));
			// convert hex to decimal
			int decimal = Integer.parseInt(output, 16);
			// convert the decimal to character
			sb.append((char) decimal);

			temp.append(decimal);
		}

		return sb.toString();
	}

	private void sendDiscoveryRequest(DatagramSocket socket)
			throws IOException {

		if (!m_bIsScanning)
			return;

		m_strSessionID = genSessionID();

		String s;
		// Config.upd_id plus the session tag is hex text, so the payload carries those exact byte
		// values.
		s = convertHex2String(Config.upd_id + m_strSessionID);
		InetAddress broadcastAddr;
		broadcastAddr = InetAddress.getByName(Config.discovery_ip);

		// ISO-8859-1 maps each char 0–255 to the same single byte, which keeps the decoded hex
		// bytes intact.
		byte[] data = s.getBytes("ISO-8859-1");
		DatagramPacket pkt = new DatagramPacket(data, data.length,
				broadcastAddr, Config.discovery_port);

		// Send failures are swallowed, so the round still listens and ends by timeout.
		try {
			socket.send(pkt);
		} catch (Exception e) {
		}

	}

	private InetAddress getBroadcastAddress() throws IOException {
		DhcpInfo dhcp = mWifi.getDhcpInfo();
		if (dhcp == null) {
			return null;
		}

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}

	private void listenForResponses(DatagramSocket socket) throws IOException {

		if (socket.isClosed()) {
			return;
		}

		// One buffer is reused for every packet; the packet length bounds each read.
		byte[] buf = new byte[1024];

		if (DEBUG)
			Log.d(TAG, "===Scan Start=== " + scantimes);
		try {

			while (m_bIsScanning) {

				DatagramPacket pkt = new DatagramPacket(buf, buf.length);

				socket.receive(pkt); // blocking call

				String s = new String(pkt.getData(), 0, pkt.getLength());

				handleBroadcastResult(s, pkt);

				if (!m_bValidSocket)
					break;
			}

		} catch (SocketTimeoutException e) {
		} catch (SocketException ex) {

		}
		if (DEBUG)
			Log.d(TAG, "===ScanEnd=== " + scantimes);
	}

	// String to Hexadecimal
	public static String convertString2Hex(String str) {
		char[] chars = str.toCharArray();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			String mHexs = Integer.toHexString((int) chars[i]);
			String s = mHexs.length() == 1 ? "0" + mHexs : mHexs;
			hex.append(s);
		}
		return hex.toString();
	}

	private void handleBroadcastResult(String s, DatagramPacket pkt) {

		String strHex = convertString2Hex(s);
		checkResultValid(strHex, pkt);
	}

	/**
	 * For mesh_id, `a=1,mesh_id="abc"` gives "abc": the value runs from after the key, '=' and the
	 * opening quote to one char before the end.
	 */
	private static String parseDeviceInfo(String srcData, String strKey) {

		String mResult;
		int mLen;
		int mIdx1;
		int mIdx2;
		int mIdx3;
		int mIdx4;

		if (strKey.equals("mesh_id")) {
			mIdx3 = srcData.indexOf(strKey + "=");
			if (mIdx3 == -1
					|| mIdx3 + (strKey.length() + 2) > srcData.length() - 1)
				mResult = "";
			else
				// skip the key, '=' and the opening quote; drop the last char
				mResult = srcData.substring(mIdx3 + (strKey.length() + 2),
						srcData.length() - 1);
			return mResult;
		}

		if (srcData.indexOf(strKey) < 0) {
			return "";
		}
		mIdx3 = srcData.indexOf(strKey + "=");
		// Skips matches preceded by a letter or digit, so "ver" doesn't match inside "fwver=".
		while (mIdx3 > 0 && Character.isLetterOrDigit(srcData.charAt(mIdx3 - 1)))
			mIdx3 = srcData.indexOf(strKey + "=", mIdx3 + 1);
		// A key at index 0 is also rejected, so the first field needs a leading separator.
		if (mIdx3 <= 0) {
			return "";
		}
		mIdx1 = mIdx3 + (strKey.length() + 1);
		// The value ends at the next comma, else at the next space, else at the end only if under
		// 10 chars; in " model=X1,ver=2.0", model gives "X1" and ver gives "2.0".
		mIdx2 = srcData.indexOf(",", mIdx1);
		if (mIdx2 <= 0) {
			mIdx4 = srcData.indexOf(" ", mIdx1);
			if (mIdx4 <= 0) {
				mIdx4 = srcData.length();
				mLen = srcData.length() - mIdx1;
				if (mLen < 10) {
					mResult = srcData.substring(mIdx1, mIdx4);
				} else
					return "";
			} else
				mResult = srcData.substring(mIdx1, mIdx4);
		} else
			mResult = srcData.substring(mIdx1, mIdx2);

		mResult = mResult.replace("\"", "");
		return mResult;
	}

	private boolean parseResultData(String s, DatagramPacket pkt) {

		String resultData = "";
		byte[] raw;
		try {
			String strPacket = new String(pkt.getData(), 0, pkt.getLength());
			raw = strPacket.getBytes();
			String mContent = new String(raw, "UTF-8");
			// Drops the first 6 chars and the last 2 chars; a 20-char reply yields substring(6,
			// 18), and replies shorter than 8 chars are rejected.
			int idx = 6;
			int endidx = mContent.length() - 2;
			if (endidx < idx)
				return false;
			resultData = mContent.substring(idx, endidx);
		} catch (UnsupportedEncodingException e) {
			return false;
		}

		UdpSearchDeviceInfo deviceinfo = parseResultStringData(resultData);

		if (m_pUdpDeviceScanListener != null && m_bIsScanning)
			m_pUdpDeviceScanListener.onUdpDeviceFound(deviceinfo);

		return true;
	}

	public static UdpSearchDeviceInfo parseResultStringData(String mResultData) {
		Log.i(TAG, "parseResultData: " + mResultData);

		// Missing keys yield "", so absent fields keep empty strings.
		String strMeshID = parseDeviceInfo(mResultData, "mesh_id");
		String strModel = parseDeviceInfo(mResultData, "model");
		String strVer = parseDeviceInfo(mResultData, "ver");
		String strFWVer = parseDeviceInfo(mResultData, "fwver");
		String strIPaddr = parseDeviceInfo(mResultData, "ipaddr");
		String strMacAddr = parseDeviceInfo(mResultData, "macaddr");
		strMacAddr = strMacAddr.toLowerCase();

		UdpSearchDeviceInfo deviceinfo = new UdpSearchDeviceInfo();
		deviceinfo.strVer = strVer;
		deviceinfo.strModel = strModel;
		deviceinfo.strFWVer = strFWVer;
		deviceinfo.strIPaddr = strIPaddr;
		deviceinfo.strMacAddr = strMacAddr;
		deviceinfo.strMeshID = strMeshID;
		return deviceinfo;
	}

	private boolean checkResultHeaderValid(String s) {

		int packetLen = s.length();

		if (packetLen < 6)
			return false;

		// Compares the first six hex digits, meaning the first three chars of the reply,
		// case-insensitively.
		if (s.substring(0, 6).compareToIgnoreCase(Config.upd_id_response) != 0)
			return false;

		return true;
	}

	boolean checkResultValid(String s, DatagramPacket pkt) {
		if (checkResultHeaderValid(s) == false)
			return false;

		if (parseResultData(s, pkt) == false)
			return false;

		return true;
	}

	interface DiscoveryReceiver
	{
		void addAnnouncedServers(InetAddress[] serversAddresses,
				int[] payloadLengths);
	}

}

/*
 * Callback that receives device details parsed from discovery replies.
 */
package com.lorsara.afile.udpsearch;

public interface UdpDeviceScanListener {

	public void onUdpDeviceFound(UdpSearchDeviceInfo deviceinfo);
}

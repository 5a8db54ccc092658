/*
 * Plain holder for one discovered device's fields; each defaults to "".
 */
package com.lorsara.afile.udpsearch;

public class UdpSearchDeviceInfo {
	public String strVer = "";
	public String strModel = "";
	public String strFWVer = "";
	public String strIPaddr = "";
	public String strMacAddr = "";
	public String strMeshID = "";
}

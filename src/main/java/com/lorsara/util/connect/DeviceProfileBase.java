/*
 * Device connection profile whose public fields are final, set once by subclass constructors. The
 * tag-only constructor fills only id and leaves the other fields null.
 */
package com.lorsara.util.connect;

public class DeviceProfileBase {
	public final String uid;
	public final String id;
	public final String host;
	public final String name;
	public final String aport;
	
	protected DeviceProfileBase(String uid, String host, String port, String id,	String name) {
		this.uid = uid;
		this.id = id;
		this.host = host;
		this.name = name;
		this.aport = port;
	}
	protected DeviceProfileBase(String tag) {
		this.id = tag;
		this.uid = null;
		this.host = null;
		this.name = null;
		this.aport = null;
		
	}
	
	
}

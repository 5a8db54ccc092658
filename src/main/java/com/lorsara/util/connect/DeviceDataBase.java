/*
 * Base for device records holding two identifier strings; subclasses decide how an alive status is
 * applied.
 */
package com.lorsara.util.connect;

public abstract class DeviceDataBase {
	public String strUID;
	public String strID;
	public abstract void updateStatus(HttpConnectorBase.AliveStatus status);
}

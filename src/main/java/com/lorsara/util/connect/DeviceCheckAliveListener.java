/*
 * Callbacks for an alive check: prepared with a device-to-connector map, done for one connector,
 * or cancelled.
 */
package com.lorsara.util.connect;

import java.util.HashMap;

public interface DeviceCheckAliveListener {
	public void onCheckAlivePrepared(HashMap<DeviceDataBase, HttpConnectorBase> result);
	public void onCheckAliveDone(HttpConnectorBase target);
	public void onCheckAliveCancel();
}

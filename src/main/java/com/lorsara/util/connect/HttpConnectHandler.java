/*
 * Declares what a device connection offers: its tag and id, login and alive checks, and tagged
 * HTTP requests with timeout and retry settings. It also covers results and responses read back,
 * stopping, cancelling or waiting on a request by tag, and access to its HostUrlsBase.
 */
package com.lorsara.util.connect;

public interface HttpConnectHandler {
	public String getDeviceTag();
	public String getDeviceId();
	public boolean isDeviceLoggedIn(boolean refresh);
	public boolean isDeviceAlive();
	public boolean sendHttpRequest(String requestTag, String requestUrl, String method, String data, int timeout, int retrycount, int retrydelay);
	public boolean verifyApiHost(HttpConnectorBase.HttpEvent unmetCondition, boolean useCache, boolean isForceVerify);
	public String getHttpResponseData();
	public Object getHttpResultObject();
	public String getHttpResult(String requestTag);
	
	public boolean stopHttpRequest(String requestTag);
	public void cancelHttpRequest(String requestTag);
	public void waitForHttpResponse(String requestTag);
	public String getCurrentRequestType();
	
	public HostUrlsBase getHostUrls();
}

/*
 * Callback that HttpHandler.sendRequest invokes once per request, passing the finished handler.
 */
package com.lorsara.http;

public interface HttpListner {
	public abstract void notifyHTTPRespons(HttpHandler httpHandler);
}

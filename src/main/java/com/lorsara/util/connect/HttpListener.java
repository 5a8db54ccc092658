/*
 * Callback that HttpHandler invokes after each send, passing itself.
 */
package com.lorsara.util.connect;

interface HttpListener {
    void notifyHTTPResponse(HttpHandler handler);
}

/*
 * A GET request that, unlike HttpGet, can carry a body entity, because it extends the
 * entity-enclosing base while reporting method GET.
 */
package com.lorsara.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpGetWithEntity extends  HttpEntityEnclosingRequestBase{
	public static final String METHOD_NAME = "GET";
	public HttpGetWithEntity(String uri) {
        super();
        setURI(URI.create(uri));
    }

    public String getMethod() {
        return METHOD_NAME;
    }
}

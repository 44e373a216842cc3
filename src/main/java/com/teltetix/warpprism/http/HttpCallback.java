/*
 * Receives the result of an asynchronous HTTP request, which may be null.
 */
package com.teltetix.warpprism.http;

public interface HttpCallback {
    public void onResponse(HttpResponse response);
}

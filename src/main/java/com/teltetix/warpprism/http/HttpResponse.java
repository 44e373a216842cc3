/*
 * Response returned by the HTTP helpers, exposing only the body text.
 */
package com.teltetix.warpprism.http;

public interface HttpResponse {
    public String getBody();
}

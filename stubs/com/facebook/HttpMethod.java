// Stand-in for com.facebook.HttpMethod (Facebook SDK for Android 3.x): the HTTP method of a Graph API request.
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}

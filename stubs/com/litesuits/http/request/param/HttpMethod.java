// Replacement for lite-http 1.x: the HTTP methods the app uses.
package com.litesuits.http.request.param;

public enum HttpMethod {
    Get, Post
}

// Replacement for lite-http 1.x: a request body with its content type.
package com.litesuits.http.request.content;

public abstract class HttpBody {
    public abstract String getContentType();

    public abstract byte[] getBytes();
}

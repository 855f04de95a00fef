// Replacement for lite-http 1.x: the server answered with an HTTP error status.
package com.litesuits.http.exception;

public class HttpServerException extends HttpException {
    private final int statusCode;

    public HttpServerException(int statusCode) {
        super("HTTP " + statusCode, null);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

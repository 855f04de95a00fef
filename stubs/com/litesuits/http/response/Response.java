// Replacement for lite-http 1.x: the outcome of one request.
package com.litesuits.http.response;

import com.litesuits.http.exception.HttpException;

public class Response {
    private final int statusCode;
    private final String string;
    private HttpException exception;

    public Response(int statusCode, String string, HttpException exception) {
        this.statusCode = statusCode;
        this.string = string;
        this.exception = exception;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getString() {
        return string;
    }

    public HttpException getException() {
        return exception;
    }

    public void setException(HttpException exception) {
        this.exception = exception;
    }
}

// Replacement for lite-http 1.x: the server could not be reached or the connection broke.
package com.litesuits.http.exception;

public class HttpNetException extends HttpException {
    public HttpNetException(Throwable cause) {
        super(String.valueOf(cause), cause);
    }
}

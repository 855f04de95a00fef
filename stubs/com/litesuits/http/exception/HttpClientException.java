// Replacement for lite-http 1.x: the request could not be built or the answer not be parsed.
package com.litesuits.http.exception;

public class HttpClientException extends HttpException {
    public HttpClientException(Throwable cause) {
        super(String.valueOf(cause), cause);
    }
}

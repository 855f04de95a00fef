// Replacement for lite-http 1.x: the failure passed to HttpModelHandler.onFailure.
package com.litesuits.http.exception;

public abstract class HttpException extends Exception {
    protected HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}

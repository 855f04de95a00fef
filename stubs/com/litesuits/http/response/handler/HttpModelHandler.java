// Replacement for lite-http 1.x: callbacks for a response parsed with Gson into the handler's type argument.
package com.litesuits.http.response.handler;

import com.litesuits.http.data.Json;
import com.litesuits.http.exception.HttpClientException;
import com.litesuits.http.response.Response;
import com.litesuits.http.exception.HttpException;

import java.lang.reflect.ParameterizedType;

public abstract class HttpModelHandler<T> {

    protected abstract void onSuccess(T data, Response res);

    protected abstract void onFailure(HttpException e, Response res);

    /** Parses the body into T, as named by the subclass's direct superclass; a failure goes into res. */
    @SuppressWarnings("unchecked")
    public final T parse(Response res) {
        if (res.getException() != null) return null;
        try {
            ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
            return Json.get().toObject(res.getString(), (Class<T>) type.getActualTypeArguments()[0]);
        } catch (RuntimeException e) {
            res.setException(new HttpClientException(e));
            return null;
        }
    }

    public final void deliver(T data, Response res) {
        if (res.getException() != null) {
            onFailure(res.getException(), res);
        } else {
            onSuccess(data, res);
        }
    }
}

// Replacement for lite-http 1.x: URL, method, query model and body of one request.
package com.litesuits.http.request;

import com.litesuits.http.request.content.HttpBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.request.param.HttpParam;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;

public class Request {
    private final String url;
    private HttpMethod method = HttpMethod.Get;
    private HttpParam paramModel;
    private HttpBody httpBody;

    public Request(String url) {
        this.url = url;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public void setParamModel(HttpParam paramModel) {
        this.paramModel = paramModel;
    }

    public void setHttpBody(HttpBody httpBody) {
        this.httpBody = httpBody;
        this.method = HttpMethod.Post;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public HttpBody getHttpBody() {
        return httpBody;
    }

    /** The URL with the param model's non-static, non-null fields (superclasses' too) as its query. */
    public String getUrl() throws IllegalAccessException, UnsupportedEncodingException {
        if (paramModel == null) return url;
        StringBuilder sb = new StringBuilder(url);
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        for (Class<?> c = paramModel.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                f.setAccessible(true);
                Object v = f.get(paramModel);
                if (v == null) continue;
                sb.append(sep).append(URLEncoder.encode(f.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(v), "UTF-8"));
                sep = '&';
            }
        }
        return sb.toString();
    }
}

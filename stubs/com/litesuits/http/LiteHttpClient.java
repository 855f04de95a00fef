// Replacement for lite-http 1.x's client: runs one request synchronously over HttpURLConnection.
package com.litesuits.http;

import android.content.Context;

import com.litesuits.http.exception.HttpClientException;
import com.litesuits.http.exception.HttpNetException;
import com.litesuits.http.exception.HttpServerException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.HttpBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LiteHttpClient {

    /**
     * The context is ignored, and each request goes over HttpURLConnection, unlike lite-http,
     * whose factory of this name builds a client on Apache HttpClient.
     */
    public static LiteHttpClient newApacheHttpClient(Context context) {
        return new LiteHttpClient();
    }

    public Response execute(Request request) {
        URL url;
        try {
            url = new URL(request.getUrl());
        } catch (Exception e) {
            return new Response(0, null, new HttpClientException(e));
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (request.getMethod() == HttpMethod.Post) {
                HttpBody body = request.getHttpBody();
                byte[] bytes = body == null ? new byte[0] : body.getBytes();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                if (body != null) conn.setRequestProperty("Content-Type", body.getContentType());
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = conn.getResponseCode();
            String text = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            conn.disconnect();
            return new Response(status, text, status >= 400 ? new HttpServerException(status) : null);
        } catch (IOException e) {
            return new Response(0, null, new HttpNetException(e));
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return null;
        try (InputStream is = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; ) bos.write(buf, 0, n);
            return bos.toString(StandardCharsets.UTF_8.name());
        }
    }
}

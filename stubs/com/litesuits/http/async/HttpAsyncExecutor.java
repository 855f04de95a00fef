// Replacement for lite-http 1.x: runs requests on worker threads and calls the handler on the main looper.
package com.litesuits.http.async;

import android.os.Handler;
import android.os.Looper;

import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.request.Request;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class HttpAsyncExecutor {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "lite-http");
        t.setDaemon(true);
        return t;
    });
    private final LiteHttpClient client;

    private HttpAsyncExecutor(LiteHttpClient client) {
        this.client = client;
    }

    public static HttpAsyncExecutor newInstance(LiteHttpClient client) {
        return new HttpAsyncExecutor(client);
    }

    public <T> FutureTask<T> execute(Request request, HttpModelHandler<T> handler) {
        Handler main = new Handler(Looper.getMainLooper());
        FutureTask<T> task = new FutureTask<>(() -> {
            Response res = client.execute(request);
            T data = handler.parse(res);
            main.post(() -> handler.deliver(data, res));
            return data;
        });
        POOL.execute(task);
        return task;
    }
}

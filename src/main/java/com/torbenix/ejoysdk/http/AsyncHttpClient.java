package com.torbenix.ejoysdk.http;

import com.torbenix.ejoysdk.EjoyHttp;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import org.json.JSONObject;

/**
 * HttpClient whose blocking calls run on the network pool, since EjoyHttp is called on the UI
 * thread. Handlers answer Lua themselves, so nothing is posted back.
 */
public class AsyncHttpClient extends HttpClient {
    // set on a worker while it runs a request, so nested calls (download -> requestWithOkHttp)
    // stay on that worker
    private static final ThreadLocal<Boolean> sOnWorker = new ThreadLocal<Boolean>();

    private static void runOnWorker(final Runnable r) {
        if (sOnWorker.get() != null) {
            r.run();
            return;
        }
        TaskPool.postNetworkTaskHigh(new Runnable() {
            @Override
            public void run() {
                sOnWorker.set(Boolean.TRUE);
                try {
                    r.run();
                } finally {
                    sOnWorker.remove();
                }
            }
        });
    }

    @Override
    public void request(final HttpRequestMethod method, final String requestUrl, final JSONObject options, final byte[] postData, final HttpResponseHandler handler) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                AsyncHttpClient.super.request(method, requestUrl, options, postData, handler);
            }
        });
    }

    @Override
    public void requestWithOkHttp(final HttpRequestMethod method, final String requestUrl, final JSONObject options, final byte[] postData, final HttpResponseHandler handler) {
        // make the shared OkHttp client on the caller's thread, so workers never race its lazy
        // creation (a second client would escape stopCallWithTag)
        getOkHttpClient(requestUrl);
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                AsyncHttpClient.super.requestWithOkHttp(method, requestUrl, options, postData, handler);
            }
        });
    }

    @Override
    public void downloadWithOkHttp(final HttpRequestMethod method, final String requestUrl, final JSONObject options, final byte[] postData, final EjoyHttp.EjoyFileHttpHandler handler) {
        getOkHttpClient(requestUrl);
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                AsyncHttpClient.super.downloadWithOkHttp(method, requestUrl, options, postData, handler);
            }
        });
    }

    @Override
    public void getHeaders(final String url, final JSONObject options, final GetHeadersHandler handler) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                AsyncHttpClient.super.getHeaders(url, options, handler);
            }
        });
    }
}

/*
 * Bridges Lua-side HTTP calls to one shared AsyncHttpClient: each entry point takes a callback id,
 * a JSON params object and an optional body, picks a response handler and starts the request.
 * Plain requests answer through LuaCall.onAsyncCallResponse with status, first-value headers,
 * timing and the body bytes. Requests whose params name a "file" write to disk instead and answer
 * without a body; they also emit header, progress and a finishing received -1 event on HTTP_EVENT
 * through EjoySDK. Download handlers with a taskId are kept weakly in sTaskHandlerMap so
 * stopRequest can flag them stopped, and updateConfig tunes buffer size, speed limit and progress
 * interval for all requests.
 */
package com.torbenix.ejoysdk;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.torbenix.ejoysdk.http.AddCAHandler;
import com.torbenix.ejoysdk.http.AsyncHttpClient;
import com.torbenix.ejoysdk.http.FileHttpResponseHandler;
import com.torbenix.ejoysdk.http.GetHeadersHandler;
import com.torbenix.ejoysdk.http.HttpLimitSpeed;
import com.torbenix.ejoysdk.http.HttpRequestMethod;
import com.torbenix.ejoysdk.http.HttpResponseHandler;
import com.torbenix.ejoysdk.utils.FileUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class EjoyHttp {
    public static String HTTP_EVENT = "HTTP_EVENT";
    public static String TAG = "EJOY HTTP";

    /**
     * Maps a throwable to a negative status; subclasses are tested before IOException so the more
     * specific code wins, e.g. a SocketTimeoutException, itself an InterruptedIOException, gives
     * -1002 rather than -1003, and anything that is not an IOException keeps -1100.
     */
    static int getErrorCode(Throwable t) {
        int statusCode = -1100;
        if (t instanceof SSLException) statusCode = -1001;
        else if (t instanceof SocketTimeoutException) statusCode = -1002;
        else if (t instanceof InterruptedIOException) statusCode = -1003;
        else if (t instanceof UnknownHostException) statusCode = -1004;
        else if (t instanceof SocketException) statusCode = -1005;
        else if (t instanceof IOException) statusCode = -1006;
        return statusCode;
    }

    /**
     * Fetches only the headers of params.url, passing params.params on to the client; an empty url
     * returns without any callback, so cbid then gets no answer. Success reports status, url and
     * headers, while failure reports the mapped error code and url without headers.
     */
    public static void getHeaders(final int cbid, JSONObject params, byte[] data) {
        AsyncHttpClient client = getConfigedClient();
        final String url = params.optString("url");
        JSONObject httpParams = params.optJSONObject("params");
        if (!TextUtils.isEmpty(url)) {
            client.getHeaders(url, httpParams, new GetHeadersHandler() {
                public void onSuccess(int statusCode, Map<String, List<String>> headers) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("status", statusCode);
                        result.put("url", url);
                        result.put("headers", headersToJson(headers));
                        LuaCall.onAsyncCallResponse(cbid, result, null);
                    } catch (Exception e) {
                        ;
                    }
                }

                public void onFail(Throwable t) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("status", getErrorCode(t));
                        result.put("url", url);
                        LuaCall.onAsyncCallResponse(cbid, result, null);
                    } catch (Exception e) {
                        ;
                    }
                }
            });
        }
    }

    /**
     * Answers an addCert call with a single {"succ": true or false} response to the stored
     * callback id.
     */
    static class EjoyAddCAHandler implements AddCAHandler {
        private int cbid;

        EjoyAddCAHandler(int cbid) {
            this.cbid = cbid;
        }

        public void onSuccess() {
            try {
                JSONObject json = new JSONObject();
                json.put("succ", true);
                LuaCall.onAsyncCallResponse(cbid, json, null);
            } catch (JSONException e) {
                ;
            }
        }

        public void onFailure() {
            try {
                JSONObject json = new JSONObject();
                json.put("succ", false);
                LuaCall.onAsyncCallResponse(cbid, json, null);
            } catch (JSONException e) {
                ;
            }
        }
    }

    /**
     * Registers the certificate bytes in data under params.name on the shared client; if name is
     * missing getString throws, the exception is only printed and cbid gets no response.
     */
    public static void addCert(int cbid, JSONObject params, byte[] data) {
        AsyncHttpClient client = getConfigedClient();
        try {
            client.addCert(params.getString("name"), data, new EjoyAddCAHandler(cbid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler for requests without a target file: each outcome goes to cbid, body bytes are passed
     * only when an HTTP response arrived, and http_ext_params times the call from onStart.
     */
    static class EjoyHttpHandler extends HttpResponseHandler {
        private long startTime;
        private int cbid;

        public EjoyHttpHandler(int cbid) {
            this.cbid = cbid;
        }

        @Override
        public void onStart(HttpURLConnection connection) {
            super.onStart(connection);
            // Taken after the superclass start so cost measures from the start of the connection
            // to the final callback.
            startTime = System.currentTimeMillis();
        }

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseData) {
            try {
                JSONObject json = new JSONObject();
                json.put("status", statusCode);
                json.put("headers", headersToJson(headers));
                json.put("http_ext_params", httpExParamsToJson(startTime));
                LuaCall.onAsyncCallResponse(this.cbid, json, responseData);
            } catch (JSONException e) {
                ;
            }
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseData) {
            try {
                JSONObject json = new JSONObject();
                json.put("status", statusCode);
                json.put("headers", headersToJson(headers));
                json.put("http_ext_params", httpExParamsToJson(startTime));
                LuaCall.onAsyncCallResponse(this.cbid, json, responseData);
            } catch (JSONException e) {
                ;
            }
        }

        /**
         * Transport-level failure with no HTTP response: status is the negative code from
         * getErrorCode and neither headers nor body are sent.
         */
        @Override
        public void onFailure(Throwable error) {
            try {
                JSONObject json = new JSONObject();
                json.put("status", getErrorCode(error));
                json.put("http_ext_params", httpExParamsToJson(startTime));
                LuaCall.onAsyncCallResponse(this.cbid, json, null);
            } catch (JSONException e) {
                ;
            }
        }
    }

    /**
     * Download handler writing to a file; besides its response to cbid it emits HTTP_EVENT
     * messages tagged with the same cbid: a header event, progress events, and a finish event with
     * received -1 after each final result.
     */
    public static class EjoyFileHttpHandler extends FileHttpResponseHandler {
        private int cbid;
        private long startTime;
        private String checksum;
        public EjoyFileHttpHandler(int cbid, File file, double kps, float interval, String checksum, String taskId) {
            super(file, kps, interval, taskId);
            this.cbid = cbid;
            this.checksum = checksum;
        }

        @Override
        public void onStart(HttpURLConnection connection) {
            super.onStart(connection);
            startTime = System.currentTimeMillis();
        }

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, File file) {
            JSONObject json = new JSONObject();
            try {
                // An empty checksum counts as a match; otherwise the expected string must equal
                // FileUtil.md5 of the written file exactly, or status becomes
                // ERROR_FILE_MD5_MISMATCH (7009001) in place of the HTTP code.
                boolean checksumMatched = TextUtils.isEmpty(this.checksum) ? true : this.checksum.equals(FileUtil.md5(file));
                if (checksumMatched) {
                    json.put("status", statusCode);
                } else {
                    json.put("status", EjoyConst.EjoysdkErrorCodes.ERROR_FILE_MD5_MISMATCH);
                }
                json.put("headers", headersToJson(headers));
                json.put("http_ext_params", httpExParamsToJson(startTime));
                // The body stays on disk, so no bytes are passed; the finish event follows the
                // response.
                LuaCall.onAsyncCallResponse(this.cbid, json, null);
                sendProgressFinished();
            } catch (JSONException e) {
                ;
            }
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, File file) {
            JSONObject json = new JSONObject();
            try {
                // Client errors other than 408, 429 and 499 delete the target file, e.g. 404 or
                // 416 removes it while 408 keeps it; 5xx codes also keep it.
                if (statusCode >= 400 && statusCode < 500 && statusCode != HttpURLConnection.HTTP_CLIENT_TIMEOUT && statusCode != 429 && statusCode != 499) {
                    LogUtil.w(EjoyHttp.TAG, "onFailure, its 4xx error, need remove file:" + statusCode + ", path:" + file.getPath());
                    this.file.delete();
                }
                json.put("status", statusCode);
                json.put("headers", headersToJson(headers));
                json.put("http_ext_params", httpExParamsToJson(startTime));
                LuaCall.onAsyncCallResponse(this.cbid, json, null);
                sendProgressFinished();
            } catch (JSONException e) {
                ;
            }
        }

        @Override
        public void onFailure(Throwable error) {
            JSONObject json = new JSONObject();
            try {
                json.put("status", getErrorCode(error));
                // Unlike the other responses this one carries the exception message, which may be
                // null.
                json.put("msg", error.getMessage());
                json.put("http_ext_params", httpExParamsToJson(startTime));
                LuaCall.onAsyncCallResponse(this.cbid, json, null);
                sendProgressFinished();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFileReceivedHeader(Map<String, List<String>> headers) {
            try {
                JSONObject json = new JSONObject();
                json.put("file", file.getPath());
                json.put("received", 0);
                json.put("total", fileCompleteLength);
                JSONObject ext = new JSONObject();
                json.put("type", "header");
                json.put("ext", ext);
                ext.put("headers", headersToJson(headers));
                EjoySDK.getInstance().onLuaCallback(HTTP_EVENT, this.cbid, json, null);
            } catch (JSONException e) {
                ;
            }
        }

        @Override
        public void onProgressChanged(long received, long total, Map<String, List<String>> headers) {
            try {
                JSONObject json = new JSONObject();
                json.put("file", file.getPath());
                json.put("received", received);
                json.put("total", total);
                // Progress goes through onLossableLuaCallback, while header and finish events use
                // onLuaCallback.
                EjoySDK.getInstance().onLossableLuaCallback(HTTP_EVENT, this.cbid, json, null);
            } catch (JSONException e) {
                ;
            }
        }

        /**
         * received -1 marks the end of the download on the HTTP_EVENT stream, whatever the
         * outcome.
         */
        private void sendProgressFinished() {
            try {
                JSONObject json = new JSONObject();
                json.put("file", file.getPath());
                json.put("received", -1);
                EjoySDK.getInstance().onLuaCallback(HTTP_EVENT, this.cbid, json, null);
            } catch (JSONException e) {
                ;
            }
        }
    }

    /**
     * Maps taskId to a download handler, held weakly so this map does not keep the handler alive;
     * request adds entries only for file downloads with a non-empty taskId.
     */
    static Map<String, WeakReference<HttpResponseHandler>> sTaskHandlerMap = new HashMap<String, WeakReference<HttpResponseHandler>>();
    private static void callbackStopResult(int cbid, boolean succ, String msg) {
        try {
            LogUtil.d(TAG, "callbackStopResult cbid:" + cbid);
            JSONObject json = new JSONObject();
            json.put("succ", succ);
            json.put("msg", msg);
            LuaCall.onAsyncCallResponse(cbid, json, null);
        } catch (JSONException e) {
            ;
        }
    }
    /**
     * An empty taskId fails at once; a live file handler found in the map is flagged stopped and
     * cbid is answered immediately with succ true; a cleared reference, another handler type or an
     * unknown taskId is passed with cbid to the client's stopCallWithTag.
     */
    static void stopRequest(int cbid, JSONObject params, byte[] data) {
        String taskId = params.optString("taskId");
        LogUtil.d(TAG, "stopRequest taskId:" + taskId + ", for cbId:" + cbid);
        if (TextUtils.isEmpty(taskId)) {
            callbackStopResult(cbid, false, "task id is null");
            return;
        }
        if (sTaskHandlerMap.containsKey(taskId)) {
            HttpResponseHandler handler = sTaskHandlerMap.get(taskId).get();
            if (handler == null || !(handler instanceof FileHttpResponseHandler)) {
                AsyncHttpClient client = getConfigedClient();
                client.stopCallWithTag(taskId, cbid);
                return;
            }

            ((FileHttpResponseHandler)handler).setStopped();
            callbackStopResult(cbid, true, null);
            return;
        }

        AsyncHttpClient client = getConfigedClient();
        client.stopCallWithTag(taskId, cbid);
    }

    /**
     * Without a "file" entry in params.params the response is kept in memory by EjoyHttpHandler;
     * otherwise the parent directory is prepared and an EjoyFileHttpHandler gets kps_limit
     * (default 0.0), interval_limit (default 1.0) and checksum, then the transport is chosen.
     */
    static void request(final HttpRequestMethod method, final int cbid, JSONObject params, byte[] data) {
        AsyncHttpClient client = getConfigedClient();
        final String url = params.optString("url");
        JSONObject httpParams = params.optJSONObject("params");
        HttpResponseHandler handler;
        String taskId = httpParams.optString("taskId");
        final String filepath = httpParams.optString("file");
        if ("".equals(filepath)) {
            handler = new EjoyHttpHandler(cbid);
        } else {
            Pair<File, Boolean> fileResult = testFile(filepath, cbid);
            File file = fileResult.first;
            boolean ok = fileResult.second;
            // testFile has already sent its own error response and finish event; this throwaway
            // handler then reports the RuntimeException, which getErrorCode maps to -1100, plus
            // another finish event.
            if (!ok) {
                EjoyFileHttpHandler fileHandler = new EjoyFileHttpHandler(cbid, file, 0.0, 0.0f, "", taskId);
                fileHandler.onFailure(new RuntimeException("test file failed"));
                return;
            }

            double kps = httpParams.optDouble("kps_limit", 0.0);
            float interval = (float)httpParams.optDouble("interval_limit", 1.0);
            String checksum = httpParams.optString("checksum", "");
            EjoyFileHttpHandler fileHandler = new EjoyFileHttpHandler(cbid, file, kps, interval, checksum, taskId);
            if (!TextUtils.isEmpty(taskId)) {
                LogUtil.d(TAG, "cache handler with taskId to cache:" + taskId);
                sTaskHandlerMap.put(taskId, new WeakReference<HttpResponseHandler>(fileHandler));
            }
            handler = fileHandler;
        }

        // use_url_connection true sends both kinds through client.request; otherwise downloads use
        // downloadWithOkHttp and other requests use requestWithOkHttp.
        boolean useUrlConnection = httpParams.optBoolean("use_url_connection", false);
        if (useUrlConnection) {
            LogUtil.d(TAG, "request with urlconnection, use_url_connection:" + useUrlConnection);
            client.request(method, url, httpParams, data, handler);
        } else {
            if (handler instanceof EjoyFileHttpHandler) {
                EjoyFileHttpHandler fileHandler = (EjoyFileHttpHandler)handler;
                LogUtil.d(TAG, "download with okhttp, use_url_connection:" + useUrlConnection);
                client.downloadWithOkHttp(method, url, httpParams, data, fileHandler);
            } else {
                LogUtil.d(TAG, "request with okhttp, use_url_connection:" + useUrlConnection);
                client.requestWithOkHttp(method, url, httpParams, data, handler);
            }
        }
    }

    /**
     * GET drops the body: null is passed in place of data.
     */
    public static void get(final int cbid, JSONObject params, byte[] data) {
        request(HttpRequestMethod.GET, cbid, params, null);
    }

    public static void stop(final int cbid, JSONObject params, byte[] data) {
        stopRequest(cbid, params, data);
    }

    public static void post(final int cbid, JSONObject params, byte[] data) {
        request(HttpRequestMethod.POST, cbid, params, data);
    }

    /**
     * Each setting applies only when present; a buffer size or progress interval of zero or less
     * is ignored, and the speed limit needs both limit_speed and limit_interval, with interval
     * falling back to 1.0 if it is not numeric.
     */
    public static void updateConfig(JSONObject configParams) {
        if (configParams == null) {
            LogUtil.w(TAG, "updateConfig failed, config params is null");
            return;
        }

        LogUtil.i(TAG, "updateConfig:" + configParams);
        if (configParams.has("read_buffer_size_bytes")) {
            int bufsize = configParams.optInt("read_buffer_size_bytes", 0);
            if (bufsize > 0) {
                HttpResponseHandler.updateReadBufferSize(bufsize);
            }
        }

        if (configParams.has("limit_speed") && configParams.has("limit_interval")) {
            float speed = (float)configParams.optDouble("limit_speed", 0.0);
            float interval = (float)configParams.optDouble("limit_interval", 1.0);
            HttpLimitSpeed.getInstance().setLimit(speed, interval);
        }

        if (configParams.has("progress_notify_interval")) {
            int interval = configParams.optInt("progress_notify_interval", 0);
            if (interval > 0) {
                // Called on the class, so it is not tied to any one handler instance.
                EjoyFileHttpHandler.updateProgressNotifyInterval(interval);
            }
        }
    }
    /**
     * Keeps only the first value of each header, e.g. two Set-Cookie values give just the first;
     * entries with an empty list or a key JSONObject rejects, such as a null key, are skipped by
     * the catch.
     */
    private static JSONObject headersToJson(Map<String, List<String>> headers) {
        JSONObject json = new JSONObject();
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                try {
                    json.put(entry.getKey(), entry.getValue().get(0));
                } catch (Exception e) {
                    ;
                }
            }
        }
        return json;
    }

    /**
     * cost is now minus startTime in milliseconds, e.g. a start of 1000 and a callback at 1250
     * give cost 250; start_time is echoed back.
     */
    private static JSONObject httpExParamsToJson(long startTime) {
        JSONObject json = new JSONObject();
        try {
            json.put("cost", System.currentTimeMillis() - startTime);
            json.put("start_time", startTime);
        } catch (Exception e) {
            ;
        }
        return json;
    }

    private static AsyncHttpClient clientInstance = null;

    /**
     * Creates the client on first use and reuses it, so certificates, stops and requests from this
     * class all go to one instance.
     */
    private static AsyncHttpClient getConfigedClient() {
        if (clientInstance == null) {
            clientInstance = new AsyncHttpClient();
        }
        return clientInstance;
    }

    /**
     * Ensures the target's parent directory exists, creating it if needed; on failure it reports
     * DOWNLOAD_FILE_PREPARE_DIR_FAILED (7011014) with message FILE_ERROR to cbid, sends a received
     * -1 finish event, and returns the file with false.
     */
    private static Pair<File, Boolean> testFile(String path, int cbid) {
        File file = new File(path);
        File dir = file.getParentFile();
        boolean ok = dir.exists();
        if (!ok) {
            ok = dir.mkdirs();
        }
        if (ok) {
            return new Pair<File, Boolean>(file, true);
        }

        try {
            JSONObject err = new JSONObject();
            err.put("status", EjoyConst.EjoysdkErrorCodes.DOWNLOAD_FILE_PREPARE_DIR_FAILED);
            err.put("message", "FILE_ERROR");
            LuaCall.onAsyncCallResponse(cbid, err, null);

            JSONObject finished = new JSONObject();
            finished.put("file", file.getPath());
            finished.put("received", -1);
            Log.w(TAG, "test failed:" + file.getPath());
            EjoySDK.getInstance().onLuaCallback(HTTP_EVENT, cbid, finished, null);
        } catch (JSONException e) {
            ;
        }
        return new Pair<File, Boolean>(file, false);
    }
}

package com.ixnevio.gamecenter.net;

import com.torbenix.ejoysdk.http.HttpClient;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous GET to the game's server through the SDK's OkHttp client. The callback always runs, with "" on
 * any failure.
 */
public class HttpConnect {
    private static final String TAG = "HttpConnect";

    public void get(final String url, final CallBack callBack) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "bad url " + url);
            callBack.callBack("");
            return;
        }
        HttpClient.getOkHttpClient(url).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, url + " failed: " + e);
                callBack.callBack("");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.isSuccessful() ? response.body().string() : "";
                response.close();
                callBack.callBack(body);
            }
        });
    }
}

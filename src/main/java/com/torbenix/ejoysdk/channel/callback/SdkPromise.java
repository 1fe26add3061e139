/*
 * Adapts a LuaResponse promise to SdkCallback and picks the callback method by response code.
 */
package com.torbenix.ejoysdk.channel.callback;

import com.torbenix.ejoysdk.channel.Channel;
import com.torbenix.ejoysdk.protocols.LuaResponse;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;

public class SdkPromise extends Promise<LuaResponse> {

    public SdkPromise(ListenableFuture<LuaResponse> future, ExecutorService executor) {
        super(future, executor);
    }

    /**
     * Shares the given promise's future and executor, so both see the same result.
     */
    public SdkPromise(Promise<LuaResponse> promise) {
        this(promise.future, promise.executor);
    }

    /**
     * Example: code 200 calls onSuccess(data), -1 calls onFail(-1, msg), and 999 calls onMsg(msg,
     * data). Any other code calls nothing. The call goes through the inherited then, so it runs on
     * the promise's executor.
     */
    public void then(final SdkCallback callback){
        if(callback != null){
            then(new Channel.InvokeCallback<LuaResponse>() {
                @Override
                public void onResp(LuaResponse resp) {
                    switch (resp.code){
                        case 200:
                            callback.onSuccess(resp.data);
                            break;
                        case -1:
                            callback.onFail(resp.code, resp.msg);
                            break;
                        case 999:
                            callback.onMsg(resp.msg, resp.data);
                            break;
                    }
                }
            });
        }
    }
}

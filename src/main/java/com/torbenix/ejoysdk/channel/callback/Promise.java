/*
 * Pairs a Guava ListenableFuture with the executor that its callbacks run on.
 */
package com.torbenix.ejoysdk.channel.callback;

import com.torbenix.ejoysdk.channel.Channel;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;

public class Promise<V> {
    public final ListenableFuture<V> future;
    public final ExecutorService executor;

    public Promise(ListenableFuture<V> future, ExecutorService executor){
        this.future = future;
        this.executor = executor;
    }

    /**
     * Registers a listener that runs on executor once the future completes, or at once if it
     * already has. If future.get() throws, the error is printed and the callback is skipped. A
     * null callback, future or executor registers nothing.
     */
    public void then(final Channel.InvokeCallback<V> callback){
        if(callback != null && future != null && executor != null){
            future.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onResp(future.get());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, executor);
        }
    }
}

/*
 * Bridges Java calls to a script runtime and routes its replies back. innerInvoke packs the
 * module, function name and converted parameters into a MessagePack map, Base64-encodes it and
 * passes the string to EjoySDK.onJSMessage. Callbacks are kept in callbackCache under ids from
 * cacheCallback and are sent as {"_func_id": id}. Replies arrive as JSON through sendToJS, which
 * looks up the id and calls the stored callback with a LuaResponse built from the first reply
 * parameter. syncInvoke runs syncCall on the cached thread pool, where a latch blocks until that
 * reply arrives.
 */
package com.torbenix.ejoysdk.channel;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.channel.callback.Promise;
import com.torbenix.ejoysdk.protocols.LuaResponse;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

public class JavaChannel implements Channel {
    /**
     * Callback ids start at 1, so the -1 that sendToJS uses for a missing id never matches a
     * stored callback.
     */
    private final AtomicInteger counter = new AtomicInteger(1);
    /**
     * Maps each id to its callback until a successful reply arrives, unless the callback is
     * retained. Concurrent, as replies and pool threads reach it at the same time.
     */
    private final Map<Integer, InvokeCallback> callbackCache = new ConcurrentHashMap<>();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    @Override
    public Promise<LuaResponse> syncInvoke(final String module, final String func, final Map params) {
        ListenableFuture<LuaResponse> future = MoreExecutors.listeningDecorator(mExecutor).submit(new Callable<LuaResponse>() {
            @Override
            public LuaResponse call() throws Exception {
                return syncCall(module, func, Arrays.asList(params));
            }
        });
        return new Promise<LuaResponse>(future, mExecutor);
    }

    @Override
    public void invoke(String module, String func, List params, InvokeCallback callback) {
        // The callback travels inside the pair, so it is packed as a trailing parameter
        // {"_func_id": id} and the message gets no top-level _func_id. A null callback adds
        // nothing.
        Pair pair = Pair.create(params, callback);
        innerInvoke(module, func, pair, null);
    }

    public void invokeWithoutCallback(String module, String func, List params) {
        invoke(module, func, params, null);
    }

    private LuaResponse syncCall(final String module, final String func, final List params) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final LuaResponse[] luaResp = new LuaResponse[1];
        InvokeCallback callback = new InvokeCallback<LuaResponse>() {
            @Override
            public void onResp(LuaResponse resp) {
                luaResp[0] = resp;
                countDownLatch.countDown();
            }
        };
        innerInvoke(module, func, Pair.create(params, null), callback);
        try {
            // Blocks until sendToJS delivers a reply. If the wait is interrupted, the interrupt is
            // kept on the thread, luaResp[0] is still null and null is returned.
            countDownLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return luaResp[0];
    }

    /**
     * There are two callback routes: pair.second is sent as a parameter (invoke), and callback is
     * sent as the top-level _func_id (syncCall). Example: invoke with [map] and cb packs {module,
     * function, params: [map, {_func_id: 1}]}, three entries. syncCall packs {module, function,
     * params: [map], _func_id: 2}, four entries.
     */
    private void innerInvoke(String module, String func, Pair<List, InvokeCallback> pair, InvokeCallback callback) {
        MessageBufferPacker messageBufferPacker = MessagePack.newDefaultBufferPacker();
        try {
            List params = pair.first;
            InvokeCallback cb = pair.second;
            List<Value> list = new ArrayList<>(2);
            if(params != null && params.size() > 0){
                for (Object param : params) {
                    // Only Map elements are packed, and any other element of params is skipped.
                    if(param instanceof Map) {
                        Map<Value, Value> stringValueMap = convertMap((Map) param);
                        list.add(ValueFactory.newMap(stringValueMap));
                    }
                }
            }
            if(cb != null){
                list.add(convertValue(cb));
            }
            // The header count must match the keys written next: three, plus one when _func_id
            // follows.
            MessagePacker packHeader = messageBufferPacker.packMapHeader(callback == null ? 3 : 4)
                    .packString("module").packString(module)
                    .packString("function").packString(func)
                    .packString("params").packValue(ValueFactory.newArray(list));
            if(callback != null) {
                packHeader.packString("_func_id").packInt(cacheCallback(callback));
            }
            // NO_WRAP keeps the encoded message on one line. An IOException from packing is
            // printed and nothing is sent.
            String result = Base64.encodeToString(messageBufferPacker.toByteArray(), Base64.NO_WRAP);
            EjoySDK.getInstance().onJSMessage(result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Map<Value, Value> convertMap(Map<String, Object> map){
        Map<Value, Value> valueMap = new HashMap<>();
        for(Map.Entry<String, Object> entry : map.entrySet()){
            valueMap.put(ValueFactory.newString(entry.getKey()), convertValue(entry.getValue()));
        }
        return valueMap;
    }

    private List<Value> convertList(List list){
        return convertArray(list.toArray());
    }

    private List<Value> convertArray(Object[] array) {
        List<Value> values = new ArrayList<>(array.length);
        for(Object arg : array){
            values.add(convertValue(arg));
        }
        return values;
    }

    /**
     * Simple types are checked before null and containers. Null and types not listed, such as
     * Long or Double, become nil.
     */
    private Value convertValue(Object value){
        if(value instanceof String){
            return ValueFactory.newString((String) value);
        }
        if(value instanceof Integer){
            return ValueFactory.newInteger((Integer) value);
        }
        if(value instanceof Boolean){
            return ValueFactory.newBoolean((Boolean) value);
        }
        if(value instanceof Float){
            return ValueFactory.newFloat((Float) value);
        }
        if(value == null){
            return ValueFactory.newNil();
        }
        // Example: int[]{1, 2} boxes to Integer 1 and 2 and packs as [1, 2]. long[]{5} boxes to
        // Long, which packs as nil.
        if(value.getClass().isArray()){
            // Arrays of primitives are boxed element by element
            Object[] array = new Object[Array.getLength(value)];
            for(int i = 0; i < array.length; i++){
                array[i] = Array.get(value, i);
            }
            return ValueFactory.newArray(convertArray(array));
        }
        if(value instanceof List){
            return ValueFactory.newArray(convertList((List) value));
        }
        // jsonArrayToList keeps only String elements, so ["a", 1, {}] packs as ["a"].
        if(value instanceof JSONArray){
            return ValueFactory.newArray(convertList(jsonArrayToList((JSONArray)value, String.class)));
        }
        // json2Map turns nested JSONObjects into maps. JSONObject.NULL values match no branch here
        // and pack as nil.
        if(value instanceof JSONObject){
            return ValueFactory.newMap(convertMap(json2Map((JSONObject) value)));
        }
        if(value instanceof Map){
            return ValueFactory.newMap(convertMap((Map) value));
        }
        // Callbacks are sent as a reference to their cached id
        if(value instanceof InvokeCallback){
            return ValueFactory.newMap(ValueFactory.newString("_func_id"),
                    ValueFactory.newInteger(cacheCallback((InvokeCallback) value)));
        }
        return ValueFactory.newNil();
    }

    @Override
    public void sendToJS(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            try {
                JSONObject json = new JSONObject(msg);
                // A missing id gives -1, which is never a stored key, so the message is dropped.
                int func_id = json.optInt("_func_id", -1);
                InvokeCallback callback = callbackCache.get(func_id);
                if (callback != null) {
                    JSONArray jsonArray = json.getJSONArray("params");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        JSONObject ret = jsonArray.getJSONObject(0);
                        LuaResponse resp = new LuaResponse(ret);
                        callback.onResp(resp);
                        // A failed reply leaves the callback cached, so a later reply to the same
                        // id still reaches it. Retained callbacks stay cached even after success.
                        if(resp.succ && !callback.isRetained()) {
                            callbackCache.remove(func_id);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so that one caller's put and increment use the same number. Example: with
     * counter at 1, the callback is stored under 1, 1 is returned and counter becomes 2. A null
     * callback is not stored and gives -1.
     */
    private synchronized int cacheCallback(InvokeCallback callback) {
        if (callback != null) {
            callbackCache.put(counter.get(), callback);
            return counter.getAndIncrement();
        }
        return -1;
    }

    /**
     * Keeps only elements whose runtime class equals clazz exactly. An exception ends the loop,
     * and the elements gathered so far are returned. A null array gives an empty list.
     */
    private <T> List<T> jsonArrayToList(JSONArray array, Class<T> clazz){
        List<T> list = new ArrayList<>();
        if(array != null){
            try {
                for(int i=0; i<array.length(); i++){

                    Object obj = array.get(i);
                    if(obj.getClass() == clazz){
                        list.add((T) obj);
                    }
                }
            }catch (Exception e){

            }
        }
        return list;
    }

    /**
     * Nested JSONObjects are converted recursively. JSONArray and all other values are stored as
     * they are and handled later by convertValue.
     */
    private Map<String, Object> json2Map(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if(value instanceof JSONObject) {
                value = json2Map((JSONObject)value);
                map.put(key, value);
            }else {
                map.put(key, value);
            }
        }
        return map;
    }
}

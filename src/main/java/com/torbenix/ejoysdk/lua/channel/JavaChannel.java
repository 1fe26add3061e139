/*
 * Sends calls to script-side modules and routes their replies back to Java callbacks. Each call is
 * packed as a MessagePack map of module, function and params, Base64-encoded and handed to
 * EjoySDK.onJSMessage. Any callback, whether for the call or passed as a parameter, is stored in
 * callbackCache under an id from counter, and that id travels in the message. Replies come in
 * through sendToJS as JSON carrying that id. Their params, if Base64 MessagePack, are decoded back
 * into JSON and Java values and delivered as a LuaResponse. syncInvoke builds on this by waiting
 * on a latch for the reply.
 */
package com.torbenix.ejoysdk.lua.channel;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.lua.ILuaCallback;
import com.torbenix.ejoysdk.lua.LuaResponse;
import com.torbenix.ejoysdk.lua.channel.callback.InvokeCallback;
import com.torbenix.ejoysdk.lua.channel.utils.JsonUtil;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.IntegerValue;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

/**
 * 客户端代码
 */
public class JavaChannel extends Channel {
    private final static String TAG = "Channel";

    /**
     * Next callback id; ids start at 1, so -1 is never a valid key.
     */
    private final AtomicInteger counter = new AtomicInteger(1);

    /**
     * An entry is removed only after a successful reply to a non-retained callback. Failed replies
     * leave it cached. Concurrent, as replies arrive on the script thread while callers cache
     * callbacks on their own.
     */
    private final Map<Integer, ILuaCallback> callbackCache = new ConcurrentHashMap<Integer, ILuaCallback>();

    @Override
    public <T> T syncInvoke(String module, String method, Class<T> clazz, Object... objects) {
        // Only code 200 is accepted. When data is a JSONArray, JsonUtil converts its element at
        // index 0 to clazz. The result is returned only if it is an instance of clazz; otherwise,
        // and for any other code or a null response, the method returns null.
        List paramsList = buildParamsList(objects);
        LuaResponse response = syncCall(module, method, paramsList);
        if (response != null && response.code == 200) {
            Object result = response.data;
            if (result instanceof JSONArray) {
                result = JsonUtil.getValueFromArray((JSONArray) result, 0, clazz);
            }
            if (clazz != null && result != null && clazz.isAssignableFrom(result.getClass())) {
                return (T) result;
            }
        }
        return null;
    }

    @Override
    public boolean invoke(String module, String method, Object... params) {
        List paramsList = buildParamsList(params);
        // Without a callback only three map entries are packed. It returns false only if packing
        // fails.
        return innerInvoke(module, method, paramsList, null);
    }

    private List buildParamsList(Object[] objects) {
        // A null varargs array, as in invoke(m, f, (Object[]) null), gives an empty list, so
        // callers never pass null on.
        List paramsList = new ArrayList(0);
        if (objects != null) {
            paramsList = new ArrayList(objects.length);
            for (Object object : objects) {
                paramsList.add(object);
            }
        }
        return paramsList;
    }

    /**
     * On the main looper this does not wait. The result is then null unless the reply was
     * delivered during innerInvoke. An interrupt is kept on the thread and returns whatever has
     * arrived, possibly null.
     */
    private LuaResponse syncCall(String module, String method, List list) {
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand its result back to this frame. The
        // latch, counted down on the first reply, releases the waiting thread.
        final LuaResponse[] luaResp = new LuaResponse[1];
        innerInvoke(module, method, list, new InvokeCallback<LuaResponse>() {
            @Override
            public void onResp(LuaResponse response) {
                luaResp[0] = response;
                latch.countDown();
            }
        });
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return luaResp[0];
    }

    private boolean innerInvoke(String module, String method, List paramsList, InvokeCallback callback) {
        MessageBufferPacker messagePacker = MessagePack.newDefaultBufferPacker();
        try {

            List<Value> params;
            // A null or empty list packs as an empty params array.
            if (paramsList != null && paramsList.size() > 0) {
                params = new ArrayList<>(paramsList.size());
                for (Object obj : paramsList) {
                    Value value = convertValue(obj);
                    if (value == null) {
                        Log.w(TAG, "参数类型不支持");
                        return false;
                    }
                    params.add(value);
                }
            } else {
                params = new ArrayList<>(0);
            }

            // 协议: {"module":"module","function":"method","params":"[]","_func_id":2}
            int mapLen = callback == null ? 3 : 4;
            // The header count must equal the number of key/value pairs that follow; the _func_id
            // pair is the fourth.
            messagePacker.packMapHeader(mapLen)
                    .packString("module")
                    .packString(module)
                    .packString("function")
                    .packString(method)
                    .packString("params")
                    .packValue(ValueFactory.newArray(params));

            // 有回调时附带回调 id
            if (callback != null) {
                // The callback is cached before onJSMessage runs, so a reply that arrives at once
                // can already find it.
                messagePacker.packString("_func_id").packInt(cacheCallback(callback));
            }

            // NO_WRAP keeps the payload on one line, the same flag unpacker uses to decode
            // replies.
            String messageStr = Base64.encodeToString(messagePacker.toByteArray(), Base64.NO_WRAP);

            EjoySDK.getInstance().onJSMessage(messageStr);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    private Map<Value, Value> convertMap(Map<Object, Object> map) {
        Map<Value, Value> valueMap = new HashMap<Value, Value>();

        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            Value key = convertValue(entry.getKey());
            Value value = convertValue(entry.getValue());
            valueMap.put(key, value);
        }

        return valueMap;
    }

    private List<Value> convertList(List list) {
        Object[] array = list.toArray();
        return convertArray(array);
    }

    private List<Value> convertArray(Object[] array) {

        List<Value> valueList = new ArrayList<Value>(array.length);
        for (Object obj : array) {
            Value value = convertValue(obj);
            valueList.add(value);
        }

        return valueList;
    }

    private Value convertValue(Object obj) {

        // Order matters. byte[] is checked before the generic array branch, so it becomes binary
        // and not an array of integers. Any other type, null included (for example Long or
        // Double), is packed as nil.
        if (obj instanceof String) {
            return ValueFactory.newString((String) obj);
        } else if (obj instanceof Integer) {
            return ValueFactory.newInteger((Integer) obj);
        } else if (obj instanceof Boolean) {
            return ValueFactory.newBoolean((Boolean) obj);
        } else if (obj instanceof Float) {
            return ValueFactory.newFloat((Float) obj);
        } else if (obj instanceof byte[]) {
            return ValueFactory.newBinary((byte[]) obj);
        } else if (obj != null && obj.getClass().isArray()) {
            // 基本类型数组也逐个装箱
            Object[] array = new Object[Array.getLength(obj)];
            // java.lang.reflect.Array boxes primitive elements; for example, an int[] {1, 2}
            // becomes Integer 1 and 2.
            for (int i = 0; i < array.length; i++) {
                array[i] = Array.get(obj, i);
            }
            return ValueFactory.newArray(convertArray(array));
        } else if (obj instanceof List) {
            return ValueFactory.newArray(convertList((List) obj));
        } else if (obj instanceof JSONArray) {
            // JsonUtil is asked for the elements as String before they are converted.
            return ValueFactory.newArray(convertList(JsonUtil.jsonArrayToList((JSONArray) obj, String.class)));
        } else if (obj instanceof JSONObject) {
            return ValueFactory.newMap(convertMap(JsonUtil.toMap((JSONObject) obj)));
        } else if (obj instanceof Map) {
            return ValueFactory.newMap(convertMap((Map) obj));
        } else if (obj != null && ILuaCallback.class.isAssignableFrom(obj.getClass())) {
            return ValueFactory.newMap(ValueFactory.newString("_func_id"),
                    ValueFactory.newInteger(cacheCallback((ILuaCallback) obj)));
        } else {
            return ValueFactory.newNil();
        }
    }

    /**
     * Reverses convertValue, producing JSON-friendly Java values. NIL and any type without a case
     * give null.
     */
    private Object convertObject(Value value) throws JSONException {

        if (value == null) {
            return null;
        }

        ValueType valueType = value.getValueType();
        Object obj = null;

        switch (valueType) {
            case BOOLEAN:
                obj = value.asBooleanValue().getBoolean();
                break;
            case INTEGER:
                // Picks the narrowest type: 5 becomes Integer, 2^40 becomes Long, and 2^64 becomes
                // BigInteger.
                IntegerValue intValue = value.asIntegerValue();
                if (intValue.isInIntRange()) {
                    obj = intValue.toInt();
                } else if (intValue.isInLongRange()) {
                    obj = intValue.toLong();
                } else {
                    obj = intValue.toBigInteger();
                }
                break;
            case FLOAT:
                // Floats always come back as Double, even if sent as a Float.
                obj = value.asFloatValue().toDouble();
                break;
            case STRING:
                obj = value.asStringValue().asString();
                break;
            case BINARY:
                obj = value.asBinaryValue().asByteArray();
                break;
            case ARRAY:
                ArrayValue array = value.asArrayValue();
                JSONArray jsonArray = new JSONArray();
                for (Value val : array) {
                    // Array elements are converted recursively, so nested arrays become nested
                    // JSONArrays.
                    jsonArray.put(convertObject(val));
                }
                obj = jsonArray;
                break;
            case MAP:
                // Maps go through their JSON text, so nested values take whatever form msgpack's
                // toJson gives them, not the conversions above.
                obj = new JSONObject(value.toJson());
                break;
        }

        return obj;
    }

    /**
     * Reads only the first packed value; an empty payload gives null.
     */
    private Object unpacker(String base64) throws Exception {
        byte[] binary = Base64.decode(base64, Base64.NO_WRAP);

        MessageUnpacker messageUnpacker = MessagePack.newDefaultUnpacker(binary);

        boolean validUnpacker = messageUnpacker.hasNext();
        Object ret = null;

        if (validUnpacker) {
            ret = convertObject(messageUnpacker.unpackValue());
        }

        return ret;
    }

    @Override
    public void sendToJS(String str) {

        if (TextUtils.isEmpty(str)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(str);
            // A missing id becomes -1, which cacheCallback never stores, so the reply is then
            // dropped.
            Integer funcId = json.optInt("_func_id", -1);

            ILuaCallback callback = callbackCache.get(funcId);
            if (callback == null) {
                return;
            }

            // params may already be parsed JSON; only a string is treated as Base64 MessagePack.
            Object params = json.get("params");
            if (params instanceof String) {
                params = unpacker((String) params);
            }
            boolean isFormat = false;

            if (params instanceof JSONArray) {
                JSONArray paramsArray = (JSONArray) params;

                // 第一个元素为 formatted 类型时取该元素.
                if (paramsArray != null && paramsArray.length() > 0) {
                    // For example, [{"type":"formatted",...}] yields that one object with isFormat
                    // true, while [1, 2] stays the whole array. An empty array stays as it is.
                    params = paramsArray.opt(0);

                    if (params != null && params instanceof JSONObject) {
                        JSONObject paramsJSONObject = (JSONObject) params;
                        if ("formatted".equals(paramsJSONObject.optString("type"))) {
                            isFormat = true;
                        }
                    }

                    if (!isFormat) {
                        params = paramsArray;
                    }
                }
            }

            LuaResponse response = new LuaResponse(isFormat, params);

            callback.onResp(response);

            // The entry stays cached when the response is not successful or the callback is
            // retained.
            if (response.succ && !callback.isRetained()) {
                callbackCache.remove(funcId);
            }

        } catch (JSONException e) {
            // Malformed JSON and decode errors are printed and otherwise ignored, so the callback
            // is not invoked.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that the put and the increment use the same id. For example, the first
     * callback gets 1 and the next gets 2. A null callback gets -1 and is not stored.
     */
    private synchronized int cacheCallback(ILuaCallback callback) {
        if (callback != null) {
            callbackCache.put(counter.get(), callback);
            return counter.getAndIncrement();
        }
        return -1;
    }
}

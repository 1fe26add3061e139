/*
 * Builds the SDKParams map that sdkInit takes. Each setter stores one key and returns the builder
 * for chaining. Each enable method ORs a feature bit into mFeatures and rewrites the features
 * entry. The constructor seeds features with the default bits and puts an empty module_listeners
 * JSON object, where enablePush stores its listener. build returns the builder's own map, not a
 * copy, so later builder calls still change it.
 */
package com.torbenix.ejoysdk.export;

import com.torbenix.ejoysdk.export.services.Game;

import org.json.JSONException;
import org.json.JSONObject;

public class InitParamsBuilder {
    private int mFeatures = 0;
    /**
     * setFeatures always ORs this in, so these bits can never be cleared. For example, enableBlock
     * alone gives 3 | 0x10 = 0x13 (19).
     */
    private final int mDefaultFeatures = 3;
    private SDKParams mParams = new SDKParams();

    public InitParamsBuilder() {
        setFeatures(mDefaultFeatures);
        mParams.put("module_listeners", new JSONObject());
    }

    public InitParamsBuilder setProductId(String productId) {
        mParams.put("server_env", productId);
        return this;
    }

    public InitParamsBuilder openLog() {
        mParams.put("open_log", true);
        return this;
    }

    public InitParamsBuilder markOverseas() {
        mParams.put("overseas", true);
        return this;
    }

    public InitParamsBuilder setLang(String lang) {
        mParams.put("lang", lang);
        return this;
    }

    public InitParamsBuilder openAppVersionUpdateCheck() {
        mParams.put("open_app_version_update_check", true);
        return this;
    }

    public InitParamsBuilder enableAnnouncement() {
        mFeatures |= SDKParamsKey.Features.SUPPORT_ANNOUNCEMENT;
        setFeatures(mFeatures);
        return this;
    }

    public InitParamsBuilder enableFriend() {
        mFeatures |= SDKParamsKey.Features.SUPPORT_FRIEND;
        setFeatures(mFeatures);
        return this;
    }

    public InitParamsBuilder enableChat() {
        mFeatures |= SDKParamsKey.Features.SUPPORT_CHAT;
        setFeatures(mFeatures);
        return this;
    }

    public InitParamsBuilder enableBlock() {
        // This bit is set from the literal 0x10, not from a named SDKParamsKey constant.
        mFeatures |= 0x10;
        setFeatures(mFeatures);
        return this;
    }

    public InitParamsBuilder enableBadge() {
        // Each enable method owns one bit. BADGE's bit follows FAVOR's, and values must stay
        // distinct or features merge.
        mFeatures |= SDKParamsKey.Features.SUPPORT_BADGE;
        setFeatures(mFeatures);
        return this;
    }

    public InitParamsBuilder enablePush(Game.PushListener pushListener) {
        mFeatures |= SDKParamsKey.Features.SUPPORT_PUSH;
        setFeatures(mFeatures);
        if (pushListener != null) {
            // The cast relies on the constructor having stored a JSONObject here. A JSONException
            // from put is ignored and the builder is still returned.
            JSONObject listeners = ((JSONObject) mParams.get("module_listeners"));
            try {
                listeners.put("push", pushListener);
            } catch (JSONException e) { }
        }
        return this;
    }

    public InitParamsBuilder enablePush() {
        // Sets the push feature bit without registering a listener.
        return enablePush(null);
    }

    public InitParamsBuilder enableAge() {
        mFeatures |= SDKParamsKey.Features.SUPPORT_AGE;
        setFeatures(mFeatures);
        return this;
    }

    public InitParamsBuilder enableFavor() {
        mFeatures |= SDKParamsKey.Features.SUPPORT_FAVOR;
        setFeatures(mFeatures);
        return this;
    }

    public SDKParams build() {
        return mParams;
    }

    private InitParamsBuilder setFeatures(int features) {
        // mFeatures already holds every enabled bit, so rewriting the whole value keeps earlier
        // enables.
        mParams.put("features", mDefaultFeatures | features);
        return this;
    }
}

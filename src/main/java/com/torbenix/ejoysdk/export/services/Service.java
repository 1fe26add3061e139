package com.torbenix.ejoysdk.export.services;

import com.torbenix.ejoysdk.lua.export.ISDK;

/**
 * A group of Lua module calls made through the SDK's ISDK.
 */
public abstract class Service {
    protected ISDK handler;

    public Service(ISDK sdk) {
        handler = sdk;
    }
}

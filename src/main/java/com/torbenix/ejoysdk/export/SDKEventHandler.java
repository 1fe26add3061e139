package com.torbenix.ejoysdk.export;

import java.util.Map;

/**
 * SDK init events: 100 agreement checked, 101 init result ({"result"[, "msg"]}).
 */
public interface SDKEventHandler {
    void onEvent(int eventId, Map<String, Object> info);
}

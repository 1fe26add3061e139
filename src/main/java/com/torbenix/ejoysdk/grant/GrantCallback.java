package com.torbenix.ejoysdk.grant;

/**
 * Result of one permission check or request, called once per permission.
 */
public interface GrantCallback {
    void onGranted(String permission);

    void onDeny(String permission);

    void onDenyNeverAsk(String permission);
}

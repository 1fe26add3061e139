package com.torbenix.ejoysdk.badge;

import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * Holds the badge (red-dot) tree that Lua pushes with UPDATE_BADGE_CONFIG.
 * Not the export service of the same name (export/services/BadgeManager).
 */
public class BadgeManager {

    private static final String TAG = "BadgeManager";
    private static final BadgeManager sInstance = new BadgeManager();

    private JSONObject mTree = new JSONObject();

    public static BadgeManager instance() {
        return sInstance;
    }

    /**
     * Replaces the tree with the one in json; text that is not a JSON object is dropped.
     */
    public synchronized void refreshTree(String json) {
        JSONObject tree = JsonUtil.toJSONObject(json);
        if (tree != null) {
            mTree = tree;
        }
        LogUtil.d(TAG, "badge tree: " + mTree);
    }
}

package com.torbenix.ejoysdk.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One progress notification as Lua describes it:
 * {notify_id, task_status, ext, title, short_title, left_text, right_text, progress_visible,
 * progress (0-100), task_icon (drawable name), task_action (service action of the right icon)}.
 */
public class NotificationProgressInfo {
    public int taskId;
    public int taskStatus;
    public String ext;
    public CharSequence title;
    public CharSequence shortTitle;
    public CharSequence leftText;
    public CharSequence rightText;
    public boolean isProgressVisible;
    public int progress;
    public String taskIconStr;
    public String taskAction;

    /**
     * Throws when notify_id is missing; ext may be an object or text and is kept as text.
     */
    public static NotificationProgressInfo parse(JSONObject json) throws JSONException {
        NotificationProgressInfo info = new NotificationProgressInfo();
        info.taskId = json.getInt(LocalNotificationManager.CONFIG_KEY_NOTIFYID);
        info.taskStatus = json.optInt(LocalNotificationManager.INTENT_KEY_TASK_STATUS);
        info.ext = json.optString(LocalNotificationManager.INTENT_KEY_EXT, "{}");
        info.title = json.optString(LocalNotificationManager.INTENT_KEY_TITLE);
        info.shortTitle = json.optString("short_title", info.title.toString());
        info.leftText = json.optString("left_text");
        info.rightText = json.optString("right_text");
        info.isProgressVisible = json.optBoolean("progress_visible", true);
        info.progress = json.optInt("progress");
        info.taskIconStr = json.optString("task_icon", null);
        info.taskAction = json.optString("task_action", null);
        return info;
    }
}

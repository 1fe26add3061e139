/*
 * Collects web view statistics and sends them as analytics events through JFUtil; allowStat gates
 * every step. Load timing pairs onUrlLoad with onUrlLoaded: the start time is stored under the
 * URL's encoded scheme-specific part, then removed when loading ends to produce a webview.cost
 * event. The STAT_PERFORMANCE script logs page timing as JSON after the ejoy_webview_stat: prefix,
 * and performance parses such JSON into offsets reported as webview.performance. statResource
 * reports load errors as webview.info. stat adds network type fields to each event before
 * committing it.
 */
package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.utils.DeviceInfoUtil;
import com.torbenix.ejoysdk.utils.JFUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserStat {
    public static final String JAVASCRIPT = "javascript:";
    public static final String ABOUT_BLANK = "about:blank";

    /**
     * Format string where %s takes the start time; it reads the Navigation Timing fields, with wt
     * as loadEventEnd minus navigationStart and ct as connectEnd minus connectStart.
     */
    public static final String STAT_PERFORMANCE = "var ep = new Object;ep.start_time = %s;ep.nav_type = performance.navigation.type;var timing = performance.timing;ep.ts = timing.navigationStart;ep.ts0 = timing.responseEnd;ep.ts1 = timing.domInteractive;ep.ts2 = timing.domComplete;ep.wt = timing.loadEventEnd - timing.navigationStart; ep.ct = timing.connectEnd  - timing.connectStart;ep.url= location.href;console.log('ejoy_webview_stat:'+JSON.stringify(ep));";

    public static final String STAT_CALLBACK_PREFIX = "ejoy_webview_stat:";
    private static final String TAG = "Browser_Stat";

    public static final String ACTION_WEBVIEW_INFO = "webview.info"; //加载某一个资源

    public static final String ACTION_WEBVIEW_COST = "webview.cost"; //加载某一个链接耗时

    public static final String ACTION_WEBVIEW_PERFORMANCE = "webview.performance"; //加载性能

    //错误类型
    public static final String STAT_KEY_RES_URL = "ab_type";           //上报资源类型
    public static final String STAT_KEY_CODE = "code";                 //上报错误码
    public static final String STAT_KEY_MSG = "msg";


    //性能监控
    public static final String STAT_KEY_URL = "url";
    public static final String STAT_KEY_TIME = "cost_time";
    public static final String STAT_KEY_SUCC = "result";                //加载是否成功



    /**
     * jf上报附加信息
     */
    public static final String STAT_KEY_SUB_PARAMS = "sub_params";

    //是否允许上报
    private boolean allowStat = true;
    //记录加载时间
    private HashMap<String, Long> loadTimeMap = new HashMap<>();

    public void setAllowStat(boolean allowStat) {
        this.allowStat = allowStat;
    }

    /**
     * 记录链接开始加载的时间
     */
    public void onUrlLoad(String url) {
        if(allowStat) {
            // javascript: URLs and about:blank pages are not timed.
            if (url.startsWith(JAVASCRIPT) || url.contains(ABOUT_BLANK)) {
                return;
            }
            final Uri uri = Uri.parse(url);
            if (uri != null) {
                String key = uri.getEncodedSchemeSpecificPart();
                loadTimeMap.put(key, System.currentTimeMillis());
            }
        }
    }

    /**
     * 上报链接加载耗时，返回开始加载的时间，未记录时返回-1
     */
    public long onUrlLoaded(String url, boolean error) {
        final Uri uri = Uri.parse(url);
        long startTime = -1;
        if(allowStat) {
            if (uri != null) {
                String key = uri.getEncodedSchemeSpecificPart();
                // Only loads recorded by onUrlLoad are reported. The entry is removed, so a second
                // finish for the same load reports nothing.
                if (loadTimeMap.containsKey(key)) {
                    startTime = loadTimeMap.remove(key);
                    long endTime = System.currentTimeMillis();
                    HashMap data = new HashMap<>();
                    // Started at 1000 ms and finished at 1450 ms gives cost_time 450, and result
                    // is the negation of error.
                    data.put(STAT_KEY_TIME, endTime - startTime);
                    data.put(STAT_KEY_SUCC, !error);
                    HashMap<String, String> sub_params = new HashMap<>();
                    sub_params.put(STAT_KEY_URL, url);
                    data.put(STAT_KEY_SUB_PARAMS, sub_params);
                    stat(ACTION_WEBVIEW_COST, data);
                }
            }
        }
        // -1 when nothing was recorded or stats are off.
        return startTime;
    }

    public void performance(String data) {
        if(allowStat) {

            if (TextUtils.isEmpty(data)) {
                return;
            }

            PerformanceData performanceData = new PerformanceData(data);

            Uri uri = Uri.parse(performanceData.url);
            // Data without a positive start_time is dropped, and that includes unparseable JSON,
            // which leaves it at -1.
            if (uri != null && performanceData.startTime > 0) {
                // Offsets are relative to navigationStart: ts 1000, ts0 1300, ts1 1500 and ts2
                // 2100 give msg t0=300&t1=500&t2=1100, followed by wt and ct.
                long t0 = performanceData.ts0 - performanceData.ts;
                long t1 = performanceData.ts1 - performanceData.ts;
                long t2 = performanceData.ts2 - performanceData.ts;


                HashMap stat_data = new HashMap<>();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("t0=" + t0).append("&t1=" + t1).append("&t2=" + t2)
                        .append("&wt=" + performanceData.wt).append("&ct=" + performanceData.ct);

                HashMap<String, String> sub_params = new HashMap<>();
                sub_params.put(STAT_KEY_URL, performanceData.url);
                sub_params.put(STAT_KEY_MSG, stringBuilder.toString());

                stat_data.put(STAT_KEY_SUB_PARAMS, sub_params);

                stat(ACTION_WEBVIEW_PERFORMANCE, stat_data);
            }
        }
    }

    /**
     * stat加载资源、url报错
     *
     * @param resType 资源类型，或者本身Error类型
     * @param code    错误码
     * @param msg     错误信息
     */
    public void statResource(String url, String resType, int code, String msg) {
        if(allowStat) {
            HashMap data = new HashMap<>();
            data.put(STAT_KEY_RES_URL, resType);
            data.put(STAT_KEY_CODE, code);
            data.put(STAT_KEY_MSG, msg);

            HashMap<String, String> sub_params = new HashMap<>();
            sub_params.put(STAT_KEY_URL, url);
            data.put(STAT_KEY_SUB_PARAMS, sub_params);

            stat(ACTION_WEBVIEW_INFO, data);
        }
    }


    /**
     * Callers pass raw maps whose values include numbers, booleans and a nested sub_params map,
     * not only strings.
     */
    private void stat(String action, HashMap<String, String> data) {
        if(allowStat) {
            try {

                Log.i(TAG, "上报经分事件 action =" + action);

                // Network type is read using the SDK's current activity; any failure here or in
                // the commit is logged and the event is dropped.
                Activity context = EjoySDK.getInstance().getCtx();

                int network_type = DeviceInfoUtil.getNetworkType(context);

                String network_type_name = DeviceInfoUtil.getNetworkTypeName(context);

                data.put("net_type", String.valueOf(network_type));

                data.put("net_type_name", network_type_name);

                JFUtil.commitEvent(action, data);
            } catch (Throwable e) {
                Log.e(TAG, "jfUploadEvent e=" + e.getMessage());
            }
        }
    }

    /**
     * Every number stays -1 and url stays empty when its key is missing or the JSON fails to
     * parse; the keys match those the STAT_PERFORMANCE script sets.
     */
    private static class PerformanceData {
        public long startTime = -1;
        public String url = "";

        public long ts = -1;
        public long ts0 = -1; //responseEnd
        public long ts1 = -1; //domInteractive
        public long ts2 = -1; //domComplete

        public long ct = -1; //connect
        public long wt = -1; //load


        public PerformanceData(String data) {
            if (TextUtils.isEmpty(data)) {
                return;
            }
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(data);

                startTime = jsonObject.optLong("start_time", -1);
                url = jsonObject.optString("url", "");

                ts = jsonObject.optLong("ts", -1);
                ts0 = jsonObject.optLong("ts0", -1);
                ts1 = jsonObject.optLong("ts1", -1);
                ts2 = jsonObject.optLong("ts2", -1);
                ct = jsonObject.optLong("ct", -1);
                wt = jsonObject.optLong("wt", -1);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

}

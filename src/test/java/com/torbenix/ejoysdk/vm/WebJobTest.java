/*
 * Tests the web page upcalls. Each test sends Lua-style lines through vm(), runs the main looper
 * with idle() so posted work happens, then checks three things: the started activity, the WebView
 * of the showing BrowserDialogFragment (through Robolectric's ShadowWebView), and the events that
 * ShadowEjoySDK logged, which ev() reads back. setUp() starts the SDK and clears the static
 * open-page slot, so every test begins with no page. open() is the shared path: it sends
 * WEBVIEW_OPEN and builds any started EjoyWebViewActivity, which gives the fragment a host to show
 * in.
 */
package com.torbenix.ejoysdk.vm;

import static com.torbenix.ejoysdk.vm.MiscJobTest.answer;
import static com.torbenix.ejoysdk.vm.MiscJobTest.idle;
import static com.torbenix.ejoysdk.vm.MiscJobTest.lua;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import com.torbenix.ejoysdk.EjoyWebViewActivity;
import com.torbenix.ejoysdk.browser.*;
import com.torbenix.ejoysdk.grant.GrantActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Web pages, as upcalls of the VM stand-in. JSON is written with ' for ". */
@RunWith(RobolectricTestRunner.class)
public class WebJobTest {
    /**
     * The page URL is also the injection key in open(), so only pages at it get the JS bridge;
     * pageAndLuaTalk shows that other URLs get "not allow".
     */
    static final String URL = "http://127.0.0.1/p";
    private static Activity act;

    @Before
    public void setUp() throws Exception {
        act = MiscJobTest.start();
        // a page left open by an earlier test
        Field f = BrowserDialogFragment.class.getDeclaredField("showingInstance");
        // setAccessible lets reflection write the field whatever its access.
        f.setAccessible(true);
        // The receiver is null because the field is static.
        f.set(null, null);
    }

    /**
     * Swaps the quotes both ways, so that "{'isOpened':true}" is sent and compared as real JSON. A
     * null reply stays null, as for an unknown operator type.
     */
    static String vm(String line) {
        String r = lua(line.replace('\'', '"'));
        return r == null ? null : r.replace('"', '\'');
    }

    /**
     * Keeps the last log line that starts with "<- " + head + " ". The substring skips 4 +
     * head.length() characters: 3 for "<- ", the head, and 1 for the space. It also unescapes "\/"
     * so that URLs compare plainly.
     */
    static String ev(String head) {
        String r = null;
        for (String l : ShadowEjoySDK.log.toArray(new String[0])) {
            if (l.startsWith("<- " + head + " ")) r = l.substring(head.length() + 4).replace('"', '\'').replace("\\/", "/");
        }
        return r;
    }

    /**
     * Depth-first search that tests the view itself before its children; it returns null when
     * nothing matches.
     */
    static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    private static BrowserWebView open(String option) {
        vm("invoke WEBVIEW_OPEN {'url':'" + URL + "','injection':{'" + URL + "':{}},'option':" + option + "}");
        idle();
        // A started page activity is built and set up so that its fragment exists. When none was
        // started, the showing fragment is read as it is.
        Intent it = shadowOf(act.getApplication()).getNextStartedActivity();
        if (it != null) Robolectric.buildActivity(EjoyWebViewActivity.class, it).setup();
        return find(BrowserDialogFragment.getShowingInstance().getView(), BrowserWebView.class);
    }

    @Test
    public void pageOpensInItsActivityAndClosesWithAnEvent() throws Exception {
        // closeEventData comes back as the args of the close event checked at the end of the test.
        BrowserWebView v = open("{'closeEventData':'bye'}");
        BrowserDialogFragment df = BrowserDialogFragment.getShowingInstance();
        Activity page = df.getActivity();
        assertTrue(page instanceof EjoyWebViewActivity && df.getDialog().isShowing());
        assertTrue(df.getNavBar() instanceof BrowserSimpleNavbar);
        assertEquals(URL, shadowOf(v).getLastLoadedUrl());
        assertEquals("{'isOpened':true}", vm("sync_call WEBVIEW_IS_OPENED {}"));
        vm("invoke WEBVIEW_CLOSE {}");
        idle();
        assertEquals("{'isOpened':false}", vm("sync_call WEBVIEW_IS_OPENED {}"));
        assertTrue(page.isFinishing());
        assertEquals("{'url':'" + URL + "','type':'close','args':'bye'}", ev("WEBVIEW_EVENT 1"));
    }

    @Test
    public void pageAndLuaTalk() throws Exception {
        BrowserWebView v = open("{'use_fragment':true,'compactMode':true}");
        ShadowWebView s = shadowOf(v);
        assertTrue(BrowserDialogFragment.getShowingInstance().getNavBar() instanceof BrowserCompactNavbar);
        // A no-op listener is enough; the test only reads the result string.
        JsPromptResult r = new JsPromptResult(x -> { });
        s.getWebChromeClient().onJsPrompt(v, URL, "jsinterface://", "{\"name\":\"notifyLua\",\"args\":{\"a\":1},\"id\":\"7\"}", r);
        assertEquals("{\"retval\":{}}", r.getStringResult());
        // web_hash is the view's hashCode. It marks which page an event came from, and
        // WEBVIEW_CALLBACK_JS sends it back so the answer is routed to that page.
        String ext = "'ext':{'web_hash':'" + v.hashCode() + "'}}";
        assertEquals("{'url':'" + URL + "','item':{},'args':{'a':1},'cbid':'7'," + ext, ev("WEBVIEW_EVENT 0"));
        vm("invoke WEBVIEW_CALLBACK_JS {'cb_id':'7','message':'ok'," + ext);
        idle();
        // The cb_id is written unquoted as 7, and the message becomes retval with an empty error.
        assertEquals("if(ejoysdk && ejoysdk.nativeCallback) ejoysdk.nativeCallback(7,{\"retval\":\"ok\",\"error\":\"\"})", s.getLastEvaluatedJavascript());
        // a script for all pages runs here, one for another page does not
        vm("invoke WEBVIEW_CALL_JS {'script':'b()'}");
        vm("invoke WEBVIEW_CALL_JS {'script':'a()','ext':{'web_hash':'1'}}");
        idle();
        assertEquals("b()", s.getLastEvaluatedJavascript());
        // pages outside the injection get no bridge
        s.getWebChromeClient().onJsPrompt(v, "http://x/", "jsinterface://", "{}", r = new JsPromptResult(x -> { }));
        assertTrue(r.getStringResult().contains("not allow"));
        // a file input as Android 4.1-4.4 asks for it opens the chooser
        s.getWebChromeClient().openFileChooser(u -> { }, "image/*", "");
        // The chooser is started from act, not from a page activity.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(act).getNextStartedActivity().getAction());
        // a local page reads its files, not other origins
        v.loadUrl("file:///android_asset/p.html");
        assertFalse(v.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void toolbarsKeepTheirHeightAroundThePage() throws Exception {
        BrowserWebView v = open("{'toolbar':{'top':{'items':[{'type':'title'}]},'bottom':{'items':[{'type':'back'},{'type':'close'}]}}}");
        idle();
        // The bottom toolbar is taken to be the third child of the page's parent.
        View bottom = ((ViewGroup) v.getParent()).getChildAt(2);
        int[] at = new int[2];
        bottom.getLocationInWindow(at);
        assertTrue(bottom.getHeight() > 0);
        // The bar's bottom edge stays inside the root view, so the page did not push it off
        // screen.
        assertTrue(at[1] + bottom.getHeight() <= v.getRootView().getHeight());
    }

    private String capture(int grant) throws Exception {
        // An async call answers at once with its cbid; answer(cbid) later gives the result.
        String cbid = lua("async_call WEBVIEW_CAPTURE {}");
        idle();
        Intent g = shadowOf(act.getApplication()).getNextStartedActivity();
        // The request code is taken from the GrantActivity intent. A grant of 0 is
        // PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        Robolectric.buildActivity(GrantActivity.class, g).setup().get()
                .onRequestPermissionsResult(g.getIntExtra("requestCode", 0), new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {grant});
        // Clearing these keeps later checks of started activities from seeing the GrantActivity.
        shadowOf(act.getApplication()).clearNextStartedActivities();
        return answer(cbid).toString();
    }

    @Test
    public void operatorsAndCaptureActOnTheOpenPage() throws Exception {
        BrowserWebView v = open("{'use_fragment':true,'webview_id':'w'}");
        ShadowWebView s = shadowOf(v);
        // go_back reports false until the WebView can go back.
        assertEquals("{'value':false}", vm("sync_call WEBVIEW_OPERATOR {'type':'go_back'}"));
        s.setCanGoBack(true);
        assertEquals("{'value':true}", vm("sync_call WEBVIEW_OPERATOR {'type':'go_back'}"));
        assertNull(vm("sync_call WEBVIEW_OPERATOR {'type':'zoom'}"));
        // Robolectric's WebView is never laid out; a device's is
        v.setRight(32);
        v.setBottom(32);
        JSONObject ok = new JSONObject(capture(0));
        assertEquals(0, ok.getInt("code"));
        assertTrue(new File(ok.getJSONObject("body").getString("img_uri").substring(7)).isFile());
        // A denied permission answers with -97.
        assertTrue(capture(-1).contains("-97"));
        // hidden, then shown again with its script run, and Lua still reaches it
        vm("invoke WEBVIEW_OPERATOR {'type':'hide','data':{'webview_id':'w'}}");
        idle();
        // Hiding a page sends no close event.
        assertNull(ev("WEBVIEW_EVENT 1"));
        vm("invoke WEBVIEW_OPERATOR {'type':'show','data':{'webview_id':'w','call_js_script':'c()'}}");
        idle();
        // Showing the page again runs its call_js_script.
        assertEquals("c()", s.getLastEvaluatedJavascript());
        vm("invoke WEBVIEW_CALL_JS {'script':'d()'}");
        idle();
        assertEquals("d()", s.getLastEvaluatedJavascript());
    }

    @Test
    public void rulesWithoutAPageAndOverOne() throws Exception {
        vm("invoke WEBVIEW_CLOSE {}");
        idle();
        // Closing with no page open sends no close event.
        assertNull(ev("WEBVIEW_EVENT 1"));
        assertEquals("{'value':false}", vm("sync_call WEBVIEW_OPERATOR {'type':'update_toolbar'}"));
        // Even with the permission granted, a capture with no page answers -99.
        assertTrue(capture(0).contains("-99"));
        // an open that cannot be read answers with a close event
        vm("invoke WEBVIEW_OPEN {'url':'u'}");
        // No idle() is needed before this check, because the close event is logged during the call
        // itself.
        assertEquals("{'url':'u','type':'close','args':''}", ev("WEBVIEW_EVENT 1"));
        // no second page over the first
        open("{}");
        vm("invoke WEBVIEW_OPEN {'url':'v','injection':{},'option':{}}");
        idle();
        // A second open while a page shows starts no new activity.
        assertNull(shadowOf(act.getApplication()).getNextStartedActivity());
    }
}

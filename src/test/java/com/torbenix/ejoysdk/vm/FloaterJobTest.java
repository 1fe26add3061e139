/*
 * Drives the FLOATER upcall with numbered actions and checks the floating browser held in
 * FloatBrowserOpener.browserFloater: its frame, its web view and the EJOY_FLOATER_EVENT messages
 * sent back. Actions used here: 1 makes a floater, 2 shows it, 3 hides it, 4 closes it, 5 loads a
 * url, 7 resizes, 8 moves, 10 runs a script, 12 sets the whole frame. Sync calls answer "true" or
 * "false" as a string. setUp clears browserFloater, so each test starts without a floater.
 */
package com.torbenix.ejoysdk.vm;

import static com.torbenix.ejoysdk.vm.MiscJobTest.answer;
import static com.torbenix.ejoysdk.vm.MiscJobTest.idle;
import static com.torbenix.ejoysdk.vm.WebJobTest.ev;
import static com.torbenix.ejoysdk.vm.WebJobTest.find;
import static com.torbenix.ejoysdk.vm.WebJobTest.vm;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torbenix.ejoysdk.browser.BrowserCompactNavbar;
import com.torbenix.ejoysdk.browser.BrowserWebView;
import com.torbenix.ejoysdk.browser.floater.FloatBrowserOpener;
import com.torbenix.ejoysdk.floater.view.DragableWindowView;

import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWebView;

/** The floating browser, as upcalls of the VM stand-in. JSON is written with ' for ". */
@RunWith(RobolectricTestRunner.class)
public class FloaterJobTest {
    /**
     * The activity from MiscJobTest.start(); its content view is used for the keyboard check.
     */
    private static Activity act;
    /**
     * A draggable floater of 100x80 at 0,0; tests reuse it and edit it with replace.
     */
    static final String MAKE = "{'action':1,'url':'http://127.0.0.1/f','size':{'width':100,'height':80},'pos':{'x':0,'y':0},'params':{'draggable':true}}";

    @Before
    public void setUp() throws Exception {
        act = MiscJobTest.start();
        FloatBrowserOpener.browserFloater = null;
    }

    /**
     * Sends a sync FLOATER call with the given JSON and returns its result string.
     */
    private static String f(String json) {
        return vm("sync_call FLOATER " + json);
    }

    /**
     * The frame as [x, y, width, height]: a move to 30,40 and a resize to 50,60 read [30, 40, 50,
     * 60].
     */
    private static String frame() {
        return Arrays.toString(FloatBrowserOpener.browserFloater.getFrame());
    }

    private static ShadowWebView web() {
        return shadowOf(find(FloatBrowserOpener.browserFloater.getContentView(), BrowserWebView.class));
    }

    @Test
    public void floaterIsMadeMovedResizedShownHiddenClosed() throws Exception {
        act.setContentView(new View(act)); // the game's screen
        vm("async_call FLOATER " + MAKE);
        View v = FloatBrowserOpener.browserFloater.getContentView();
        assertEquals("http://127.0.0.1/f", web().getLastLoadedUrl());
        // The compact navbar is attached inside the floater's view.
        assertNotNull(find(v, BrowserCompactNavbar.class).getParent());
        vm("async_call FLOATER {'action':2}");
        assertNotNull(v.getParent());
        assertEquals("{}", ev("EJOY_FLOATER_EVENT 101"));
        vm("async_call FLOATER {'action':8,'x':30,'y':40}");
        assertEquals("{'x':30,'y':40,'width':100,'height':80}", ev("EJOY_FLOATER_EVENT 105"));
        vm("async_call FLOATER {'action':7,'width':50,'height':60}");
        // The resize event carries the same value that action 11 answers.
        assertEquals(f("{'action':11}"), ev("EJOY_FLOATER_EVENT 104"));
        assertEquals("[30, 40, 50, 60]", frame());
        vm("async_call FLOATER {'action':3}");
        assertNull(v.getParent());
        assertEquals("{}", ev("EJOY_FLOATER_EVENT 102"));
        vm("async_call FLOATER {'action':4}");
        assertEquals("{}", ev("EJOY_FLOATER_EVENT 103"));
        // Showing a closed floater answers false.
        assertEquals("false", f("{'action':2}"));
        // a closed floater no longer follows the keyboard
        ShadowEjoySDK.log.clear();
        // A display height of 200 and a global layout on the game's view would otherwise produce a
        // move event 105.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(200);
        ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0).getViewTreeObserver().dispatchOnGlobalLayout();
        assertNull(ev("EJOY_FLOATER_EVENT 105"));
    }

    @Test
    public void showsAgainAfterAFailedHide() throws Exception {
        vm("async_call FLOATER " + MAKE);
        vm("async_call FLOATER {'action':2}");
        View v = FloatBrowserOpener.browserFloater.getContentView();
        // the panel is taken away from outside, so hide's removeView fails
        ((WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(v);
        vm("async_call FLOATER {'action':3}");
        // Show then answers true and attaches the view again, so the failed hide leaves the
        // floater showable.
        assertEquals("true", f("{'action':2}"));
        assertNotNull(v.getParent());
    }

    /** Routed as a ViewGroup does: to onTouchEvent once intercepted. */
    private static void touch(DragableWindowView v, int action, int x, int y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        // Only an intercepted event reaches onTouchEvent, so a move that is not taken as a drag
        // leaves the frame alone.
        if (v.onInterceptTouchEvent(e)) v.onTouchEvent(e);
    }

    @Test
    public void dragClickAndActionRules() throws Exception {
        // With no floater, action 11 answers false.
        assertEquals("false", f("{'action':11}"));
        // With url renamed to u, action 1 still makes a floater and answers true.
        assertEquals("true", f(MAKE.replace("'url'", "'u'")));
        DragableWindowView v = (DragableWindowView) FloatBrowserOpener.browserFloater.getContentView();
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_MOVE, 50, 60);
        touch(v, MotionEvent.ACTION_UP, 60, 70);
        // Down at 5,5 and up at 60,70 move the frame from 0,0 to 55,65, the offset of the pointer;
        // a drag sends no click event 201.
        assertEquals("[55, 65, 100, 80]", frame());
        assertNull(ev("EJOY_FLOATER_EVENT 201"));
        // Down and up at the same point is a click, sent as event 201.
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_UP, 5, 5);
        assertEquals("{}", ev("EJOY_FLOATER_EVENT 201"));
        // A resize with a width but no height and an unknown action both answer false.
        assertEquals("false", f("{'action':7,'width':5}"));
        assertEquals("false", f("{'action':99}"));
        // the frame is kept on the screen
        f("{'action':12,'x':-5,'y':9999,'width':50,'height':50}");
        // x -5 is raised to 0 and y 9999 is lowered to 420, so the 50-high frame ends at 470.
        assertEquals("[0, 420, 50, 50]", frame());
        // page events; call_js answers its cbid with the script's value
        web().performSuccessfulPageLoadClientCallbacks();
        // The page load callbacks are run first, and loading g then ends in event 302 with succ
        // true.
        f("{'action':5,'url':'http://127.0.0.1/g'}");
        idle();
        assertEquals("{'url':'http://127.0.0.1/g','succ':true}", ev("EJOY_FLOATER_EVENT 302"));
        String cbid = vm("async_call FLOATER {'action':10,'script':'1+1'}");
        assertEquals("1+1", web().getLastEvaluatedJavascript());
        // The test supplies the script's value "2", which answers the cbid as {"result":"2"}.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals("{\"result\":\"2\"}", answer(cbid).toString());
        // a new floater closes the old one
        f(MAKE);
        assertEquals("{}", ev("EJOY_FLOATER_EVENT 103"));
        // made without size and position, it still loads its page
        assertEquals("true", f("{'action':1,'url':'http://127.0.0.1/h'}"));
        assertEquals("http://127.0.0.1/h", web().getLastLoadedUrl());
    }
}

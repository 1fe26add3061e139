/*
 * Drives a single floating browser window from JSON commands and keeps it in the static
 * browserFloater field. operate reads the integer "action" key and routes it to one private
 * helper. Create always replaces any existing window, and every other action returns false until a
 * window exists. Creation builds the window, applies optional size, position and view options, and
 * wires the close button and a crashed render process to the same teardown before loading the URL.
 * Results come back as Boolean, except the frame query, which returns a JSONObject; script results
 * arrive later through LuaCall.
 */
package com.torbenix.ejoysdk.browser.floater;

import android.text.TextUtils;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.browser.BrowserWebView;
import com.torbenix.ejoysdk.browser.floater.live.LiveFloatWindow;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatBrowserOpener {

	public static final String TAG = "BrowserOpener";

	/**
	 * Values of the "action" key read by operate; 0, a missing key or any unlisted value makes
	 * operate return false.
	 */
	public static final int ACTION_CREATE	= 1;
	public static final int ACTION_SHOW		= 2;
	public static final int ACTION_HIDE		= 3;
	public static final int ACTION_DESTROY 	= 4;
	public static final int ACTION_OPEN_URL = 5;//open or switch url
	public static final int ACTION_RELOAD	= 6;
	public static final int ACTION_SIZE		= 7;
	public static final int ACTION_POSITION	= 8;
	public static final int ACTION_DRAGABLE = 9;
	public static final int ACTION_CALL_JS	= 10;
	public static final int ACTION_FRAME	= 11;
	public static final int ACTION_SET_FRAME = 12;

	/**
	 * Passes -1 as the callback id, so a script call made through this overload never sends its
	 * result back, because floaterCallJS replies only for ids above zero.
	 */
	public static Object operate(JSONObject param, byte[] data) {
		return operate(-1, param, data);
	}

	public static Object operate(final int cbid, JSONObject param, byte[] data){
		int action = param.optInt("action", 0);
		// Create is checked before the null guard so it works when no window exists; an existing
		// one is hidden and destroyed first, so at most one floater is live.
		if (ACTION_CREATE == action) {
			if (null != browserFloater) {
				//destroy previous floater
				floaterDestroy();
			}
			//create new floater
			return floatCreate(param);
		}
		if (null == browserFloater) {
			return false;
		}
		switch (action) {
			case ACTION_SHOW:	//show floater
				return floaterShow();
			case ACTION_HIDE:	//hide floater
				return floaterHide();
			case ACTION_DESTROY: //destroy floater
				return floaterDestroy();
			case ACTION_OPEN_URL:
				return floaterOpenUrl(param);
			case ACTION_RELOAD:
				return floaterReload();
			case ACTION_SIZE:
				return floatResize(param);
			case ACTION_POSITION:
				return floatReposition(param);
			case ACTION_DRAGABLE:
				return floaterSetDragable(param);
			case ACTION_CALL_JS:
				return floaterCallJS(cbid, param);
			case ACTION_FRAME:
				return floaterGetFrame();
			case ACTION_SET_FRAME:
				return floatSetFrame(param);
		}
		return false;
	}

	/**
	 * Shared by every helper; it is non-null only between a create and the next floaterDestroy,
	 * which sets it back to null.
	 */
	public static FloatBrowserWindow browserFloater;
	private static boolean floatCreate(JSONObject param){
		if (param == null){ return false; }
		String windowType = param.optString("window_type", "DEFAULT");

		// For example "live" or "Live" picks LiveFloatWindow; a missing key defaults to "DEFAULT",
		// and any other value gives the plain FloatBrowserWindow.
		if ("LIVE".equalsIgnoreCase(windowType)){
			browserFloater = new LiveFloatWindow(EjoySDK.getInstance().getCtx());
		} else {
			browserFloater = new FloatBrowserWindow(EjoySDK.getInstance().getCtx());
		}
		// Returning true after teardown reports the gone renderer as handled, and the floater is
		// dropped rather than kept with a dead WebView.
		browserFloater.setRenderProcessGoneListener(new BrowserWebView.RenderProcessGoneListener() {
			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				floaterDestroy();
				return true;
			}
		});
		// Size and position are optional here: a missing "size" or "pos" object or key makes the
		// helper return false, and the window keeps its own defaults.
		floatResize(param.optJSONObject("size"));
		floatReposition(param.optJSONObject("pos"));
		JSONObject floaterOption = param.optJSONObject("params");
		browserFloater.getFloater().setOptions(floaterOption);
		browserFloater.getFloater().setCloseAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				floaterDestroy();
			}
		});

		// Create still returns true when "url" is empty or missing; the window then stays blank
		// until an open-url action arrives.
		floaterOpenUrl(param);
		return true;
	}

	private static boolean floaterShow(){
		if (null != browserFloater) {
			return browserFloater.show();
		}
		return false;
	}

	private static boolean floaterHide(){
		if (null != browserFloater) {
			return browserFloater.hide();
		}
		return false;
	}

	private static boolean floatResize(JSONObject param){
		if (null == browserFloater || null == param
				|| !param.has("width")
				|| !param.has("height")) {
			return false;
		}

		// Both keys are checked above, so the 0 default applies only when a value is present but
		// not numeric.
		int width = param.optInt("width", 0);
		int height = param.optInt("height", 0);
		browserFloater.updateSize(width, height);
		return true;
	}

	private static boolean floatReposition(JSONObject param) {
		if (null == browserFloater || null == param
				|| !param.has("x")
				|| !param.has("y")) {
			return false;
		}

		int x = param.optInt("x", 0);
		int y = param.optInt("y", 0);
		browserFloater.updatePosition(x, y);
		return true;
	}

	/**
	 * Unlike floatResize and floatReposition, this applies all four values in one updateFrame call
	 * and expects a non-null param; if any key is missing, the frame is left unchanged.
	 */
	private static boolean floatSetFrame(JSONObject param) {
		if (null == browserFloater
				|| !param.has("x")
				|| !param.has("y")
				|| !param.has("width")
				|| !param.has("height")) {
			return false;
		}
		int x = param.optInt("x", 0);
		int y = param.optInt("y", 0);
		int width = param.optInt("width", 0);
		int height = param.optInt("height", 0);
		browserFloater.updateFrame(x, y, width, height, false);
		return true;
	}

	/**
	 * Needs a non-null browserFloater; callers reach it only after a null check or from listeners
	 * registered on the live window.
	 */
	private static boolean floaterDestroy(){
		floaterHide();
		browserFloater.destroy();
		browserFloater = null;
		return true;
	}

	private static boolean floaterOpenUrl(JSONObject param){
		if (null != browserFloater) {
			String url = param.optString("url", "");
			if(!TextUtils.isEmpty(url)){
				browserFloater.loadUrl(url);
				return true;
			}
		}
		return false;
	}

	private static boolean floaterReload(){
		if (null != browserFloater) {
			browserFloater.reload();
			return true;
		}
		return false;
	}


	private static boolean floaterSetDragable(JSONObject param) {
		if (null != browserFloater && param != null) {
			boolean on = param.optBoolean("draggable", false);

			browserFloater.getFloater().setDragable(on);
			return true;
		}
		return false;
	}

	/**
	 * Always returns an object. It stays empty when no window exists or getFrame yields fewer than
	 * four values; otherwise frame[0..3] map to x, y, width and height.
	 */
	private static JSONObject floaterGetFrame() {
		JSONObject value = new JSONObject();
		if (null != browserFloater) {
			int[] frame = browserFloater.getFrame();
			if (frame.length >= 4) {
				try {
					value.put("x", frame[0]);
					value.put("y", frame[1]);
					value.put("width", frame[2]);
					value.put("height", frame[3]);
				} catch (Exception e) {}
			}
		}
		return value;
	}

	private static boolean floaterCallJS(final int cbid, JSONObject param) {
		if (null != browserFloater && param.has("script")) {
			String jscall = param.optString("script");
			browserFloater.callJS(jscall, new ValueCallback() {
				@Override
				public void onReceiveValue(Object value) {
					// A null result, or a callback id of zero or below (such as the -1 from the
					// two-argument operate), sends nothing back; otherwise the reply is {"result":
					// value}.
					if (null != value && cbid > 0) {
						JSONObject json = new JSONObject();
						try {
							json.put("result", value);
						} catch (JSONException e) {}
						LuaCall.onAsyncCallResponse(cbid, json, null);
					}
				}
			});
			return true;
		}
		return false;
	}
}

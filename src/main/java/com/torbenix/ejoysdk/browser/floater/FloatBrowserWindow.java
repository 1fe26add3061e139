/*
 * Hosts a web view in a floating window, keeps the window placed when the device rotates or the
 * soft keyboard opens or closes, and reports window and page events to Lua through the SDK
 * callback. initialDragableView builds the view and hooks up two sources of movement: a local
 * broadcast for configuration changes and a keyboard-height callback. Both compute a new frame and
 * pass it to updateFrame, which compares it with the old frame to send position and size events.
 * The two paths share isKeyboardShowing, mlastPositionY and currentOrientation, so each relies on
 * the other having kept them current.
 */
package com.torbenix.ejoysdk.browser.floater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.androidcompact.EjoyLocalBroadcastCompat;
import com.torbenix.ejoysdk.browser.AndroidBug5497Workaround;
import com.torbenix.ejoysdk.browser.BrowserWebView;
import com.torbenix.ejoysdk.floater.EjoyFloatWindow;
import com.torbenix.ejoysdk.utils.DeviceInfoUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatBrowserWindow extends EjoyFloatWindow implements View.OnClickListener{
	private static final String TAG = "FloatBrowserWindow";
	private FloatBrowserView floatWebview;
	/**
	 * Event name passed with every callback to EjoySDK.onLuaCallback; the int event id below tells
	 * the Lua side which event it is.
	 */
	private static final String EJOY_FLOATER_EVENT = "EJOY_FLOATER_EVENT";
	// event id
	public static final int EVENT_SHOW = 101;
	public static final int EVENT_HIDE = 102;
	public static final int EVENT_CLOSE = 103;
	public static final int EVENT_SIZE_CHANGED = 104;
	public static final int EVENT_POSITION_CHANGED = 105;
	/**
	 * Page events come from FloatEventBrowserView; a failed load also uses EVENT_PAGE_FINISH, with
	 * "succ" set to false.
	 */
	public static final int EVENT_PAGE_START = 301;
	public static final int EVENT_PAGE_FINISH = 302;
	public static final int EVENT_CLICK = 201;

	/**
	 * Intent extra holding the new Configuration orientation; when it is absent, -1 matches no
	 * switch case and the frame is re-applied unchanged.
	 */
	private static final String KEY_WINDOW_ORIENTATION = "orientation";
	private static final String KEY_WINDOW_WIDTH = "width";
	private static final String KEY_WINDOW_HEIGHT = "height";
	private View.OnClickListener clickListener;
	private BroadcastReceiver mBrowserReceiver;
	private AndroidBug5497Workaround bugHelper;
	/**
	 * Y the window had before the keyboard moved it; it is restored when the keyboard hides and
	 * rescaled on rotation.
	 */
	private int mlastPositionY = 0;
	private boolean isKeyboardShowing = false; // 是否处于显示键盘的状态
	/**
	 * 0 until the first keyboard callback, which the keyboard path treats as "same orientation".
	 */
	private int currentOrientation = 0;

	public FloatBrowserWindow(Context context) {
		super(context);
	}

	@Override
	protected FloatBrowserView initialDragableView(Context context) {
		// The subclass forwards page start, finish and error to Lua.
		floatWebview = new FloatEventBrowserView(context);
		
		floatWebview.setOnClickListener(this);

		// 注册配置变化广播
		if (null != EjoySDK.getInstance().getCtx()) {
			IntentFilter filter = new IntentFilter("com.torbenix.ejoysdk.broadcast.configChanged");
			filter.addAction("com.torbenix.ejoysdk.broadcast.configChanged");
			// The receiver is created only once and reused if this method runs again.
			if (null == mBrowserReceiver) {
				mBrowserReceiver = new BroadcastReceiver() {
					@Override
						public void onReceive(Context context, Intent intent) {
							if (null == floatWebview) {
								LogUtil.w(TAG, "receive and floatWebview is null, do nothing");
								return;
							}

							String action = intent.getAction();
							if (TextUtils.isEmpty(action)) {
								LogUtil.w(TAG, "action is not recognized, do nothing");
								return;
							}

							int orientation = 0;
							int dx = 0;
							int dy = 0;

							try {
								orientation = intent.getIntExtra(KEY_WINDOW_ORIENTATION, -1);
								int width = DeviceInfoUtil.getScreenWidth(context);
								int height = DeviceInfoUtil.getScreenHeight(context);

								// Frame layout is [x, y, width, height].
								int[] frame = getFrame();
								if (frame.length < 4) {
									return;
								}

								dx = frame[0];
								dy = frame[1];

								final int w = frame[2];
								final int h = frame[3];
								// Long side and short side of the screen, so the formulas below do
								// not depend on which way the display reports width and height.
								int screenWidth = Math.max(width, height);
								int screenHeight = Math.min(width, height);
								if (screenHeight <= 0 || screenWidth <= 0) {
									return;
								}
								LogUtil.d(TAG, "before orientation = " + orientation + ", width = " + width + ", height = " + height + ", dx = " + dx + ", dy = " + dy + ", mlastPositionY = " + mlastPositionY);
								switch (orientation) {
									case Configuration.ORIENTATION_PORTRAIT: //调转成竖屏
										// Keeps the window centre at the same relative place:
										// landscape 1920x1080 with w=400 at dx=760 gives
										// (760+200)/1920*1080 = 540, then +0.5-200 = 340.5,
										// truncated to 340.
										dx = (int) ((dx * 1.0 + w / 2) / screenWidth * screenHeight
												+ 0.5 - w / 2);//四舍五入
										dy = (int) ((dy * 1.0 + h / 2) / screenHeight * screenWidth
												+ 0.5 - h / 2);//四舍五入
										// While the keyboard is up, Y stays keyboard-anchored, so
										// only the saved Y is rescaled and x is clamped into [0,
										// short side - w].
										if (isKeyboardShowing) { //键盘显示时换算记录的Y坐标，并把浮窗限制在屏幕内
											mlastPositionY = (int) ((mlastPositionY + h / 2) * 1.0 / screenHeight * screenWidth
													+ 0.5 - h / 2);//四舍五入
											dx = screenHeight - w > dx ? dx : screenHeight - w;
											dx = dx < 0 ? 0 : dx;
											break;
										} else {
											break;
										}

									case Configuration.ORIENTATION_LANDSCAPE: //调转成横屏
										dx = (int) ((dx * 1.0 + w / 2) / screenHeight * screenWidth
												+ 0.5 - w / 2);//四舍五入
										dy = (int) ((dy * 1.0 + h / 2) / screenWidth * screenHeight
												+ 0.5 - h / 2);//四舍五入
										if (isKeyboardShowing) { //键盘显示时换算记录的Y坐标，并把浮窗限制在屏幕内
											mlastPositionY = (int) ((mlastPositionY + h / 2) * 1.0 / screenWidth * screenHeight
													+ 0.5 - h / 2);//四舍五入
											dx = screenWidth - w > dx ? dx : screenWidth - w;
											dx = dx < 0 ? 0 : dx;
											break;
										} else {

											break;
										}
								}
								LogUtil.d(TAG, "after orientation = " + orientation + ", width = " + width + ", height = " + height + ", dx = " + dx + ", dy = " + dy + ", mlastPositionY = " + mlastPositionY);
								// With the keyboard up, the current keyboard-anchored Y is kept.
								// Otherwise the rescaled Y is applied and then recorded as the
								// position to restore later.
								if (isKeyboardShowing) {
									updateFrame(dx, frame[1], w, h, true);
								} else {
									updateFrame(dx, dy, w, h, false);
									// Reads the frame back so the recorded Y is the one actually
									// stored after the update.
									if (getFrame().length >= 4) {
										mlastPositionY = getFrame()[1];
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
				};
			}
			EjoyLocalBroadcastCompat.registerReceiver(EjoySDK.getInstance().getCtx(), mBrowserReceiver, filter);
		}

		//解决键盘遮挡问题
		if (bugHelper == null) {
			// Receives visible-height changes and moves the window so it sits just above the
			// keyboard.
			bugHelper = AndroidBug5497Workaround.assistActivity(EjoySDK.getInstance().getCtx(), new AndroidBug5497Workaround.Callback() {

				private void updatePosition(int height, boolean _isKeyboardShowing,int orientation) {
					LogUtil.d(TAG, "height = " + height + ", _isKeyboardShowing = " + _isKeyboardShowing);
					int dx = 0, dy = 0 ;
					try {
						int[] frame = getFrame();
						if (_isKeyboardShowing) { //键盘在显示的情况
							if (frame.length >= 4) {
								dx = frame[0];

								// The Y from before the keyboard is only recorded when the keyboard
								// was hidden, on the first call or when the orientation has not
								// changed. Otherwise frame[1] is already the keyboard-anchored Y
								// and would overwrite the saved one.
								if(!isKeyboardShowing && (currentOrientation == orientation || currentOrientation == 0)) {
									mlastPositionY = frame[1];
								}

								// Bottom-aligns the window with the visible area: height 1200 and
								// window height 300 give y = 900.
								dy = height - frame[3];
								updateFrame(dx, dy, frame[2], frame[3], true);
							}
						} else { //没有显示的情况
							// Keyboard gone: keep x and return to the Y saved before it appeared.
							updateFrame(frame[0], mlastPositionY, frame[2], frame[3], false);
						}
						// Remembered so the next keyboard call can tell whether a rotation
						// happened in between.
						currentOrientation = orientation;
					} catch (Exception e) {
						LogUtil.e(TAG, "Exception height = " + height);
					}
				}

				@Override
				public void keyboardMaybeChange(Rect rect, int height, int orientation) {
					LogUtil.d(TAG, "height = " + height + ", orientation = " + orientation);
					int screenHeight = DeviceInfoUtil.getScreenHeight(EjoySDK.getInstance().getCtx());
					int screenWidth = DeviceInfoUtil.getScreenWidth(EjoySDK.getInstance().getCtx());
					// Normalises to long side = screenWidth and short side = screenHeight.
					int maxSize = Math.max(screenWidth, screenHeight);
					screenHeight = Math.min(screenWidth, screenHeight);
					screenWidth = maxSize;
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						// In portrait the long side is vertical, so the keyboard counts as shown
						// when the visible height is at least 200 px shorter; e.g. 1920 - 1200 =
						// 720. A hide update is sent only once, on the transition from shown.
						if (screenWidth - height >= 200) {
							updatePosition(height, true,orientation);
							// Set after updatePosition, so the first shown call still sees false
							// and saves the pre-keyboard Y.
							isKeyboardShowing = true;
						} else if (isKeyboardShowing) {
							// Cleared first so updatePosition takes the restore branch.
							isKeyboardShowing = false;
							updatePosition(height, isKeyboardShowing,orientation);
						}
					} else {
						if (screenHeight - height >= 200) {
							updatePosition(height, true,orientation);
							isKeyboardShowing = true;
						} else if (isKeyboardShowing) {
							isKeyboardShowing = false;
							updatePosition(height, isKeyboardShowing,orientation);
						}

					}
				}

				@Override
				public void keyboardShow(int height) {
				}

				@Override
				public void keyboardHide(int height) {
				}
			});
		}

		return floatWebview;
	}

	@Override
	protected WindowManager.LayoutParams initialWindowLayoutParms() {
		final WindowManager.LayoutParams lp = super.initialWindowLayoutParms();
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		// Lets touches outside the window reach the windows behind it and allows the window to
		// extend beyond the screen bounds.
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		removeAnimation(lp);
		return lp;
	}

	/**
	 * Uses reflection because privateFlags and PRIVATE_FLAG_NO_MOVE_ANIMATION are hidden platform
	 * fields. Any failure is only printed, and the window keeps its move animation.
	 */
	private void removeAnimation(WindowManager.LayoutParams lp) {
		try {
			Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
			Field privateFlags = layoutParamsClass.getField("privateFlags");
			Field noMoveAnimation = layoutParamsClass.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");

			// The flag constant is static, so the lp argument to getInt is ignored there.
			privateFlags.setInt(lp, privateFlags.getInt(lp) | noMoveAnimation.getInt(lp));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	protected FloatBrowserView getFloater() {
		return floatWebview;
	}

	protected boolean isValid() {
		// Requires both the view and a BrowserWebView inside it; reload, loadUrl, callJS and
		// destroy check this and do nothing otherwise.
		return floatWebview != null && (getWebView() instanceof BrowserWebView);
	}

	protected BrowserWebView getWebView() {
		return floatWebview != null ? floatWebview.webview : null;
	}

	/**
	 * 返回窗口 大小
	 *
	 * @return [宽度, 高度]
	 */
	public final int[] getSize() {
		int[] frame = getFrame();
		if (frame.length >= 4) {
			return new int[]{frame[2], frame[3]};
		}
		// Returns {0, 0} when the frame has fewer than four entries; getPosition below does the
		// same.
		return new int[2];
	}

	/**
	 * 返回窗口 位置
	 *
	 * @return [x坐标, y坐标]
	 */
	public final int[] getPosition() {
		int[] frame = getFrame();
		if (frame.length >= 4) {
			return new int[]{frame[0], frame[1]};
		}
		return new int[2];
	}

	@Override
	public void updateFrame(int x, int y, int width, int height, boolean isKeyboardShowing) {
		// Captured before super changes it, so the comparisons below detect what moved.
		int[] oldFrame = getFrame();
		super.updateFrame(x, y, width, height, isKeyboardShowing);

		JSONObject jo = buildFrameJson();

		// Both events can fire for one call, each carrying the same JSON of the new frame.
		if (oldFrame[0] != x || oldFrame[1] != y) {
			luaEventCallback(EVENT_POSITION_CHANGED, jo);
		}

		if (oldFrame[2] != width || oldFrame[3] != height) {
			luaEventCallback(EVENT_SIZE_CHANGED, jo);
		}

	}

	@Override
	public boolean show() {
		// EVENT_SHOW is sent whatever super.show returns; hide behaves the same way.
		boolean isShow = super.show();
		luaEventCallback(EVENT_SHOW, null);
		return isShow;
	}

	@Override
	public boolean hide() {
		boolean isHide = super.hide();
		luaEventCallback(EVENT_HIDE, null);
		return isHide;
	}

	public void reload() {
		if (isValid()) {
			getWebView().reload();
		}
	}

	public void loadUrl(String url) {
		if (isValid()) {
			getWebView().loadUrl(url);
		}
	}

	@Override
	public void destroy() {
		if (bugHelper != null) {
			bugHelper.destroy();
		}
		// Listeners are detached before the web view and window are torn down, and the close event
		// is sent last.
		EjoyLocalBroadcastCompat.unregisterReceiver(EjoySDK.getInstance().getCtx(), mBrowserReceiver);
		if (isValid()) {
			getWebView().destroy();
		}
		super.destroy();
		luaEventCallback(EVENT_CLOSE, null);
	}

	public void callJS(String script, ValueCallback cb) {
		// An empty or null script is dropped without calling the web view.
		if (!isValid() || TextUtils.isEmpty(script)) {
			return;
		}
		getWebView().callJS(script, cb);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (clickListener != null) {
			clickListener.onClick(v);
		}
		// The external listener runs first, then Lua gets EVENT_CLICK.
		luaEventCallback(EVENT_CLICK, null);
	}

	private JSONObject buildFrameJson() {
		JSONObject j = new JSONObject();
		int[] frame = getFrame();
		if (frame.length >= 4) {
			try {
				j.put("x", frame[0]);
				j.put("y", frame[1]);
				j.put("width", frame[2]);
				j.put("height", frame[3]);
			} catch (JSONException e) {
			}
		}
		return j;
	}

	/**
	 * A null payload becomes an empty object, so Lua always receives JSON.
	 */
	private static void luaEventCallback(int eventId, JSONObject eventJson) {
		if (eventJson == null) {
			eventJson = new JSONObject();
		}
		EjoySDK.getInstance().onLuaCallback(EJOY_FLOATER_EVENT, eventId, eventJson, null);
	}

	/**
	 * Adds Lua notifications on top of the base view's page callbacks, which still run first.
	 */
	private class FloatEventBrowserView extends FloatBrowserView {
		public FloatEventBrowserView(Context context) {
			super(context);
		}

		private JSONObject buildJson(String url) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("url", url);
			} catch (JSONException e) {
			}
			return jsonObject;
		}

		private JSONObject buildJson(boolean isSuccess, String url) {
			JSONObject jsonObject = buildJson(url);
			try {
				jsonObject.put("succ", isSuccess);
			} catch (JSONException e) {
			}
			return jsonObject;
		}

		@Override
		public void onStarted(String url) {
			super.onStarted(url);
			luaEventCallback(EVENT_PAGE_START, buildJson(url));
		}

		@Override
		public void onFinished(String url) {
			super.onFinished(url);
			luaEventCallback(EVENT_PAGE_FINISH, buildJson(true, url));
		}

		@Override
		public void onError(String url) {
			super.onError(url);
			// Errors are reported as a finished page with "succ": false, not as a separate event.
			luaEventCallback(EVENT_PAGE_FINISH, buildJson(false, url));
		}
	}

	public void setRenderProcessGoneListener(final BrowserWebView.RenderProcessGoneListener listener) {
		floatWebview.setRenderProcessGoneListener(listener);
	}

}

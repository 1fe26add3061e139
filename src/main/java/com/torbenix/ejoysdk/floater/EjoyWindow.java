/*
 * Provides a base for a floating view attached straight to a WindowManager as an application panel
 * over the host screen. The constructor gets the view from the subclass's initialContentView and
 * builds one LayoutParams object that the view and this class share. show adds the view, or makes
 * an attached one visible again; hide removes it, and mIsShowing tracks which state applies.
 * updateFrame, with its updatePosition and updateSize wrappers, writes x, y, width and height into
 * the shared params, clamps them to the physical screen unless protection is off or bypassed, and
 * pushes them to the window only while attached.
 */
package com.torbenix.ejoysdk.floater;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.scan.qrcode.core.utils.DisplayUtil;
import com.torbenix.ejoysdk.utils.DeviceInfoUtil;

public abstract class EjoyWindow {

    private View mContentView;
    private WindowManager.LayoutParams mLayoutParams;

    private boolean mIsShowing;
    private Context mAttachedContext;

    protected boolean protectedBoard = true; //浮标保护，浮标不允许超出屏幕

    public EjoyWindow(Context ctx) {
        // The context is stored first because initialWindowLayoutParms, called two lines below,
        // reads it to copy the host Activity's window state.
        this.mAttachedContext = ctx;

        // initialContentView runs inside this constructor, so a subclass's own field initializers
        // have not run yet when it is called.
        mContentView = initialContentView(mAttachedContext);
        mLayoutParams = initialWindowLayoutParms();
        // The view holds the same LayoutParams object as mLayoutParams, so getGravity, getPosX and
        // getPosY see every change updateFrame makes.
        mContentView.setLayoutParams(mLayoutParams);

        setContentView(mContentView);
    }

    protected WindowManager.LayoutParams initialWindowLayoutParms() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        lp.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE leaves key input with the host window, NOT_TOUCH_MODAL lets touches
        // outside the panel reach windows behind it, and LAYOUT_NO_LIMITS lets the panel extend
        // past the screen edges.
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        if (mAttachedContext instanceof Activity) {
            Activity ac = (Activity) mAttachedContext;
            // When the host Activity is fullscreen, the panel gets the same flag, and it always
            // takes the host's system UI visibility, so it copies the host's status bar state.
            boolean isFullScreen = (ac.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
            int statusBarFlag = ac.getWindow().getDecorView().getSystemUiVisibility();
            if(isFullScreen) {
                lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            lp.systemUiVisibility = statusBarFlag;
        }
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The window starts at 100 by 100 pixels; updateFrame and updateSize change it later.
        lp.width = 100;
        lp.height = 100;
        // TOP makes y an offset from the top of the screen, as getSafeFrame takes it.
        lp.gravity = Gravity.LEFT | Gravity.TOP;

        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        return lp;
    }

    public boolean show() {
        // Without an attached context, nothing is shown and false is returned.
        if(mAttachedContext == null)
            return false;

        if(!mIsShowing) {
            // If the view is already attached, only its visibility changes. Otherwise it is added
            // with the current layout params. If that fails, false is returned and the content view
            // is kept for the next show.
            if (mContentView.getParent() != null) {
                mContentView.setVisibility(View.VISIBLE);
                mIsShowing = true;
            } else {
                try {
                    WindowManager wm = getWindowManger();
                    wm.addView(mContentView, mLayoutParams);
                    mIsShowing = true;
                } catch (Throwable throwable) {
                }
            }
        }
        return mIsShowing;
    }

    public boolean hide() {
        // The view is removed rather than made invisible, so the next show adds it again. The flag
        // is cleared even when no WindowManager is found or removal fails; the content view is
        // kept either way.
        if(mIsShowing) {
            WindowManager wm = getWindowManger();
            if (wm != null) {
                try {
                    wm.removeView(mContentView);
                } catch (Throwable throwable) {
                }
            }
            mIsShowing = false;
        }
        return !mIsShowing;
    }

    protected void destroy() {
        WindowManager wm = getWindowManger();
        // Unlike hide, removal is only tried when the view has a parent, and a failed removal also
        // drops the content view reference.
        if(wm != null && mContentView!=null && mContentView.getParent() != null) {
            try {
                wm.removeView(mContentView);
            } catch (Throwable throwable) {
                mContentView = null;
            }
        }
        mIsShowing = false;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    protected void setContentView(View contentView) {
        this.mContentView = contentView;
    }

    protected abstract View initialContentView(Context ctx);

    protected WindowManager getWindowManger() {
        WindowManager wm = null;
        // The SDK's context is tried first. Only when it is null does the lookup fall back to the
        // content view's context, using an Activity's own window manager when it is one. Null
        // comes back if neither yields a manager.
        Context ctx = EjoySDK.getInstance().getCtx();
        if (ctx != null) {
            wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        } else if (mContentView != null) {
            try {
                ctx = mContentView.getContext();
                if (ctx instanceof Activity)
                    wm = ((Activity) ctx).getWindowManager();
                else {
                    wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                }
            } catch (Throwable throwable) {
            }
        }
        return wm;
    }


    public int getGravity() {
        if (mContentView != null && mContentView.getLayoutParams() != null) {
            return ((WindowManager.LayoutParams) mContentView.getLayoutParams()).gravity;
        } else {
            // Falls back to LEFT | TOP, the gravity set in initialWindowLayoutParms.
            return Gravity.LEFT | Gravity.TOP;
        }
    }

    public final int[] getFrame() {
        // Reads mLayoutParams directly, so it reports the last values written by updateFrame even
        // while the window is hidden.
        return new int[]{mLayoutParams.x, mLayoutParams.y, mLayoutParams.width, mLayoutParams.height};
    }

    public final Point getScreenSize() {
        Point point = new Point();
        point.x = DisplayUtil.getScreenWidth(mAttachedContext);
        point.y = DisplayUtil.getScreenHeight(mAttachedContext);
        return point;
    }

    public int getPosX() {
        if (mContentView != null && mContentView.getLayoutParams() != null) {
            return ((WindowManager.LayoutParams) mContentView.getLayoutParams()).x;
        } else
            return 0;
    }

    public int getPosY() {
        if (mContentView != null && mContentView.getLayoutParams() != null) {
            return ((WindowManager.LayoutParams) mContentView.getLayoutParams()).y;
        } else {
            return 0;
        }
    }

    public final Point getPosPercentInScreen(Point posWillChanged) {
        Point ss = getScreenSize();
        // The passed Point is changed in place and returned: x = 540 on a 1080-pixel-wide screen
        // becomes 50, with any fraction truncated.
        posWillChanged.x = (int) (((float) posWillChanged.x / ss.x) * 100);
        posWillChanged.y = (int) (((float) posWillChanged.y / ss.y) * 100);
        return posWillChanged;
    }

    public final Point getPosByPercent(Point percent) {
        Point ss = getScreenSize();
        // Inverse of getPosPercentInScreen, also in place: 50 on a 1080-pixel width becomes 540. A
        // round trip loses precision, so 545 goes to 50 and back to 540.
        percent.x = (int) ((percent.x / 100f) * ss.x);
        percent.y = (int) ((percent.y / 100f) * ss.y);
        return percent;
    }

    public void updateFrame(int x, int y, int width, int height, boolean ignoreProtectedBoard) {
        if (mContentView == null)
            return;

        if(mLayoutParams == null) {
            return;
        }

        // Clamping runs only when protectedBoard is set and the caller did not ask to bypass it.
        if (protectedBoard && !ignoreProtectedBoard) {
            Rect frame = getSafeFrame(x, y, width, height);
            x = frame.left;
            y = frame.top;
            width = frame.right;
            height = frame.bottom;
        }

        mLayoutParams.x = x;
        mLayoutParams.y = y;
        mLayoutParams.width = width;
        mLayoutParams.height = height;

        // The window manager is only updated while the view is attached; otherwise the new params
        // take effect at the next addView in show.
        if (getContentView().getParent() != null)
            getWindowManger().updateViewLayout(getContentView(), mLayoutParams);
    }

    public void updatePosition(int x, int y) {
        // Keeps the current size and clamps whenever protectedBoard is on; updateSize below does
        // the same for position.
        updateFrame(x, y, mLayoutParams.width, mLayoutParams.height, false);
    }

    public void updateSize(int width, int height) {
        updateFrame(mLayoutParams.x, mLayoutParams.y, width, height, false);
    }

    protected Point getPosInScreen(Point pos) {
        return pos;
    }

    public static WindowManager getWindowManager(Context ctx) {
        return (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    public final View getContentView() {
        return mContentView;
    }

    public final WindowManager.LayoutParams getLayoutParams() {
        return mLayoutParams;
    }

    public final Context getContext() {
        return mAttachedContext;
    }

    // Rect holds x, y, width, height rather than edges
    private Rect getSafeFrame(int posX, int posY, int width, int height) {
        //safe coord
        DisplayMetrics dm = DeviceInfoUtil.getPhysicalResolution(mAttachedContext);
        // The limits use the physical resolution from DeviceInfoUtil, while getScreenSize and the
        // percent helpers use DisplayUtil.
        int sWidth = dm.widthPixels;
        int sHeight = dm.heightPixels;

        // The limits come from the requested size before it is clamped. On a 1080-wide screen,
        // width 100 at x 1050 gives safeX 980, so x becomes 980. Width 1200 at x 100 gives safeX
        // -120, so x goes to -120 and then 0, and width goes to 1080.
        int safeX = sWidth - width;
        int safeY = sHeight - height;

        //safe size
        if (width > sWidth)
            width = sWidth;
        if (height > sHeight)
            height = sHeight;

        //safe pos
        if (posX > safeX)
            posX = safeX;
        if (posY > safeY)
            posY = safeY;
        if (posX < 0)
            posX = 0;
        if (posY < 0)
            posY = 0;

        return new Rect(posX, posY, width, height);
    }

    public String side(int gravity) {
        // Builds a comma-terminated list in the order left, right, bottom, top: LEFT | TOP gives
        // "left,top,", LEFT | BOTTOM gives "left,bottom,", and CENTER matches none of the tests.
        StringBuilder r = new StringBuilder("");

        //left
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            r.append("left,");
        }
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            r.append("right,");
        }
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            r.append("bottom,");
        }
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            r.append("top,");
        }

        return r.toString();
    }
}

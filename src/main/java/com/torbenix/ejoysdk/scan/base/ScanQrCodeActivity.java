/*
 * Hosts a full-screen QR code scanner that reports one outcome per launch through a static
 * callback set by start. Codes come either from the live camera view, which calls onResultCallback
 * or onCameraError, or from a gallery image that onActivityResult decodes with ZXing on a
 * background thread before handing the outcome back to the UI thread. Each path that ends a scan
 * clears the static callback, mostly through finishActivity, so the listener is not called again.
 * An orientation monitor switches the scan mode and rotates the gallery button, while the window
 * itself stays pinned to portrait.
 */
package com.torbenix.ejoysdk.scan.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torbenix.ejoysdk.R;
import com.torbenix.ejoysdk.cutout.utils.DisplayCutoutInfoChangedMonitor;
import com.torbenix.ejoysdk.cutout.utils.ScreenUtil;
import com.torbenix.ejoysdk.scan.qrcode.core.QrCodeView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.ScreenOrientatedMonitor;
import com.torbenix.ejoysdk.utils.UIHandler;

import java.util.EnumMap;
import java.util.Map;

public class ScanQrCodeActivity extends Activity implements QrCodeView.ResultCallback, QrCodeView.OnErrorListener, View.OnClickListener {

    private QrCodeView mQrCodeView;
    private static final String TAG = "ScanQrCodeActivity";

    /**
     * Static so that start can hand the callback to an instance the system creates later. Only one
     * is held, so a second start before the first scan ends replaces it.
     */
    private static ScanQrCodeEngine.OnResultCallback sOnResultCallback = null;

    private DisplayCutoutInfoChangedMonitor cutoutMonitor;
    private ViewGroup rootView;
    private ImageView closeView;
    /**
     * Matched in onActivityResult to recognise the result of the gallery pick.
     */
    private static final int OPEN_IMAGE_REQUEST_CODE = 9999;
    private ScreenOrientatedMonitor orientatedMonitor;
    /**
     * End angle of the last rotation, used as the start of the next one; fillAfter keeps the
     * layout drawn at that angle between animations.
     */
    private int fromDegress = 0;

    /**
     * The callback is stored before launching because the new instance reads it only when an
     * outcome arrives. The flags start the screen in a new task without a transition animation.
     */
    public static void start(Activity context, ScanQrCodeEngine.OnResultCallback callback) {
        sOnResultCallback = callback;

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setClassName(context, ScanQrCodeActivity.class.getName());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.i(TAG, "onCreate AccountMainActivity.onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // From Android P on, content may draw into the short-edge cutout area; updateContent then
        // moves the close button down by the reported padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        setContentView(R.layout.ejoysdk_qrcode_scan_land);

        mQrCodeView = new QrCodeView(this, null);
        mQrCodeView.registerResultCallback(this);
        mQrCodeView.setOnErrorListener(this);
        closeView = (ImageView) findViewById(R.id.close);
        // rootView is needed by updateContent to relayout the close button; if the parent is not a
        // ViewGroup it stays null and updateContent does nothing.
        if (closeView.getParent() instanceof ViewGroup) {
            rootView = (ViewGroup) closeView.getParent();
        }
        // The scan frame is square at 70% of the shorter screen side, so it fits in either
        // orientation; for example, 1080x2340 pixels gives a 756x756 frame.
        float frameSize = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * 0.70f;
        mQrCodeView.setScanFrameSize((int) frameSize, (int) frameSize);
        ViewGroup container = (ViewGroup) findViewById(R.id.qrcodeViewContainer);
        container.addView(mQrCodeView);

        ImageView closeView = (ImageView) findViewById(R.id.close);
        closeView.setImageResource(R.drawable.ejoysdk_qrcode_close_icon);
        closeView.setOnClickListener(this);

        ImageView openView = (ImageView) findViewById(R.id.open_img);
        openView.setImageResource(R.drawable.ejoysdk_qrcode_open_img);
        openView.setOnClickListener(this);

        // Landscape orientations select scan mode 0 and portrait ones mode 1; any other value
        // leaves the mode unchanged but still rotates the gallery button, which then returns to 0
        // degrees.
        ScreenOrientatedMonitor.Callback callback = new ScreenOrientatedMonitor.Callback() {
            @Override
            public void orientationChange(int orientation) {
                switch (orientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        mQrCodeView.setScanMode(0);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        mQrCodeView.setScanMode(1);
                        break;
                    default:
                        break;
                }
                rotateImageView(orientation);
            }
        };
        orientatedMonitor = new ScreenOrientatedMonitor(this, callback);
        // Applied once with the current orientation so the mode and button angle are correct
        // before the monitor reports its first change.
        callback.orientationChange(ScreenUtil.getOrientation(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        //隐藏状态栏
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Maps the orientation to a button angle (landscape -90, reverse portrait 180, reverse
     * landscape 90, anything else 0) and animates from the previous angle. For example, portrait
     * then landscape animates 0 to -90, and a later reverse landscape animates -90 to 90.
     */
    private void rotateImageView(int orientation) {
        ViewGroup imgLayout = findViewById(R.id.open_img_layout);
        // Clears any running animation so a quick second change does not overlap the first.
        imgLayout.clearAnimation();
        int degress = 0;
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                degress = -90;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                degress = 180;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                degress = 90;
                break;
            default:
                break;
        }
        RotateAnimation animation = new RotateAnimation(fromDegress, degress, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        fromDegress = degress;
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        imgLayout.setAnimation(animation);
        imgLayout.startAnimation(animation);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mQrCodeView != null) {
            mQrCodeView.onPause();
        }
        // Orientation events stop while paused and are enabled again in onResume.
        orientatedMonitor.disable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cutout monitor is created lazily in onResume and only on Android Q and below, so it
        // may still be null here.
        if (cutoutMonitor != null) {
            cutoutMonitor.stop();
        }
        if (mQrCodeView != null) {
            mQrCodeView.onDestroy();
            mQrCodeView = null;
        }
        orientatedMonitor.disable();
    }

    @Override
    public void onResume() {
        super.onResume();
        orientatedMonitor.enable();
        // The window is forced back to portrait on every resume; orientation changes reach this
        // screen only through the monitor callback.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (mQrCodeView != null) {
            mQrCodeView.onResume();
        }
        // The null check keeps a monitor from being recreated on later resumes; its callback feeds
        // updateContent.
        if (null == cutoutMonitor && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            UIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cutoutMonitor = new DisplayCutoutInfoChangedMonitor(ScanQrCodeActivity.this, new DisplayCutoutInfoChangedMonitor.Callback() {
                        @Override
                        public void updateView(int orientation, int padding) {
                            updateContent(orientation, padding);
                        }
                    });
                    cutoutMonitor.start();
                }
            }, 0);
        }
    }

    /**
     * In portrait only, pushes the close button below the cutout by setting topMargin to padding +
     * 20, so a padding of 80 gives a margin of 100. Other orientations leave the margin unchanged.
     */
    private void updateContent(final int orientation, final int padding) {
        if (null == rootView || null == closeView) {
            return;
        }
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) closeView.getLayoutParams();
                // only the portrait layout needs the safe padding
                if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    return;
                }
                lp.topMargin = padding + 20;
                rootView.updateViewLayout(closeView, lp);
            }
        });
    }

    @Override
    public void onResultCallback(Result result) {
        if (null != result) {
            String text = result.getText();
            if (sOnResultCallback != null) {
                sOnResultCallback.onScanResult(text);
            }
        }
        finishActivity();
    }

    @Override
    public void onCameraError(Exception e) {
        if (sOnResultCallback != null) {
            sOnResultCallback.onScanError(e);
        }
        finishActivity();
    }

    /**
     * Clearing the static callback first means no later click or lifecycle path reports a second
     * outcome.
     */
    public void finishActivity() {
        sOnResultCallback = null;
        finish();
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen; the cancel is reported afterwards, and then the callback is
        // cleared.
        super.onBackPressed();
        if (sOnResultCallback != null) {
            sOnResultCallback.onScanCancel();
        }
        sOnResultCallback = null;
    }

    @Override
    public void onClick(View v) {
        if (R.id.close == v.getId()) {
            if (sOnResultCallback != null) {
                sOnResultCallback.onScanCancel();
            }
            finishActivity();
        } else if (R.id.open_img == v.getId()) {
            //打开本机的相册,实现异步回调:startActivityForResult
            try {
                Intent pickIntent = new Intent(Intent.ACTION_PICK);
                pickIntent.setType("image/*");
                startActivityForResult(pickIntent, OPEN_IMAGE_REQUEST_CODE);
            } catch (Exception e) {
                LogUtil.e("ScanQrCodeActivity.startActivityForResult error=" + e.getMessage());
                if (sOnResultCallback != null) {
                    sOnResultCallback.onScanError(e);
                }
            }
        }
    }

    /**
     * Copies the ARGB pixels into an int array, converts them to luminance, thresholds them
     * locally with HybridBinarizer and lets MultiFormatReader try every format with TRY_HARDER.
     * The array holds width times height ints, so a 4000x3000 photo needs 12 million ints (about
     * 48 MB). A NotFoundException is thrown when no code is found.
     */
    private Result decodeBitmap(Bitmap bitmap) throws NotFoundException {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        HybridBinarizer binarizer = new HybridBinarizer(source);
        BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
        LogUtil.i(TAG, "BinaryBitmap width: " + binaryBitmap.getWidth() + " ,height: " + binaryBitmap.getHeight());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE); // 可以设置多种解码类型

        MultiFormatReader multiFormatReader = new MultiFormatReader();
        return multiFormatReader.decode(binaryBitmap, hints);
    }

    /**
     * Called from the decoding thread, so the listener call and finish are posted to the UI
     * thread.
     */
    private void exitAndCallbackFail(final int code, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sOnResultCallback != null) {
                    sOnResultCallback.onScanFail(code, message);
                }
                finishActivity();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "onActivityResult, requestCode: " + requestCode + " ,resultCode: " + resultCode);
        // A cancelled pick or any other request code leaves the scanner running.
        if (RESULT_OK == resultCode && OPEN_IMAGE_REQUEST_CODE == requestCode) {

            final Uri uri = data.getData();
            // Without a URI the result is ignored and the scanner stays open.
            if (uri == null) {
                return;
            }
            // Loading a full-size image and decoding it with TRY_HARDER run on a new thread so the
            // UI thread is not blocked.
            Runnable decodeTask = new Runnable() {
                @Override
                public void run() {
                    long startTime = System.currentTimeMillis();
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        if (bm == null) {
                            exitAndCallbackFail(-1, getString(R.string.ejoy_scan_get_bitmap_fail));
                            return;
                        }
                        final Result result;
                        try {
                            result = decodeBitmap(bm);
                        } finally {
                            // The pixels are already copied into the luminance source, so the
                            // bitmap can be released here, also when no code is found.
                            bm.recycle();
                        }
                        LogUtil.i(TAG, "qrcode reader decode result: " + result.getText() + " ," + result.toString());
                        // A decoded but empty text is reported the same way as an unrecognised
                        // picture.
                        if (!TextUtils.isEmpty(result.getText())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (sOnResultCallback != null) {
                                        sOnResultCallback.onScanResult(result.getText());
                                    }
                                    finishActivity();
                                }
                            });
                        } else {
                            exitAndCallbackFail(-1, getString(R.string.ejoy_scan_unrecognize_picture));
                        }
                    } catch (Exception e) {
                        // Any failure, including IO errors from getBitmap and a NotFoundException
                        // from decodeBitmap, ends in the same unrecognised-picture failure with
                        // code -1.
                        e.printStackTrace();
                        LogUtil.i(TAG, "onActivityResult error: " + e.toString());
                        exitAndCallbackFail(-1, getString(R.string.ejoy_scan_unrecognize_picture));
                    }
                    // Logged on every path except the early return when no bitmap was loaded.
                    LogUtil.i(TAG, "decode spend time: " + (System.currentTimeMillis() - startTime));
                }
            };
            new Thread(decodeTask).start();
        }
    }
}

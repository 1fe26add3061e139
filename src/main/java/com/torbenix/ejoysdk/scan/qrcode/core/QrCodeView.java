/*
 * onResume starts the worker and opens the back camera; the preview starts once the camera is open
 * and surfaceCreated has set mSurfaceReady, whichever happens last. Frames are asked for one at a
 * time with setOneShotPreviewCallback: onPreviewFrame posts the frame to decode on the worker, and
 * decode's step on the UI thread either asks for the next frame or hands over the result. onPause
 * releases the camera and onDestroy also quits the worker. dispatchDraw and decode both use
 * mFrameWidth and mFrameHeight, so the dimmed overlay and the decoded crop cover the same centred
 * area.
 */
package com.torbenix.ejoysdk.scan.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.UIHandler;

/**
 * Camera preview with a centred scan frame. Preview frames are decoded one at a time on a worker
 * thread, cropped to the frame, until a code is read; the result goes to the callback on the UI
 * thread and no more frames are asked for.
 */
public class QrCodeView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "QrCodeView";

    public interface ResultCallback {
        void onResultCallback(Result result);
    }

    public interface OnErrorListener {
        void onCameraError(Exception e);
    }

    private final SurfaceView mSurfaceView;
    private final Paint mPaint = new Paint();
    private final MultiFormatReader mReader = new MultiFormatReader();
    private ResultCallback mResultCallback;
    private OnErrorListener mOnErrorListener;
    /**
     * The worker and its handler are made once and kept across pause and resume; only onDestroy
     * quits the thread.
     */
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    private Camera mCamera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startPreview waits for it because the
     * preview needs a surface to draw on.
     */
    private boolean mSurfaceReady;
    /**
     * 0, 90, 180 or 270; decode uses it to tell whether the view's width runs along the preview's
     * height.
     */
    private int mDisplayOrientation;
    /**
     * Scan frame size in view pixels, 0 until setScanFrameSize is called.
     */
    private int mFrameWidth;
    private int mFrameHeight;
    // 1: the phone is held upright, 0: sideways
    private int mScanMode = 1;

    public QrCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void registerResultCallback(ResultCallback cb) {
        mResultCallback = cb;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setScanFrameSize(int widthPx, int heightPx) {
        mFrameWidth = widthPx;
        mFrameHeight = heightPx;
        // Redraws the overlay with the new frame at once.
        invalidate();
    }

    public void setScanMode(int mode) {
        mScanMode = mode;
    }

    /**
     * Opens the back camera; the preview starts as soon as the surface exists.
     */
    public void onResume() {
        // Only made when missing, so repeated onResume calls share one worker.
        if (mDecodeThread == null) {
            mDecodeThread = new HandlerThread(TAG);
            mDecodeThread.start();
            mDecodeHandler = new Handler(mDecodeThread.getLooper());
        }
        try {
            int cameraId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop stops at the first back-facing camera, leaving info holding that camera's
            // data for the orientation step below.
            for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                }
            }
            if (cameraId < 0) {
                throw new RuntimeException("no back camera");
            }
            mCamera = Camera.open(cameraId);
            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous focus only where offered; otherwise the camera keeps its default focus
            // mode.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            // Adding 360 keeps the value non-negative before the modulo; e.g. camera orientation
            // 90 at ROTATION_0 gives (90-0+360)%360 = 90, and at ROTATION_90 (value 1) gives
            // (90-90+360)%360 = 0.
            mDisplayOrientation = (info.orientation - rotation * 90 + 360) % 360;
            mCamera.setDisplayOrientation(mDisplayOrientation);
        } catch (Exception e) {
            // Any failure releases the camera through cameraError and skips startPreview.
            cameraError(e);
            return;
        }
        startPreview();
    }

    public void onPause() {
        if (mCamera != null) {
            // Clearing the one-shot request first means no new frame is delivered after release; a
            // frame already on the worker is caught by the mCamera null check in decode.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void onDestroy() {
        onPause();
        if (mDecodeThread != null) {
            mDecodeThread.quit();
            mDecodeThread = null;
        }
    }

    private void startPreview() {
        // Called from both onResume and surfaceCreated; only the later of the two gets past this
        // check.
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
            // Just one frame is asked for; decode asks for the next only when this one held no
            // code.
            mCamera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            cameraError(e);
        }
    }

    private void cameraError(Exception e) {
        LogUtil.e(TAG, "camera error: " + e);
        // The camera is released before the listener is told, so the listener sees it already
        // closed.
        onPause();
        if (mOnErrorListener != null) {
            mOnErrorListener.onCameraError(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open; a new surfaceCreated restarts the preview and the frame requests
        // on it.
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Sizes are read here and passed by value, so decode on the worker never touches the
        // camera or the view.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        mDecodeHandler.post(() -> decode(data, size.width, size.height, viewWidth, viewHeight));
    }

    /**
     * Runs on the worker thread. The scan frame is mapped from view pixels to preview pixels; the
     * preview is shown turned by mDisplayOrientation.
     */
    private void decode(byte[] data, int width, int height, int viewWidth, int viewHeight) {
        boolean turned = mDisplayOrientation % 180 != 0;
        // When turned, the view's height lies along the preview's width; e.g. preview 1920x1080,
        // view 1080x1920, frame 600x600 at 90 degrees gives cropWidth = min(1920, 600*1920/1920) =
        // 600 and cropHeight = min(1080, 600*1080/1080) = 600.
        int cropWidth = (int) Math.min(width, (turned ? mFrameHeight : mFrameWidth) * (float) width / (turned ? viewHeight : viewWidth));
        int cropHeight = (int) Math.min(height, (turned ? mFrameWidth : mFrameHeight) * (float) height / (turned ? viewWidth : viewHeight));
        // Centring the crop matches the centred frame in dispatchDraw; in the example above left =
        // (1920-600)/2 = 660 and top = (1080-600)/2 = 240.
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        LuminanceSource source;
        if (mScanMode == 1) {
            // Upright phone: turn the crop clockwise so its rows run as the user sees them.
            byte[] upright = new byte[cropWidth * cropHeight];
            for (int y = 0; y < cropHeight; y++) {
                for (int x = 0; x < cropWidth; x++) {
                    // Only the luminance bytes at the start of data are read; crop pixel (x, y)
                    // goes to row x, column cropHeight-1-y, so for a 3-wide, 2-high crop the
                    // top-left (0,0) lands at index 0*2+1 = 1, the turned image's top-right.
                    upright[x * cropHeight + cropHeight - 1 - y] = data[(top + y) * width + left + x];
                }
            }
            // Width and height swap because the image was turned.
            source = new PlanarYUVLuminanceSource(upright, cropHeight, cropWidth, 0, 0, cropHeight, cropWidth, false);
        } else {
            // Sideways, the crop is taken by the source's offsets without copying.
            source = new PlanarYUVLuminanceSource(data, width, height, left, top, cropWidth, cropHeight, false);
        }
        Result result = null;
        try {
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Clears the reader's state after each attempt, found or not, so nothing carries over
            // to the next frame.
            mReader.reset();
        }
        final Result found = result;
        UIHandler.post(() -> {
            // mCamera is null once onPause has run, so a frame decoded afterwards neither asks for
            // another nor reports.
            if (mCamera == null) {
                return;
            }
            if (found == null) {
                // No code: ask for exactly one more frame, keeping at most one frame in flight.
                mCamera.setOneShotPreviewCallback(QrCodeView.this);
            } else if (mResultCallback != null) {
                // Nothing asks for further frames here; only a later startPreview does.
                mResultCallback.onResultCallback(found);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Dim everything around the frame and outline it.
        int w = getWidth();
        int h = getHeight();
        // A frame larger than the view is capped to it, and the margins are equal; e.g. view 1080
        // wide, frame 600: left = 240, right = 840.
        int left = (w - Math.min(w, mFrameWidth)) / 2;
        int top = (h - Math.min(h, mFrameHeight)) / 2;
        int right = w - left;
        int bottom = h - top;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x99000000);
        // Full-width bands above and below, then side bands only between them, so no area is
        // dimmed twice.
        canvas.drawRect(0, 0, w, top, mPaint);
        canvas.drawRect(0, bottom, w, h, mPaint);
        canvas.drawRect(0, top, left, bottom, mPaint);
        canvas.drawRect(right, top, w, bottom, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        mPaint.setColor(Color.GREEN);
        canvas.drawRect(left, top, right, bottom, mPaint);
    }
}

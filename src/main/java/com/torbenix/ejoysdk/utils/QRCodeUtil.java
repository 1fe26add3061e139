/*
 * Builds a QR picture from Lua params. The size in dp is turned into pixels, ZXing encodes the
 * text into a bit matrix, and each module becomes a black or white pixel. The bitmap is then shown
 * in an untitled dialog on the SDK's current activity.
 */
package com.torbenix.ejoysdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Window;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.scan.qrcode.core.utils.DisplayUtil;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows a QR code picture in a dialog (SHOW_QRCODE).
 */
public class QRCodeUtil {

    private static final String TAG = "QRCodeUtil";

    /**
     * Encodes params "text" as a QR picture of params "size" dp (200 by default) and shows it;
     * a touch outside closes it.
     */
    public static void showQRCode(JSONObject params) {
        Activity act = EjoySDK.getInstance().getCtx();
        int size = DisplayUtil.dip2px(act, params.optInt("size", 200));
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // UTF-8 lets non-ASCII text encode, and a margin of one module keeps the quiet zone thin.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            // A missing "text" gives "", which the writer rejects, so the failure is logged and no
            // dialog appears.
            matrix = new QRCodeWriter().encode(params.optString("text"), BarcodeFormat.QR_CODE, size, size, hints);
        } catch (Exception e) {
            LogUtil.e(TAG, "encode failed: " + e);
            return;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major layout as createBitmap expects: with w = 400, module (x 3, y 2) lands
                // at index 2*400+3 = 803.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        ImageView image = new ImageView(act);
        image.setImageBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
        Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(image);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}

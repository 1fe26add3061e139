package com.torbenix.ejoysdk.scan.base;

/**
 * The scanner's contract with its caller.
 */
public interface ScanQrCodeEngine {

    interface OnResultCallback {
        void onScanResult(String text);

        void onScanError(Exception e);

        void onScanCancel();

        void onScanFail(int code, String message);
    }
}

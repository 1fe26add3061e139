/*
 * Holds shared integer constants: two request codes and a set of SDK error codes, of which
 * EjoyHttp sends ERROR_FILE_MD5_MISMATCH and DOWNLOAD_FILE_PREPARE_DIR_FAILED as response status
 * values.
 */
package com.torbenix.ejoysdk;

public class EjoyConst {

    public static final int RC_GOOGLE_PLAY_LOGIN_SIGN_IN     = 9001;

    public static final int RC_GOOGLE_PLAY_BILLING_PURCHASE  = 9101;

    public EjoyConst() {
    }

    public interface EjoysdkErrorCodes {
        int ERROR_DOWNLOAD_TASK_STOPPED = 7011001;
        int ERROR_FILE_MD5_MISMATCH = 7009001;
        int ERROR_GET_COMPLETE_FILE_SIZE_FAILED = 7011012;
        int ERROR_CONTENT_RANGE_INVALID = 7011013;
        int DOWNLOAD_FILE_PREPARE_DIR_FAILED = 7011014;
    }
}

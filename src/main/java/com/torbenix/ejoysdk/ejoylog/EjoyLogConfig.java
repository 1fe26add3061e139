package com.torbenix.ejoysdk.ejoylog;

import android.text.TextUtils;

import java.io.File;

/**
 * Settings of the log storage. Only the path is set by callers; the rest keep their defaults.
 */
public class EjoyLogConfig {

    private static final long MB = 1024 * 1024;

    // 日志目录
    String mPath;
    // 日志保留天数
    long mDay = 7;
    // 剩余空间低于此值时不再写入
    long mMinSDCard = 50 * MB;
    // 单个日志文件的最大值
    long mMaxFile = 10 * MB;
    // 队列最大长度
    long mMaxQueue = 1000;
    // 最多的日志文件数
    long mMaxLogFileCount = 10;

    boolean isValid() {
        return !TextUtils.isEmpty(mPath) && mDay > 0 && mMinSDCard >= 0 && mMaxFile > 0
                && mMaxQueue > 0 && mMaxLogFileCount > 0;
    }

    public static class Builder {

        private final EjoyLogConfig mConfig = new EjoyLogConfig();

        /**
         * The logs go to the folder "ejoysdk_log" under path, which holds nothing else.
         */
        public Builder setPath(String path) {
            mConfig.mPath = new File(path, "ejoysdk_log").getAbsolutePath();
            return this;
        }

        public EjoyLogConfig build() {
            return mConfig;
        }
    }
}

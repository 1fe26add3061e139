/*
 * Provides a process-wide download throttle shared through getInstance: download loops report each
 * read with receiveBytes and call checkSleep to learn how many milliseconds to wait. Time is split
 * into windows of limitTimeInterval milliseconds, and each window allows limitDownLoadBytes bytes.
 * The first checkSleep after a window ends opens the next one and resets the counters under the
 * instance lock. Besides the byte budget, the number of reads started per window is capped at the
 * budget divided by the read buffer size.
 */
package com.torbenix.ejoysdk.http;

import com.torbenix.ejoysdk.utils.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按时间间隔限制下载字节数的限速器
 * 计数器会被多个线程访问，所以使用 volatile、原子类以及加锁
 */
public class HttpLimitSpeed {
    private static final String TAG = "HttpLimitSpeed";
    private volatile int limitDownLoadBytes; //每个时间间隔，设定允许下载的最大字节数

    private volatile long limitTimeInterval; //设定的最小的下载粒度的时间间隔，毫秒
    private volatile long finishLimitTime = 0; // 当前时间间隔的结束时间

    private AtomicInteger curDownLoadBytes = new AtomicInteger(0); //当前时间间隔已经下载的字节数
    private AtomicInteger mToReceiveBytesTaskCount = new AtomicInteger(0); // 当前时间间隔内等待接收数据的任务数量
    private volatile int mMaxDownloadTaskCount = 0; // 最大任务数量

    private static final int MIN_SLEEP_TIME = 100;
    private double mLimitSpeed; //当前设定的限速
    private double mIntervalTime;

    private static HttpLimitSpeed s_instance = new HttpLimitSpeed();

    public static HttpLimitSpeed getInstance() {
        return s_instance;
    }

    public void setLimit(double kps_limit, float interval_limit) {
        if(kps_limit == 0) {
            LogUtil.i(TAG, "setLimit 0, not modify current speed, set:" + kps_limit + ", current limit:" + mLimitSpeed);
            // 设置0时不修改当前限速
            return;
        }

        limitTimeInterval = (long)(interval_limit * 1000);
        // For example, kps_limit 512 and interval_limit 0.5 give a 500 ms window and 512*1024*0.5
        // = 262144 bytes.
        limitDownLoadBytes = (int)(kps_limit * 1024 * interval_limit);

        mLimitSpeed = kps_limit;
        mIntervalTime = interval_limit;

        LogUtil.i(TAG, " kps_limit: " + kps_limit + ", interval_limit:" + interval_limit + ", limitDownLoadBytes:" + limitDownLoadBytes + ", limitTimeInterval:" + limitTimeInterval);
    }

    public void receiveBytes(int bytes) {
        // A negative budget, such as one from setLimit(-1, 1), turns throttling off in both this
        // method and checkSleep.
        if(limitDownLoadBytes < 0) {
            return;
        }
        curDownLoadBytes.addAndGet(bytes);
        if(bytes <= HttpResponseHandler.getReadBufferSize() / 2) {
            // 读取到的数据不到我们希望的一半，该时间间隔被处理完即可减1
            mToReceiveBytesTaskCount.decrementAndGet();
        }
    }

    public long checkSleep(boolean isNewIO) {
        if(limitDownLoadBytes < 0) {
            return 0;
        }

        long curTime = System.currentTimeMillis();
        long sleepTime = 0;
        // Once the window's byte budget is spent, the caller waits until the window ends.
        if(curDownLoadBytes.get() >= limitDownLoadBytes) {
            sleepTime = finishLimitTime - curTime;
        } else if(isNewIO && (mToReceiveBytesTaskCount.get() > mMaxDownloadTaskCount)) {
            // 下载粒度任务太多，手动挂起到本时间间隔结束
            sleepTime = finishLimitTime - curTime;
        }

        if(sleepTime<=0){
            synchronized (this){
                curTime = System.currentTimeMillis();
                // The condition is checked again under the lock so that only one thread opens the
                // new window and resets the counters.
                if(finishLimitTime==0 || curTime>=finishLimitTime){
                    finishLimitTime = curTime + limitTimeInterval;
                    curDownLoadBytes.set(0);
                    mToReceiveBytesTaskCount.set(0);
                    int bufSize = HttpResponseHandler.getReadBufferSize();
                    // For example, a 262144-byte budget with a 16384-byte buffer allows 16 new
                    // reads per window.
                    mMaxDownloadTaskCount = limitDownLoadBytes / bufSize;
                }
            }
            if(isNewIO) {
                // Counts this read against the window that is current after any reset.
                mToReceiveBytesTaskCount.incrementAndGet();
            }
            sleepTime = 0;
        }

        return sleepTime;
    }
}

/*
 * Buffers log records and control commands in a lock-free queue that one background writer thread
 * drains. A single process-wide instance is built from the first config passed to instance(). The
 * constructor copies the config's limits and starts the thread named ejoysdklog-thread. write and
 * writeStruct record the caller's thread name, thread id, main-looper status and the current time
 * in a write action. They enqueue it only while the queue holds fewer than mMaxQueue items, then
 * wake the thread. flush and scrollFileName queue FLUSH and SCROLL commands and wake the thread
 * the same way.
 */
package com.torbenix.ejoysdk.ejoylog;

import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * 日志存储的类
 */
class EjoySDKLogStorage {


    /**
     * Volatile so that the double-checked locking in instance() never hands out a partly
     * constructed object to another thread.
     */
    private static volatile EjoySDKLogStorage sEjoySDKLogStorage;

    //线程安全的队列
    private ConcurrentLinkedQueue<EjoyLogModel> mCacheLogQueue = new ConcurrentLinkedQueue<>();

    //日志保存路径
    private String mPath;

    //日志保留天数
    private long mSaveTime;

    //保存在sdcard上的阈值
    private long mMinSDCard;

    //每个日志文件的最大值
    private long mMaxLogFile;

    //队列最大数量,超过后不再入队
    private long mMaxQueue;

    //最多的日志文件数
    private long mMaxLogFileCount;

    /**
     * Consumer side of mCacheLogQueue: it receives the same queue reference plus every limit, and
     * it is woken through notifyRun after each enqueue.
     */
    private EjoyLogThread mEjoyLogThread;

    private EjoySDKLogStorage(final EjoyLogConfig config) {
        // An invalid config throws before the singleton field is assigned, so it stays null and a
        // later instance() call can try again with another config.
        if (!config.isValid())
            throw new NullPointerException("config's param is invalid");

        mPath = config.mPath;
        mSaveTime = config.mDay;
        mMinSDCard = config.mMinSDCard;
        mMaxLogFile = config.mMaxFile;
        mMaxQueue = config.mMaxQueue;
        mMaxLogFileCount = config.mMaxLogFileCount;
        init();
    }

    private void init() {
        // The null check lets init start the writer thread at most once per storage instance.
        if (mEjoyLogThread == null) {
            mEjoyLogThread = new EjoyLogThread(mCacheLogQueue, mPath, mSaveTime, mMaxLogFile, mMinSDCard, mMaxLogFileCount);
            mEjoyLogThread.setName("ejoysdklog-thread");
            mEjoyLogThread.start();
        }
    }

    /**
     * 获得EjoySDkLog的实例
     */
    static EjoySDKLogStorage instance(final EjoyLogConfig config) {
        // The config is read only when the instance is created. Later calls return the existing
        // instance and ignore their argument.
        if (sEjoySDKLogStorage == null) {
            synchronized (EjoySDKLogStorage.class) {
                if (sEjoySDKLogStorage == null)
                    sEjoySDKLogStorage = new EjoySDKLogStorage(config);
            }
        }

        return sEjoySDKLogStorage;
    }

    /**
     * 存入缓存队列
     */
    void write(String msg, String preMsg, final int flag) {
        // Nothing is queued when both strings are empty. Otherwise a non-empty preMsg wins, so
        // write("a", "b", f) logs "b" and write("a", "", f) logs "a".
        if (TextUtils.isEmpty(msg) && TextUtils.isEmpty(preMsg))
            return;

        EjoyLogModel ejoyLogModel = new EjoyLogModel();
        ejoyLogModel.action = EjoyLogModel.LogAction.WRITE;

        EjoyLogWriteAction ejoyLogWriteAction = new EjoyLogWriteAction();

        //获取线程名字
        String threadName = Thread.currentThread().getName();
        long threadId = Thread.currentThread().getId();
        // Looper.myLooper() is null on threads without a looper, so only the thread that owns the
        // main looper reports true.
        boolean threadMain = (Looper.getMainLooper() == Looper.myLooper());

        //装载Action对象
        if (TextUtils.isEmpty(preMsg))
            ejoyLogWriteAction.log = msg;
        else
            ejoyLogWriteAction.log = preMsg;

        ejoyLogWriteAction.localTime = System.currentTimeMillis();
        ejoyLogWriteAction.flag = flag;
        ejoyLogWriteAction.isMainThread = threadMain;
        ejoyLogWriteAction.threadId = threadId;
        ejoyLogWriteAction.threadName = threadName;
        ejoyLogModel.writeAction = ejoyLogWriteAction;

        //当队列已满之后,不入队
        if (mCacheLogQueue.size() < mMaxQueue) {
            // Reached only below the cap. For example, with mMaxQueue 500 and 500 pending items
            // the record is dropped silently and the writer thread is not woken.
            mCacheLogQueue.add(ejoyLogModel);
            //通知线程写入
            if (mEjoyLogThread != null)
                mEjoyLogThread.notifyRun();
        }
    }

    /**
     * 存入缓存队列(结构化日志格式)
     */
    void writeStruct(JSONObject msg, String preLogType, final int flag) {
        // A null object is ignored. Unlike write, there is no check on the object's contents, so
        // an empty JSON object is still queued.
        if (msg == null)
            return;

        EjoyLogModel ejoyLogModel = new EjoyLogModel();
        ejoyLogModel.action = EjoyLogModel.LogAction.WRITE;

        EjoyLogWriteAction ejoyLogWriteAction = new EjoyLogWriteAction();

        //获取线程名字
        String threadName = Thread.currentThread().getName();
        long threadId = Thread.currentThread().getId();
        boolean threadMain = (Looper.getMainLooper() == Looper.myLooper());

        //装载Action对象
        ejoyLogWriteAction.localTime = System.currentTimeMillis();
        ejoyLogWriteAction.flag = flag;
        ejoyLogWriteAction.isMainThread = threadMain;
        ejoyLogWriteAction.threadId = threadId;
        ejoyLogWriteAction.threadName = threadName;
        //标示是结构化日志格式
        ejoyLogWriteAction.isJsonObject = true;
        // Structured records carry the JSON object and preLogType instead of the plain log string,
        // and isJsonObject marks which fields the writer should read.
        ejoyLogWriteAction.logObject = msg;
        ejoyLogWriteAction.preLogType = preLogType;

        ejoyLogModel.writeAction = ejoyLogWriteAction;

        //当队列已满之后,不入队
        if (mCacheLogQueue.size() < mMaxQueue) {
            mCacheLogQueue.add(ejoyLogModel);
            //通知线程写入
            if (mEjoyLogThread != null)
                mEjoyLogThread.notifyRun();
        }
    }

    /**
     * 通知缓存队列存盘
     */
    void flush() {
        // With no log directory configured, flushing is skipped. Otherwise the FLUSH command
        // bypasses the mMaxQueue cap that write applies.
        if (TextUtils.isEmpty(mPath))
            return;

        EjoyLogModel ejoyLogModel = new EjoyLogModel();
        ejoyLogModel.action = EjoyLogModel.LogAction.FLUSH;
        // The queue is FIFO, so this FLUSH sits behind every record queued before it.
        mCacheLogQueue.add(ejoyLogModel);
        if (mEjoyLogThread != null)
            mEjoyLogThread.notifyRun();
    }

    /**
     * 文件滚屏
     */
    public void scrollFileName() {
        // Unlike flush, this queues SCROLL even when mPath is empty, again without a capacity
        // check.
        EjoyLogModel ejoyLogModel = new EjoyLogModel();

        ejoyLogModel.action = EjoyLogModel.LogAction.SCROLL;
        mCacheLogQueue.add(ejoyLogModel);

        if (mEjoyLogThread != null)
            mEjoyLogThread.notifyRun();
    }

    /**
     * 获取路径
     */
    File getDir() {
        return new File(mPath);
    }

    /**
     * 获取当前正在写入的日志文件
     * @return File
     */
    public File getCurrentLogFile() {
        // The writer thread names files by a number. For example, mPath "/logs" and file 42 give
        // "/logs" + separator + "42".
        long currentFileName = mEjoyLogThread.getCurrentFileName();
        return new File(mPath + File.separator + String.valueOf(currentFileName));
    }

}

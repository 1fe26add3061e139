/*
 * Single consumer of the log queue: the producer enqueues EjoyLogModel items and calls notifyRun,
 * and run polls them forever, parking while the queue is empty. WRITE items are formatted and
 * appended to the file named by mCurrentFileName. That file is opened lazily and rolled over by
 * scroll when it is full or on SCROLL. FLUSH flushes the buffered writer. deleteOldFiles runs at
 * start and after every scroll. The writer, size counter and date format are used only on this
 * thread; only the current file name is read from outside.
 */
package com.torbenix.ejoysdk.ejoylog;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

/**
 * The writer of the log files: drains the queue into path/<creation time in ms>, one line an
 * entry. A new file starts on SCROLL or when the current one is full; old and surplus files are
 * deleted; nothing is written while free space is below the threshold.
 */
class EjoyLogThread extends Thread {

    private static final String TAG = "EjoyLogThread";
    private static final long DAY_MS = 24L * 3600 * 1000;

    private final ConcurrentLinkedQueue<EjoyLogModel> mQueue;
    private final File mDir;
    private final long mSaveDays;
    private final long mMaxFileSize;
    private final long mMinSDCard;
    private final long mMaxFileCount;
    /**
     * SimpleDateFormat is not thread-safe; it is used only from format on this thread.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Volatile because getCurrentFileName reads it from other threads; the first file is named by
     * construction time in ms.
     */
    private volatile long mCurrentFileName = System.currentTimeMillis();
    private BufferedWriter mWriter;
    private long mFileSize;

    EjoyLogThread(ConcurrentLinkedQueue<EjoyLogModel> queue, String path, long saveDays, long maxFileSize,
                  long minSDCard, long maxFileCount) {
        mQueue = queue;
        mDir = new File(path);
        mSaveDays = saveDays;
        mMaxFileSize = maxFileSize;
        mMinSDCard = minSDCard;
        mMaxFileCount = maxFileCount;
        // The process may end while the thread waits
        setDaemon(true);
    }

    /**
     * An unpark before park makes the next park return at once, so an item added just before
     * parking is not missed.
     */
    void notifyRun() {
        LockSupport.unpark(this);
    }

    long getCurrentFileName() {
        return mCurrentFileName;
    }

    @Override
    public void run() {
        deleteOldFiles();
        while (true) {
            EjoyLogModel model = mQueue.poll();
            if (model == null) {
                // park can also return spuriously; the loop simply polls again.
                LockSupport.park(this);
                continue;
            }
            try {
                switch (model.action) {
                    case WRITE:
                        write(model.writeAction);
                        break;
                    case FLUSH:
                        if (mWriter != null) {
                            mWriter.flush();
                        }
                        break;
                    case SCROLL:
                        scroll();
                        break;
                }
            } catch (IOException e) {
                Log.e(TAG, "log file error: " + e);
                // After an I/O error the writer is dropped; the next WRITE reopens the same file
                // name in append mode.
                closeWriter();
            }
        }
    }

    private void write(EjoyLogWriteAction action) throws IOException {
        if (mWriter == null) {
            if (!mDir.isDirectory() && !mDir.mkdirs()) {
                return;
            }
            // Too little free space: the entry is dropped
            if (mDir.getUsableSpace() < mMinSDCard) {
                return;
            }
            File file = new File(mDir, String.valueOf(mCurrentFileName));
            // Appending to an existing file continues counting from its length, so a reopened file
            // still rolls at mMaxFileSize.
            mFileSize = file.length();
            mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
        }
        String line = format(action);
        mWriter.write(line);
        mFileSize += line.getBytes(StandardCharsets.UTF_8).length;
        // The check follows the write, so a file can exceed the maximum by up to one line.
        if (mFileSize >= mMaxFileSize) {
            scroll();
        }
    }

    private String format(EjoyLogWriteAction action) {
        StringBuilder sb = new StringBuilder();
        sb.append(mTimeFormat.format(new Date(action.localTime)));
        sb.append(' ').append(level(action.flag));
        sb.append(" [").append(action.threadName).append(':').append(action.threadId);
        sb.append(action.isMainThread ? ",main] " : "] ");
        if (action.isJsonObject) {
            if (action.preLogType != null) {
                sb.append(action.preLogType).append(' ');
            }
            sb.append(action.logObject);
        } else {
            sb.append(action.log);
        }
        return sb.append('\n').toString();
    }

    private static String level(int flag) {
        switch (flag) {
            case Log.VERBOSE: return "V";
            case Log.DEBUG: return "D";
            case Log.INFO: return "I";
            case Log.WARN: return "W";
            case Log.ERROR: return "E";
            default: return String.valueOf(flag);
        }
    }

    /**
     * Closes the current file; the next entry goes to a new one.
     */
    private void scroll() {
        closeWriter();
        long now = System.currentTimeMillis();
        // Names strictly increase even within one millisecond: current 1000 and now 1000 give
        // 1001.
        mCurrentFileName = now > mCurrentFileName ? now : mCurrentFileName + 1;
        deleteOldFiles();
    }

    private void closeWriter() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "close log file: " + e);
            }
            mWriter = null;
        }
    }

    /**
     * The log files in dir (those named by a number), oldest first.
     */
    static List<File> listLogFiles(File dir) {
        List<File> files = new ArrayList<>();
        File[] all = dir.listFiles();
        if (all != null) {
            for (File f : all) {
                if (f.isFile() && f.getName().matches("\\d+")) {
                    files.add(f);
                }
            }
        }
        // Numeric order, not text order: 999 sorts before 1000.
        Collections.sort(files, (a, b) -> Long.compare(Long.parseLong(a.getName()), Long.parseLong(b.getName())));
        return files;
    }

    /**
     * Deletes files older than the days kept, then the oldest ones beyond the maximum count.
     */
    private void deleteOldFiles() {
        List<Long> names = new ArrayList<>();
        for (File f : listLogFiles(mDir)) {
            // Age goes by last-modified time, not by the creation time in the name.
            if (System.currentTimeMillis() - f.lastModified() > mSaveDays * DAY_MS) {
                f.delete();
            } else {
                names.add(Long.parseLong(f.getName()));
            }
        }
        // The current file is not in the dir yet when nothing was written to it
        boolean currentExists = names.contains(mCurrentFileName);
        // The current file counts even before it exists: with a maximum of 10 and 10 other files
        // kept, surplus is 1 and the oldest is deleted.
        int surplus = names.size() + (currentExists ? 0 : 1) - (int) mMaxFileCount;
        for (int i = 0; i < names.size() && surplus > 0; i++) {
            // The current file is never deleted; the comparison unboxes the list value to a long.
            if (names.get(i) != mCurrentFileName) {
                new File(mDir, String.valueOf(names.get(i))).delete();
                surplus--;
            }
        }
    }
}

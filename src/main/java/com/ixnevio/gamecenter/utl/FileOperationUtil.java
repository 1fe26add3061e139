package com.ixnevio.gamecenter.utl;

import com.torbenix.ejoysdk.utils.tasks.TaskPool;
import com.torbenix.ta.audid.utils.FileUtils;

import java.io.File;

/**
 * File work of the game, done on the SDK's file thread.
 */
public class FileOperationUtil {

    public interface DeleteCallback {
        void finish(boolean isSuccess);
    }

    /** Deletes the directory and all below it, then reports whether all of it is gone. */
    public static void deleteDirectory(final String path, final DeleteCallback cb) {
        TaskPool.postFileTask(new Runnable() {
            @Override
            public void run() {
                FileUtils.delete(path);
                cb.finish(!new File(path).exists());
            }
        });
    }
}

package com.ixnevio.gamecenter.utl;

import com.torbenix.ejoysdk.utils.tasks.TaskPool;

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
                File dir = new File(path);
                delete(dir);
                cb.finish(!dir.exists());
            }
        });
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}

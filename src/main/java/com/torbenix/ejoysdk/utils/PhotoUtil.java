/*
 * Offers two separate save paths: saveImageToPath encodes a bitmap as PNG into a directory it
 * creates as needed, and saveFileToDefaultGallery registers an existing image file with
 * MediaStore. Both log and return "" on failure, so callers test for an empty string rather than
 * null.
 */
package com.torbenix.ejoysdk.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes pictures to files and into the system gallery (MediaStore).
 */
public class PhotoUtil {

    private static final String TAG = "PhotoUtil";

    /** Writes the bitmap as PNG; returns the file's path, or "" on failure. */
    public static String saveImageToPath(Activity activity, Bitmap bitmap, String dirPath, String fileName) {
        File dir = new File(dirPath);
        // If this does not produce the directory, opening the stream below throws and the catch
        // returns "".
        dir.mkdirs();
        File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect; an existing file with this
            // name is replaced.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return "";
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            LogUtil.e(TAG, "save image failed: " + e);
            return "";
        }
    }

    /** Adds the file to the gallery; returns the gallery uri, or "" on failure. */
    @SuppressWarnings("deprecation")
    public static String saveFileToDefaultGallery(Activity activity, File file, boolean deleteSource) {
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        // Taken from the name's extension: photo.PNG is lowercased to png and maps to image/png,
        // while an unknown extension gives "".
        values.put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMapUtils.getMimeTypeFromUrl(file.getName()));
        // From Android 10 the row is placed under Pictures and filled by the copy below; earlier
        // versions point DATA at the existing file, so no bytes are copied and deleteSource has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        } else {
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        }
        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return "";
            }
            // from Android 10 on the gallery keeps its own copy
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                    FileUtil.copy(in, out);
                }
                // Reached only after the copy finished without an exception, so the source is kept
                // whenever the copy throws.
                if (deleteSource) {
                    file.delete();
                }
            }
            return uri.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, "save to gallery failed: " + e);
            return "";
        }
    }
}

/*
 * Runs the storage upcalls against the started activity's files directory: key store, directories,
 * zip and unzip, md5, delete, clipboard and manifest meta-data. Paths go into the VM's JSON
 * through q, and results are checked both in the answer and on disk. One test is a chain in which
 * each step needs the one before: it writes a file, zips its folder, unzips it elsewhere, hashes
 * the copy and deletes it.
 */
package com.torbenix.ejoysdk.vm;

import static com.torbenix.ejoysdk.vm.MiscJobTest.answer;
import static com.torbenix.ejoysdk.vm.MiscJobTest.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Key store, files, clipboard and manifest meta-data, as upcalls of the VM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobTest {

    private Activity act;
    private File files;

    @Before
    public void setUp() throws Exception {
        act = MiscJobTest.start();
        // Every path the tests use lives under this directory.
        files = act.getFilesDir();
    }

    private static String q(Object o) {
        // String.valueOf lets a File or null in, and quote escapes the text and adds quotes, so
        // any path becomes a valid JSON string.
        return JSONObject.quote(String.valueOf(o));
    }

    @Test
    public void keystoreKeepsAndDeletes() {
        lua("invoke KEYSTORE_SET {\"key\":\"lang\",\"value\":\"fr\"}");
        // KEYSTORE_GET answers the stored value itself, not a JSON wrapper.
        assertEquals("fr", lua("sync_call KEYSTORE_GET {\"key\":\"lang\"}"));
        lua("invoke KEYSTORE_DELETE {\"key\":\"lang\"}");
        // After the delete, the get answers null.
        assertNull(lua("sync_call KEYSTORE_GET {\"key\":\"lang\"}"));
    }

    @Test
    public void filesAreMadePackedUnpackedHashedDeleted() throws Exception {
        File dir = new File(files, "a/b");
        // One call makes both a and b.
        assertEquals("{\"value\":true}", lua("sync_call MAKE_DIRS {\"path\":" + q(dir) + "}"));
        assertTrue(dir.isDirectory());
        Files.write(new File(dir, "x.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // out is not made beforehand, so ZIP_FILE has to create it for the unzip below to find the
        // archive.
        File zip = new File(files, "out/a.zip");
        JSONObject zipped = answer(lua("async_call ZIP_FILE {\"src\":" + q(new File(files, "a")) + ",\"dst\":" + q(zip) + "}"));
        assertTrue(zipped.getBoolean("succ"));
        File un = new File(files, "un");
        assertTrue(answer(lua("async_call UNZIP {\"src\":" + q(zip) + ",\"dst\":" + q(un) + "}")).getBoolean("succ"));
        // Unzipped entries keep the zipped folder's own name a at the top.
        File x = new File(un, "a/b/x.txt");
        assertEquals("hello", new String(Files.readAllBytes(x.toPath()), StandardCharsets.UTF_8));
        // md5("hello")
        assertEquals("{\"value\":\"5d41402abc4b2a76b9719d911017c592\"}", lua("sync_call GET_FILE_MD5 {\"path\":" + q(x) + "}"));
        // FILE_DELETE answers an empty object and removes the folder with everything in it.
        assertEquals("{}", lua("sync_call FILE_DELETE {\"path\":" + q(un) + "}"));
        assertFalse(un.exists());
    }

    @Test
    public void unzipRefusesEntriesOutsideItsFolder() throws Exception {
        File zip = new File(files, "evil.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry name starting with ../ would land in the parent of dst if joined as is.
            z.putNextEntry(new ZipEntry("../escaped.txt"));
            z.write(1);
        }
        JSONObject res = answer(lua("async_call UNZIP {\"src\":" + q(zip) + ",\"dst\":" + q(new File(files, "in")) + "}"));
        assertFalse(res.getBoolean("succ"));
        // The failure also leaves nothing in the parent of in.
        assertFalse(new File(files, "escaped.txt").exists());
        // a file that cannot be read has no md5
        assertEquals("{}", lua("sync_call GET_FILE_MD5 {\"path\":" + q(new File(files, "none")) + "}"));
    }

    @Test
    public void clipboardAndMetaData() throws Exception {
        // The sync call puts the text on the primary clip, read back below from the system
        // service.
        lua("sync_call COPY_CLIPBOARD {\"text\":\"copied\"}");
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // The value is read from the manifest meta-data under the key asked for, and returned in
        // an object keyed the same.
        JSONObject meta = new JSONObject(lua("sync_call GET_MANIFEST_META_DATA {\"key\":\"ejoysdk\"}"));
        String manifest = act.getPackageManager().getApplicationInfo(act.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("ejoysdk");
        // Checks that the entry has real content, so the comparison below means something.
        assertTrue(manifest.contains("VendorSDK"));
        // Only the asked key comes back.
        assertEquals(1, meta.length());
        assertEquals(manifest, meta.getString("ejoysdk"));
    }
}

/*
 * Drives the SDK's log commands through one-line VM calls and checks the files they leave on disk.
 * A unique line is logged, flushed and polled for in the current file; a scroll then moves writing
 * to a new file that receives only the second line. The log file listing must hold both files,
 * with the one being written last.
 */
package com.torbenix.ejoysdk.vm;

import static com.torbenix.ejoysdk.vm.MiscJobTest.answer;
import static com.torbenix.ejoysdk.vm.MiscJobTest.await;
import static com.torbenix.ejoysdk.vm.MiscJobTest.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's log files, opened, written, flushed, scrolled and listed from the VM. */
@RunWith(RobolectricTestRunner.class)
public class LogJobTest {

    /**
     * False for a missing file instead of an exception, so it can be polled before the file
     * exists.
     */
    private static boolean holds(File f, String text) throws Exception {
        return f.isFile() && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(text);
    }

    /**
     * The lookup is an async call, so this blocks until the VM's answer arrives and reads its file
     * field.
     */
    private static File current() throws Exception {
        return new File(answer(lua("async_call GET_CURRENT_LOG_FILE {}")).getString("file"));
    }

    @Test
    public void logsAreWrittenScrolledAndListed() throws Exception {
        MiscJobTest.start();
        JSONObject open = answer(lua("async_call OPEN_LOG_WITH_CONFIG {}"));
        assertTrue(open.getBoolean("succ"));
        // the storage is made once per process, in the files dir of the first init
        File dir = new File(open.getString("path"));
        assertEquals("ejoysdk_log", dir.getName());
        assertEquals("files", dir.getParentFile().getName());

        // The random suffix makes a match possible only from this run's write, not from older logs
        // left in the same storage.
        String one = "one-" + UUID.randomUUID();
        lua("invoke LOG_PARAMS {\"line\":\"" + one + "\"}");
        lua("sync_call FLUSH_LOG {}");
        File first = current();
        assertEquals(dir, first.getParentFile());
        await(() -> holds(first, one));

        String two = "two-" + UUID.randomUUID();
        lua("sync_call SCROLL_LOG_FILE {}");
        lua("invoke LOG_PARAMS {\"line\":\"" + two + "\"}");
        lua("sync_call FLUSH_LOG {}");
        // current() is read again on every poll, so the check follows whichever file the VM
        // reports after the scroll.
        await(() -> holds(current(), two));
        File second = current();
        assertNotEquals(first, second);
        // Each line appears only in the file that was current when it was logged.
        assertTrue(!holds(second, one) && !holds(first, two));

        JSONArray files = answer(lua("async_call GET_LOG_FILES {}")).getJSONArray("files");
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            paths.add(files.getString(i));
        }
        // oldest first: the file being written is last
        assertTrue(paths.toString(), paths.contains(first.getPath()));
        assertEquals(paths.size() - 1, paths.indexOf(second.getPath()));
    }
}

/*
 * Runs HTTP_GET, HTTP_POST, HTTP_STOP and HTTP_UPDATE_CONFIG through EjoySDK.doString against a
 * local com.sun.net.httpserver server and reads the replies from ShadowEjoySDK.log. An async call
 * returns a cbid; await polls the log for "<- TYPE id" lines, where ASYNC_CALL carries the final
 * reply and HTTP_EVENT the progress of a download. init() fills FILE with seeded random bytes and
 * serves /echo, which mirrors the request in an X-Echo header, and /file, which handles HEAD,
 * Range and a cut query. stop() shuts the server after each test.
 */
package com.torbenix.ejoysdk.vm;

import static com.torbenix.ejoysdk.vm.MiscJobTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.http.AddCAHandler;
import com.torbenix.ejoysdk.http.AsyncHttpClient;
import com.torbenix.ejoysdk.http.HttpClient;
import com.torbenix.ejoysdk.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HTTP_GET, HTTP_POST, downloads with HTTP_STOP and resume, as the VM stand-in calls them. */
@RunWith(RobolectricTestRunner.class)
public class HttpJobTest {

    /**
     * 256 KiB of content, refilled from Random(1) in each init, so its md5 is the same in every
     * test.
     */
    private static final byte[] FILE = new byte[256 * 1024];
    private HttpServer server;
    private String base;
    private File dir;

    @Before
    public void init() throws Exception {
        dir = MiscJobTest.start().getFilesDir();
        new Random(1).nextBytes(FILE);
        // Port 0 lets the system pick a free port; base reads it back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a handler that sleeps does not hold
        // up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        // echoes method, content type and body in a header: the stand-in logs no reply body
        server.createContext("/echo", ex -> {
            // String.valueOf turns a missing header into the text null, as the GET check expects.
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            // Runs of whitespace become one space, so a multipart body fits on one header line.
            String body = new String(ex.getRequestBody().readAllBytes()).replaceAll("\\s+", " ");
            ex.getResponseHeaders().add("X-Echo", ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " " + ct + " [" + body + "]");
            // A length of -1 sends no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.createContext("/file", ex -> {
            // The ETag "e1" is what a resume sends back as param_if_range.
            ex.getResponseHeaders().add("ETag", "\"e1\"");
            if ("HEAD".equals(ex.getRequestMethod())) {
                // HEAD reports the full length without a body.
                ex.getResponseHeaders().add("Content-Length", "" + FILE.length);
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            // The start offset comes from "bytes=N-"; e.g. bytes=1000- gives from 1000 and a
            // Content-Range of bytes 1000-262143/262144.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (range != null) {
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (FILE.length - 1) + "/" + FILE.length);
            }
            // A range gets 206 with the remaining length, a plain GET 200 with the whole file.
            ex.sendResponseHeaders(range == null ? 200 : 206, FILE.length - from);
            // "?cut" hangs up half way through the body
            int end = "cut".equals(ex.getRequestURI().getQuery()) ? (FILE.length + from) / 2 : FILE.length;
            try {
                ex.getResponseBody().write(FILE, from, end - from);
            } catch (IOException stopped) {
                // the client hung up
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs one line as the VM does; gives its result (the cbid of an async call). */
    private static String vm(String line) {
        // idle lets the work posted by doString run before getLastResult is read.
        EjoySDK.getInstance().doString(line);
        idle();
        return EjoySDK.getInstance().getLastResult();
    }

    /** The first message "<- TYPE id {...}" that the VM got and that passes ok, waiting up to 15 s. */
    private static JSONObject await(String type, String id, Predicate<JSONObject> ok) throws Exception {
        String start = "<- " + type + " " + id + " ";
        // Polls every 10 ms, idling each time so replies posted to the main looper reach the log;
        // it iterates a copy since the log may grow while it is read.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            for (String line : new ArrayList<>(ShadowEjoySDK.log)) {
                if (line.startsWith(start) && ok.test(new JSONObject(line.substring(start.length())))) {
                    return new JSONObject(line.substring(start.length()));
                }
            }
        }
        throw new AssertionError("no " + start + " in " + ShadowEjoySDK.log);
    }

    private static JSONObject reply(String id) throws Exception {
        return await("ASYNC_CALL", id, r -> true);
    }

    private String download(File f, String params) {
        // params is spliced in raw, so it must be JSON members; params.file names the file the
        // body is written to.
        return vm("async_call HTTP_GET {\"url\":\"" + base + "/file\",\"params\":{\"file\":\"" + f + "\"," + params + "}}");
    }

    /** Whether this process holds f open. */
    private static boolean open(File f) throws Exception {
        // Compares the real path with the targets of the /proc/self/fd links, so the check needs a
        // /proc file system, as on Linux.
        String path = f.toPath().toRealPath().toString();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(path)) return true;
            } catch (IOException gone) {
                // closed meanwhile
            }
        }
        return false;
    }

    /**
     * Lower-case hex MD5, the form sent as checksum and compared with FileUtil.md5.
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void getAndPost() throws Exception {
        JSONObject get = reply(vm("async_call HTTP_GET {\"url\":\"" + base + "/echo?q=1\",\"params\":{}}"));
        assertEquals(200, get.getInt("status"));
        // The GET carries its query q=1, no Content-Type and an empty body; header names come back
        // lower case.
        assertEquals("GET q=1 null []", get.getJSONObject("headers").getString("x-echo"));
        assertTrue(get.getJSONObject("http_ext_params").has("cost"));

        // the stand-in passes no chunk, so the body is a form of safe_formdata
        JSONObject post = reply(vm("async_call HTTP_POST {\"url\":\"" + base + "/echo\",\"params\":"
                + "{\"safe_formdata\":[{\"type\":\"data\",\"name\":\"a\",\"data\":\"abc\"}]}}"));
        assertEquals(200, post.getInt("status"));
        String echo = post.getJSONObject("headers").getString("x-echo");
        assertTrue(echo, echo.startsWith("POST null multipart/form-data"));
        assertTrue(echo, echo.contains("name=\"a\"") && echo.contains(" abc "));
    }

    @Test
    public void downloadStopAndResume() throws Exception {
        File f = new File(dir, "dl/f.bin");
        String md5 = md5(FILE);
        // slow, so that it can be stopped half way
        String id = download(f, "\"taskId\":\"t1\",\"kps_limit\":64,\"interval_limit\":0.1,\"checksum\":\"" + md5 + "\"");
        await("HTTP_EVENT", id, e -> e.optLong("received") > 0 && e.optLong("total") == FILE.length);
        JSONObject stop = reply(vm("async_call HTTP_STOP {\"taskId\":\"t1\"}"));
        assertTrue(stop.getBoolean("succ"));
        // The stopped download answers status 7011001, and a progress event with received -1
        // follows.
        assertEquals(7011001, reply(id).getInt("status"));
        await("HTTP_EVENT", id, e -> e.optLong("received") == -1);
        long have = f.length();
        // Only part of the file is on disk after the stop.
        assertTrue("have " + have, have > 0 && have < FILE.length);

        // lift the shared speed limit, then resume from what is on disk
        vm("invoke HTTP_UPDATE_CONFIG {\"limit_speed\":-1,\"limit_interval\":1}");
        // The range starts at the length on disk and if-range carries the ETag, so the server
        // sends only the rest.
        String id2 = download(f, "\"taskId\":\"t2\",\"checksum\":\"" + md5 + "\",\"param_if_range\":\"\\\"e1\\\"\","
                + "\"headers\":{\"range\":\"bytes=" + have + "-\"}");
        JSONObject head = await("HTTP_EVENT", id2, e -> "header".equals(e.optString("type")));
        // The header event reports the whole file length, not just the remaining part.
        assertEquals(FILE.length, head.getLong("total"));
        assertEquals(206, reply(id2).getInt("status"));
        await("HTTP_EVENT", id2, e -> e.optLong("received") == FILE.length);
        // The resumed file has the md5 of the full content.
        assertEquals(md5, FileUtil.md5(f));
    }

    @Test
    public void errorPaths() throws Exception {
        // a file whose md5 does not match: 7009001, the file stays
        File f = new File(dir, "dl/bad.bin");
        assertEquals(7009001, reply(download(f, "\"kps_limit\":-1,\"checksum\":\"00000000000000000000000000000000\"")).getInt("status"));
        // The file keeps the full body, so the mismatch does not delete it.
        assertEquals(FILE.length, f.length());

        // nothing listens: a socket error
        int port;
        // Binding port 0 and closing the socket yields a port with no listener.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // A refused connection answers status -1005.
        assertEquals(-1005, reply(vm("async_call HTTP_GET {\"url\":\"http://127.0.0.1:" + port + "/\",\"params\":{}}")).getInt("status"));

        // a failed status over HttpURLConnection is answered once
        String missing = vm("async_call HTTP_GET {\"url\":\"" + base + "/none\",\"params\":{\"use_url_connection\":true}}");
        assertEquals(404, reply(missing).getInt("status"));
        // Waiting 300 ms and idling gives any second answer time to reach the log before the
        // count.
        Thread.sleep(300);
        idle();
        assertEquals(1, ShadowEjoySDK.log.stream().filter(l -> l.startsWith("<- ASYNC_CALL " + missing + " ")).count());

        // a range that does not continue the file: 7011013 alone, and the file is gone
        File part = new File(dir, "dl/part.bin");
        // The file holds 10 bytes while the range asks from 0, so the range and the file disagree.
        Files.write(part.toPath(), new byte[10]);
        String refused = download(part, "\"kps_limit\":-1,\"headers\":{\"range\":\"bytes=0-\"}");
        assertEquals(7011013, reply(refused).getInt("status"));
        Thread.sleep(300);
        idle();
        assertEquals(1, ShadowEjoySDK.log.stream().filter(l -> l.startsWith("<- ASYNC_CALL " + refused + " ")).count());
        assertFalse(part.exists());

        // a stop without a task id
        JSONObject stop = reply(vm("async_call HTTP_STOP {}"));
        assertEquals(false, stop.getBoolean("succ"));
        // Without taskId the stop answers succ false with its own message.
        assertEquals("task id is null", stop.getString("msg"));
    }

    @Test
    public void aCutDownloadClosesItsFile() throws Exception {
        File f = new File(dir, "dl/cut.bin");
        String url = "\"url\":\"" + base + "/file?cut\"";
        // The cut body ends early, so the download answers a negative status, and f must no longer
        // be held open.
        assertTrue(reply(vm("async_call HTTP_GET {" + url + ",\"params\":{\"file\":\"" + f + "\",\"kps_limit\":-1}}")).getInt("status") < 0);
        assertFalse(open(f));
        long have = f.length();
        assertTrue("have " + have, have > 0 && have < FILE.length);
        // the resume is cut too
        assertTrue(reply(vm("async_call HTTP_GET {" + url + ",\"params\":{\"file\":\"" + f + "\",\"kps_limit\":-1,"
                + "\"param_if_range\":\"\\\"e1\\\"\",\"headers\":{\"range\":\"bytes=" + have + "-\"}}}")).getInt("status") < 0);
        // The cut resume still appends bytes to what was on disk.
        assertTrue(f.length() > have);
        assertFalse(open(f));
    }

    @Test
    public void stopReachesAPlainCallWhileTheHttpsClientExists() throws Exception {
        // a CA of the platform makes the https client
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        byte[] ca = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()[0].getEncoded();
        new AsyncHttpClient().addCert("platform", ca, new AddCAHandler() {
            public void onSuccess() { }
            public void onFailure() { }
        });
        // Once a CA is added, an https url gets a different OkHttp client than a plain http one.
        assertTrue(HttpClient.getOkHttpClient("https://127.0.0.1/") != HttpClient.getOkHttpClient(base));
        CountDownLatch arrived = new CountDownLatch(1);
        // /slow signals its arrival and then holds its answer for 3 s, so the stop lands while the
        // request is open.
        server.createContext("/slow", ex -> {
            arrived.countDown();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // answer now
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        String id = vm("async_call HTTP_GET {\"url\":\"" + base + "/slow\",\"params\":{\"taskId\":\"t3\"}}");
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        assertTrue(reply(vm("async_call HTTP_STOP {\"taskId\":\"t3\"}")).getBoolean("succ"));
        // The stopped plain call answers a negative status.
        assertTrue(reply(id).getInt("status") < 0);
    }
}

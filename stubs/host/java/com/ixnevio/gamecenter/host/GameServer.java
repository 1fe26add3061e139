// Stand-in for the game's own server: HTTP and UDP push on 127.0.0.1, on the port of
// the manifest setting GAME_SERVER. It serves what the activity reads (LOGIN_THREE mapping, game-server login,
// server list, product lists, step/device/role reports, notice, update info, hot-update files and package,
// the SDK's pages and assets under /sdk/) from the data file stubs/host/server.json. Each request is recorded in `requests`.
package com.ixnevio.gamecenter.host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServer {
    /** The served data, read afresh at each start; tests may change it. */
    public final JSONObject data;
    /** Path and query of every HTTP request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final String base;
    public final int port;
    private final HttpServer http;
    private final DatagramSocket udp;
    private final Map<String, SocketAddress> pushClients = new ConcurrentHashMap<>();

    /** Starts the server on the port of the app's GAME_SERVER setting. */
    public static GameServer start(Context ctx) throws Exception {
        String url = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("GAME_SERVER");
        return new GameServer(Uri.parse(url).getPort());
    }

    private GameServer(int port) throws Exception {
        this.port = port;
        base = "http://127.0.0.1:" + port;
        data = new JSONObject(new String(Files.readAllBytes(new File("stubs/host/server.json").toPath()), StandardCharsets.UTF_8));
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, port), 0);
        http.createContext("/", this::handle);
        http.start();
        udp = new DatagramSocket(new InetSocketAddress(local, port));
        Thread t = new Thread(this::udpLoop, "game-server-udp");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    /** Pushes text to the push client registered as userid; false if none is. */
    public boolean push(String userid, String text) throws IOException {
        SocketAddress to = pushClients.get(userid);
        if (to == null) {
            return false;
        }
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(b, b.length, to));
        return true;
    }

    // A client registers by sending its userid; it then gets the "push" messages of the data.
    private void udpLoop() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String userid = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                pushClients.put(userid, p.getSocketAddress());
                JSONArray pushes = data.getJSONArray("push");
                for (int i = 0; i < pushes.length(); i++) {
                    push(userid, pushes.getString(i).replace("{uid}", userid));
                }
            } catch (Exception e) {
                if (!udp.isClosed()) {
                    System.out.println("game server udp: " + e);
                }
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestURI().getPath() + (q == null ? "" : "?" + q));
        Uri uri = Uri.parse(ex.getRequestURI().toString());
        byte[] body;
        try {
            body = answer(uri);
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
        } else {
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private byte[] answer(Uri uri) throws Exception {
        List<String> seg = uri.getPathSegments();
        String text;
        switch (seg.get(0)) {
            case "loginthree":
                text = data.getJSONObject("loginthree").toString().replace("{uid}", uri.getQueryParameter("userid"));
                break;
            case "serverlist":
                text = data.getJSONArray("serverlist").toString();
                break;
            case "sdk":
                // /sdk/{page} or /sdk/assets/{id}
                text = seg.get(1).equals("assets") ? data.getJSONObject("assets").getString(seg.get(2)) : data.getJSONObject("pages").getString(seg.get(1));
                break;
            case "dynamic":
                return dynamic(data.getJSONObject("dynamic").getJSONObject(seg.get(1)), seg.get(1), String.join("/", seg.subList(2, seg.size())));
            case "index.php":
                // /index.php/p{platform}/{action}/...
                text = action(seg.get(2), uri);
                break;
            default:
                return null;
        }
        return text.replace("{base}", base).getBytes(StandardCharsets.UTF_8);
    }

    private String action(String action, Uri uri) throws Exception {
        switch (action) {
            case "login": {
                String token = uri.getQueryParameter("token");
                if (token == null || token.isEmpty()) {
                    return "{\"code\":1,\"msg\":\"no token\"}";
                }
                List<String> seg = uri.getPathSegments();
                return new JSONObject(data.getJSONObject("login").toString())
                        .put("sid", seg.get(seg.indexOf("sid") + 1))
                        .put("platformuserid", uri.getQueryParameter("platformuserid")).toString();
            }
            case "goods":
            case "goods_pro":
                return data.getJSONArray(action).toString();
            case "notice":
            case "update":
                return data.getJSONObject(action).toString();
            case "step":
            case "device":
            case "roleinfo":
                return "{\"code\":0}";
            default:
                return null;
        }
    }

    // files.json: [{name, md5}]; zip.json: {name, md5}; {res}.zip: all files packed; else one file.
    private static byte[] dynamic(JSONObject files, String res, String name) throws Exception {
        byte[] zip = zip(files);
        if (name.equals("files.json")) {
            JSONArray list = new JSONArray();
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String f = it.next();
                list.put(new JSONObject().put("name", f).put("md5", md5(files.getString(f).getBytes(StandardCharsets.UTF_8))));
            }
            return list.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (name.equals("zip.json")) {
            return new JSONObject().put("name", res + ".zip").put("md5", md5(zip)).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (name.equals(res + ".zip")) {
            return zip;
        }
        return files.has(name) ? files.getString(name).getBytes(StandardCharsets.UTF_8) : null;
    }

    private static byte[] zip(JSONObject files) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String f = it.next();
                ZipEntry e = new ZipEntry(f);
                e.setTime(0);
                zos.putNextEntry(e);
                zos.write(files.getString(f).getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}

/*
 * Stand-in for the micro-app server (the micro-app config's "url"), which cannot be had here.
 * It runs on this machine (127.0.0.1) and answers from the packages it holds under
 * <dataDir>/packages:
 *   app.json                     the newest app version {version, url, content}
 *   widget/<version>/...          main widget packages (each holds widget/config.json)
 *   applet/<appId>/<version>/...  micro-app packages, optional applet/<appId>/meta.json {updateMode, content}
 * Endpoints (parameters from the query or a form body):
 *   /client/app/verify     version           -> {code:0, data:{version,url,content}} when newer, else code 1
 *   /client/widget/verify  version           -> {code:0, data:<package>} when newer, else code 1
 *   /client/applet/verify  appId or shareIdentifier, version -> the same for that applet; -1 when unknown
 *   /files/<kind>/[<appId>/]<version>.zip     the package, zipped from its folder
 *   /client/splash         -> {code:0, data:[{url,...}]} from splash.json, urls relative to this server
 *   /static/<name>         a file of packages/static
 * A package answer carries appletId, version, downloadUrl, size, md5 and a SHA256withRSA
 * signature (Base64) made with <dataDir>/private_key.txt, whose public half the app ships.
 * Start: mvn -q compile exec:java -Dexec.mainClass=microappserver.MicroAppServer [-Dexec.args="port dataDir"]
 * (defaults 8089 and stubs/microappserver).
 */
package microappserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class MicroAppServer {
    private final HttpServer server;
    private final File packages;
    private final PrivateKey privateKey;
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/microappserver");
        start(port, dataDir);
        System.out.println("micro-app server on http://127.0.0.1:" + port + " serving " + dataDir);
    }

    public static MicroAppServer start(int port, File dataDir) throws IOException, GeneralSecurityException {
        return new MicroAppServer(port, dataDir);
    }

    private MicroAppServer(int port, File dataDir) throws IOException, GeneralSecurityException {
        packages = new File(dataDir, "packages");
        byte[] key = Base64.getDecoder().decode(read(new File(dataDir, "private_key.txt")).trim());
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/") && path.endsWith(".zip")) {
                byte[] zip = zip(path.substring("/files/".length(), path.length() - ".zip".length()));
                send(exchange, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
                return;
            }
            if (path.startsWith("/static/") && !path.contains("..")) {
                File file = new File(new File(packages, "static"), path.substring("/static/".length()));
                send(exchange, file.isFile() ? 200 : 404, "application/octet-stream", file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            Map<String, String> params = params(exchange);
            JSONObject answer;
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            switch (path) {
                case "/client/app/verify":
                    answer = appVerify(params);
                    break;
                case "/client/splash":
                    com.alibaba.fastjson.JSONArray splashes = JSON.parseArray(read(new File(packages, "splash.json")));
                    for (int i = 0; i < splashes.size(); i++) {
                        splashes.getJSONObject(i).put("url", base + splashes.getJSONObject(i).getString("url"));
                    }
                    answer = new JSONObject().fluentPut("code", 0).fluentPut("data", splashes);
                    break;
                case "/client/widget/verify":
                    answer = packageVerify(base, "widget", null, new File(packages, "widget"), params.get("version"));
                    break;
                case "/client/applet/verify":
                    String appId = params.get("appId");
                    if (appId == null || appId.isEmpty()) {
                        appId = params.get("shareIdentifier");
                    }
                    File dir = new File(new File(packages, "applet"), String.valueOf(appId));
                    answer = appId == null || !dir.isDirectory()
                            ? new JSONObject().fluentPut("code", -1).fluentPut("msg", "应用不存在")
                            : packageVerify(base, "applet", appId, dir, params.get("version"));
                    break;
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
            }
            send(exchange, 200, "application/json;charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject appVerify(Map<String, String> params) throws IOException {
        JSONObject app = JSON.parseObject(read(new File(packages, "app.json")));
        String latest = app.getString("version");
        if (compare(latest, params.get("version")) > 0) {
            return new JSONObject().fluentPut("code", 0).fluentPut("msg", "发现新版本").fluentPut("data", app);
        }
        return new JSONObject().fluentPut("code", 1).fluentPut("msg", "已是最新版本").fluentPut("data", new JSONObject().fluentPut("version", latest));
    }

    private JSONObject packageVerify(String base, String kind, String appId, File dir, String installed)
            throws IOException, GeneralSecurityException {
        long newest = -1;
        File[] versions = dir.listFiles();
        if (versions != null) {
            for (File version : versions) {
                if (version.isDirectory() && version.getName().matches("\\d+")) {
                    newest = Math.max(newest, Long.parseLong(version.getName()));
                }
            }
        }
        if (newest < 0) {
            return new JSONObject().fluentPut("code", -1).fluentPut("msg", "没有可用的资源包");
        }
        long current = installed == null || installed.isEmpty() ? 0 : Long.parseLong(installed);
        if (newest <= current) {
            return new JSONObject().fluentPut("code", 1).fluentPut("msg", "已是最新版本")
                    .fluentPut("data", new JSONObject().fluentPut("version", String.valueOf(current)));
        }
        String name = (appId == null ? kind : kind + "/" + appId) + "/" + newest;
        byte[] zip = zip(name);
        File metaFile = new File(dir, "meta.json");
        JSONObject meta = metaFile.isFile() ? JSON.parseObject(read(metaFile)) : new JSONObject();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(zip);
        JSONObject data = new JSONObject()
                .fluentPut("appletId", appId == null ? "" : appId)
                .fluentPut("version", String.valueOf(newest))
                .fluentPut("downloadUrl", base + "/files/" + name + ".zip")
                .fluentPut("size", zip.length)
                .fluentPut("md5", hex(MessageDigest.getInstance("MD5").digest(zip)))
                .fluentPut("sign", Base64.getEncoder().encodeToString(signature.sign()))
                .fluentPut("updateMode", meta.containsKey("updateMode") ? meta.getIntValue("updateMode") : 1)
                .fluentPut("loadType", 1)
                .fluentPut("content", meta.containsKey("content") ? meta.getString("content") : "新版本 " + newest);
        return new JSONObject().fluentPut("code", 0).fluentPut("msg", "发现新版本").fluentPut("data", data);
    }

    /**
     * The zip of packages/<name>, made once and kept; null when there is no such folder.
     */
    private byte[] zip(String name) throws IOException {
        File dir = new File(packages, name);
        if (name.contains("..") || !dir.isDirectory()) {
            return null;
        }
        byte[] cached = zips.get(name);
        if (cached == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                addToZip(out, dir, "");
            }
            cached = bytes.toByteArray();
            zips.put(name, cached);
        }
        return cached;
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                addToZip(out, child, prefix + child.getName() + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + child.getName());
                entry.setTime(0);
                out.putNextEntry(entry);
                out.write(Files.readAllBytes(child.toPath()));
                out.closeEntry();
            }
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            parse(body.toString("UTF-8"), params);
        }
        return params;
    }

    private static void parse(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /**
     * Compares dotted versions part by part as numbers; a missing version is the oldest.
     */
    static int compare(String a, String b) {
        if (b == null || b.isEmpty()) {
            return 1;
        }
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

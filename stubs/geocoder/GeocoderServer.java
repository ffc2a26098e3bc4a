/*
 * Stand-in for the reverse-geocoding host that md.getAddress asks over HTTPS (its address is
 * written in JSBridge; that host cannot be had here). It answers /geocoder/v2/?location=lat,lon
 * with the nearest of the places in its small table, in the fields the bridge reads; a location it
 * cannot read (NaN or out of range) gets a non-zero status and no address. The app reaches it
 * through the JVM's proxy setting, not through an edited address: the stand-in is the HTTPS proxy
 * (CONNECT), and it answers inside the tunnel itself, with a certificate for the asked host from
 * its own keystore (made once with the JDK's keytool), which the app's JVM is told to trust:
 *   mvn -q compile exec:java -Dexec.mainClass=geocoder.GeocoderServer [-Dexec.args=PORT]   (default 8090)
 * and the app's JVM run with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8090
 * -Djavax.net.ssl.trustStore=<the keystore it prints> -Djavax.net.ssl.trustStorePassword=changeit.
 */
package geocoder;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class GeocoderServer {
    /** The host that JSBridge names, for which the stand-in's certificate is made. */
    private static final String HOST = "api.map.baidu.com";
    private static final char[] PASSWORD = "changeit".toCharArray();
    public static final File KEYSTORE = new File(System.getProperty("java.io.tmpdir"), "geocoder-standin.p12");

    /** lat, lon, province, city, district, street, number */
    private static final String[][] PLACES = {
            {"39.9087", "116.3975", "北京市", "北京市", "东城区", "东长安街", "1号"},
            {"31.2304", "121.4737", "上海市", "上海市", "黄浦区", "人民大道", "200号"},
            {"23.1291", "113.2644", "广东省", "广州市", "越秀区", "府前路", "1号"},
            {"22.5431", "114.0579", "广东省", "深圳市", "福田区", "福中三路", "2号"},
            {"30.2741", "120.1551", "浙江省", "杭州市", "上城区", "解放东路", "18号"},
    };

    private final ServerSocket server;
    private final SSLContext tls;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("geocoder stand-in: HTTPS proxy on 127.0.0.1:" + port + ", keystore " + KEYSTORE);
    }

    public static GeocoderServer start(int port) throws Exception {
        return new GeocoderServer(port);
    }

    private GeocoderServer(int port) throws Exception {
        KeyStore keys = keystore();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::accept, "geocoder");
        accept.setDaemon(true);
        accept.start();
    }

    /** The keystore with the certificate for HOST, made with keytool when it is not there yet. */
    private static synchronized KeyStore keystore() throws Exception {
        if (!KEYSTORE.isFile()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "geocoder", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST, "-storetype", "PKCS12",
                    "-keystore", KEYSTORE.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    /** Sockets that trust the stand-in's certificate, for a client in this JVM. */
    public SSLSocketFactory trustingSocketFactory() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keystore());
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        return client.getSocketFactory();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** CONNECT host:443, then one HTTPS request answered inside the tunnel. */
    private void serve(Socket client) {
        try (Socket plain = client) {
            String[] connect = head(plain.getInputStream()).split(" ");
            if (!"CONNECT".equals(connect[0])) {
                plain.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            plain.getOutputStream().flush();
            SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(plain, connect[1].split(":")[0], plain.getPort(), false);
            tunnel.setUseClientMode(false);
            String target = head(tunnel.getInputStream()).split(" ")[1];
            byte[] body = target.startsWith("/geocoder/v2/") ? answer(target).getBytes(StandardCharsets.UTF_8) : new byte[0];
            OutputStream out = tunnel.getOutputStream();
            out.write(((body.length > 0 ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: application/json;charset=utf-8\r\n"
                    + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    /** A request's or CONNECT's head, up to its blank line. */
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            head.append((char) b);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        return head.toString();
    }

    private static String answer(String target) throws IOException {
        JSONObject answer = new JSONObject();
        String location = null;
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("location=")) {
                    location = URLDecoder.decode(pair.substring("location=".length()), "UTF-8");
                }
            }
        }
        try {
            String[] latLon = location.split(",");
            double lat = Double.parseDouble(latLon[0]);
            double lon = Double.parseDouble(latLon[1]);
            if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
                throw new NumberFormatException(location);
            }
            String[] nearest = PLACES[0];
            for (String[] place : PLACES) {
                if (distance(place, lat, lon) < distance(nearest, lat, lon)) {
                    nearest = place;
                }
            }
            JSONObject component = new JSONObject();
            component.put("country", "中国");
            component.put("province", nearest[2]);
            component.put("city", nearest[3]);
            component.put("district", nearest[4]);
            component.put("street", nearest[5]);
            component.put("street_number", nearest[6]);
            JSONObject result = new JSONObject();
            result.put("formatted_address", nearest[2] + (nearest[2].equals(nearest[3]) ? "" : nearest[3]) + nearest[4] + nearest[5] + nearest[6]);
            result.put("addressComponent", component);
            answer.put("status", 0);
            answer.put("result", result);
        } catch (RuntimeException e) {
            answer.put("status", 2);
            answer.put("message", "location 参数错误");
        }
        return answer.toJSONString();
    }

    private static double distance(String[] place, double lat, double lon) {
        double dLat = Double.parseDouble(place[0]) - lat;
        double dLon = Double.parseDouble(place[1]) - lon;
        return dLat * dLat + dLon * dLon;
    }
}

/*
 * Stand-in for the reverse-geocoding host that md.getAddress asks (its address is written in
 * JSBridge; that host cannot be had here). It answers /geocoder/v2/?location=lat,lon with the
 * nearest of the places in its small table, in the fields the bridge reads; a location it cannot
 * read (NaN or out of range) gets a non-zero status and no address. The app reaches it
 * through the JVM's proxy setting, not through an edited address:
 *   mvn -q compile exec:java -Dexec.mainClass=geocoder.GeocoderServer [-Dexec.args=PORT]   (default 8090)
 * and the app's JVM run with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8090.
 */
package geocoder;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class GeocoderServer {
    /** lat, lon, province, city, district, street, number */
    private static final String[][] PLACES = {
            {"39.9087", "116.3975", "北京市", "北京市", "东城区", "东长安街", "1号"},
            {"31.2304", "121.4737", "上海市", "上海市", "黄浦区", "人民大道", "200号"},
            {"23.1291", "113.2644", "广东省", "广州市", "越秀区", "府前路", "1号"},
            {"22.5431", "114.0579", "广东省", "深圳市", "福田区", "福中三路", "2号"},
            {"30.2741", "120.1551", "浙江省", "杭州市", "上城区", "解放东路", "18号"},
    };

    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("geocoder stand-in on 127.0.0.1:" + port);
    }

    public static GeocoderServer start(int port) throws IOException {
        return new GeocoderServer(port);
    }

    private GeocoderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/geocoder/v2/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        String location = null;
        String query = exchange.getRequestURI().getRawQuery();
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
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static double distance(String[] place, double lat, double lon) {
        double dLat = Double.parseDouble(place[0]) - lat;
        double dLon = Double.parseDouble(place[1]) - lon;
        return dLat * dLat + dLon * dLon;
    }
}

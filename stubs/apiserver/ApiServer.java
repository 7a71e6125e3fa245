// Stand-in for the app's API server (telemetry, OpenBTS checks, updates, votes), kept in memory on
// the JDK's HttpServer at 127.0.0.1.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiServer {
    static final String STORE_URL = "https://play.google.com/store/apps/details?id=kz.brivalin.antispy";
    static final double AREA_RADIUS_KM = 5;

    private final HttpServer server;
    private final String version;
    private final List<Map<String, String>> records = new ArrayList<>();
    private final Set<String> voters = new HashSet<>();

    private ApiServer(HttpServer server, String version) {
        this.server = server;
        this.version = version;
    }

    public static ApiServer start(int port, String version) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ApiServer api = new ApiServer(http, version);
        http.createContext("/", api::handle);
        http.start();
        return api;
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A copy of the telemetry records received so far. */
    public synchronized List<Map<String, String>> records() {
        return new ArrayList<>(records);
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "1.0");
        System.out.println(api.address());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, String> form = parseForm(readBody(ex.getRequestBody()));
            switch (ex.getRequestURI().getPath()) {
                case "/telemetry":
                    for (String rec : indexed(form)) records.add(parseRecord(rec));
                    body = "OK";
                    break;
                case "/check_openbts":
                    StringBuilder json = new StringBuilder("[");
                    for (String tower : indexed(form)) {
                        if (!reported(stationKey(parseRecord(tower)))) continue;
                        if (json.length() > 1) json.append(',');
                        json.append('"').append(tower.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                    }
                    body = json.append(']').toString();
                    break;
                case "/check_area_bts":
                    double lat = Double.parseDouble(form.get("lat")), lng = Double.parseDouble(form.get("lng"));
                    Set<String> fake = new HashSet<>();
                    for (Map<String, String> r : records)
                        if ("3".equals(r.get("status")) && r.containsKey("lat") && r.containsKey("lng")
                                && distanceKm(lat, lng, Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lng"))) <= AREA_RADIUS_KM)
                            fake.add(stationKey(r));
                    body = "{\"count\": " + fake.size() + "}";
                    break;
                case "/updates":
                    body = version + ";" + STORE_URL;
                    break;
                case "/is_vote":
                    body = voters.contains(query.get("user")) ? "TRUE" : "FALSE";
                    break;
                case "/do_vote":
                    voters.add(query.get("user"));
                    body = "OK";
                    break;
                default:
                    code = 404;
                    body = "Not found";
            }
        } catch (RuntimeException e) {
            code = 400;
            body = "Bad request: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Whether a stored record reported this station with status 2 or 3.
    private boolean reported(String key) {
        for (Map<String, String> r : records)
            if (("2".equals(r.get("status")) || "3".equals(r.get("status"))) && key.equals(stationKey(r))) return true;
        return false;
    }

    private static String stationKey(Map<String, String> r) {
        return r.get("cid") + "/" + r.get("lac") + "/" + r.get("mcc_mnc");
    }

    // Form fields "0", "1", ... in order, up to the first missing index.
    private static List<String> indexed(Map<String, String> form) {
        List<String> values = new ArrayList<>();
        for (int i = 0; form.containsKey(String.valueOf(i)); i++) values.add(form.get(String.valueOf(i)));
        return values;
    }

    // "key:value|key:value|..." into a map; values are trimmed.
    private static Map<String, String> parseRecord(String rec) {
        Map<String, String> map = new HashMap<>();
        for (String pair : rec.split("\\|")) {
            int colon = pair.indexOf(':');
            if (colon > 0) map.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
        }
        return map;
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    // Haversine distance on a 6371 km sphere.
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }
}

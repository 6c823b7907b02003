/*
 * Stand-in for the app's outside servers (none can be reached from here): starts on loopback one
 * HTTP server for the JSON-RPC API (Api), the Directions v4 routes, reverse geocoding, static-map
 * images and photo files, plus the TCP tracking server (Tracking).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Where each app setting should point (the launcher sets them before the app starts):
 * <ul>
 * <li>RoadClient.PROTOCOL "http://", DOMAIN and DOMAIN_DEBUG apiDomain() = "127.0.0.1:&lt;httpPort&gt;/app_dev.php/api/"</li>
 * <li>TcpClient.SERVER_IP "127.0.0.1", SERVER_PORT trackerPort()</li>
 * <li>MapRouteDirectionsHelper's base URL: base() (the library appends /v4/directions/...)</li>
 * <li>NetworkUtils' geocoding and static-map base URLs: base() (serves /maps/api/geocode/json?latlng=lat,lng
 * and /maps/api/staticmap?...)</li>
 * <li>OrderImageGalleryViewerPageFragment.urlOriginalMask: photoOriginBase()</li>
 * <li>demo-chat photos and the chat avatar: base() + "/photos/&lt;name&gt;" (seed.json's files; an unknown name gives 404)</li>
 * </ul>
 */
public class Servers {
    /** Folder of seed.json and gazetteer.json, relative to the project root. */
    public static String DATA = "stubs/server/data/";
    public static final String API_PATH = "/app_dev.php/api/";
    /** The seed driver's account (stubs/server/data/seed.json). */
    public static final String EMAIL = "driver@road.test", PASSWORD = "secret", DEVICE_ID = "356938035643809";

    public final Api api;
    public final Tracking tracking;
    /** Paths of the photo files served, in order (read back by tests). */
    public final List<String> photoPaths = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONArray places;
    private final String base;

    public static Servers start() throws Exception {
        return new Servers();
    }

    private Servers() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        String thumb = base + "/photos/thumb/";
        thumb += "p".repeat(90 - thumb.length()) + "/";
        api = new Api(DATA + "seed.json", thumb, photoOriginBase());
        places = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA + "gazetteer.json")), StandardCharsets.UTF_8)).getJSONArray("places");
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        Thread starter = new Thread(http::start); // a daemon starter makes the dispatcher a daemon: no hang at exit
        starter.setDaemon(true);
        starter.start();
        starter.join();
        tracking = new Tracking();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int trackerPort() {
        return tracking.getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;", no trailing slash. */
    public String base() {
        return base;
    }

    /** RoadClient.DOMAIN here (host:port/path, no protocol); the SDK posts to "http://" + this. */
    public String apiDomain() {
        return "127.0.0.1:" + httpPort() + API_PATH;
    }

    public String apiDomainDebug() {
        return apiDomain();
    }

    /** Originals of the photos are served at photoOriginBase() + file name. */
    public String photoOriginBase() {
        return base + "/photos/origin/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        tracking.stop();
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        if (path.startsWith("/v4/directions/")) {
            // Only the last path segment is read, so the profile segment before it and every query
            // option are ignored, and a straight-line route is returned where the public
            // Directions v4 service would follow roads.
            json(ex, directions(path.substring(path.lastIndexOf('/') + 1).replace(".json", "")));
        } else if (path.startsWith("/maps/api/geocode/")) {
            json(ex, geocode(q.getOrDefault("latlng", "")));
        } else if (path.startsWith("/maps/api/staticmap")) {
            String[] size = q.getOrDefault("size", "256x256").split("x");
            int w = size.length == 2 ? Math.max(1, Math.min(640, Integer.parseInt(size[0]))) : 256;
            int h = size.length == 2 ? Math.max(1, Math.min(640, Integer.parseInt(size[1]))) : 256;
            // Every parameter except size is ignored, so centre, zoom and markers have no effect:
            // the picture is always one flat colour, unlike the public Static Maps service, which
            // draws the requested map.
            send(ex, 200, "image/png", png(w, h, 0xe8e4d8));
        } else if (path.startsWith("/photos/")) {
            photoPaths.add(path);
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] b = api.file(name);
            if (b == null) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "image/png", b);
            }
        } else if (ex.getRequestMethod().equals("POST")) {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            json(ex, api.call(req));
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A route straight through the "lon,lat;lon,lat…" waypoints, in the Directions v4 JSON. */
    private JSONObject directions(String waypoints) throws Exception {
        String[] pts = waypoints.split(";");
        if (pts.length < 2) return new JSONObject().put("message", "At least two waypoints are required").put("routes", new JSONArray());
        double[][] c = new double[pts.length][];
        for (int i = 0; i < pts.length; i++) {
            String[] lonLat = pts[i].split(",");
            c[i] = new double[]{Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1])};
        }
        JSONArray mid = new JSONArray(), steps = new JSONArray();
        StringBuilder line = new StringBuilder();
        double total = 0;
        for (int i = 0; i < c.length; i++) {
            encode(line, Math.round(c[i][1] * 1e6) - (i > 0 ? Math.round(c[i - 1][1] * 1e6) : 0));
            encode(line, Math.round(c[i][0] * 1e6) - (i > 0 ? Math.round(c[i - 1][0] * 1e6) : 0));
            if (i > 0 && i < c.length - 1) mid.put(point(c[i]));
            double leg = i < c.length - 1 ? distance(c[i][1], c[i][0], c[i + 1][1], c[i + 1][0]) : 0;
            total += leg;
            // Durations assume a fixed 13.9 m/s, so a 1390 m leg gives 100 s. Every instruction is
            // "Drive on" and every wayName is empty, where the public service gives per-road
            // steps.
            steps.put(new JSONObject().put("distance", Math.round(leg)).put("duration", Math.round(leg / 13.9)).put("wayName", "")
                    .put("maneuver", new JSONObject().put("type", i == 0 ? "depart" : i == c.length - 1 ? "arrive" : "waypoint")
                            .put("location", point(c[i]).getJSONObject("geometry")).put("instruction", "Drive on").put("mode", "driving")));
        }
        JSONObject route = new JSONObject().put("distance", Math.round(total)).put("duration", Math.round(total / 13.9))
                .put("summary", "Straight route through " + pts.length + " points").put("geometry", line.toString()).put("steps", steps);
        return new JSONObject().put("origin", point(c[0])).put("destination", point(c[pts.length - 1]))
                .put("waypoints", mid).put("routes", new JSONArray().put(route));
    }

    private static JSONObject point(double[] lonLat) throws Exception {
        return new JSONObject().put("type", "Feature").put("properties", new JSONObject().put("name", ""))
                .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(lonLat[0]).put(lonLat[1])));
    }

    /** One value of an encoded polyline (the caller scales to precision 6). */
    private static void encode(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
        sb.append((char) (v + 63));
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    /** The nearest gazetteer place within 25 km, in the Google Geocoding JSON shape; none further away. */
    private JSONObject geocode(String latlng) throws Exception {
        String[] ll = latlng.split(",");
        if (ll.length != 2) return new JSONObject().put("results", new JSONArray()).put("status", "INVALID_REQUEST");
        double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
        JSONObject best = null;
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (best == null || distance(lat, lng, p.getDouble("lat"), p.getDouble("lng")) < distance(lat, lng, best.getDouble("lat"), best.getDouble("lng")))
                best = p;
        }
        if (best == null || distance(lat, lng, best.getDouble("lat"), best.getDouble("lng")) > 25000)
            return new JSONObject().put("results", new JSONArray()).put("status", "ZERO_RESULTS");
        // Each result carries only formatted_address and geometry.location, without the
        // address_components, types and place_id that the public Geocoding service returns.
        JSONObject result = new JSONObject().put("formatted_address", best.getString("address")).put("geometry",
                new JSONObject().put("location", new JSONObject().put("lat", best.getDouble("lat")).put("lng", best.getDouble("lng"))));
        return new JSONObject().put("results", new JSONArray().put(result)).put("status", "OK");
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            new DataOutputStream(ihdr).write(new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                    (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}

/*
 * Stand-in for the app's JSON-RPC API server (its back end cannot be reached here): an in-memory
 * store seeded from stubs/server/data/seed.json that answers every action/method RoadSdk sends,
 * with state changes for real (sessions, accounts, settings, order statuses, photos, offers).
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Envelope in: {"id","jsonrpc","action","method","params":{...},"token"}. Out: {"jsonrpc","id","result"}
 * or {"jsonrpc","id","error":{"code","message"}}, always HTTP 200. Error codes (as the app's
 * error_328xx strings read them): 32800 no session (unknown or missing token; the app logs out),
 * 32803 wrong e-mail or password, 32804 invalid or missing data, 32807 e-mail taken, 32809 order
 * not found, 32810 status change refused, 32812 company not found, -32601 unknown method.
 */
public class Api {
    public static final int NO_SESSION = 32800, BAD_LOGIN = 32803, BAD_REQUEST = 32804, EMAIL_TAKEN = 32807,
            BAD_REGISTRATION = 32804, NO_ORDER = 32809, STATUS_REFUSED = 32810, NO_COMPANY = 32812;

    private final JSONObject seed;
    private final List<Map<String, String>> users = new ArrayList<>();
    private final Map<String, Set<String>> trusted = new HashMap<>(), offers = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>(), photos = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String thumbBase, originBase;
    private int nextId = 500;

    /** thumbBase must be exactly 91 characters (the viewer cuts the file name at index 91). */
    Api(String seedFile, String thumbBase, String originBase) throws Exception {
        this.thumbBase = thumbBase;
        this.originBase = originBase;
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject u = us.getJSONObject(i);
            Map<String, String> m = new LinkedHashMap<>();
            for (Iterator<String> it = u.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!(u.get(k) instanceof JSONArray)) m.put(k, u.getString(k));
            }
            users.add(m);
            trusted.put(m.get("id"), strings(u.optJSONArray("trusted")));
            offers.put(m.get("id"), strings(u.optJSONArray("offers")));
        }
        JSONArray os = seed.getJSONArray("orders");
        for (int i = 0; i < os.length(); i++) {
            JSONObject o = new JSONObject(os.getJSONObject(i).toString());
            String[][] points = {{"shipment", "shipmentContact", "shipmentDatetime", "shp"},
                    {"destination", "destinationContact", "destinationDatetime", "dst"}};
            for (String[] p : points) {
                JSONObject pt = (JSONObject) o.remove(p[0]);
                String[] g = geo(2, (String) pt.remove("city"));
                o.put(p[3] + "Country", idName(g[0], g[1])).put(p[3] + "Region", idName(g[2], g[3]))
                        .put(p[3] + "City", idName(g[4], g[5]));
                o.put(p[2], new JSONObject().put("date", pt.remove("date")).put("timezone", "UTC").put("timezone_type", "3"));
                o.put(p[1], pt);
            }
            setStatus(o, o.getInt("status"));
            orders.put(o.getString("id"), o);
            JSONArray ph = (JSONArray) o.remove("photos");
            for (int j = 0; ph != null && j < ph.length(); j++) {
                JSONObject f = ph.getJSONObject(j);
                addPhoto(o.getString("id"), f.getString("cat"), f.getString("name"), f.getString("desc"), "png",
                        Servers.png(320, 240, Integer.parseInt(f.getString("color"), 16)));
            }
        }
        JSONArray fs = seed.getJSONArray("files");
        for (int i = 0; i < fs.length(); i++) {
            JSONObject f = fs.getJSONObject(i);
            files.put(f.getString("file"), Servers.png(320, 240, Integer.parseInt(f.getString("color"), 16)));
        }
    }

    /** Answers one request envelope. */
    public synchronized JSONObject call(JSONObject req) throws Exception {
        // Takes one request object and always builds a reply, even when the request has no id,
        // unlike JSON-RPC 2.0, which also accepts a batch array and sends no reply to a
        // notification.
        JSONObject resp = new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"));
        try {
            return resp.put("result", dispatch(req));
        } catch (Fail f) {
            return resp.put("error", new JSONObject().put("code", f.code).put("message", f.getMessage()));
        }
    }

    private Object dispatch(JSONObject req) throws Exception {
        String m = req.optString("action") + "/" + req.optString("method");
        JSONObject p = req.optJSONObject("params") != null ? req.getJSONObject("params") : new JSONObject();
        if (m.equals("Auth/getAuth")) {
            Map<String, String> u = byEmail(p.optString("useremail"));
            if (u == null || !u.get("password").equals(p.optString("userpass"))) throw new Fail(BAD_LOGIN, "Wrong e-mail or password");
            String token = hex(randomBytes());
            tokens.put(token, u.get("id"));
            return new JSONObject().put("token", token);
        }
        if (m.equals("Auth/createUser")) {
            String email = p.optString("useremail").trim();
            if (email.isEmpty() || p.optString("userpass").isEmpty()) throw new Fail(BAD_REGISTRATION, "E-mail and password are required");
            if (byEmail(email) != null) throw new Fail(EMAIL_TAKEN, "E-mail is already registered");
            Map<String, String> u = new LinkedHashMap<>();
            u.put("id", String.valueOf(nextId++));
            u.put("useremail", email);
            u.put("password", p.optString("userpass"));
            for (String k : new String[]{"firstname", "lastname", "phone", "locale"}) u.put(k, p.optString(k));
            u.put("username", email);
            users.add(u);
            trusted.put(u.get("id"), new LinkedHashSet<String>());
            offers.put(u.get("id"), new LinkedHashSet<String>());
            return new JSONObject().put("createUser", true);
        }
        Map<String, String> u = session(req.optString("token"));
        String uid = u.get("id");
        switch (m) {
            case "Auth/getPing":
                return new JSONObject().put("getPing", true);
            case "Auth/getLogout":
                tokens.remove(req.optString("token"));
                tokens.remove(p.optString("token"));
                return new JSONObject().put("getLogout", true);
            case "Auth/getUserSettings": {
                JSONObject r = new JSONObject();
                for (String k : new String[]{"username", "firstname", "lastname", "useremail", "phone"}) r.put(k, u.get(k));
                if (u.get("locale") != null) r.put("locale", idName(u.get("locale"), seed.getJSONObject("locales").optString(u.get("locale"), u.get("locale"))));
                if (u.get("timezone") != null) r.put("timezone", idName(u.get("timezone"), seed.getJSONObject("timezones").optString(u.get("timezone"), u.get("timezone"))));
                String[] keys = {"countryid", "regionid", "cityid"};
                for (int level = 0; level < 3; level++) {
                    String[] g = geo(level, u.get(keys[level]));
                    if (g != null) r.put(keys[level], idName(g[2 * level], g[2 * level + 1]));
                }
                return r;
            }
            case "Auth/setUserSettings": {
                JSONObject props = p.optJSONObject("properties") != null ? p.getJSONObject("properties") : new JSONObject();
                Map<String, String> other = byEmail(props.optString("useremail"));
                if (other != null && other != u) throw new Fail(EMAIL_TAKEN, "E-mail is already registered");
                for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                    String k = it.next();
                    u.put(k, props.getString(k));
                }
                return new JSONObject().put("setUserSettings", true);
            }
            case "Helper/getSysLocaleList":
                return seed.getJSONObject("locales");
            case "Helper/getSysTimezoneList":
                return seed.getJSONObject("timezones");
            case "Helper/getSysCountriesList":
                return names(seed.getJSONObject("countries"));
            case "Helper/getSysRegionsList":
                return names(child(seed.getJSONObject("countries"), p.optString("countryid")).getJSONObject("regions"));
            case "Helper/getSysCitiesList": {
                String[] g = geo(1, p.optString("regionid"));
                if (g == null) throw new Fail(BAD_REQUEST, "Unknown region");
                JSONObject region = seed.getJSONObject("countries").getJSONObject(g[0]).getJSONObject("regions").getJSONObject(g[2]);
                return region.getJSONObject("cities");
            }
            case "Helper/getFileCategories":
                return seed.getJSONArray("categories");
            case "Order/getOrdersByStatus": {
                JSONArray st = p.optJSONArray("status");
                Set<Integer> wanted = new LinkedHashSet<>();
                for (int i = 0; st != null && i < st.length(); i++) wanted.add(st.getInt(i));
                JSONArray r = new JSONArray();
                for (JSONObject o : sorted(uid)) if (wanted.isEmpty() || wanted.contains(status(o))) r.put(o);
                return r;
            }
            case "Order/setStatus": {
                JSONObject o = ownOrder(uid, p.optString("orderid"));
                JSONObject current = null;
                for (JSONObject c : sorted(uid)) if (current == null && status(c) < 16) current = c;
                int cur = status(o), next = cur == 10 ? 12 : cur + 1;
                if (o != current || !String.valueOf(cur).equals(p.optString("curstatusid"))
                        || !String.valueOf(next).equals(p.optString("nextstatusid")))
                    throw new Fail(STATUS_REFUSED, "Status change not allowed");
                setStatus(o, next);
                return new JSONObject().put("setStatus", true).put("message", o.getJSONObject("status").getString("name"));
            }
            case "Order/uploadFile": {
                ownOrder(uid, p.optString("orderid"));
                byte[] bytes = unhex(p.optString("file"));
                if (bytes.length == 0) throw new Fail(BAD_REQUEST, "Empty file");
                String ext = p.optString("mimetype").replaceAll(".*/", "").toLowerCase();
                String id = addPhoto(p.optString("orderid"), p.optString("catid"), p.optString("name"), p.optString("desc"),
                        ext.matches("[a-z0-9]{2,5}") ? ext : "png", bytes);
                return new JSONObject().put("uploadFile", true).put("fileid", id);
            }
            case "Order/setFileAttributes": {
                JSONObject f = photos.get(p.optString("fileid"));
                if (f == null) throw new Fail(BAD_REQUEST, "Unknown file");
                ownOrder(uid, f.getString("orderid"));
                JSONObject props = p.optJSONObject("properties") != null ? p.getJSONObject("properties") : new JSONObject();
                for (String k : new String[]{"catid", "name", "desc"}) if (props.has(k)) f.put(k, props.getString(k));
                return new JSONObject().put("setFileAttributes", true);
            }
            case "Order/getFilesPreview": {
                ownOrder(uid, p.optString("orderid"));
                JSONArray r = new JSONArray();
                for (JSONObject f : photos.values()) {
                    if (!f.getString("orderid").equals(p.optString("orderid"))) continue;
                    JSONObject cat = null;
                    JSONArray cats = seed.getJSONArray("categories");
                    for (int i = 0; i < cats.length(); i++) if (cats.getJSONObject(i).getString("id").equals(f.getString("catid"))) cat = cats.getJSONObject(i);
                    r.put(new JSONObject().put("fileid", f.getString("fileid")).put("file", thumbBase + f.getString("file"))
                            .put("fileorigin", originBase + f.getString("file")).put("name", f.getString("name"))
                            .put("desc", f.getString("desc")).put("categories", cat));
                }
                return r;
            }
            case "Company/getCompanyListAll":
                return companies(null);
            case "Driver/getCompanyListTrusted":
                return companies(trusted.get(uid));
            case "Driver/getCompanyListOfferTo":
                return companies(offers.get(uid));
            case "Driver/createOfferToCompany": {
                String cid = company(p.optString("companyid")).getString("id");
                return new JSONObject().put("createOfferToCompany", !trusted.get(uid).contains(cid) && offers.get(uid).add(cid));
            }
            case "Driver/removeOfferToCompany":
                return new JSONObject().put("removeOfferToCompany", offers.get(uid).remove(company(p.optString("companyid")).getString("id")));
            case "Driver/imeiVerification":
                return new JSONObject().put("imeiVerification", p.optString("imei").equals(u.get("deviceid")));
            default:
                throw new Fail(-32601, "Method not found: " + m);
        }
    }

    // ---- read-back accessors for tests ----

    public synchronized int orderStatus(String id) throws Exception {
        return status(orders.get(id));
    }

    /** Photo records {fileid, orderid, file (file name), catid, name, desc} of an order. */
    public synchronized List<JSONObject> photos(String orderId) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject f : photos.values()) if (f.getString("orderid").equals(orderId)) r.add(new JSONObject(f.toString()));
        return r;
    }

    /** Stored bytes of a photo by its file name (the last part of its URLs), or null. */
    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** The live settings map of an account (useremail, password, deviceid, firstname, locale, timezone, countryid...). */
    public synchronized Map<String, String> user(String email) {
        return byEmail(email);
    }

    public synchronized Set<String> offers(String email) {
        return new LinkedHashSet<>(offers.get(byEmail(email).get("id")));
    }

    public synchronized boolean isSession(String token) {
        return tokens.containsKey(token);
    }

    // ---- helpers ----

    private String addPhoto(String orderId, String catId, String name, String desc, String ext, byte[] bytes) throws Exception {
        String id = String.valueOf(nextId++);
        String file = id + "_" + hex(randomBytes()).substring(0, 12) + "." + ext;
        photos.put(id, new JSONObject().put("fileid", id).put("orderid", orderId).put("file", file)
                .put("catid", catId).put("name", name).put("desc", desc));
        files.put(file, bytes);
        return id;
    }

    private Map<String, String> session(String token) throws Fail {
        for (Map<String, String> u : users) if (u.get("id").equals(tokens.get(token))) return u;
        throw new Fail(NO_SESSION, "Session expired");
    }

    private Map<String, String> byEmail(String email) {
        for (Map<String, String> u : users) if (u.get("useremail").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private JSONObject ownOrder(String uid, String id) throws Exception {
        JSONObject o = orders.get(id);
        if (o == null || !o.optString("driver").equals(uid)) throw new Fail(NO_ORDER, "Unknown order");
        return o;
    }

    /** The driver's orders, the current one first: in progress (8..15), then waiting (7), then completed (16). */
    private List<JSONObject> sorted(String uid) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        for (int rank = 0; rank < 3; rank++)
            for (JSONObject o : orders.values()) {
                int s = status(o);
                if (o.optString("driver").equals(uid) && (s == 7 ? 1 : s == 16 ? 2 : 0) == rank) r.add(o);
            }
        return r;
    }

    private static int status(JSONObject o) throws Exception {
        return Integer.parseInt(o.getJSONObject("status").getString("id"));
    }

    private void setStatus(JSONObject o, int s) throws Exception {
        o.put("status", idName(String.valueOf(s), seed.getJSONObject("statuses").optString(String.valueOf(s))));
    }

    private JSONArray companies(Set<String> only) throws Exception {
        JSONArray all = seed.getJSONArray("companies"), r = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (only != null && !only.contains(c.getString("id"))) continue;
            String[] g = geo(2, c.getString("city"));
            r.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
                    .put("countryid", idName(g[0], g[1])).put("regionid", idName(g[2], g[3])).put("cityid", idName(g[4], g[5])));
        }
        return r;
    }

    private JSONObject company(String id) throws Exception {
        JSONArray all = seed.getJSONArray("companies");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        throw new Fail(NO_COMPANY, "Unknown company");
    }

    /** {countryId, name, regionId, name, cityId, name} of a country (level 0), region (1) or city (2) id, or null. */
    private String[] geo(int level, String id) throws Exception {
        JSONObject cs = seed.getJSONObject("countries");
        for (Iterator<String> a = cs.keys(); a.hasNext(); ) {
            String c = a.next();
            JSONObject co = cs.getJSONObject(c);
            if (level == 0 && c.equals(id)) return new String[]{c, co.getString("name"), null, null, null, null};
            JSONObject rs = co.getJSONObject("regions");
            for (Iterator<String> b = rs.keys(); b.hasNext(); ) {
                String r = b.next();
                JSONObject re = rs.getJSONObject(r);
                if (level == 1 && r.equals(id)) return new String[]{c, co.getString("name"), r, re.getString("name"), null, null};
                if (level == 2 && re.getJSONObject("cities").has(id != null ? id : ""))
                    return new String[]{c, co.getString("name"), r, re.getString("name"), id, re.getJSONObject("cities").getString(id)};
            }
        }
        return null;
    }

    private static JSONObject child(JSONObject parent, String id) throws Exception {
        if (!parent.has(id)) throw new Fail(BAD_REQUEST, "Unknown id " + id);
        return parent.getJSONObject(id);
    }

    /** {id: name} of a map of {id: {"name":...}}. */
    private static JSONObject names(JSONObject map) throws Exception {
        JSONObject r = new JSONObject();
        for (Iterator<String> it = map.keys(); it.hasNext(); ) {
            String k = it.next();
            r.put(k, map.getJSONObject(k).getString("name"));
        }
        return r;
    }

    private static JSONObject idName(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name);
    }

    private static Set<String> strings(JSONArray a) throws Exception {
        Set<String> r = new LinkedHashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) r.add(a.getString(i));
        return r;
    }

    private byte[] randomBytes() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < s.length(); i += 2) out.write(Integer.parseInt(s.substring(i, i + 2), 16));
        return out.toByteArray();
    }

    private static class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}

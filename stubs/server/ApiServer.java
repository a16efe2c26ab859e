// Stand-in for the app's server (which can't be had here): a small HTTP server on this machine that
// does the server's work for real, per user, kept in memory. Sign-up codes go out as SMS, which no
// gateway can carry here, so each SMS is printed and kept in an outbox. It also serves the profile
// wallpapers in stubs/wallpapers. Purchase tokens can't be
// verified without the store, so they are always refused.
// Start: java -cp target/classes server.ApiServer [port] [directory.csv]  (README: mvn -q test -Dtest=StartApp)
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ApiServer {

    public static final int DEFAULT_PORT = 18087;
    static final int STARTING_COINS = 10;

    static class User {
        String phone, country, code, offlineToken, secretToken, profileId;
        boolean registered;
        final Map<String, String> basic = new HashMap<>();
        JsonObject professional;
        byte[] picture;
        int coins = STARTING_COINS;
    }

    static class Entry {
        String title, address, city, website;
        List<String> phones = new ArrayList<>();
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Entry> directory = new ArrayList<>();
    private final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private String base;
    private final java.nio.file.Path wallpapers;

    public ApiServer(String directoryFile) throws IOException {
        wallpapers = Paths.get(directoryFile).toAbsolutePath().getParent().resolve("wallpapers");
        for (String line : Files.readAllLines(Paths.get(directoryFile), StandardCharsets.UTF_8)) {
            String[] f = line.split(";", -1);
            if (line.startsWith("#") || f.length < 5) {
                continue;
            }
            Entry e = new Entry();
            e.title = f[0];
            e.address = f[1];
            e.city = f[2];
            for (String p : f[3].split("\\|")) {
                if (!p.isEmpty()) {
                    e.phones.add(p);
                }
            }
            e.website = f[4].isEmpty() ? null : f[4];
            directory.add(e);
        }
    }

    public ApiServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The SMS sent so far, oldest first. */
    public List<String> outbox() {
        return outbox;
    }

    /** The actions recorded so far, as "phone action profileId". */
    public List<String> actions() {
        return actions;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 1 ? args[1] : "stubs/directory.csv")
                .start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("API server stand-in listening on " + server.base);
    }

    // --- request plumbing ---

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/pictures/")) {
                User u = byProfileId(path.substring("/pictures/".length()).replace(".jpg", ""));
                send(ex, u == null || u.picture == null ? 404 : 200, u == null || u.picture == null ? new byte[0] : u.picture, "image/jpeg");
                return;
            }
            if (path.startsWith("/api/wallpapers/")) {
                java.nio.file.Path file = wallpapers.resolve(path.substring("/api/wallpapers/".length())).normalize();
                boolean found = file.startsWith(wallpapers) && Files.isRegularFile(file);
                send(ex, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0], "image/png");
                return;
            }
            if (!path.startsWith("/api/")) {
                send(ex, 404, new byte[0], "text/plain");
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            JsonObject reply;
            synchronized (this) {
                reply = route(ex.getRequestMethod(), path.substring("/api/".length()), params, body, type,
                        ex.getRequestHeaders().getFirst("X-Phone"));
            }
            if (reply == null) {
                send(ex, 404, new byte[0], "application/json");
                return;
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, fail(e.toString()).toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The content of the first part of a multipart body that carries a file. */
    static byte[] multipartFile(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("filename=")) {
                String content = part.substring(headersEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        return o;
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "failed");
        o.addProperty("message", message);
        return o;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** Numbers match when equal, or when one is the other written with the country code for its leading 0. */
    static boolean samePhone(String a, String b) {
        String x = digits(a), y = digits(b);
        if (x.length() < 3 || y.length() < 3) {
            return false;
        }
        if (x.equals(y)) {
            return true;
        }
        String local = x.startsWith("0") ? x.substring(1) : y.startsWith("0") ? y.substring(1) : null;
        String full = x.startsWith("0") ? y : x;
        return local != null && local.length() >= 6 && full.endsWith(local) && full.length() - local.length() <= 3;
    }

    private User byProfileId(String id) {
        for (User u : users.values()) {
            if (id.equals(u.profileId)) {
                return u;
            }
        }
        return null;
    }

    private User registeredByPhone(String phone) {
        for (User u : users.values()) {
            if (u.registered && samePhone(u.phone, phone)) {
                return u;
            }
        }
        return null;
    }

    private String pictureUrl(User u) {
        return u.picture == null ? null : base + "pictures/" + u.profileId + ".jpg";
    }

    // --- the server's work ---

    private JsonObject route(String method, String path, Map<String, String> p, byte[] body, String type, String caller) {
        if (path.equals("token") && method.equals("POST")) {
            return requestToken(p.get("phone"));
        }
        if (path.equals("register") && method.equals("POST")) {
            return register(p);
        }
        if (path.equals("search")) {
            return search(p.getOrDefault("q", ""));
        }
        if (path.equals("lookup")) {
            return lookup(p.get("phone"));
        }
        if (path.startsWith("profile/id/")) {
            return profile(byProfileId(path.substring("profile/id/".length())));
        }
        User me = caller == null ? null : users.get(caller);
        if (me == null || !me.registered) {
            return fail("Not registered");
        }
        switch (method + " " + path) {
            case "GET profile/basic":
                return basicProfile(me);
            case "POST profile/basic":
                return updateBasic(me, p);
            case "POST profile/picture":
                me.picture = type == null ? null : multipartFile(body, type);
                if (me.picture == null) {
                    return fail("No picture");
                }
                profileIdOf(me);
                return ok();
            case "GET profile/professional":
                return professionalProfile(me);
            case "POST profile/professional":
                return updateProfessional(me, p);
            case "GET wallet":
                JsonObject w = ok();
                w.addProperty("coin", me.coins);
                return w;
            case "POST action":
                return action(me, p.get("action"), p.get("profileId"));
            case "POST purchase":
                return fail("Purchase could not be verified");
            default:
                return fail("Unknown request " + method + " " + path);
        }
    }

    private JsonObject requestToken(String phone) {
        if (digits(phone).length() < 4) {
            return fail("Invalid phone number");
        }
        User u = users.computeIfAbsent(phone, k -> new User());
        u.phone = phone;
        u.code = String.format(Locale.US, "%04d", random.nextInt(10000));
        u.offlineToken = UUID.randomUUID().toString();
        String sms = "SMS to " + phone + ": " + u.code + " is your verification code @telepon.id";
        outbox.add(sms);
        System.out.println(sms);
        JsonObject o = ok();
        o.addProperty("offlineToken", u.offlineToken);
        return o;
    }

    private JsonObject register(Map<String, String> p) {
        User u = users.get(p.get("phone"));
        String code = p.get("code");
        if (u == null || code == null || !(code.equals(u.code) || code.equals(u.offlineToken))) {
            return fail("Invalid verification code");
        }
        u.registered = true;
        u.country = p.get("country");
        u.code = null;
        u.secretToken = UUID.randomUUID().toString();
        JsonObject o = ok();
        o.addProperty("secretToken", u.secretToken);
        o.addProperty("message", "Device registered");
        return o;
    }

    private String profileIdOf(User u) {
        if (u.profileId == null) {
            u.profileId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        }
        return u.profileId;
    }

    private JsonObject basicProfile(User u) {
        JsonObject o = ok();
        o.addProperty("found", u.profileId != null);
        if (u.profileId != null) {
            JsonObject data = new JsonObject();
            data.addProperty("profileId", u.profileId);
            for (String key : new String[]{"fullName", "description", "location", "email", "about"}) {
                data.addProperty(key, u.basic.get(key));
            }
            data.addProperty("profilePicture", pictureUrl(u));
            o.add("data", data);
        }
        return o;
    }

    private JsonObject updateBasic(User u, Map<String, String> p) {
        for (String key : new String[]{"fullName", "description", "location", "email", "about"}) {
            if (p.containsKey(key)) {
                u.basic.put(key, p.get(key));
            }
        }
        JsonObject o = ok();
        o.addProperty("profileId", profileIdOf(u));
        return o;
    }

    private JsonObject professionalProfile(User u) {
        JsonObject o = ok();
        o.addProperty("found", u.professional != null);
        if (u.professional != null) {
            o.add("data", u.professional);
        }
        return o;
    }

    private JsonObject updateProfessional(User u, Map<String, String> p) {
        JsonObject pro = new JsonObject();
        for (String key : new String[]{"title", "expertise", "education", "major"}) {
            pro.addProperty(key, p.getOrDefault(key, ""));
        }
        for (String key : new String[]{"yearsExp", "graduation"}) {
            try {
                pro.addProperty(key, Integer.parseInt(p.getOrDefault(key, "0")));
            } catch (NumberFormatException e) {
                return fail("Invalid " + key);
            }
        }
        u.professional = pro;
        return ok();
    }

    /** A profile by id, for anyone to see; null (answered 404) for an unknown id. */
    private JsonObject profile(User u) {
        if (u == null) {
            return null;
        }
        JsonObject o = ok();
        o.addProperty("profileId", u.profileId);
        o.addProperty("fullName", u.basic.getOrDefault("fullName", u.phone));
        o.addProperty("description", u.basic.getOrDefault("description", ""));
        o.addProperty("profilePicture", base + "pictures/" + u.profileId + ".jpg");
        o.addProperty("backgroundUrl", base + "api/wallpapers/white_sky.png");
        if (u.basic.get("about") != null) {
            o.addProperty("about", u.basic.get("about"));
        }
        o.addProperty("email", u.basic.getOrDefault("email", ""));
        o.addProperty("phone", u.phone);
        if (u.professional != null) {
            o.add("professional", u.professional);
        }
        return o;
    }

    private JsonObject lookup(String phone) {
        JsonObject o = ok();
        User u = registeredByPhone(phone);
        if (u != null) {
            o.addProperty("found", true);
            o.addProperty("name", u.basic.getOrDefault("fullName", u.phone));
            o.addProperty("phoneNumber", u.phone);
            o.addProperty("location", u.basic.get("location"));
            o.addProperty("description", u.basic.get("description"));
            o.addProperty("picture", pictureUrl(u));
            o.addProperty("profileId", u.profileId);
            return o;
        }
        for (Entry e : directory) {
            for (String number : e.phones) {
                if (samePhone(number, phone)) {
                    o.addProperty("found", true);
                    o.addProperty("name", e.title);
                    o.addProperty("phoneNumber", number);
                    o.addProperty("location", e.city);
                    o.addProperty("address", e.address);
                    return o;
                }
            }
        }
        o.addProperty("found", false);
        return o;
    }

    private JsonObject search(String phrase) {
        String q = phrase.trim().toLowerCase(Locale.ROOT);
        JsonArray result = new JsonArray();
        for (Entry e : directory) {
            if (!q.isEmpty() && (e.title + "\n" + e.address + "\n" + e.city).toLowerCase(Locale.ROOT).contains(q)) {
                JsonObject item = new JsonObject();
                item.addProperty("title", e.title);
                item.addProperty("address", e.address);
                item.addProperty("city", e.city);
                JsonArray phones = new JsonArray();
                for (String number : e.phones) {
                    phones.add(new com.google.gson.JsonPrimitive(number));
                }
                item.add("phone", phones);
                if (e.website != null) {
                    item.addProperty("website", e.website);
                }
                result.add(item);
            }
        }
        JsonObject o = ok();
        o.add("result", result);
        return o;
    }

    private JsonObject action(User me, String action, String profileId) {
        if ("buzz".equals(action)) {
            if (me.coins < 1) {
                return fail("Not enough coin");
            }
            me.coins--;
        }
        actions.add(me.phone + " " + action + " " + profileId);
        JsonObject o = ok();
        o.addProperty("coin", me.coins);
        return o;
    }
}

/*
 * Stand-in for the app's backend (account, lines, node, VIP list, pay page, FAQ, feedback, image
 * upload, share data, notice, ad images), which cannot be had. A small HTTP server on the JDK's
 * built-in com.sun.net.httpserver, serving its content from stubs/backend-data.json (classpath
 * root backend-data.json) and doing the real work in memory: register creates an account, login
 * checks its password, reset answers by whether the account exists, user info follows the token,
 * VIP lines are disabled for accounts without VIP, uploads are stored and feedback recorded. The
 * pay page is a plain stand-in that always answers unpaid; only a test's own makeVip call gives
 * an account VIP.
 * Uses org.json (android-all): run main with android-all on the class path, or start it from a
 * Robolectric test.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StandInBackend {

    private static final class Account {
        String passwdHash;
        int level;
        long endtime;
    }

    private final JSONObject data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();

    private StandInBackend(int port) throws Exception {
        data = new JSONObject(loadData());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StandInBackend start(int port) throws Exception {
        return new StandInBackend(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Tests only: gives the account VIP until endTimeSeconds (0 = no end). False if unknown. */
    public synchronized boolean makeVip(String account, long endTimeSeconds) {
        Account a = accounts.get(account);
        if (a == null) return false;
        a.level = 1;
        a.endtime = endTimeSeconds;
        return true;
    }

    /** Feedback posts recorded so far (their form parameters). */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Uploaded images by the name the upload answered. */
    public synchronized Map<String, byte[]> uploads() {
        return new LinkedHashMap<>(uploads);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StandInBackend b = start(port);
        System.out.println("Stand-in backend on http://127.0.0.1:" + b.port());
    }

    private static String loadData() throws IOException {
        try (InputStream in = StandInBackend.class.getResourceAsStream("/backend-data.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return new String(Files.readAllBytes(Paths.get("stubs", "backend-data.json")), StandardCharsets.UTF_8);
    }

    // ---- request handling

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            if (type != null && type.startsWith("multipart/form-data")) {
                if (path.equals("/api/uploadimg")) {
                    send(ex, 200, "application/json", upload(body, type));
                    return;
                }
            } else {
                p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/ads/")) {
                send(ex, 200, "image/png", adImage(path.substring(5)));
                return;
            }
            String json = answer(path, p, base);
            if (json != null) {
                send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String html = page(path, p, base);
            if (html != null) {
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String answer(String path, Map<String, String> p, String base) throws Exception {
        String account = tokens.get(p.getOrDefault("token", ""));
        switch (path) {
            case "/api/info":
                return info(base, codeFor(account, p)).toString();
            case "/api/userinfo":
                if (account == null) {
                    return new JSONObject().put("code", 1).put("msg", "Please log in again")
                            .put("code_info", info(base, codeFor(null, p))).toString();
                }
                return userAnswer(account, p.get("token"), "ok", base).toString();
            case "/api/login":
                return login(p, base).toString();
            case "/api/register":
                return register(p, base).toString();
            case "/api/reset":
                return reset(p).toString();
            case "/api/lines":
                return lines(account).toString();
            case "/api/node":
                return node(account, p.getOrDefault("area_id", "")).toString();
            case "/api/vips":
                return vips(base).toString();
            case "/api/faq":
                return new JSONObject().put("data", data.getJSONArray("faq")).toString();
            case "/api/feedback":
                return feedback(p, account).toString();
            case "/api/notice":
                return fill(data.getJSONObject("notice").toString(), base, "");
            default:
                return null;
        }
    }

    private JSONObject info(String base, String code) throws Exception {
        return new JSONObject(fill(data.getJSONObject("info").toString(), base, code));
    }

    private static String fill(String text, String base, String code) {
        return text.replace("{base}", base).replace("{code}", code);
    }

    /** The invite code: from the account when logged in, else from the device id. */
    private static String codeFor(String account, Map<String, String> p) {
        String seed = account != null ? "account:" + account : p.getOrDefault("unicode", "");
        if (seed.isEmpty()) return "";
        return String.format("%06X", seed.hashCode() & 0xFFFFFF);
    }

    private boolean isVip(String account) {
        if (account == null) return false;
        Account a = accounts.get(account);
        return a.level > 0 && (a.endtime == 0 || a.endtime > System.currentTimeMillis() / 1000);
    }

    private JSONObject userAnswer(String account, String token, String msg, String base) throws Exception {
        Account a = accounts.get(account);
        boolean vip = isVip(account);
        return new JSONObject().put("code", 0).put("msg", msg).put("token", token)
                .put("level", vip ? a.level : 0).put("level_name", vip ? "VIP" : "Free")
                .put("username", account).put("endtime", a.endtime)
                .put("code_info", info(base, codeFor(account, null)));
    }

    private String newToken(String account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    private JSONObject login(Map<String, String> p, String base) throws Exception {
        String account = p.getOrDefault("account", "");
        Account a = accounts.get(account);
        if (a == null || !a.passwdHash.equals(hash(p.getOrDefault("passwd", "")))) {
            return new JSONObject().put("code", 1).put("msg", "Wrong account or password");
        }
        return userAnswer(account, newToken(account), "Login succeeded", base);
    }

    private JSONObject register(Map<String, String> p, String base) throws Exception {
        String account = p.getOrDefault("account", "");
        String passwd = p.getOrDefault("passwd", "");
        if (account.isEmpty() || passwd.isEmpty()) {
            return new JSONObject().put("code", 2).put("msg", "Account and password are required");
        }
        if (accounts.containsKey(account)) {
            return new JSONObject().put("code", 1).put("msg", "This account is already registered");
        }
        Account a = new Account();
        a.passwdHash = hash(passwd);
        accounts.put(account, a);
        return userAnswer(account, newToken(account), "Registration succeeded", base);
    }

    private JSONObject reset(Map<String, String> p) throws Exception {
        String account = p.getOrDefault("account", "");
        if (!accounts.containsKey(account)) {
            return new JSONObject().put("code", 1).put("msg", "No account " + account);
        }
        return new JSONObject().put("code", 0).put("msg", "A reset mail has been sent to " + account);
    }

    private JSONObject lines(String account) throws Exception {
        boolean vip = isVip(account);
        JSONArray res = new JSONArray();
        JSONArray regions = data.getJSONArray("lines");
        for (int i = 0; i < regions.length(); i++) {
            JSONObject r = regions.getJSONObject(i);
            JSONArray nodes = r.getJSONArray("data");
            JSONArray out = new JSONArray();
            for (int j = 0; j < nodes.length(); j++) {
                JSONObject n = nodes.getJSONObject(j);
                boolean enable = n.getInt("isvip") == 0 || vip;
                out.put(new JSONObject().put("id", n.getInt("id")).put("name", n.getString("name"))
                        .put("isvip", n.getInt("isvip")).put("enable", enable ? 1 : 0)
                        .put("enable_desc", enable ? "" : data.getString("vip_line_desc")));
            }
            res.put(new JSONObject().put("cid", r.getInt("cid")).put("cname", r.getString("cname"))
                    .put("open", r.getInt("open")).put("data", out));
        }
        return new JSONObject().put("res", res);
    }

    private JSONObject node(String account, String areaId) throws Exception {
        JSONArray regions = data.getJSONArray("lines");
        for (int i = 0; i < regions.length(); i++) {
            JSONArray nodes = regions.getJSONObject(i).getJSONArray("data");
            for (int j = 0; j < nodes.length(); j++) {
                JSONObject n = nodes.getJSONObject(j);
                if (!String.valueOf(n.getInt("id")).equals(areaId)) continue;
                if (n.getInt("isvip") == 1 && !isVip(account)) {
                    return new JSONObject().put("code", 1).put("msg", data.getString("vip_line_desc"));
                }
                return new JSONObject().put("id", n.getInt("id")).put("name", n.getString("name"))
                        .put("host", n.getString("host")).put("port", n.getInt("port"));
            }
        }
        return new JSONObject().put("code", 2).put("msg", "No such line");
    }

    private JSONObject vips(String base) throws Exception {
        JSONArray list = data.getJSONArray("vips");
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject v = new JSONObject(list.getJSONObject(i).toString());
            v.put("apiurl", base + "/pay?vip=" + v.getInt("id")).put("enable", 1).put("enable_desc", "");
            result.put(v);
        }
        return new JSONObject().put("result", result);
    }

    private JSONObject feedback(Map<String, String> p, String account) throws Exception {
        if (p.getOrDefault("desc", "").isEmpty()) {
            return new JSONObject().put("status", 0).put("msg", "Empty feedback");
        }
        Map<String, String> entry = new LinkedHashMap<>(p);
        entry.put("account", account == null ? "" : account);
        feedback.add(entry);
        return new JSONObject().put("status", 1);
    }

    /** Stores the "upload_file" part of a multipart body and answers its name as "img". */
    private synchronized byte[] upload(byte[] body, String type) throws Exception {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
        byte[] b = boundary.getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, b, 0);
        while (pos >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headEnd < 0) break;
            String head = new String(body, pos, headEnd - pos, StandardCharsets.ISO_8859_1);
            int next = indexOf(body, ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd);
            if (next < 0) break;
            if (head.contains("name=\"upload_file\"")) {
                byte[] file = new byte[next - headEnd - 4];
                System.arraycopy(body, headEnd + 4, file, 0, file.length);
                String name = "img_" + (uploads.size() + 1) + ".jpg";
                uploads.put(name, file);
                return new JSONObject().put("img", name).toString().getBytes(StandardCharsets.UTF_8);
            }
            pos = next + 2;
        }
        return new JSONObject().put("status", 0).put("msg", "No file").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Plain pages handed out as urls: pay page (always unpaid), share landing, info pages. */
    private String page(String path, Map<String, String> p, String base) {
        if (path.equals("/pay")) {
            return html("Payment", "Order for package " + p.getOrDefault("vip", "")
                    + ": status unpaid. Payment is not available on this server.");
        }
        if (path.equals("/share")) {
            return html("Invite", "Invite code " + p.getOrDefault("code", ""));
        }
        if (path.startsWith("/page/")) {
            return html(path.substring(6), "Page " + path.substring(6) + " of " + base);
        }
        return null;
    }

    private static String html(String title, String text) {
        return "<html><head><title>" + title + "</title></head><body><p>" + text + "</p></body></html>";
    }

    /** A small PNG drawn in code, its colour from the ad id. */
    private static byte[] adImage(String name) throws IOException {
        BufferedImage img = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Math.abs(name.hashCode()) & 0xFFFFFF).getRGB();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- helpers

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(k), decode(v));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String hash(String passwd) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(passwd.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte x : d) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}

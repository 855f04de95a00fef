// Stand-in for the app's dispatch server (not the real one): HTTP on 127.0.0.1:18080 over the state and handlers in Api.
// Start: `mvn -q compile exec:java -Dexec.mainClass=server.DispatchServer` from the project root (reads stubs/server/seed.json).
// Tests: start() / reset() / stop(); the state is read and changed over HTTP (/__admin/...), so it works from any class loader.
package server;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Function;

public class DispatchServer {
    public static final int PORT = 18080;
    public static final String URL = "http://127.0.0.1:" + PORT;
    private static volatile DispatchServer running;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer http;
    private final Api api;

    private DispatchServer(HttpServer http) {
        this.http = http;
        this.api = http == null ? null : new Api();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println(running == null ? "Already running on " + URL : "Dispatch stand-in listening on " + URL);
        while (running != null) Thread.sleep(200);
    }

    /** Starts the server, or finds the one already running on the port (perhaps from another class loader). */
    public static synchronized DispatchServer start() throws IOException {
        if (running != null) return running;
        HttpServer h;
        try {
            h = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            if (!"dispatch".equals(admin("ping", Collections.emptyMap()))) throw e;
            return new DispatchServer(null);
        }
        running = new DispatchServer(h);
        h.createContext("/", running::handle);
        h.start();
        return running;
    }

    public static synchronized void stop() throws IOException {
        if (running != null) {
            running.http.stop(0);
            running = null;
        } else {
            admin("stop", Collections.emptyMap());
            for (int i = 0; i < 50; i++) {
                try (Socket s = new Socket("127.0.0.1", PORT)) {
                    Thread.sleep(20);
                } catch (IOException gone) {
                    return;
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Reloads the seed state. */
    public static void reset() throws IOException { admin("reset", Collections.emptyMap()); }

    /** The whole state: drivers, customers, orders, pickups, notices, consumed, recharges, prepays, pushes, reports, ... */
    public static JsonObject state() throws IOException { return JsonParser.parseString(admin("state", Collections.emptyMap())).getAsJsonObject(); }

    /** One element of a state array by id (drivers, orders, pickups, notices, ...), or null. */
    public static JsonObject find(String coll, long id) throws IOException {
        for (JsonElement e : state().getAsJsonArray(coll)) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    public static JsonObject customer(String phone) throws IOException {
        for (JsonElement e : state().getAsJsonArray("customers")) if (phone.equals(e.getAsJsonObject().get("phone").getAsString())) return e.getAsJsonObject();
        return null;
    }

    /** Sets a field of an element of a state array (id != null) or of a state object such as settings (id == null). */
    public static void set(String coll, Long id, String field, Object value) throws IOException {
        Map<String, String> p = new HashMap<>();
        p.put("coll", coll);
        p.put("field", field);
        p.put("value", GSON.toJson(value));
        if (id != null) p.put("id", String.valueOf(id));
        admin("set", p);
    }

    /** Appends an element, given as JSON, to a state array (pickups, recharges, ...). */
    public static void add(String coll, String json) throws IOException {
        Map<String, String> p = new HashMap<>();
        p.put("coll", coll);
        p.put("value", json);
        admin("add", p);
    }

    private static String admin(String op, Map<String, String> p) throws IOException {
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet())
            q.append(q.length() == 0 ? "?" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new java.net.URL(URL + "/__admin/" + op + q).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> p = params(ex);
            synchronized (api) {
                if (path.startsWith("/__admin/")) admin(ex, path.substring(9), p);
                else if (path.startsWith("/upload/driver/")) photo(ex, path.substring(15));
                else if (path.startsWith("/download/")) download(ex, path.substring(10));
                else if (path.matches("/api/v1/(viewNotice|areaDetail)/\\d+")) page(ex, path.split("/")[3], Long.parseLong(path.split("/")[4]));
                else if (path.startsWith("/api/")) call(ex, path.substring(5), p);
                else send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private void call(HttpExchange ex, String name, Map<String, String> p) throws IOException {
        Function<Api.Params, JsonElement> h = api.handlers.get(name);
        JsonObject env = new JsonObject();
        JsonElement data = JsonNull.INSTANCE;
        try {
            if (h == null) throw new Api.Fail(-404, "没有这个接口: " + name);
            data = h.apply(new Api.Params(p));
            env.addProperty("code", 0);
            env.addProperty("message", "成功");
        } catch (Api.Fail f) {
            env.addProperty("code", f.code);
            env.addProperty("message", f.getMessage());
            data = f.data;
        } catch (RuntimeException e) {
            env.addProperty("code", -1);
            env.addProperty("message", "参数错误: " + e.getMessage());
        }
        env.add("data", data);
        env.add("settings", api.settings());
        send(ex, h == null ? 404 : 200, "application/json;charset=UTF-8", GSON.toJson(env));
    }

    private void admin(HttpExchange ex, String op, Map<String, String> p) throws IOException {
        switch (op) {
            case "ping": send(ex, 200, "text/plain", "dispatch"); break;
            case "state": send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(api.state)); break;
            case "reset": api.reset(); send(ex, 200, "text/plain", "ok"); break;
            case "set":
                JsonObject target = p.containsKey("id") ? api.byId(p.get("coll"), Long.parseLong(p.get("id"))) : api.state.getAsJsonObject(p.get("coll"));
                target.add(p.get("field"), JsonParser.parseString(p.get("value")));
                send(ex, 200, "text/plain", "ok");
                break;
            case "add":
                api.arr(p.get("coll")).add(JsonParser.parseString(p.get("value")));
                send(ex, 200, "text/plain", "ok");
                break;
            case "stop":
                send(ex, 200, "text/plain", "ok");
                new Thread(() -> { synchronized (DispatchServer.class) { http.stop(0); if (running == this) running = null; } }).start();
                break;
            default: send(ex, 404, "text/plain", "unknown admin op");
        }
    }

    /** A small generated avatar for a driver whose photo is this file name. */
    private void photo(HttpExchange ex, String file) throws IOException {
        JsonObject d = api.find("drivers", "photo", file);
        if (d == null) { send(ex, 404, "text/plain", "no such photo"); return; }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(Math.abs(file.hashCode() % 360) / 360f, 0.5f, 0.9f)));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(20, 8, 24, 24);
        g.fillOval(8, 36, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private void download(HttpExchange ex, String file) throws IOException {
        JsonObject v = api.find("versions", "file", file);
        if (v == null) { send(ex, 404, "text/plain", "no such file"); return; }
        send(ex, 200, "application/vnd.android.package-archive", ("NIUADAIJIA DRIVER " + Api.str(v, "versionName")
                + " build " + Api.num(v, "buildVersion") + "\n" + Api.str(v, "description") + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private void page(HttpExchange ex, String kind, long id) throws IOException {
        StringBuilder b = new StringBuilder();
        if (kind.equals("viewNotice")) {
            JsonObject n = api.byId("notices", id);
            if (n == null) { html(ex, 404, "通知", "<p>通知不存在</p>"); return; }
            n.addProperty("read", true);
            b.append("<p>").append(esc(Api.str(n, "publisher"))).append(" ")
                    .append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Api.num(n, "created"))))
                    .append("</p><div>").append(esc(Api.str(n, "content"))).append("</div>");
            html(ex, 200, Api.str(n, "title"), b.toString());
            return;
        }
        JsonObject d = api.byId("drivers", id), c = d == null ? null : api.company(Api.num(d, "companyId"));
        if (c == null) { html(ex, 404, "收费标准", "<p>司机不存在</p>"); return; }
        JsonObject area = c.getAsJsonObject("area");
        b.append("<p>").append(esc(Api.str(c, "name"))).append(" · ").append(esc(Api.str(area, "name"))).append("</p>");
        for (JsonElement e : area.getAsJsonArray("chargeStartTimes")) {
            JsonObject t = e.getAsJsonObject();
            b.append(String.format("<h3>%02d:%02d - %02d:%02d</h3><ul><li>起步价 %s 元（含 %s 公里）</li>",
                    Api.num(t, "startHour"), Api.num(t, "startMinute"), Api.num(t, "endHour"), Api.num(t, "endMinute"), t.get("cost"), t.get("qblc")));
            for (JsonElement x : t.getAsJsonArray("chargeStartDistances")) {
                JsonObject s = x.getAsJsonObject();
                b.append("<li>").append(s.get("startdistance")).append("-").append(s.get("distance")).append(" 公里加 ").append(s.get("money")).append(" 元</li>");
            }
            b.append("<li>之后每 ").append(t.get("djglUnit")).append(" 公里加 ").append(t.get("djglCost")).append(" 元</li><li>免费等候 ")
                    .append(t.get("mfdhsj")).append(" 分钟，之后每 ").append(t.get("dhsjUnit")).append(" 分钟 ").append(t.get("dhsjCost")).append(" 元</li></ul>");
        }
        html(ex, 200, "收费标准", b.toString());
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        send(ex, status, "text/html;charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

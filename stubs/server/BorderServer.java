/*
 * Stand-in for the border service's API and for the weather API, which can't be reached from
 * here: a small HTTP server on this machine that answers every request the app makes, computed
 * from the request and the data in border-data.json beside this file (crossings with routes,
 * base queues, cameras, messages, an hourly profile per weekday, weather observations).
 * Run it alone with: java -cp target/classes:<gson jar> server.BorderServer [port]
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Serves everything on the loopback address from one JSON document read at construction. Each API
 * call is routed by the path after /api/v2/, counted before the failing check, and answered inside
 * the ok envelope, or with HTTP 404 for an unknown name. Waits are the data's base values scaled
 * by the hourly factor of the weekday in Warsaw time, so queue and forecast agree for the same
 * hour. Reports and push registrations live only in memory, guarded by the synchronized methods.
 * Stills are counted too, but are never made to fail.
 */
public class BorderServer {
    public static final String API_PATH = "/api/v2";
    private static final ZoneId ZONE = ZoneId.of("Europe/Warsaw");

    private final JsonObject data;
    private final HttpServer http;
    private final Gson gson = new Gson();
    private final AtomicInteger nextVehicleId = new AtomicInteger(1000);
    private final Map<Integer, List<double[]>> reports = new HashMap<>();
    private final Map<String, Map<String, String>> registrations = new LinkedHashMap<>();
    private final Map<String, AtomicInteger> calls = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile boolean failing;

    public BorderServer(File dataFile, int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(API_PATH + "/", this::api);
        http.createContext("/weather", exchange -> {
            if (failing) {
                send(exchange, 500, "{\"cod\":500}");
            } else {
                send(exchange, 200, weather(query(exchange)));
            }
        });
        http.createContext("/camera/", exchange -> sendImage(exchange, "camera", new Color(0x45, 0x5A, 0x64)));
        http.createContext("/image/", exchange -> sendImage(exchange, "image", new Color(0xF9, 0xA8, 0x25)));
    }

    public static void main(String[] args) throws IOException {
        BorderServer server = new BorderServer(new File("stubs/server/border-data.json"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("API at " + server.apiUrl() + ", weather at " + server.weatherUrl());
    }

    public void start() {
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String apiUrl() {
        return baseUrl() + API_PATH;
    }

    public String weatherUrl() {
        return baseUrl() + "/weather?APPID=local";
    }

    /** While set, every API and weather call answers HTTP 500, as a broken server would. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** The devices registered for push, by token: their language and push status. */
    public synchronized Map<String, Map<String, String>> getRegistrations() {
        return new LinkedHashMap<>(registrations);
    }

    /** How many times the API call of this name (e.g. "queue"), or a "camera" or "image" still, was asked for. */
    public int calls(String name) {
        AtomicInteger n = calls.get(name);
        return n == null ? 0 : n.get();
    }

    private void api(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(API_PATH.length() + 1);
        calls.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
        if (failing) {
            send(exchange, 500, "{\"status\":500,\"message\":\"Internal server error\"}");
            return;
        }
        Map<String, String> q = query(exchange);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer;
        switch (name) {
            case "current_time":
                answer = ok(timestamp());
                break;
            case "checkpoints":
                answer = checkpoints(body);
                break;
            case "queue":
                answer = ok(queues());
                break;
            case "checkpoint":
                answer = checkpoint(q.get("id"), q.get("type"), q.get("lang"));
                break;
            case "forecast":
                answer = ok(forecast(q));
                break;
            case "report_time":
                answer = ok(report(q));
                break;
            case "register":
                answer = ok(register(form(body)));
                break;
            default:
                send(exchange, 404, "{\"status\":404,\"message\":\"Unknown call " + name + "\"}");
                return;
        }
        send(exchange, 200, gson.toJson(answer));
    }

    private static JsonObject ok(JsonElement payload) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 200);
        o.addProperty("code", "");
        o.addProperty("message", "");
        o.add("data", payload);
        return o;
    }

    private static JsonObject timestamp() {
        JsonObject t = new JsonObject();
        t.addProperty("timestamp", System.currentTimeMillis() / 1000);
        return t;
    }

    /**
     * The stamps the app sends say which crossings it has: an unchanged crossing comes back as
     * its id alone, a changed or new one whole, with its routes as JSON text.
     */
    private JsonObject checkpoints(String stamps) {
        JsonObject known = stamps.isEmpty() ? new JsonObject() : JsonParser.parseString(stamps).getAsJsonObject();
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("crossings")) {
            JsonObject c = e.getAsJsonObject();
            String id = c.get("id").getAsString();
            JsonObject stamp = known.has(id) ? known.getAsJsonObject(id) : null;
            boolean descSame = stamp != null && stamp.get("desc").getAsLong() == c.get("date_modify").getAsLong();
            boolean paramsSame = stamp != null && stamp.get("params").getAsLong() == c.get("params_date_modify").getAsLong();
            JsonObject out = new JsonObject();
            out.addProperty("id", id);
            if (!descSame) {
                for (String key : new String[] {"name", "country", "entrance_distance_from", "entrance_distance_to", "date_modify"}) {
                    out.add(key, c.get(key));
                }
                out.add("location", c.get("location"));
                out.addProperty("route_from", c.get("route_from").toString());
                out.addProperty("route_to", c.get("route_to").toString());
            }
            if (!paramsSame) {
                out.add("params", c.get("params"));
                out.add("params_date_modify", c.get("params_date_modify"));
            }
            list.add(out);
        }
        JsonObject answer = ok(list);
        answer.add("directions", data.get("directions"));
        return answer;
    }

    /** The profile's factor for an hour of a day, 0 = Sunday as in Calendar.DAY_OF_WEEK - 1. */
    private double factor(int dayOfWeek, int hour) {
        return data.getAsJsonArray("forecast_profile").get(dayOfWeek).getAsJsonArray().get(hour).getAsDouble();
    }

    private static int trend(double previous, double now) {
        return now < previous ? 1 : now > previous ? 2 : 0;
    }

    /** Each queue's base wait scaled by the profile for this hour of today. */
    private JsonArray queues() {
        LocalDateTime now = LocalDateTime.now(ZONE);
        int day = now.getDayOfWeek().getValue() % 7;
        double f = factor(day, now.getHour());
        double before = now.getHour() == 0 ? factor((day + 6) % 7, 23) : factor(day, now.getHour() - 1);
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("queues")) {
            JsonObject base = e.getAsJsonObject();
            JsonObject q = new JsonObject();
            for (String key : new String[] {"id", "type", "direction", "open_lines", "available_lines", "quality"}) {
                q.add(key, base.get(key));
            }
            q.addProperty("wait_time", (int) Math.round(base.get("wait").getAsInt() * f));
            q.addProperty("range", (int) Math.round(base.get("range").getAsInt() * f));
            q.addProperty("trend", trend(before, f));
            q.addProperty("generated", System.currentTimeMillis() / 1000);
            list.add(q);
        }
        return list;
    }

    private JsonObject crossing(String id) {
        for (JsonElement e : data.getAsJsonArray("crossings")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Lanes per direction of the vehicle type asked, cameras with stills on this server, messages in the language asked. */
    private JsonObject checkpoint(String id, String type, String lang) {
        if (id == null || crossing(id) == null) {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 404);
            answer.addProperty("message", "Unknown border crossing " + id);
            return answer;
        }
        JsonObject details = new JsonObject();
        details.addProperty("id", id);
        for (String dir : new String[] {"from", "to"}) {
            int open = 0;
            for (JsonElement e : data.getAsJsonArray("queues")) {
                JsonObject q = e.getAsJsonObject();
                if (q.get("id").getAsString().equals(id) && q.get("direction").getAsString().equals(dir)
                        && q.get("type").getAsString().equals(type)) {
                    open = q.get("open_lines").getAsInt();
                }
            }
            details.addProperty("open_lines_" + dir, open);
        }
        JsonArray cameras = new JsonArray();
        int n = 0;
        for (JsonElement e : data.getAsJsonArray("cameras")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsString().equals(id)) {
                JsonObject cam = c.deepCopy();
                cam.remove("id");
                cam.addProperty("video", baseUrl() + "/camera/" + id + "-" + (n++) + ".png");
                cameras.add(cam);
            }
        }
        details.add("cameras", cameras);
        JsonArray news = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("news")) {
            JsonObject m = e.getAsJsonObject();
            if (!m.get("checkpoint").getAsString().equals(id)) {
                continue;
            }
            String l = m.getAsJsonObject("title").has(lang) ? lang : "en";
            JsonObject item = new JsonObject();
            item.addProperty("id", m.get("id").getAsString());
            item.addProperty("lang", l);
            item.addProperty("title", m.getAsJsonObject("title").get(l).getAsString());
            item.addProperty("text", m.getAsJsonObject("text").get(l).getAsString().replace("{host}", baseUrl()));
            item.add("priority", m.get("priority"));
            item.addProperty("published", System.currentTimeMillis() / 1000 - m.get("age_hours").getAsLong() * 3600);
            news.add(item);
        }
        details.add("news", news);
        return ok(details);
    }

    /** Hour by hour for each crossing asked, from the profile of the date's weekday. */
    private JsonArray forecast(Map<String, String> q) {
        int day = LocalDate.parse(q.get("date")).getDayOfWeek().getValue() % 7;
        JsonArray list = new JsonArray();
        for (String id : q.getOrDefault("checkpoints", "").split(",")) {
            for (JsonElement e : data.getAsJsonArray("queues")) {
                JsonObject base = e.getAsJsonObject();
                if (!base.get("id").getAsString().equals(id) || !base.get("direction").getAsString().equals(q.get("direction"))
                        || !base.get("type").getAsString().equals(q.get("type"))) {
                    continue;
                }
                JsonArray hours = new JsonArray();
                for (int h = 0; h < 24; h++) {
                    JsonObject hour = new JsonObject();
                    hour.addProperty("hour", h);
                    hour.addProperty("time", (int) Math.round(base.get("wait").getAsInt() * factor(day, h)));
                    hour.addProperty("trend", trend(h == 0 ? factor((day + 6) % 7, 23) : factor(day, h - 1), factor(day, h)));
                    hours.add(hour);
                }
                JsonObject f = new JsonObject();
                f.addProperty("checkpoint_id", id);
                f.add("forecast", hours);
                list.add(f);
            }
        }
        return list;
    }

    /**
     * Keeps the report. The queue's speed (metres per minute) comes from this vehicle's first and
     * last reports; quality grows with the number of reports.
     */
    private synchronized JsonObject report(Map<String, String> q) {
        int vehicle = q.containsKey("vehicle_id") && Integer.parseInt(q.get("vehicle_id")) > 0
                ? Integer.parseInt(q.get("vehicle_id")) : nextVehicleId.getAndIncrement();
        List<double[]> mine = reports.computeIfAbsent(vehicle, k -> new ArrayList<>());
        double distance = Double.parseDouble(q.get("distance"));
        mine.add(new double[] {distance, Long.parseLong(q.get("timestamp"))});
        double[] first = mine.get(0);
        double minutes = (Long.parseLong(q.get("timestamp")) - first[1]) / 60.0;
        float speed = minutes > 0 ? (float) ((first[0] - distance) / minutes) : 0;
        JsonObject r = new JsonObject();
        r.addProperty("vehicle_id", vehicle);
        r.addProperty("distance", (int) Math.round(distance));
        r.addProperty("speed", Math.max(0, speed));
        r.addProperty("remaining_time", speed > 0 ? (int) Math.round(distance / speed) : 0);
        r.addProperty("quality", Math.min(3, 1 + mine.size() / 2));
        r.addProperty("text", mine.size() + " reports");
        return r;
    }

    private synchronized JsonObject register(Map<String, String> form) {
        registrations.put(form.get("device_token"), form);
        JsonObject r = new JsonObject();
        r.addProperty("device_token", form.get("device_token"));
        r.addProperty("push_status", Integer.parseInt(form.getOrDefault("push_status", "0")));
        return r;
    }

    /** The observation nearest to lat/lon, described in the language asked where the data has it. */
    private String weather(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : data.getAsJsonArray("weather")) {
            JsonObject w = e.getAsJsonObject();
            double d = Math.hypot(w.get("lat").getAsDouble() - lat, w.get("lon").getAsDouble() - lon);
            if (d < best) {
                best = d;
                nearest = w;
            }
        }
        JsonObject desc = nearest.getAsJsonObject("description");
        String lang = q.getOrDefault("lang", "en");
        JsonObject condition = new JsonObject();
        condition.addProperty("description", (desc.has(lang) ? desc.get(lang) : desc.get("en")).getAsString());
        condition.addProperty("icon", nearest.get("icon").getAsString());
        JsonArray weather = new JsonArray();
        weather.add(condition);
        boolean metric = "metric".equals(q.get("units"));
        JsonObject main = new JsonObject();
        main.addProperty("temp", nearest.get("temp").getAsDouble() + (metric ? 0 : 273.15));
        JsonObject wind = new JsonObject();
        wind.addProperty("speed", nearest.get("wind").getAsDouble());
        JsonObject rain = new JsonObject();
        rain.addProperty("3h", nearest.get("rain3h").getAsDouble());
        JsonObject o = new JsonObject();
        o.add("weather", weather);
        o.add("main", main);
        o.add("wind", wind);
        o.add("rain", rain);
        o.addProperty("dt", System.currentTimeMillis() / 1000);
        return gson.toJson(o);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        return raw == null ? new HashMap<>() : form(raw);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A plain placeholder still: one solid colour. */
    private void sendImage(HttpExchange exchange, String kind, Color color) throws IOException {
        calls.computeIfAbsent(kind, k -> new AtomicInteger()).incrementAndGet();
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
}

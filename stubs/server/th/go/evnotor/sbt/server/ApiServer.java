/*
 * Every request reaches handle, which holds the instance lock, so changes to accounts, tokens,
 * feedback and nextId never interleave. It reads the body as a JSON object (an empty body becomes
 * an empty object), picks the reply by path in answer, and writes the returned map as JSON. An
 * unknown path gives HTTP 404, and a RuntimeException while parsing or answering gives 400 with
 * its message. Other refusals (unknown station, duplicate user, bad sign-in, missing fields) go
 * back with HTTP 200 and their own code from result, where code 1 means success. Accounts and
 * feedback entries draw ids from the one nextId counter. Board lists are computed from start and
 * the current time at each request, so the same request returns different buses as time passes.
 */
package th.go.evnotor.sbt.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Replacement for the bus-terminal API server, which can't be had here: a small HTTP server on
 * this machine that answers the app's POST requests with JSON, from stubs/server/data.json (read
 * at start) and from accounts, tokens and feedback kept in memory.
 *
 * A trip's minutes count from the server's start. An inbound bus is listed until 30 minutes after
 * its arrival; an outbound one under data until it leaves, then under depart for an hour.
 *
 * Run alone: ApiServer [port] [data file]; the app's string resource host names its port.
 */
public class ApiServer {
    static final int ARRIVED_MINUTES = 30;
    static final int DEPARTED_MINUTES = 60;

    static class Data {
        List<Station> stations;
        List<Trip> trips;
        List<NewsItem> news;
        List<Account> users;
    }

    static class Station {
        int bus_stop_id, ref_no, region_id;
        String name, address, tel, region_name;
        double lat, lng;
    }

    static class Trip {
        int bus_stop_id;
        String direction;
        int minutes;
        int stay;
        int recv_ago;
        String unit_id, license_plate_no, province_name_short, bus_no, carrier_name;
        String route_name, line_number, point_name, platform;
        double lat, lng;
    }

    static class NewsItem {
        int sequence, display, is_main;
        String header, detail;
    }

    static class Account {
        int id;
        String username, password, firstname, lastname, email, phone_no;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final long start = System.currentTimeMillis();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private int nextId = 1;
    private final HttpServer http;

    public ApiServer(int port, File dataFile) throws IOException {
        try (Reader in = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = gson.fromJson(in, Data.class);
        }
        for (Account a : data.users) {
            a.id = nextId++;
            accounts.put(a.username, a);
        }
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8321;
        File file = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        new ApiServer(port, file).start();
        System.out.println("API server on http://localhost:" + port + "/");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Object answer;
        int status = 200;
        try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject request = gson.fromJson(in, JsonObject.class);
            if (request == null) {
                request = new JsonObject();
            }
            answer = answer(exchange.getRequestURI().getPath(), request);
            if (answer == null) {
                status = 404;
                answer = result(404, "not found");
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = result(400, String.valueOf(e.getMessage()));
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String path, JsonObject request) {
        switch (path) {
            case "/news/terminal/list":
                return news(request);
            case "/station/list":
                Map<String, Object> stations = result(1, null);
                stations.put("data", data.stations);
                return stations;
            case "/boards/in":
                return board(request, "in");
            case "/boards/out":
                return board(request, "out");
            case "/user/guest/add":
                return register(request);
            case "/user/signin":
                return signIn(request);
            case "/feedback/insert":
                return feedback(request);
            default:
                return null;
        }
    }

    private Map<String, Object> news(JsonObject request) {
        int display = number(request, "display");
        int isMain = number(request, "is_main");
        List<NewsItem> items = new ArrayList<>();
        for (NewsItem n : data.news) {
            if (n.display == display && n.is_main == isMain) {
                items.add(n);
            }
        }
        items.sort(Comparator.comparingInt(n -> n.sequence));
        Map<String, Object> res = result(1, null);
        res.put("data", items);
        return res;
    }

    private Map<String, Object> board(JsonObject request, String direction) {
        int stationId = number(request, "station_id");
        String refNo = text(request, "ref_no");
        String unitId = text(request, "unit_id");
        Station station = null;
        for (Station s : data.stations) {
            if (refNo != null ? refNo.equals(String.valueOf(s.ref_no)) : s.bus_stop_id == stationId) {
                station = s;
                break;
            }
        }
        if (station == null) {
            return result(404, "ไม่พบสถานี");
        }
        int busStopId = station.bus_stop_id;
        long now = System.currentTimeMillis();
        List<Map<String, Object>> coming = new ArrayList<>();
        List<Map<String, Object>> departed = new ArrayList<>();
        for (Trip t : data.trips) {
            if (t.bus_stop_id != busStopId || !t.direction.equals(direction)
                    || (unitId != null && !unitId.equals(t.unit_id))) {
                continue;
            }
            long at = start + t.minutes * 60000L;
            if (direction.equals("in") && now < at + ARRIVED_MINUTES * 60000L) {
                coming.add(bus(t, busStopId, at, now));
            } else if (direction.equals("out") && now < at) {
                coming.add(bus(t, busStopId, at, now));
            } else if (direction.equals("out") && now < at + DEPARTED_MINUTES * 60000L) {
                departed.add(bus(t, busStopId, at, now));
            }
        }
        Map<String, Object> res = result(1, null);
        res.put("name", station.name);
        res.put("lat", station.lat);
        res.put("lng", station.lng);
        res.put("data", coming);
        res.put("depart", departed);
        return res;
    }

    private Map<String, Object> bus(Trip t, int busStopId, long at, long now) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("unit_id", t.unit_id);
        b.put("license_plate_no", t.license_plate_no);
        b.put("province_name_short", t.province_name_short);
        b.put("bus_no", t.bus_no);
        b.put("platform", t.platform);
        b.put("route_name", t.route_name);
        b.put("line_number", t.line_number);
        b.put("point_name", t.point_name);
        b.put("carrier_name", t.carrier_name);
        b.put("time", clock(at));
        b.put("time_out", t.stay > 0 ? clock(at + t.stay * 60000L) : "-");
        b.put(t.direction.equals("in") ? "eta_utc" : "depart_time_utc", utc(at));
        b.put("recv_utc_ts", utc(now - t.recv_ago * 1000L));
        b.put("lat", t.lat);
        b.put("lng", t.lng);
        b.put("station_id", busStopId);
        return b;
    }

    private Map<String, Object> register(JsonObject request) {
        String username = text(request, "username");
        String password = text(request, "password");
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return result(400, "กรุณากรอกชื่อผู้ใช้และรหัสผ่าน");
        }
        if (accounts.containsKey(username)) {
            return result(303, "มีชื่อผู้ใช้นี้อยู่แล้ว");
        }
        Account a = new Account();
        a.id = nextId++;
        a.username = username;
        a.password = password;
        a.firstname = text(request, "firstname");
        a.lastname = text(request, "lastname");
        a.email = text(request, "email");
        a.phone_no = text(request, "phone_no");
        accounts.put(username, a);
        Map<String, Object> res = result(1, null);
        res.put("id", a.id);
        return res;
    }

    private Map<String, Object> signIn(JsonObject request) {
        Account a = accounts.get(String.valueOf(text(request, "username")));
        if (a == null || !a.password.equals(text(request, "password"))) {
            return result(401, "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", a.id);
        user.put("username", a.username);
        user.put("name", a.firstname + " " + a.lastname);
        user.put("email", a.email);
        user.put("phone_no", a.phone_no);
        Map<String, Object> res = result(1, null);
        res.put("access_token", token);
        res.put("token_type", "Bearer");
        res.put("expires_in", 3600);
        res.put("user", user);
        return res;
    }

    private Map<String, Object> feedback(JsonObject request) {
        Map<String, Object> entry = new LinkedHashMap<>();
        String comment = text(request, "comment");
        if (request.has("token")) {
            Account a = tokens.get(text(request, "token"));
            if (a == null) {
                return result(401, "กรุณาเข้าสู่ระบบใหม่");
            }
            entry.put("user_id", a.id);
        } else {
            for (String field : new String[]{"firstname", "phone_no", "email"}) {
                String value = text(request, field);
                if (value == null || value.isEmpty()) {
                    return result(400, "กรุณากรอกชื่อ เบอร์โทรศัพท์ และอีเมล");
                }
                entry.put(field, value);
            }
        }
        if (comment == null || comment.isEmpty()) {
            return result(400, "กรุณากรอกความคิดเห็น");
        }
        entry.put("id", nextId++);
        entry.put("comment", comment);
        feedback.add(entry);
        Map<String, Object> res = result(1, null);
        res.put("id", entry.get("id"));
        return res;
    }

    private static Map<String, Object> result(int code, String message) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("code", code);
        if (message != null) {
            res.put("message", message);
        }
        return res;
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static int number(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsInt() : 0;
    }

    private static String clock(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
        return f.format(new Date(millis));
    }

    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}

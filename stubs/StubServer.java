/*
 * Stand-in for PhonePrefix's servers, which can't be reached here: backend.example (AFF stats and
 * withdrawals, the update check, notices, the website and referral links), server.example (device
 * status, referral claims, and the licence server, which always refuses) and the Nominatim
 * geocoder's /search. It is not the real service: it works on the state it loads from
 * stubs/data.properties and keeps in memory while it runs.
 *
 * Run: java stubs/StubServer.java <port> [data file]
 * and point the app at it: -Dphoneprefix.backend=http://localhost:<port> (and phoneprefix.server,
 * phoneprefix.geocoder).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

public class StubServer {
    static final long MIN_WITHDRAWAL = 50000;

    static final class Device {
        long downloads, paid, available, withdrawn;
        boolean locked, licensed;
    }

    static final Map<String, Device> devices = new HashMap<>();
    static final Map<String, String> handoffs = new HashMap<>();
    static final TreeMap<Long, String[]> notices = new TreeMap<>();
    static final Map<String, String[]> places = new TreeMap<>();
    static Properties data = new Properties();

    public static void main(String[] args) throws IOException {
        try (Reader reader = Files.newBufferedReader(Path.of(args.length > 1 ? args[1] : "stubs/data.properties"))) {
            data.load(reader);
        }
        for (String key : data.stringPropertyNames()) {
            String[] value = data.getProperty(key).split("\\|");
            String name = key.substring(key.indexOf('.') + 1);
            if (key.startsWith("device.")) {
                String[] fields = value[0].split(",");
                Device device = device(name);
                device.downloads = Long.parseLong(fields[0]);
                device.paid = Long.parseLong(fields[1]);
                device.available = Long.parseLong(fields[2]);
                device.withdrawn = Long.parseLong(fields[3]);
                device.locked = Boolean.parseBoolean(fields[4]);
                device.licensed = Boolean.parseBoolean(fields[5]);
            } else if (key.startsWith("handoff.")) {
                handoffs.put(name, value[0]);
            } else if (key.startsWith("notice.")) {
                notices.put(Long.parseLong(name), value);
            } else if (key.startsWith("place.")) {
                places.put(name, value);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("StubServer listening on http://localhost:" + server.getAddress().getPort());
    }

    static Device device(String code) {
        return devices.computeIfAbsent(code == null ? "" : code, key -> new Device());
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int status = 200;
        String body;
        if (path.equals("/api/affiliate")) {
            Device device = device(form.get("device_id"));
            body = "{\"download_count\":" + device.downloads + ",\"paid_count\":" + device.paid
                    + ",\"available\":" + device.available + ",\"withdrawn_total\":" + device.withdrawn + "}";
        } else if (path.equals("/api/affiliate/withdraw")) {
            status = withdraw(form);
            body = "{\"ok\":" + (status == 200) + "}";
        } else if (path.equals("/downloads/update.json")) {
            body = "{\"versionCode\":" + data.getProperty("update.versionCode", "0") + ",\"url\":" + json(data.getProperty("update.url", "")) + "}";
        } else if (path.equals("/api/notice") && !notices.isEmpty()) {
            Map.Entry<Long, String[]> newest = notices.lastEntry();
            body = "{\"id\":" + newest.getKey() + ",\"title\":" + json(newest.getValue()[0]) + ",\"message\":" + json(newest.getValue()[1]) + "}";
        } else if (path.equals("/api/status")) {
            Device device = device(form.get("device_id"));
            body = "{\"locked\":" + device.locked + ",\"licensed\":" + device.licensed + "}";
        } else if (path.equals("/api/affiliate/claim")) {
            String referralCode = form.getOrDefault("device_id", "").isEmpty() ? null : handoffs.remove(form.getOrDefault("token", ""));
            if (referralCode == null) {
                status = 404;
                body = "{\"error\":\"unknown or spent token\"}";
            } else {
                devices.forEach((code, referrer) -> {
                    if (code.startsWith(referralCode.substring(2))) referrer.downloads++;
                });
                body = "{\"referral_code\":" + json(referralCode) + "}";
            }
        } else if (path.equals("/api/license") || path.equals("/api/trial")) {
            // The licence server: always refuses.
            status = 403;
            body = "{\"error\":\"refused\"}";
        } else if (path.equals("/search")) {
            body = search(form.getOrDefault("q", ""));
        } else if (path.matches("/r/PP[0-9A-F]{8}")) {
            // A referral link: issues a handoff token for its code and opens the app with it.
            String token = UUID.randomUUID().toString();
            handoffs.put(token, path.substring(3));
            exchange.getResponseHeaders().set("Location", "phoneprefix://aff?handoff=" + token);
            status = 302;
            body = "";
        } else if (path.equals("/") || path.equals("/aff")) {
            body = path.equals("/")
                    ? "<h1>PhonePrefix</h1><p>Mã máy: " + form.getOrDefault("device_id", "") + "</p><p>Key: liên hệ admin qua Zalo.</p>"
                    : "<h1>AFF " + form.getOrDefault("ref", "") + "</h1><p>Người giới thiệu bạn: " + form.getOrDefault("incoming_aff_ref", "") + "</p>";
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else {
            status = 404;
            body = "{\"error\":\"not found\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().putIfAbsent("Content-Type", java.util.List.of("application/json; charset=utf-8"));
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // 200 moves the amount from available to withdrawn; 400 bad bank fields, 422 under the
    // minimum, 409 more than is available.
    static int withdraw(Map<String, String> form) {
        for (String field : new String[]{"device_id", "bank_name", "account_name", "account_number"}) {
            if (form.getOrDefault(field, "").isBlank()) return 400;
        }
        if (!form.getOrDefault("account_number", "").matches("[0-9]{6,20}")) return 400;
        long amount;
        try {
            amount = Long.parseLong(form.getOrDefault("amount", ""));
        } catch (NumberFormatException e) {
            return 422;
        }
        if (amount < MIN_WITHDRAWAL) return 422;
        Device device = device(form.get("device_id"));
        if (amount > device.available) return 409;
        device.available -= amount;
        device.withdrawn += amount;
        return 200;
    }

    /**
     * Gives at most one result: the first place, in key order, whose name contains the trimmed,
     * lower-cased query. An empty query matches nothing. Nominatim's /search can instead return
     * several ranked matches.
     */
    static String search(String query) {
        String wanted = query.trim().toLowerCase(Locale.ROOT);
        for (String[] place : places.values()) {
            if (!wanted.isEmpty() && place[0].toLowerCase(Locale.ROOT).contains(wanted)) {
                return "[{\"lat\":" + json(place[1]) + ",\"lon\":" + json(place[2]) + ",\"display_name\":" + json(place[0]) + "}]";
            }
        }
        return "[]";
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    // A JSON string, with non-ASCII characters written as \\uXXXX escapes.
    static String json(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c < 0x20 || c > 0x7e) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}

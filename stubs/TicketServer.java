/*
 * Stand-in for the ticket server (http://ticket.service.example/api.php), which cannot be had here.
 * It serves /api.php with the commands the app sends (taobao, zhifubao, ticket, shop, coupon), checks
 * each request's cs signature the way CouponConfigureMng.makeKey makes it, and answers from a plain
 * text data file read at its start, one entry a line, fields split by white space, # for a comment:
 *   taobao   TOKEN START_UNIX_SECONDS
 *   zhifubao TOKEN START_UNIX_SECONDS
 *   ticket   PRODUCT_URL COUPON
 *   shop     SHOP_NAME COUPON [COUPON ...]
 * A wrong signature, an unknown command, a product or a shop it does not hold get a failure.
 * Run: java stubs/TicketServer.java PORT DATA_FILE  (the app reaches it through http.proxyHost/Port)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public class TicketServer {

    // The app's sign key (CouponConfigureMng.key).
    private static final String KEY = "YOUR_API_SIGN_KEY";
    private static final String FAILURE = "{\"success\":false,\"succeed\":false}";

    public static HttpServer start(int port, Path data) throws IOException {
        Map<String, List<String[]>> entries = new HashMap<>();
        for (String line : Files.readAllLines(data)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length < 3 || fields[0].startsWith("#")) continue;
            entries.computeIfAbsent(fields[0], kind -> new ArrayList<>()).add(fields);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api.php", exchange -> {
            Map<String, String> query = new TreeMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
            }
            byte[] body = answer(query, entries).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String answer(Map<String, String> query, Map<String, List<String[]>> entries) {
        String cs = query.remove("cs");
        StringBuilder signed = new StringBuilder();
        for (String value : query.values()) {
            signed.append(value).append('&');
        }
        if (!md5(signed + KEY).equals(cs)) return FAILURE;

        String cmd = String.valueOf(query.get("cmd"));
        List<String[]> rows = entries.getOrDefault("coupon".equals(cmd) ? "shop" : cmd, List.of());
        StringJoiner items = new StringJoiner(",");
        switch (cmd) {
            case "taobao":
            case "zhifubao":
                for (String[] row : rows) {
                    items.add("{\"data\":" + quote(row[1]) + ",\"time\":" + Long.parseLong(row[2]) + "}");
                }
                return "{\"success\":true,\"array\":[" + items + "]}";
            case "ticket":
                for (String[] row : rows) {
                    if (row[1].equals(query.get("url"))) return "{\"success\":true,\"array\":[{\"data\":" + quote(row[2]) + "}]}";
                }
                return FAILURE;
            case "shop":
                for (String[] row : rows) {
                    StringJoiner coupons = new StringJoiner(",");
                    Arrays.stream(row, 2, row.length).forEach(coupon -> coupons.add(quote(coupon)));
                    items.add("{\"shop\":" + quote(row[1]) + ",\"coupon\":[" + coupons + "]}");
                }
                return "{\"success\":true,\"data\":[" + items + "]}";
            case "coupon":
                for (String[] row : rows) {
                    if (row[1].equals(query.get("name"))) return "{\"succeed\":true,\"coupon\":" + quote(row[2]) + "}";
                }
                return FAILURE;
            default:
                return FAILURE;
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("ticket server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }
}

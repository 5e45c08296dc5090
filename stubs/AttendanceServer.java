/* Stand-in for the attendance server: serves the app's one call on 127.0.0.1 for the open classes
 * given as HEX=UNIT (broadcast token = unit code); the student is the "session" cookie.
 * Run: java stubs/AttendanceServer.java PORT HEX=UNIT... */
package edu.ixsavik.attendsync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

public class AttendanceServer {
    private static final Pattern PAYLOAD = Pattern.compile("\"payload\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern SESSION = Pattern.compile("(?:^|;)\\s*session=([^;]+)");

    private final Map<String, String> units = new HashMap<>();
    private final Set<String> checkIns = new HashSet<>();
    private final HttpServer server;

    public AttendanceServer(int port, String... classes) throws IOException {
        for (String openClass : classes) {
            String[] hexAndUnit = openClass.split("=", 2);
            units.put(hexAndUnit[0].toLowerCase(Locale.ROOT), hexAndUnit[1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/attendance/ble-check-in", this::checkIn);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new AttendanceServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void checkIn(HttpExchange exchange) throws IOException {
        Matcher session = SESSION.matcher(String.join(";", exchange.getRequestHeaders().getOrDefault("Cookie", List.of())));
        String student = session.find() ? session.group(1) : null;
        Matcher payload = PAYLOAD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String unit = payload.find() ? units.get(payload.group(1).toLowerCase(Locale.ROOT)) : null;
        if (student == null) {
            answer(exchange, 401, "Sign in to check in", null);
        } else if (unit == null) {
            answer(exchange, 404, "No class is open for this code", null);
        } else if (!checkIns.add(student + "\n" + unit)) {
            answer(exchange, 409, "Already checked in to " + unit, null);
        } else {
            System.out.println("Checked in " + student + " to " + unit);
            answer(exchange, 200, "Checked in to " + unit, unit);
        }
    }

    private static void answer(HttpExchange exchange, int status, String message, String unit) throws IOException {
        String json = (unit == null ? "{" : "{\"unitCode\":\"" + unit + "\",") + "\"message\":\"" + message + "\"}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

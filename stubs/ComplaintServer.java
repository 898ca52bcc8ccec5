/*
 * Stand-in for the feedback service that the app posts complaints to; not the real service.
 * It answers POST /feedback/register-complaint/ with {"status":true} when the form carries its
 * app key, a macID, a complaint and its details, and a complaintDoc (when one is sent) that
 * decodes as Base64; else {"status":false}. It prints and keeps each complaint it accepts.
 *
 * Start: java stubs/ComplaintServer.java [port] [appKey]   (defaults: 8080, the app's appKey)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplaintServer {

    public static final String DEFAULT_APP_KEY = "norriria-complaints-key";

    /** The accepted complaints, as their form fields, in the order they came. */
    public final List<Map<String, String>> complaints = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final String appKey;

    public ComplaintServer(int port, String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/feedback/register-complaint/", this::registerComplaint);
    }

    public ComplaintServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void registerComplaint(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        boolean accepted = appKey.equals(form.get("appKey")) && filled(form, "macID")
                && filled(form, "complaint") && filled(form, "complaintDetails");
        int docSize = -1;
        if (accepted && form.containsKey("complaintDoc")) {
            try {
                // Android's Base64.DEFAULT breaks its lines; the strict decoder takes no breaks.
                docSize = Base64.getDecoder().decode(form.get("complaintDoc").replaceAll("\\s", "")).length;
            } catch (IllegalArgumentException e) {
                accepted = false;
            }
        }
        if (accepted) {
            complaints.add(form);
            System.out.println("complaint: " + form.get("complaint") + " | " + form.get("complaintDetails")
                    + " | version " + form.get("version")
                    + (docSize < 0 ? "" : " | " + form.get("fileName") + ", " + docSize + " bytes"));
        }
        byte[] reply = ("{\"status\":" + accepted + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static boolean filled(Map<String, String> form, String name) {
        String value = form.get(name);
        return value != null && !value.trim().isEmpty();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String appKey = args.length > 1 ? args[1] : DEFAULT_APP_KEY;
        new ComplaintServer(port, appKey).start();
        System.out.println("Feedback service stand-in on http://localhost:" + port);
    }
}

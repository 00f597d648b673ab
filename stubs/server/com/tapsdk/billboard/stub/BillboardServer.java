/*
 * Stand-in for the vendor's billboard server, which can't be had here: a small working
 * replacement on the JDK's HTTP server, bound to 127.0.0.1 on a port the OS picks. It serves
 * the data file (stubs/billboard-data.json: the pattern config and the announcements; "{base}"
 * in it becomes this server's URL) and the files beside it in stubs/files, keeps each device's
 * read marks in memory and records the track events it gets.
 */
package com.tapsdk.billboard.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillboardServer {
    private static final String API = "/billboard/rest-api/v1/";

    private final HttpServer server;
    private final JsonObject data;
    private final File filesDir;
    private final Map<String, Set<Integer>> readIds = new HashMap<>();
    private final List<Map<String, String>> trackEvents = new ArrayList<>();
    private final Map<String, Integer> fileRequests = new HashMap<>();

    /** Starts serving the data file, and the "files" folder beside it. */
    public BillboardServer(File dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text.replace("{base}", url())).getAsJsonObject();
        filesDir = new File(dataFile.getParentFile(), "files");
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the SDK's API clients (their "tds.api.<name>" settings) at this server. */
    public void pointSdkClientsHere() {
        System.setProperty("tds.api.TapBillboardSDK", url());
        System.setProperty("tds.api.TapBillboardTrackSDK", url());
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Set<Integer> readIds(String uuid) {
        return new LinkedHashSet<>(readIds.getOrDefault(uuid, new LinkedHashSet<>()));
    }

    public synchronized List<Map<String, String>> trackEvents() {
        return new ArrayList<>(trackEvents);
    }

    public synchronized int fileRequests(String name) {
        return fileRequests.getOrDefault(name, 0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonObject body = "POST".equals(exchange.getRequestMethod()) ? JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject() : null;
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
            } else if (path.equals(API + "pattern/detail-all")) {
                JsonElement pattern = data.get("pattern");
                send(exchange, 200, pattern == null ? failure() : success(pattern.toString()));
            } else if (path.equals(API + "pattern/detail")) {
                JsonObject pattern = data.getAsJsonObject("pattern");
                JsonElement part = pattern == null ? null : pattern.get(query.get("template"));
                send(exchange, 200, part == null ? failure() : success(part.toString()));
            } else if (path.equals(API + "announcement/unread")) {
                send(exchange, 200, success(unread(requireUuid(body.get("uuid")), body)));
            } else if (path.equals(API + "announcement/detail/multi")) {
                send(exchange, 200, success(details(query.get("ids"), query.get("lang"))));
            } else if (path.equals(API + "announcement/mark")) {
                Set<Integer> marks = readIds.computeIfAbsent(requireUuid(body.get("uuid")), k -> new LinkedHashSet<>());
                for (JsonElement id : body.getAsJsonArray("ids")) {
                    marks.add(id.getAsInt());
                }
                send(exchange, 200, success(null));
            } else if (path.equals(API + "announcement/unmark")) {
                readIds.remove(requireUuid(body.get("uuid")));
                send(exchange, 200, success(null));
            } else if (path.equals("/logstores/web_tds_logs/track")) {
                trackEvents.add(query);
                send(exchange, 200, new JsonObject());
            } else {
                send(exchange, 404, failure());
            }
        } catch (RuntimeException e) {
            JsonObject error = failure();
            error.addProperty("error", String.valueOf(e));
            send(exchange, 400, error);
        }
    }

    private JsonArray unread(String uuid, JsonObject body) {
        Set<String> asked = pairs(body.getAsJsonArray("dimension_list"));
        JsonArray result = new JsonArray();
        Set<Integer> read = readIds.getOrDefault(uuid, new LinkedHashSet<>());
        for (JsonElement element : data.getAsJsonArray("announcements")) {
            JsonObject announcement = element.getAsJsonObject();
            int id = announcement.get("id").getAsInt();
            if (!announcement.get("template").getAsString().equals(body.get("template").getAsString())
                    || read.contains(id)) {
                continue;
            }
            if (asked.containsAll(pairs(announcement.getAsJsonArray("dimensions")))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", id);
                result.add(item);
            }
        }
        return result;
    }

    private JsonArray details(String ids, String lang) {
        Map<Integer, JsonObject> byId = new LinkedHashMap<>();
        for (JsonElement element : data.getAsJsonArray("announcements")) {
            byId.put(element.getAsJsonObject().get("id").getAsInt(), element.getAsJsonObject());
        }
        JsonArray result = new JsonArray();
        for (String id : ids.split(",", -1)) {
            JsonObject announcement = byId.get(Integer.parseInt(id));
            if (announcement == null) {
                continue;
            }
            JsonObject contents = announcement.getAsJsonObject("content");
            JsonElement content = contents.has(lang) ? contents.get(lang)
                    : contents.entrySet().iterator().next().getValue();
            JsonObject item = new JsonObject();
            item.add("id", announcement.get("id"));
            item.add("template", announcement.get("template"));
            item.add("content", content);
            result.add(item);
        }
        return result;
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(filesDir, name);
        fileRequests.merge(name, 1, Integer::sum);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, failure());
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A dimension list, [{"key":"value"}, ...] or none, as "key=value" texts. */
    private static Set<String> pairs(JsonArray list) {
        Set<String> pairs = new LinkedHashSet<>();
        for (JsonElement object : list == null ? new JsonArray() : list) {
            for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject().entrySet()) {
                pairs.add(entry.getKey() + "=" + entry.getValue().getAsString());
            }
        }
        return pairs;
    }

    private static String requireUuid(JsonElement uuid) {
        if (uuid == null || uuid.getAsString().isEmpty()) {
            throw new IllegalArgumentException("uuid missing");
        }
        return uuid.getAsString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String param : rawQuery.split("&")) {
                int equals = param.indexOf('=');
                query.put(URLDecoder.decode(param.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(param.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static JsonObject success(Object payload) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        if (payload instanceof String) {
            answer.addProperty("data", (String) payload);
        } else if (payload instanceof JsonElement) {
            answer.add("data", (JsonElement) payload);
        }
        return answer;
    }

    private static JsonObject failure() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        return answer;
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

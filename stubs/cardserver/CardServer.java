// Stand-in for the card server at https://cards-backend.example that CardApi calls (inspiration
// gallery, rate screen, card submission), which cannot be reached here. A small working server on
// 127.0.0.1 that keeps the submitted cards, their counts and the uploaded images in memory and
// starts empty. Start it with CardServer.start(port) (0 = any free port) and point the setting
// at it: System.setProperty("cardserver.url", server.url()); stop it with stop().
package cardserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardServer {
    // Keys of the card JSON that Card.toJson() writes and Card(JSONObject) reads.
    static final String ID = "id", WIDTH = "width", HEIGHT = "height", LANDSCAPE = "isLandscape",
            RATINGS = "rating", DOWNLOADS = "downloads", SEASON = "season", FEATURED = "featured",
            INSPIRATIONAL = "inspiration";

    private static class StoredCard {
        JSONObject json;
        int season;
        long time;
        boolean featured;
        int ratings;
        int downloads;
    }

    private static class Blob {
        byte[] data;
        String type;
    }

    private final HttpServer server;
    private final Map<Long, StoredCard> cards = new LinkedHashMap<>();
    private final Map<String, Blob> blobs = new HashMap<>();
    private final Set<String> uploadSessions = new HashSet<>();

    private CardServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/card", this::handleCard);
        server.createContext("/upload", this::handleUpload);
        server.createContext("/asset/get", this::handleAsset);
        server.createContext("/serve/", this::handleServe);
    }

    public static CardServer start(int port) throws IOException {
        CardServer cardServer = new CardServer(port);
        cardServer.server.start();
        return cardServer;
    }

    /** The base address, e.g. http://127.0.0.1:40123, that CardApi's setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handleCard(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        try {
            String action = String.valueOf(form.get("a"));
            switch (action) {
                case "getRatings":
                    send(exchange, 200, "application/json", getRatings(form).toString());
                    return;
                case "getCard":
                    StoredCard card = cards.get(Long.parseLong(form.get("cardId")));
                    if (card == null) {
                        send(exchange, 404, "text/plain", "no card " + form.get("cardId"));
                    } else {
                        send(exchange, 200, "application/json", fullJson(card).toString());
                    }
                    return;
                case "pushRatingBuffer":
                    send(exchange, 200, "application/json", applyBuffer(new JSONArray(form.get("buffer"))).toString());
                    return;
                case "putCard":
                    send(exchange, 200, "application/json", new JSONObject().put("cardId", putCard(new JSONObject(form.get("json")))).toString());
                    return;
                default:
                    send(exchange, 400, "text/plain", "unknown action " + action);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    // The season's cards in the compact form; cards whose ids the client already holds
    // (skipCardInfoJson) carry only their id and counts.
    private JSONArray getRatings(Map<String, String> form) throws JSONException {
        int season = Integer.parseInt(form.get("season"));
        Set<Long> skip = new HashSet<>();
        if (form.containsKey("skipCardInfoJson")) {
            JSONArray ids = new JSONArray(form.get("skipCardInfoJson"));
            for (int i = 0; i < ids.length(); i++) {
                skip.add(ids.getLong(i));
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, StoredCard> entry : cards.entrySet()) {
            StoredCard card = entry.getValue();
            if (card.season != season) {
                continue;
            }
            JSONObject item = new JSONObject().put("i", entry.getKey()).put("r", card.ratings).put("d", card.downloads);
            if (!skip.contains(entry.getKey())) {
                item.putOpt("b", card.json.opt("submittedImageBlobKey"))
                        .putOpt("s", card.json.opt("url"))
                        .put("l", card.time)
                        .put("in", true)
                        .put("f", card.featured)
                        .put("il", card.json.optBoolean(LANDSCAPE) || card.json.optInt(WIDTH) > card.json.optInt(HEIGHT));
            }
            list.put(item);
        }
        return list;
    }

    private JSONObject fullJson(StoredCard card) throws JSONException {
        return new JSONObject(card.json.toString()).put(RATINGS, card.ratings).put(DOWNLOADS, card.downloads)
                .put(SEASON, card.season).put(FEATURED, card.featured).put(INSPIRATIONAL, true);
    }

    // Entries {"i": card id, "r": ratings, "d": downloads}; returns the new counts of the known cards.
    private JSONArray applyBuffer(JSONArray buffer) throws JSONException {
        JSONArray counts = new JSONArray();
        for (int i = 0; i < buffer.length(); i++) {
            JSONObject entry = buffer.getJSONObject(i);
            StoredCard card = cards.get(entry.getLong("i"));
            if (card == null) {
                continue;
            }
            card.ratings += entry.optInt("r");
            card.downloads += entry.optInt("d");
            counts.put(new JSONObject().put("i", entry.getLong("i")).put("r", card.ratings).put("d", card.downloads));
        }
        return counts;
    }

    // Stores a submitted card under its id (a new one when it has none) in the current season.
    private long putCard(JSONObject json) throws JSONException {
        long id = json.optLong(ID);
        if (id == 0) {
            for (long known : cards.keySet()) {
                id = Math.max(id, known);
            }
            json.put(ID, ++id);
        }
        StoredCard card = cards.containsKey(id) ? cards.get(id) : new StoredCard();
        card.json = json;
        card.time = System.currentTimeMillis();
        card.season = seasonOf(card.time);
        cards.put(id, card);
        return id;
    }

    // A season runs from 1 October to the next 1 October and is named by its first year.
    private static int seasonOf(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.MONTH) < Calendar.OCTOBER ? c.get(Calendar.YEAR) - 1 : c.get(Calendar.YEAR);
    }

    // "/upload" with data {"a":"gurl"} gives a one-time upload address; a multipart POST there
    // stores the file.
    private void handleUpload(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.equals("/upload")) {
                JSONObject data = new JSONObject(String.valueOf(parseQuery(new String(body, StandardCharsets.UTF_8)).get("data")));
                if (!"gurl".equals(data.optString("a"))) {
                    send(exchange, 400, "text/plain", "unknown action " + data.optString("a"));
                    return;
                }
                String session = UUID.randomUUID().toString();
                uploadSessions.add(session);
                send(exchange, 200, "text/plain", url() + "/upload/" + session);
                return;
            }
            if (!uploadSessions.remove(path.substring("/upload/".length()))) {
                send(exchange, 404, "text/plain", "no upload session " + path);
                return;
            }
            JSONObject reply = storeUpload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (reply == null) {
                send(exchange, 400, "text/plain", "no file part");
            } else {
                send(exchange, 200, "application/json", reply.toString());
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private JSONObject storeUpload(String contentType, byte[] body) throws JSONException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!boundary.find()) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        Blob file = null;
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            if (head.contains("filename=")) {
                file = new Blob();
                file.data = content.getBytes(StandardCharsets.ISO_8859_1);
                Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
                file.type = type.find() ? type.group(1) : "application/octet-stream";
            } else {
                fields.put(name.group(1), content);
            }
        }
        if (file == null) {
            return null;
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        blobs.put(key, file);
        JSONObject reply = new JSONObject().put("blobKey", key);
        if ("includeServingUrl".equals(fields.get("a"))) {
            reply.put("servingUrl", servingUrl(key));
        }
        return reply;
    }

    private String servingUrl(String key) {
        return url() + "/serve/" + key;
    }

    // /asset/get?iid=..&bk=BLOBKEY&iw=..&ih=..[&rd=redirect]: the image of that blob key, or a
    // redirect to its serving URL.
    private void handleAsset(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String key = query.get("bk");
        if (!blobs.containsKey(key)) {
            send(exchange, 404, "text/plain", "no image " + key);
        } else if ("redirect".equals(query.get("rd"))) {
            exchange.getResponseHeaders().set("Location", servingUrl(key));
            send(exchange, 302, "text/plain", "");
        } else {
            sendBlob(exchange, blobs.get(key));
        }
    }

    // /serve/BLOBKEY, with or without the size suffix that AppUtils.buildImageUrl adds
    // ("=w1080-h1920-nu-rw"); the image is returned at its stored size.
    private void handleServe(HttpExchange exchange) throws IOException {
        Blob blob = blobs.get(exchange.getRequestURI().getPath().substring("/serve/".length()).split("=")[0]);
        if (blob == null) {
            send(exchange, 404, "text/plain", "no image");
        } else {
            sendBlob(exchange, blob);
        }
    }

    private static void sendBlob(HttpExchange exchange, Blob blob) throws IOException {
        send(exchange, 200, blob.type, blob.data);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return values;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

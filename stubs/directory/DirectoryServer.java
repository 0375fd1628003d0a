/*
 * Small working replacement for the podcast directory (player.fm, cloudutil.player.fm), the own search and
 * match service (service.example) and the iTunes search API, answered from stubs/directory/catalogue.json.
 */
package directory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A server on this machine. A request names the server it is meant for as the first path segment, e.g.
 * http://127.0.0.1:PORT/player.fm/featured/topics.json, which the app's "directory_server" setting gives. It
 * also serves the catalogue's feeds (/feeds/ID.xml), episodes (/media/ID/N.mp3) and artwork (/art/ID.png).
 */
public class DirectoryServer implements AutoCloseable {
    private static final long DAY = 86400L;
    private static final int SEARCH_PAGE_SIZE = 10;

    private final HttpServer server;
    private final JsonObject catalogue;
    private final String base;

    /** Reads the catalogue from the project directory and listens on a free port of 127.0.0.1. */
    public DirectoryServer() throws IOException {
        this("stubs/directory/catalogue.json", 0);
    }

    public DirectoryServer(String cataloguePath, int port) throws IOException {
        catalogue = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(cataloguePath)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the app's "directory_server" setting. */
    public String address() {
        return base;
    }

    /** The feed address of a catalogue series. */
    public String feed(String id) {
        return base + "/feeds/" + id + ".xml";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().substring(1).split("/")) {
                path.add(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
            }
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String server = path.remove(0);
            switch (server) {
                case "player.fm":
                    directory(exchange, path, params);
                    break;
                case "cloudutil.player.fm":
                    network(exchange, path);
                    break;
                case "service.example":
                    if (!exchange.getRequestMethod().equals("POST")) {
                        send(exchange, 405, null, null);
                    } else if (path.equals(Arrays.asList("api", "v1", "search"))) {
                        search(exchange, params);
                    } else if (path.equals(Arrays.asList("api", "v1", "match"))) {
                        match(exchange, params);
                    } else {
                        send(exchange, 404, null, null);
                    }
                    break;
                case "itunes.apple.com":
                    itunes(exchange, path, params);
                    break;
                case "feeds":
                    rss(exchange, seriesById(path.get(0).replace(".xml", "")));
                    break;
                case "media":
                    mp3(exchange, seriesById(path.get(0)), Integer.parseInt(path.get(1).replace(".mp3", "")));
                    break;
                case "art":
                    png(exchange, seriesById(path.get(0).replace(".png", "")));
                    break;
                default:
                    send(exchange, 404, null, null);
            }
        } catch (RuntimeException e) {
            send(exchange, 404, null, null);
        } finally {
            exchange.close();
        }
    }

    // region The directory

    /**
     * [lang/]featured/topics.json (all series), [lang/]featured/TOPIC.json, lang/countries/COUNTRY-TOPIC.json,
     * lang/USER/TOPIC.json (the user's picks), [lang/]podcasts/QUERY.json (the query encoded twice, spaces as
     * hyphens) and campaigns/active.json.
     */
    private void directory(HttpExchange exchange, List<String> path, Map<String, String> params) throws IOException {
        if (path.equals(Arrays.asList("campaigns", "active.json"))) {
            campaigns(exchange);
            return;
        }
        String language = path.size() == 3 ? path.remove(0) : null;
        String kind = path.get(0);
        String name = path.get(1).substring(0, path.get(1).length() - ".json".length());
        Predicate<JsonObject> select;
        if (kind.equals("featured")) {
            select = name.equals("topics") ? s -> true : topic(name);
        } else if (kind.equals("countries")) {
            select = null;
            for (JsonElement country : catalogue.getAsJsonArray("countries")) {
                String slug = string(country, "slug");
                if (name.startsWith(slug + "-")) {
                    String code = string(country, "code");
                    select = topic(name.substring(slug.length() + 1)).and(s -> string(s, "country").equals(code));
                }
            }
        } else if (kind.equals("podcasts")) {
            select = query(URLDecoder.decode(name, "UTF-8").replace('-', ' '));
        } else {
            List<String> picks = null;
            for (JsonElement user : catalogue.getAsJsonArray("users")) {
                if (string(user, "id").equals(kind)) picks = strings(user, "series");
            }
            List<String> userPicks = picks;
            select = userPicks == null ? null : topic(name).and(s -> userPicks.contains(string(s, "id")));
        }
        if (select == null) {
            send(exchange, 404, null, null);
            return;
        }
        if (language != null) {
            select = select.and(s -> string(s, "language").equals(language));
        }
        String after = params.get("series_latest_after");
        if (after != null) {
            long since = after.endsWith("-days-ago") ? now() - DAY * Long.parseLong(after.split("-")[0]) : Long.parseLong(after);
            select = select.and(s -> latest(s) > since);
        }
        if ("true".equals(params.get("series_active"))) {
            select = select.and(s -> s.getAsJsonArray("episodes").size() > 0);
        }
        List<JsonObject> found = select(select);
        found.sort(Comparator.comparingLong((JsonObject s) -> s.get("trending".equals(params.get("series_order"))
                ? "new_subscribers" : "subscribers").getAsLong()).reversed());
        int offset = Math.min(found.size(), Integer.parseInt(params.getOrDefault("series_offset", "0")));
        int limit = Integer.parseInt(params.getOrDefault("series_limit", "50"));
        JsonArray series = new JsonArray();
        for (JsonObject s : found.subList(offset, Math.min(found.size(), offset + limit))) {
            series.add(series(s, "full".equals(params.get("series_detail")), "full".equals(params.get("series_tagging_detail"))));
        }
        JsonObject channel = new JsonObject();
        channel.addProperty("type", "channel");
        channel.addProperty("slug", name);
        channel.addProperty("title", kind.equals("featured") && !name.equals("topics") ? topicTitle(name) : name);
        channel.add("series", series);
        json(exchange, channel);
    }

    /** The catalogue's campaigns running now, each with its series or one of its episodes as the product. */
    private void campaigns(HttpExchange exchange) throws IOException {
        JsonArray campaigns = new JsonArray();
        for (JsonElement element : catalogue.getAsJsonArray("campaigns")) {
            JsonObject c = element.getAsJsonObject();
            long start = now() - DAY * c.get("started_days_ago").getAsLong();
            long end = now() + DAY * c.get("ends_in_days").getAsLong();
            if (start > now() || end < now()) continue;
            JsonObject campaign = new JsonObject();
            campaign.addProperty("type", "campaign");
            campaign.addProperty("id", string(c, "id"));
            campaign.addProperty("name", string(c, "name"));
            campaign.addProperty("platform", "android");
            campaign.addProperty("rank", string(c, "rank"));
            campaign.addProperty("startAt", String.valueOf(start));
            campaign.addProperty("endAt", String.valueOf(end));
            campaign.addProperty("active", true);
            campaign.addProperty("weight", c.get("weight").getAsInt());
            JsonObject product = series(seriesById(string(c, "series")), true, true);
            if (c.has("episode")) {
                // a campaign for one episode: the product is the episode, with its series
                int n = c.get("episode").getAsInt();
                JsonObject episode = new JsonObject();
                episode.addProperty("type", "episode");
                episode.addProperty("id", string(c, "series") + "-" + n);
                episode.addProperty("title", string(seriesById(string(c, "series")).getAsJsonArray("episodes").get(n).getAsJsonObject(), "title"));
                episode.addProperty("url", base + "/media/" + string(c, "series") + "/" + n + ".mp3");
                episode.add("series", product);
                product = episode;
            }
            campaign.add("product", product);
            campaigns.add(campaign);
        }
        JsonObject result = new JsonObject();
        result.add("campaigns", campaigns);
        json(exchange, result);
    }

    /** network.json: the country and regions of the network the client's address belongs to. */
    private void network(HttpExchange exchange, List<String> path) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        for (JsonElement network : catalogue.getAsJsonArray("networks")) {
            if (path.equals(List.of("network.json")) && client.startsWith(string(network, "address"))) {
                JsonObject info = new JsonObject();
                info.addProperty("country", string(network, "country"));
                info.add("regions", network.getAsJsonObject().get("regions"));
                json(exchange, info);
                return;
            }
        }
        send(exchange, 404, null, null);
    }

    private JsonObject series(JsonObject s, boolean full, boolean taggings) {
        JsonObject series = new JsonObject();
        series.addProperty("type", "series");
        series.addProperty("id", string(s, "id"));
        series.addProperty("title", string(s, "title"));
        series.addProperty("imageURL", base + "/art/" + string(s, "id") + ".png");
        series.addProperty("currentURL", feed(string(s, "id")));
        if (full) {
            series.addProperty("description", string(s, "description"));
            JsonObject stats = new JsonObject();
            stats.addProperty("numberOfSubscriptions", s.get("subscribers").getAsInt());
            series.add("stats", stats);
            JsonArray tags = new JsonArray();
            JsonArray tagged = new JsonArray();
            for (String topic : strings(s, "topics")) {
                JsonObject tag = new JsonObject();
                tag.addProperty("title", topicTitle(topic));
                tags.add(tag);
                JsonObject tagging = new JsonObject();
                tagging.add("tag", tag);
                tagged.add(tagging);
            }
            series.add("tags", tags);
            if (taggings) series.add("taggings", tagged);
        }
        return series;
    }

    // endregion

    // region Search services

    /** Form a (language code, may be empty), b (the query), p (page): index-keyed results, then the count. */
    private void search(HttpExchange exchange, Map<String, String> params) throws IOException {
        String language = params.getOrDefault("a", "");
        Predicate<JsonObject> select = query(params.getOrDefault("b", ""));
        if (!language.isEmpty()) select = select.and(s -> string(s, "language").equals(language));
        List<JsonObject> found = select(select);
        found.sort(Comparator.comparingLong((JsonObject s) -> s.get("subscribers").getAsLong()).reversed());
        int from = Math.min(found.size(), SEARCH_PAGE_SIZE * Integer.parseInt(params.getOrDefault("p", "0")));
        indexed(exchange, found.subList(from, Math.min(found.size(), from + SEARCH_PAGE_SIZE)), found.size());
    }

    /**
     * Form c: a JSON array of MD5 hashes of the user's feed addresses. Answers the series sharing a topic with
     * the ones the hashes name, not those themselves, most shared topics and then most subscribers first.
     */
    private void match(HttpExchange exchange, Map<String, String> params) throws IOException {
        List<String> hashes = new ArrayList<>();
        new Gson().fromJson(params.getOrDefault("c", "[]"), JsonArray.class).forEach(h -> hashes.add(h.getAsString()));
        List<String> topics = new ArrayList<>();
        List<JsonObject> held = select(s -> hashes.contains(md5(feed(string(s, "id")))));
        for (JsonObject s : held) topics.addAll(strings(s, "topics"));
        Map<JsonObject, Integer> shared = new HashMap<>();
        for (JsonObject s : select(s -> !held.contains(s))) {
            int count = 0;
            for (String topic : strings(s, "topics")) count += topics.contains(topic) ? 1 : 0;
            if (count > 0) shared.put(s, count);
        }
        List<JsonObject> found = new ArrayList<>(shared.keySet());
        found.sort(Comparator.comparingInt((JsonObject s) -> shared.get(s))
                .thenComparingLong(s -> s.get("subscribers").getAsLong()).reversed());
        indexed(exchange, found.subList(0, Math.min(found.size(), SEARCH_PAGE_SIZE)), found.size());
    }

    private void indexed(HttpExchange exchange, List<JsonObject> found, int total) throws IOException {
        JsonObject result = new JsonObject();
        for (JsonObject s : found) {
            JsonObject item = new JsonObject();
            item.addProperty("url", feed(string(s, "id")));
            item.addProperty("title", string(s, "title"));
            item.addProperty("description", string(s, "description"));
            item.addProperty("image_url", base + "/art/" + string(s, "id") + ".png");
            item.addProperty("category", topicTitle(strings(s, "topics").get(0)));
            result.add(String.valueOf(result.size()), item);
        }
        JsonObject count = new JsonObject();
        count.addProperty("count", total);
        result.add(String.valueOf(result.size()), count);
        json(exchange, result);
    }

    /** search?media=podcast&term=WORDS[&limit=N]: podcasts whose text holds every word, most subscribed first. */
    private void itunes(HttpExchange exchange, List<String> path, Map<String, String> params) throws IOException {
        if (!path.equals(List.of("search"))) {
            send(exchange, 404, null, null);
            return;
        }
        // Only media=podcast finds anything here, whereas the iTunes Search API searches all media
        // when media is left out and answers other kinds for other values.
        List<JsonObject> found = "podcast".equals(params.get("media"))
                ? select(query(params.getOrDefault("term", ""))) : new ArrayList<>();
        found.sort(Comparator.comparingLong((JsonObject s) -> s.get("subscribers").getAsLong()).reversed());
        JsonArray results = new JsonArray();
        // The limit is applied as given, with no upper bound, where the iTunes Search API accepts
        // at most 200.
        for (JsonObject s : found.subList(0, Math.min(found.size(), Integer.parseInt(params.getOrDefault("limit", "50"))))) {
            // Each result carries only these six fields, while iTunes results also hold others
            // such as wrapperType, collectionId and trackName.
            JsonObject result = new JsonObject();
            result.addProperty("kind", "podcast");
            result.addProperty("collectionName", string(s, "title"));
            result.addProperty("artistName", string(s, "author"));
            result.addProperty("feedUrl", feed(string(s, "id")));
            result.addProperty("artworkUrl100", base + "/art/" + string(s, "id") + ".png");
            result.addProperty("primaryGenreName", topicTitle(strings(s, "topics").get(0)));
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCount", results.size());
        answer.add("results", results);
        json(exchange, answer);
    }

    // endregion

    // region Feeds, episodes and artwork

    private void rss(HttpExchange exchange, JsonObject s) throws IOException {
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n");
        rss.append("<title>").append(xml(string(s, "title"))).append("</title>\n<link>").append(feed(string(s, "id")))
                .append("</link>\n<description>").append(xml(string(s, "description"))).append("</description>\n")
                .append("<language>").append(string(s, "language")).append("</language>\n<itunes:author>")
                .append(xml(string(s, "author"))).append("</itunes:author>\n<itunes:image href=\"").append(base)
                .append("/art/").append(string(s, "id")).append(".png\"/>\n");
        JsonArray episodes = s.getAsJsonArray("episodes");
        for (int n = 0; n < episodes.size(); n++) {
            JsonObject episode = episodes.get(n).getAsJsonObject();
            int minutes = episode.get("minutes").getAsInt();
            rss.append("<item>\n<title>").append(xml(string(episode, "title"))).append("</title>\n<guid>")
                    .append(string(s, "id")).append('-').append(n).append("</guid>\n<pubDate>")
                    .append(date.format(new Date(1000 * (now() - DAY * episode.get("days_ago").getAsLong()))))
                    .append("</pubDate>\n<enclosure url=\"").append(base).append("/media/").append(string(s, "id"))
                    .append('/').append(n).append(".mp3\" length=\"").append(mp3Length(minutes))
                    .append("\" type=\"audio/mpeg\"/>\n<itunes:duration>").append(String.format(Locale.US, "%02d:%02d:00",
                            minutes / 60, minutes % 60)).append("</itunes:duration>\n</item>\n");
        }
        rss.append("</channel>\n</rss>\n");
        send(exchange, 200, "application/rss+xml; charset=utf-8", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Silent MPEG-2 layer III frames (8 kbit/s, 16 kHz, mono, 36 bytes each, 36 ms) for the episode's length. */
    private static int mp3Length(int minutes) {
        return 36 * (minutes * 60000 / 36);
    }

    private void mp3(HttpExchange exchange, JsonObject s, int n) throws IOException {
        byte[] body = new byte[mp3Length(s.getAsJsonArray("episodes").get(n).getAsJsonObject().get("minutes").getAsInt())];
        for (int frame = 0; frame < body.length; frame += 36) {
            body[frame] = (byte) 0xFF;
            body[frame + 1] = (byte) 0xF3;
            body[frame + 2] = (byte) 0x18;
            body[frame + 3] = (byte) 0xC4;
        }
        send(exchange, 200, "audio/mpeg", body);
    }

    /** A 100x100 PNG in the series' artwork colour. */
    private void png(HttpExchange exchange, JsonObject s) throws IOException {
        int rgb = Integer.parseInt(string(s, "artwork").substring(1), 16);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 100; y++) {
                deflate.write(0);
                for (int x = 0; x < 100; x++) {
                    deflate.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 100, 0, 0, 0, 100, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        long value = crc.getValue();
        png.write(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    // endregion

    // region Catalogue

    private List<JsonObject> select(Predicate<JsonObject> select) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement s : catalogue.getAsJsonArray("series")) {
            if (select.test(s.getAsJsonObject())) found.add(s.getAsJsonObject());
        }
        return found;
    }

    private JsonObject seriesById(String id) {
        return select(s -> string(s, "id").equals(id)).get(0);
    }

    private Predicate<JsonObject> topic(String slug) {
        topicTitle(slug);
        return s -> strings(s, "topics").contains(slug);
    }

    /** The topic's title; an unknown topic throws, which answers 404. */
    private String topicTitle(String slug) {
        for (JsonElement topic : catalogue.getAsJsonArray("topics")) {
            if (string(topic, "slug").equals(slug)) return string(topic, "title");
        }
        throw new IllegalArgumentException(slug);
    }

    /** Series whose title, author, description or topics hold every word of the query, in any case. */
    private Predicate<JsonObject> query(String query) {
        List<String> words = Arrays.asList(query.toLowerCase(Locale.ROOT).trim().split("\\s+"));
        return s -> {
            StringBuilder text = new StringBuilder(string(s, "title") + " " + string(s, "author") + " " + string(s, "description"));
            for (String topic : strings(s, "topics")) text.append(' ').append(topicTitle(topic));
            String haystack = text.toString().toLowerCase(Locale.ROOT);
            return !query.trim().isEmpty() && words.stream().allMatch(haystack::contains);
        };
    }

    /** When the series' newest episode came out, in epoch seconds. */
    private static long latest(JsonObject s) {
        long latest = Long.MIN_VALUE;
        for (JsonElement episode : s.getAsJsonArray("episodes")) {
            latest = Math.max(latest, now() - DAY * episode.getAsJsonObject().get("days_ago").getAsLong());
        }
        return latest;
    }

    private static String string(JsonElement object, String key) {
        return object.getAsJsonObject().get(key).getAsString();
    }

    private static List<String> strings(JsonElement object, String key) {
        List<String> values = new ArrayList<>();
        object.getAsJsonObject().getAsJsonArray(key).forEach(v -> values.add(v.getAsString()));
        return values;
    }

    // endregion

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void json(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Gzips the body when the client accepts it. A HEAD request gets the headers alone. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        String accepts = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepts != null && accepts.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the music app's HTTP API server, which can't be had here.
 *
 * A small working replacement on the JDK's com.sun.net.httpserver (plus Gson for JSON). It serves
 * the catalogue in stubs/server/data.json on 127.0.0.1: every answer is computed from that data and
 * the request (filters, order, pages of 10), and view, download and ad counters change as the app
 * reports them (in memory only). Endpoints, under /api/v10:
 *   GET  /music?page=&search=&album=&singer=&category=&sort=   songs (JSON array)
 *   GET  /album?search=&page=&production_id=                    albums (array)
 *   GET  /singer?search=&page=                                  singers (array)
 *   GET  /category?search=&page=                                categories (array)
 *   GET  /production?search=&page=                              productions (array)
 *   GET  /music/view?id=, /music/download?id=                   count a view or download (object)
 *   POST /music/suggestion                                      stores the body, answers {"id": n}
 *   GET  /advertise/<action>                                    the ad shown at that action (object)
 *   GET  /advertise/view/<id>, /advertise/click/<id>            count an ad view or click (object)
 * and the files the data names, under /files: songN.wav (2 s of a sine tone, PCM 16-bit mono
 * 8 kHz), *.png (a solid colour) and *.mp4 (a few bytes), all generated in code. Relative URLs in
 * the data are answered as absolute URLs on this server. The data file is the system property
 * "stubserver.data", else stubs/server/data.json under the working folder or one of its parents.
 *
 * Tests: ApiServer server = ApiServer.start(); AppConfig.apiBaseUrl = server.baseUrl(); ...
 * server.stop(). Run by hand: java com.music.stub.ApiServer [port].
 */
package com.music.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The API stand-in server: start it, point AppConfig.apiBaseUrl at baseUrl(), stop it.
 */
public class ApiServer {

    static final String API = "/api/v10";
    static final int PAGE_SIZE = 10;
    static final int SAMPLE_RATE = 8000;
    static final int SECONDS = 2;

    /** The catalogue as data.json holds it. */
    static class Data {
        List<Production> productions = new ArrayList<>();
        List<SingerItem> singers = new ArrayList<>();
        List<AlbumItem> albums = new ArrayList<>();
        List<CategoryItem> categories = new ArrayList<>();
        List<SongItem> songs = new ArrayList<>();
        List<JsonObject> advertises = new ArrayList<>();
    }

    static class Production {
        String id, name, image;
    }

    static class SingerItem {
        String id, name, image;
    }

    static class AlbumItem {
        String id, name, singer_id, production_id, image;
    }

    static class CategoryItem {
        String id, name, display_name, description, image;
    }

    static class SongItem {
        String id, title, album_id, singer_id, category_id, file_url;
        long view, download;
        boolean request;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> suggestions = Collections.synchronizedList(new ArrayList<>());

    private ApiServer(Data data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-api");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static ApiServer start() throws IOException {
        return start(0);
    }

    /** Starts a server on the given port of 127.0.0.1 (0: a free one), e.g. to restart on the same address. */
    public static ApiServer start(int port) throws IOException {
        Path file = dataFile();
        Data data = new Gson().fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Data.class);
        return new ApiServer(data, port);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    /** "http://127.0.0.1:<port>/api/v10". */
    public String baseUrl() {
        return hostUrl() + API;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request received so far, as "METHOD path?query" with the path and query decoded. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The bodies of the suggestions posted so far, form fields decoded as "name=value&...". */
    public List<String> suggestions() {
        synchronized (suggestions) {
            return new ArrayList<>(suggestions);
        }
    }

    private static Path dataFile() throws IOException {
        String property = System.getProperty("stubserver.data");
        if (property != null) {
            return Paths.get(property);
        }
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path file = dir.resolve("stubs/server/data.json");
            if (Files.isRegularFile(file)) {
                return file;
            }
        }
        throw new IOException("stubs/server/data.json not found from " + Paths.get("").toAbsolutePath());
    }

    private String hostUrl() {
        return "http://127.0.0.1:" + port();
    }

    // ---- dispatch ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/files/")) {
                serveFile(exchange, path);
            } else if (path.startsWith(API + "/")) {
                serveApi(exchange, path.substring(API.length()), params);
            } else {
                sendJson(exchange, 404, error("no such path"));
            }
        } catch (Exception e) {
            if (exchange.getResponseCode() == -1) {
                sendJson(exchange, 500, error(String.valueOf(e)));
            }
        } finally {
            exchange.close();
        }
    }

    private void serveApi(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        List<String> parts = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        String first = parts.isEmpty() ? "" : parts.get(0);
        if (parts.size() == 1) {
            switch (first) {
                case "music":
                    sendJson(exchange, 200, songs(params));
                    return;
                case "album":
                    sendJson(exchange, 200, albums(params));
                    return;
                case "singer":
                    sendJson(exchange, 200, singers(params));
                    return;
                case "category":
                    sendJson(exchange, 200, categories(params));
                    return;
                case "production":
                    sendJson(exchange, 200, productions(params));
                    return;
                default:
                    break;
            }
        }
        if (first.equals("music") && parts.size() == 2) {
            if (parts.get(1).equals("view") || parts.get(1).equals("download")) {
                Object answer = countSong(parts.get(1), params.get("id"));
                sendJson(exchange, answer == null ? 404 : 200, answer == null ? error("no such song") : answer);
                return;
            }
            if (parts.get(1).equals("suggestion")) {
                if (!exchange.getRequestMethod().equals("POST")) {
                    sendJson(exchange, 405, error("POST a suggestion"));
                    return;
                }
                sendJson(exchange, 200, suggest(exchange));
                return;
            }
        }
        if (first.equals("advertise") && parts.size() == 2) {
            sendJson(exchange, 200, advertise(parts.get(1)));
            return;
        }
        if (first.equals("advertise") && parts.size() == 3
                && (parts.get(1).equals("view") || parts.get(1).equals("click"))) {
            Object answer = countAd(parts.get(1), parts.get(2));
            sendJson(exchange, answer == null ? 404 : 200, answer == null ? error("no such ad") : answer);
            return;
        }
        sendJson(exchange, 404, error("no such endpoint"));
    }

    // ---- catalogue ----

    /** Songs that match every filter given, in the order asked for, one page. */
    private List<Map<String, Object>> songs(Map<String, String> params) {
        String search = params.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        String album = params.getOrDefault("album", "");
        String singer = params.getOrDefault("singer", "");
        String category = params.getOrDefault("category", "");
        String sort = params.get("sort");
        synchronized (this) {
            List<SongItem> list = new ArrayList<>();
            for (SongItem song : data.songs) {
                AlbumItem a = album(song.album_id);
                SingerItem s = singer(song.singer_id);
                CategoryItem c = category(song.category_id);
                String albumName = a == null ? "" : a.name;
                String singerName = s == null ? "" : s.name;
                if (!search.isEmpty() && !(contains(song.title, search) || contains(albumName, search) || contains(singerName, search))) {
                    continue;
                }
                if (!album.isEmpty() && !(album.equals(song.album_id) || album.equalsIgnoreCase(albumName))) {
                    continue;
                }
                if (!singer.isEmpty() && !(singer.equals(song.singer_id) || singer.equalsIgnoreCase(singerName))) {
                    continue;
                }
                if (!category.isEmpty() && !(category.equals(song.category_id)
                        || (c != null && (category.equalsIgnoreCase(c.name) || category.equalsIgnoreCase(c.display_name))))) {
                    continue;
                }
                if ("request".equals(sort) && !song.request) {
                    continue;
                }
                list.add(song);
            }
            Comparator<SongItem> byId = Comparator.comparingInt(song -> Integer.parseInt(song.id));
            if (sort == null) {
                // A filtered list runs in catalogue order; the plain list starts with the newest.
                boolean filtered = !(search.isEmpty() && album.isEmpty() && singer.isEmpty() && category.isEmpty());
                list.sort(filtered ? byId : byId.reversed());
            } else if (sort.equals("view")) {
                list.sort(Comparator.comparingLong((SongItem song) -> song.view).reversed().thenComparing(byId.reversed()));
            } else if (sort.equals("popular")) {
                list.sort(Comparator.comparingLong((SongItem song) -> song.download).reversed().thenComparing(byId.reversed()));
            } else {
                // "" (the new tab), "request" and any other value: newest first.
                list.sort(byId.reversed());
            }
            return page(list, params).stream().map(this::songJson).collect(Collectors.toList());
        }
    }

    private Map<String, Object> songJson(SongItem song) {
        AlbumItem a = album(song.album_id);
        SingerItem s = singer(song.singer_id);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", song.id);
        json.put("album_id", song.album_id);
        json.put("title", song.title);
        json.put("album", a == null ? "" : a.name);
        json.put("singer", s == null ? "" : s.name);
        json.put("file_url", absolute(song.file_url));
        json.put("view", String.valueOf(song.view));
        json.put("download", String.valueOf(song.download));
        json.put("duration", String.format(Locale.ROOT, "%d:%02d", SECONDS / 60, SECONDS % 60));
        json.put("size", String.valueOf(44 + SAMPLE_RATE * SECONDS * 2));
        json.put("album_image", absolute(a == null ? null : a.image));
        json.put("singer_image", absolute(s == null ? null : s.image));
        return json;
    }

    /** Albums (parsed by the app as Category): id, name, image, total_musics. */
    private synchronized List<Map<String, Object>> albums(Map<String, String> params) {
        String search = params.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        String production = params.getOrDefault("production_id", "");
        List<AlbumItem> list = filter(data.albums, a -> (search.isEmpty() || contains(a.name, search))
                && (production.isEmpty() || production.equals(a.production_id)));
        return page(list, params).stream().map(a -> item(a.id, a.name, a.image, "total_musics",
                count(data.songs, song -> a.id.equals(song.album_id)))).collect(Collectors.toList());
    }

    /** Singers (parsed by the app as Album): id, name, image, total_musics. */
    private synchronized List<Map<String, Object>> singers(Map<String, String> params) {
        String search = params.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<SingerItem> list = filter(data.singers, s -> search.isEmpty() || contains(s.name, search));
        return page(list, params).stream().map(s -> item(s.id, s.name, s.image, "total_musics",
                count(data.songs, song -> s.id.equals(song.singer_id)))).collect(Collectors.toList());
    }

    /** Categories (parsed by the app as Playlist): id, name, display_name, description, image, total_musics. */
    private synchronized List<Map<String, Object>> categories(Map<String, String> params) {
        String search = params.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<CategoryItem> list = filter(data.categories, c -> search.isEmpty() || contains(c.name, search)
                || contains(c.display_name, search));
        return page(list, params).stream().map(c -> {
            Map<String, Object> json = item(c.id, c.name, c.image, "total_musics",
                    count(data.songs, song -> c.id.equals(song.category_id)));
            json.put("display_name", c.display_name);
            json.put("description", c.description);
            return json;
        }).collect(Collectors.toList());
    }

    /** Productions (parsed by the app as Singer): id, name, image, total_albums. */
    private synchronized List<Map<String, Object>> productions(Map<String, String> params) {
        String search = params.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<Production> list = filter(data.productions, p -> search.isEmpty() || contains(p.name, search));
        return page(list, params).stream().map(p -> item(p.id, p.name, p.image, "total_albums",
                count(data.albums, a -> p.id.equals(a.production_id)))).collect(Collectors.toList());
    }

    private Map<String, Object> item(String id, String name, String image, String countName, int count) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("name", name);
        json.put("image", absolute(image));
        json.put(countName, String.valueOf(count));
        return json;
    }

    /** Counts a view or download of a song; null when there is no such song. */
    private synchronized Map<String, Object> countSong(String what, String id) {
        for (SongItem song : data.songs) {
            if (song.id.equals(id)) {
                if (what.equals("view")) {
                    song.view++;
                } else {
                    song.download++;
                }
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", song.id);
                json.put("view", String.valueOf(song.view));
                json.put("download", String.valueOf(song.download));
                return json;
            }
        }
        return null;
    }

    private Map<String, Object> suggest(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String text = body;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            text = Arrays.stream(body.split("&")).filter(s -> !s.isEmpty()).map(pair -> {
                int eq = pair.indexOf('=');
                return eq < 0 ? decode(pair) : decode(pair.substring(0, eq)) + "=" + decode(pair.substring(eq + 1));
            }).collect(Collectors.joining("&"));
        } else if (type.startsWith("multipart/")) {
            List<String> fields = new ArrayList<>();
            for (String part : body.split("\r\n--")) {
                int name = part.indexOf("name=\"");
                int start = part.indexOf("\r\n\r\n");
                if (name >= 0 && start > name) {
                    fields.add(part.substring(name + 6, part.indexOf('"', name + 6)) + "=" + part.substring(start + 4));
                }
            }
            text = String.join("&", fields);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        synchronized (suggestions) {
            suggestions.add(text);
            json.put("id", suggestions.size());
        }
        return json;
    }

    // ---- ads ----

    /** The first ad shown at the given action ("ad_show"), or {"error": true} when there is none. */
    private synchronized Map<String, Object> advertise(String action) {
        for (JsonObject ad : data.advertises) {
            if (ad.has("ad_show") && ad.get("ad_show").getAsString().equals(action)) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("error", false);
                ad.entrySet().forEach(entry -> json.put(entry.getKey(), entry.getValue().isJsonPrimitive()
                        && entry.getValue().getAsJsonPrimitive().isString()
                        ? absolute(entry.getValue().getAsString()) : entry.getValue()));
                return json;
            }
        }
        return error("no ad for " + action);
    }

    /** Counts a view or click of an ad; null when there is no such ad. */
    private synchronized Map<String, Object> countAd(String what, String id) {
        String field = what.equals("view") ? "view" : "clicked";
        for (JsonObject ad : data.advertises) {
            if (ad.get("id").getAsString().equals(id)) {
                ad.addProperty(field, (ad.has(field) ? ad.get(field).getAsInt() : 0) + 1);
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", id);
                json.put("view", ad.has("view") ? ad.get("view").getAsInt() : 0);
                json.put("clicked", ad.has("clicked") ? ad.get("clicked").getAsInt() : 0);
                return json;
            }
        }
        return null;
    }

    // ---- files ----

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        if (!namedFiles().contains(path)) {
            sendJson(exchange, 404, error("no such file"));
            return;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] bytes;
        String type;
        if (name.endsWith(".wav")) {
            bytes = wav(name);
            type = "audio/wav";
        } else if (name.endsWith(".png")) {
            bytes = png(name);
            type = "image/png";
        } else {
            bytes = mp4();
            type = "video/mp4";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0;
        int to = bytes.length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring(6).split("-", -1);
            from = ends[0].isEmpty() ? Math.max(0, bytes.length - Integer.parseInt(ends[1])) : Integer.parseInt(ends[0]);
            if (!ends[0].isEmpty() && !ends[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(ends[1]));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        send(exchange, code, Arrays.copyOfRange(bytes, from, to + 1));
    }

    /** The file paths the data names. */
    private synchronized List<String> namedFiles() {
        List<String> files = new ArrayList<>();
        data.songs.forEach(s -> files.add(s.file_url));
        data.albums.forEach(a -> files.add(a.image));
        data.singers.forEach(s -> files.add(s.image));
        data.categories.forEach(c -> files.add(c.image));
        data.productions.forEach(p -> files.add(p.image));
        for (JsonObject ad : data.advertises) {
            ad.entrySet().forEach(entry -> {
                if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsString().startsWith("/")) {
                    files.add(entry.getValue().getAsString());
                }
            });
        }
        return files;
    }

    /** songN.wav: 2 s of a sine tone whose pitch follows N, PCM 16-bit mono 8 kHz. */
    static byte[] wav(String name) {
        String digits = name.replaceAll("\\D", "");
        int n = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        double frequency = 220 * Math.pow(2, (n % 12) / 12.0);
        int samples = SAMPLE_RATE * SECONDS;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000));
        }
        return buffer.array();
    }

    /** A 64 x 64 PNG of one colour, picked from the name. */
    static byte[] png(String name) {
        int size = 64;
        int hash = name.hashCode();
        byte[] rgb = {(byte) (64 + (hash & 0x7f)), (byte) (64 + ((hash >> 8) & 0x7f)), (byte) (64 + ((hash >> 16) & 0x7f))};
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                System.arraycopy(rgb, 0, raw, y * (1 + size * 3) + 1 + x * 3, 3);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteBuffer header = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        pngChunk(out, "IHDR", header.array());
        pngChunk(out, "IDAT", compressed.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        out.writeBytes(ByteBuffer.allocate(4).putInt(body.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(body);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A few bytes that start like an MP4 file (an ftyp box); nothing here decodes them. */
    static byte[] mp4() {
        return ByteBuffer.allocate(24).putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp41".getBytes(StandardCharsets.US_ASCII)).array();
    }

    // ---- helpers ----

    private AlbumItem album(String id) {
        return data.albums.stream().filter(a -> a.id.equals(id)).findFirst().orElse(null);
    }

    private SingerItem singer(String id) {
        return data.singers.stream().filter(s -> s.id.equals(id)).findFirst().orElse(null);
    }

    private CategoryItem category(String id) {
        return data.categories.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
    }

    private static boolean contains(String text, String lowerNeedle) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerNeedle);
    }

    private static <T> List<T> filter(List<T> list, Predicate<T> keep) {
        return list.stream().filter(keep).collect(Collectors.toList());
    }

    private static <T> int count(List<T> list, Predicate<T> keep) {
        return (int) list.stream().filter(keep).count();
    }

    /** Page "page" (from 1; missing or not a number: 1) of PAGE_SIZE items; past the end: empty. */
    private static <T> List<T> page(List<T> list, Map<String, String> params) {
        int page;
        try {
            page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1").trim()));
        } catch (NumberFormatException e) {
            page = 1;
        }
        int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
    }

    /** A data URL made absolute on this server; absolute, empty and null ones as they are. */
    private String absolute(String url) {
        return url != null && url.startsWith("/") ? hostUrl() + url : url;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("error", true);
        json.put("message", message);
        return json;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                } else if (!pair.isEmpty()) {
                    params.put(decode(pair), "");
                }
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private void sendJson(HttpExchange exchange, int code, Object body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}

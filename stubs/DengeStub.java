// Stand-in for the three servers Denge Player talks to, which can't be had here:
// the IPTV server (player_api.php and the stream paths), the admin panel's config JSON,
// and the speed-test server (/__down, /__up). Everything it serves is computed from the
// editable files in stubs/data. Start: java stubs/DengeStub.java PORT [DATA_DIR]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class DengeStub {
    static Path data;
    static String base;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        data = Path.of(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", ex -> {
            try {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("DengeStub on " + base + " (panel config: " + base + "/panel/config.json)");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/player_api.php")) api(ex, q);
        else if (path.equals("/panel/config.json")) send(ex, 200, "application/json", utf8(Files.readString(data.resolve("config.json")).replace("${BASE}", base)));
        else if (path.startsWith("/img/")) send(ex, 200, "image/png", image(path.substring(5)));
        else if (path.equals("/__down")) down(ex, Long.parseLong(q.getOrDefault("bytes", "0")));
        else if (path.equals("/__up")) {
            long n = ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
            send(ex, 200, "application/json", utf8("{\"received\":" + n + "}"));
        } else if (path.matches("/(live|movie|series)/.*")) stream(ex, path);
        else send(ex, 404, "text/plain", utf8("not found"));
    }

    // ---- player_api.php ----

    static void api(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String> user = user(q.get("username"), q.get("password"));
        String action = q.get("action");
        if (action == null) {
            if (user == null) { json(ex, "{\"user_info\":{\"auth\":0}}"); return; }
            json(ex, "{\"user_info\":{\"username\":" + str(user.get("username")) + ",\"password\":" + str(user.get("password"))
                + ",\"auth\":1,\"status\":" + str(user.get("status")) + ",\"exp_date\":" + str(user.get("exp_date"))
                + ",\"max_connections\":\"1\",\"active_cons\":\"0\"},\"server_info\":{\"url\":\"127.0.0.1\",\"server_protocol\":\"http\"}}");
            return;
        }
        if (user == null) { send(ex, 401, "application/json", utf8("{\"user_info\":{\"auth\":0}}")); return; }
        String cat = q.get("category_id");
        switch (action) {
            case "get_live_categories" -> json(ex, categories("live"));
            case "get_vod_categories" -> json(ex, categories("vod"));
            case "get_series_categories" -> json(ex, categories("series"));
            case "get_live_streams" -> json(ex, items("live.tsv", cat, "stream_id", Map.of("stream_type", "live")));
            case "get_vod_streams" -> json(ex, items("vod.tsv", cat, "stream_id", Map.of("stream_type", "movie")));
            case "get_series" -> json(ex, items("series.tsv", cat, "series_id", Map.of()));
            case "get_series_info" -> seriesInfo(ex, q.getOrDefault("series_id", ""));
            case "get_short_epg" -> json(ex, shortEpg(q.getOrDefault("stream_id", ""), Integer.parseInt(q.getOrDefault("limit", "4"))));
            default -> json(ex, "[]");
        }
    }

    static Map<String, String> user(String u, String p) throws IOException {
        for (Map<String, String> r : table("users.tsv"))
            if (r.get("username").equals(u) && r.get("password").equals(p)) return r;
        return null;
    }

    static String categories(String kind) throws IOException {
        List<String> out = new ArrayList<>();
        for (Map<String, String> r : table("categories.tsv"))
            if (r.get("kind").equals(kind))
                out.add("{\"category_id\":" + str(r.get("category_id")) + ",\"category_name\":" + str(r.get("category_name")) + ",\"parent_id\":0}");
        return "[" + String.join(",", out) + "]";
    }

    /** Rows of a table as JSON objects; category_id filters when given; numbers and /paths made whole. */
    static String items(String file, String cat, String idKey, Map<String, String> extra) throws IOException {
        List<String> out = new ArrayList<>();
        int num = 0;
        for (Map<String, String> r : table(file)) {
            if (cat != null && !cat.isEmpty() && !cat.equals(r.get("category_id"))) continue;
            Map<String, String> o = new LinkedHashMap<>(r);
            o.putAll(extra);
            o.put("num", String.valueOf(++num));
            List<String> f = new ArrayList<>();
            for (var e : o.entrySet()) {
                String v = e.getValue().startsWith("/") ? base + e.getValue() : e.getValue();
                f.add(str(e.getKey()) + ":" + (e.getKey().equals(idKey) || e.getKey().equals("num") ? v : str(v)));
            }
            out.add("{" + String.join(",", f) + "}");
        }
        return "[" + String.join(",", out) + "]";
    }

    static void seriesInfo(HttpExchange ex, String id) throws IOException {
        Map<String, String> show = null;
        for (Map<String, String> r : table("series.tsv")) if (r.get("series_id").equals(id)) show = r;
        if (show == null) { json(ex, "{\"info\":{},\"episodes\":[]}"); return; }
        Map<Integer, List<String>> seasons = new TreeMap<>();
        for (Map<String, String> e : table("episodes.tsv")) {
            if (!e.get("series_id").equals(id)) continue;
            seasons.computeIfAbsent(Integer.parseInt(e.get("season")), k -> new ArrayList<>()).add(
                "{\"id\":" + str(e.get("id")) + ",\"episode_num\":" + e.get("episode_num") + ",\"title\":" + str(e.get("title"))
                    + ",\"container_extension\":" + str(e.get("container_extension")) + ",\"season\":" + e.get("season") + "}");
        }
        List<String> eps = new ArrayList<>();
        seasons.forEach((s, l) -> eps.add(str(String.valueOf(s)) + ":[" + String.join(",", l) + "]"));
        json(ex, "{\"info\":{\"name\":" + str(show.get("name")) + ",\"plot\":" + str(show.get("plot")) + ",\"cover\":"
            + str(base + show.get("cover")) + "},\"episodes\":{" + String.join(",", eps) + "}}");
    }

    /** The programme on now and the ones after it, from the daily schedule in epg.tsv. */
    static String shortEpg(String id, int limit) throws IOException {
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = ZonedDateTime.now(zone);
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        List<ZonedDateTime[]> slots = new ArrayList<>();
        List<Map<String, String>> rows = new ArrayList<>();
        for (int day = -1; day <= 1; day++) {
            LocalDate d = now.toLocalDate().plusDays(day);
            for (Map<String, String> r : table("epg.tsv")) {
                if (!r.get("stream_id").equals(id)) continue;
                ZonedDateTime st = ZonedDateTime.of(d, LocalTime.parse(r.get("start")), zone);
                slots.add(new ZonedDateTime[] {st, st.plusMinutes(Long.parseLong(r.get("minutes")))});
                rows.add(r);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) if (slots.get(i)[1].isAfter(now)) order.add(i);
        order.sort((a, b) -> slots.get(a)[0].compareTo(slots.get(b)[0]));
        List<String> out = new ArrayList<>();
        for (int i : order.subList(0, Math.min(limit, order.size()))) {
            ZonedDateTime st = slots.get(i)[0], en = slots.get(i)[1];
            Map<String, String> r = rows.get(i);
            out.add("{\"id\":\"" + id + i + "\",\"epg_id\":" + str(id) + ",\"title\":" + str(b64(r.get("title")))
                + ",\"description\":" + str(b64(r.get("description"))) + ",\"start\":" + str(df.format(st)) + ",\"end\":" + str(df.format(en))
                + ",\"start_timestamp\":\"" + st.toEpochSecond() + "\",\"stop_timestamp\":\"" + en.toEpochSecond() + "\"}");
        }
        return "{\"epg_listings\":[" + String.join(",", out) + "]}";
    }

    // ---- streams ----

    /** /live/U/P/ID.m3u8 (and its segments), /movie/U/P/ID.EXT, /series/U/P/ID.EXT. */
    static void stream(HttpExchange ex, String path) throws IOException {
        String[] p = path.split("/");
        if (p.length < 5 || user(dec(p[2]), dec(p[3])) == null) { send(ex, 404, "text/plain", utf8("not found")); return; }
        String id = p[4].replaceAll("\\..*", "");
        // Streams here are audio only: live playlists list silent MP3 segments, and every movie or
        // episode gets the same one-minute WAV tone whatever extension is asked for, while a real
        // IPTV server sends video.
        switch (p[1]) {
            case "live" -> {
                if (!has("live.tsv", "stream_id", id)) break;
                if (p.length == 5 && p[4].endsWith(".m3u8")) { send(ex, 200, "application/vnd.apple.mpegurl", utf8(livePlaylist(id))); return; }
                if (p.length == 6 && p[5].endsWith(".mp3")) { send(ex, 200, "audio/mpeg", silentMp3(2)); return; }
            }
            case "movie" -> { if (has("vod.tsv", "stream_id", id)) { send(ex, 200, "audio/wav", wav(60)); return; } }
            case "series" -> { if (has("episodes.tsv", "id", id)) { send(ex, 200, "audio/wav", wav(60)); return; } }
            default -> {}
        }
        send(ex, 404, "text/plain", utf8("not found"));
    }

    static boolean has(String file, String key, String id) throws IOException {
        for (Map<String, String> r : table(file)) if (r.get(key).equals(id)) return true;
        return false;
    }

    /** A sliding live window of three 2-second segments. */
    static String livePlaylist(String id) {
        long seq = System.currentTimeMillis() / 2000;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
        for (long s = seq; s < seq + 3; s++) sb.append("#EXTINF:2.0,\n").append(id).append("/").append(s).append(".mp3\n");
        return sb.toString();
    }

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz mono frames with zero side info: silence. */
    static byte[] silentMp3(int seconds) {
        int frames = (int) Math.ceil(seconds * 44100 / 1152.0);
        byte[] out = new byte[frames * 417];
        for (int f = 0; f < frames; f++) {
            out[f * 417] = (byte) 0xFF; out[f * 417 + 1] = (byte) 0xFB; out[f * 417 + 2] = (byte) 0x90; out[f * 417 + 3] = (byte) 0xC0;
        }
        return out;
    }

    /** 8 kHz 8-bit mono PCM with a quiet 440 Hz tone. */
    static byte[] wav(int seconds) {
        int n = 8000 * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put(utf8("RIFF")).putInt(36 + n).put(utf8("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put(utf8("data")).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 20 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        return b.array();
    }

    // ---- images and speed test ----

    /** A placeholder: one solid circle on a dark card, its colour taken from the name. */
    static byte[] image(String name) throws IOException {
        boolean wide = name.contains("banner") || name.endsWith("b.png") || name.contains("logo");
        int w = wide ? 640 : 240, h = wide ? 360 : 240;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x18264A));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor((name.hashCode() & 0xFFFF) / 65535f, 0.7f, 0.95f));
        int d = Math.min(w, h) * 2 / 3;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void down(HttpExchange ex, long bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes == 0 ? -1 : bytes);
        byte[] chunk = new byte[65536];
        try (OutputStream os = ex.getResponseBody()) {
            for (long left = bytes; left > 0; left -= chunk.length) os.write(chunk, 0, (int) Math.min(left, chunk.length));
        } catch (IOException stopped) {
            // the client stops reading when its measurement ends
        }
    }

    // ---- helpers ----

    static List<Map<String, String>> table(String file) throws IOException {
        List<String> lines = Files.readAllLines(data.resolve(file));
        String[] head = lines.get(0).split("\t");
        List<Map<String, String>> out = new ArrayList<>();
        for (String l : lines.subList(1, lines.size())) {
            if (l.isBlank()) continue;
            String[] v = l.split("\t", -1);
            Map<String, String> r = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) r.put(head[i], i < v.length ? v[i] : "");
            out.add(r);
        }
        return out;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        return q;
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static String b64(String s) { return Base64.getEncoder().encodeToString(utf8(s)); }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 32) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static void json(HttpExchange ex, String body) throws IOException { send(ex, 200, "application/json", utf8(body)); }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}

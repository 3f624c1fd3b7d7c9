/*
 * A stand-in for the TV station's media server, which can't be had here: the channel playlist, the
 * programme guide, past-programme (timeshift) streams, recordings, accounts, ads and the media files.
 * JDK only, one file. Start it from the repo root:
 *     java stubs/mediaserver/MediaServer.java 8080
 * It listens on 127.0.0.1, reads channels.tsv, schedule.tsv and users.tsv beside this file, and keeps
 * sessions, new accounts and recordings in memory. Its streams are generated WAV tones and its images
 * generated solid-colour PNGs; every URL it hands out points back at itself.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MediaServer {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter ID_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    static final int WEEK = 7 * 1440;
    static final int QUOTA = 3;
    // "not logged" must fall within the first 32 characters: that is where the app looks for it.
    static final String NOT_LOGGED = "{\"error\":\"not logged\",\"status\":\"0\",\"message\":\"log in first\"}";
    static final List<String> DAYS = Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun");

    static final Map<String, Channel> channels = new LinkedHashMap<>();
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final Map<String, Set<String>> recordings = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    static class Channel {
        String[] f;
        String id;
        int color, tone, ads;
        List<Slot> slots = new ArrayList<>();
    }

    static class Slot {
        int minute;
        String[] f;
    }

    static class Event {
        Channel channel;
        Slot slot;
        LocalDateTime start, end;

        String id() {
            return channel.id + "-" + start.format(ID_TIME);
        }

        String f(int i) {
            return slot.f[i];
        }
    }

    /** A value put into JSON as it is. */
    static class Raw {
        final String s;

        Raw(String s) {
            this.s = s;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = dataDir();
        load(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.createContext("/", MediaServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("MediaServer on http://127.0.0.1:" + port + " with data from " + dir);
    }

    static Path dataDir() {
        String source = System.getProperty("jdk.launcher.sourcefile", "");
        String[] dirs = {source.isEmpty() ? "" : String.valueOf(Paths.get(source).toAbsolutePath().getParent()),
                "stubs/mediaserver", "."};
        for (String d : dirs) {
            if (!d.isEmpty() && Files.exists(Paths.get(d, "channels.tsv"))) {
                return Paths.get(d);
            }
        }
        throw new IllegalStateException("channels.tsv not found: start the server from the repo root");
    }

    static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    static void load(Path dir) throws IOException {
        // id name type group colour tone ads timeshiftBeforeEvent timeshiftAfterEvent audio locked lockedMessage
        for (String[] r : rows(dir.resolve("channels.tsv"))) {
            Channel c = new Channel();
            c.f = r;
            c.id = r[0];
            c.color = Integer.parseInt(r[4], 16);
            c.tone = Integer.parseInt(r[5]);
            c.ads = Integer.parseInt(r[6]);
            channels.put(c.id, c);
        }
        // channel days start title availability genres score description
        for (String[] r : rows(dir.resolve("schedule.tsv"))) {
            Channel c = channels.get(r[0]);
            String[] hm = r[2].split(":");
            for (int day : days(r[1])) {
                Slot s = new Slot();
                s.f = r;
                s.minute = day * 1440 + Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
                c.slots.add(s);
            }
        }
        for (Channel c : channels.values()) {
            c.slots.sort((a, b) -> a.minute - b.minute);
        }
        for (String[] r : rows(dir.resolve("users.tsv"))) {
            passwords.put(r[0].toLowerCase(), r[1]);
        }
    }

    static Set<Integer> days(String spec) {
        Set<Integer> days = new LinkedHashSet<>();
        for (String part : spec.split(",")) {
            String[] range = part.trim().equals("daily") ? new String[]{"Mon", "Sun"} : part.trim().split("-");
            int from = DAYS.indexOf(range[0]), to = DAYS.indexOf(range[range.length - 1]);
            if (from < 0 || to < 0) {
                throw new IllegalArgumentException("bad days: " + spec);
            }
            for (int d = from; d <= to; d++) {
                days.add(d);
            }
        }
        return days;
    }

    // ---------------------------------------------------------------- requests

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null && host.matches("[A-Za-z0-9.:\\[\\]-]+") ? host
                    : "127.0.0.1:" + ex.getLocalAddress().getPort());
            if (path.startsWith("/media/")) {
                media(ex, path.substring(7));
                return;
            }
            String reply;
            if (path.equals("/api/login")) {
                reply = login(ex, q);
            } else if (path.startsWith("/registration")) {
                reply = register(q);
            } else if (path.startsWith("/recover-password")) {
                reply = recover(q);
            } else if (path.equals("/media_app/ads/get_ads.php")) {
                reply = ads(q.get("channel_id"), base);
            } else if (path.startsWith("/api/")) {
                String session = session(ex, q);
                String user;
                synchronized (sessions) {
                    user = session == null ? null : sessions.get(session);
                }
                if (user == null) {
                    reply = NOT_LOGGED;
                } else if (path.equals("/api/playlist")) {
                    reply = playlist(base);
                } else if (path.equals("/api/epg")) {
                    reply = epg(q, base);
                } else if (path.equals("/api/event-timeshift")) {
                    reply = timeshift(q.get("eventId"), base);
                } else if (path.equals("/api/record-event")) {
                    reply = record(user, q.get("eventId"));
                } else if (path.equals("/api/logout")) {
                    synchronized (sessions) {
                        sessions.remove(session);
                    }
                    reply = obj("status", "1");
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean html = reply.startsWith("<");
            send(ex, 200, (html ? "text/html" : "application/json") + "; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static String session(HttpExchange ex, Map<String, String> q) {
        String id = q.get("PHPSESSID");
        if (id != null && !id.isEmpty()) {
            return id;
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("PHPSESSID") && !kv[1].isEmpty()) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    static String login(HttpExchange ex, Map<String, String> q) {
        String email = q.getOrDefault("email", "").trim().toLowerCase();
        String password = q.get("password");
        synchronized (sessions) {
            if (password == null || !password.equals(passwords.get(email))) {
                return obj("status", "0", "error", "bad login");
            }
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder id = new StringBuilder();
            for (byte b : bytes) {
                id.append(String.format("%02x", b));
            }
            sessions.put(id.toString(), email);
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; Path=/");
            return obj("status", "1", "PHPSESSID", id.toString());
        }
    }

    /**
     * No email is sent and no confirmation is awaited: a form that passes the checks stores the
     * password at once, so the new account can log in straight away.
     */
    static String register(Map<String, String> q) {
        String email = q.getOrDefault("email", "").trim().toLowerCase();
        String password = q.getOrDefault("password", "");
        String problem = null;
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            problem = "Please enter a valid email address.";
        } else if (password.isEmpty() || !password.equals(q.get("password2"))) {
            problem = "Please enter the same password twice.";
        } else if (q.getOrDefault("agree", "").isEmpty()) {
            problem = "Please agree to the terms.";
        }
        synchronized (sessions) {
            if (problem == null && passwords.containsKey(email)) {
                problem = "This email is already in use, please select different one.";
            } else if (problem == null) {
                passwords.put(email, password);
            }
        }
        return page(problem != null ? problem : "Thank you, " + q.getOrDefault("fname", "")
                + ". We have sent you an email with a confirmation link.");
    }

    /**
     * Only reports whether the email has an account; nothing is sent and the stored password is
     * left as it was.
     */
    static String recover(Map<String, String> q) {
        String email = q.getOrDefault("email", "").trim().toLowerCase();
        boolean known;
        synchronized (sessions) {
            known = passwords.containsKey(email);
        }
        return page(known ? "We have sent you an email with a link to choose a new password."
                : "We have not found an account with this email address.");
    }

    static String page(String message) {
        return "<!DOCTYPE html><html><body><p>" + message.replace("<", "&lt;") + "</p></body></html>";
    }

    static String ads(String channelId, String base) {
        Channel c = channelId == null ? null : channels.get(channelId);
        List<String> ads = new ArrayList<>();
        for (int n = 1; c != null && n <= c.ads; n++) {
            ads.add(obj("url", base + "/media/ads/" + c.id + "-" + n + ".png"));
        }
        return "[" + String.join(",", ads) + "]";
    }

    static String playlist(String base) {
        List<String> list = new ArrayList<>();
        for (Channel c : channels.values()) {
            String[] f = c.f;
            // Each channel is labelled an hls stream, yet its url serves the one-second WAV tone
            // that wav() builds from the channel's tone.
            list.add(obj("id", c.id, "name", f[1], "type", f[2], "url", base + "/media/live/" + c.id + ".wav",
                    "streamType", "hls", "logoUrl", base + "/media/logo/" + c.id + ".png",
                    "whiteLogoUrl", base + "/media/logo/" + c.id + "-white.png", "locked", f[10],
                    "lockedMessage", f[11], "timeshiftBeforeEvent", f[7], "timeshiftAfterEvent", f[8], "drm", "",
                    "availability", "all", "group", f[3], "audio", f[9], "dvbMrl", "", "multicastSource", ""));
        }
        return "{\"channels\":[" + String.join(",", list) + "]}";
    }

    static String epg(Map<String, String> q, String base) {
        String time = q.getOrDefault("time", "").trim();
        LocalDateTime from = time.isEmpty() ? LocalDateTime.now() : parseTime(time);
        if (from == null) {
            return obj("status", "0", "error", "bad time");
        }
        int minutes;
        try {
            minutes = Math.max(0, Math.min(15 * 1440, Integer.parseInt(q.getOrDefault("duration", "0").trim())));
        } catch (NumberFormatException e) {
            return obj("status", "0", "error", "bad duration");
        }
        String wanted = q.getOrDefault("channels", "");
        Set<String> ids = new HashSet<>(Arrays.asList(wanted.split(",")));
        String type = q.getOrDefault("type", "");
        List<String> list = new ArrayList<>();
        for (Channel c : channels.values()) {
            if (c.slots.isEmpty() || (!wanted.isEmpty() && !ids.contains(c.id)) || (!type.isEmpty() && !type.equals(c.f[2]))) {
                continue;
            }
            List<String> events = new ArrayList<>();
            LocalDateTime to = from.plusMinutes(minutes);
            for (Event e = eventAt(c, from); events.isEmpty() || e.start.isBefore(to); e = eventAt(c, e.end)) {
                events.add(obj("eventId", e.id(), "title", e.f(3), "startTime", e.start.format(TIME),
                        "endTime", e.end.format(TIME), "duration", minutes(e), "rule", e.f(1), "availability", e.f(4),
                        "description", e.f(7), "genres", e.f(5), "score", e.f(6),
                        "poster", base + "/media/poster/" + e.id() + ".png",
                        "backdrop", base + "/media/backdrop/" + e.id() + ".png"));
            }
            Collections.reverse(events); // newest first: the app walks the list from its end
            list.add(quote(c.id) + ":[" + String.join(",", events) + "]");
        }
        return "{\"channels\":{" + String.join(",", list) + "}}";
    }

    /** Reads "yyyy-MM-dd HH:mm" (anything after it is ignored) or a bare "yyyy-MM-dd". */
    static LocalDateTime parseTime(String s) {
        s = s.replace('T', ' ').replace('+', ' ');
        try {
            return s.length() >= 16 ? LocalDateTime.parse(s.substring(0, 16), TIME)
                    : LocalDate.parse(s.substring(0, Math.min(10, s.length()))).atStartOfDay();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static String timeshift(String eventId, String base) {
        Event e = findEvent(eventId);
        if (e == null || e.start.isAfter(LocalDateTime.now()) || e.f(4).equals("none")) {
            return obj("status", "0", "error", "no timeshift");
        }
        String event = obj("eventId", e.id(), "title", e.f(3), "startTime", e.start.format(TIME),
                "endTime", e.end.format(TIME), "duration", minutes(e), "channel", e.channel.id,
                "description", e.f(7), "poster", base + "/media/poster/" + e.id() + ".png",
                "channelName", e.channel.f[1], "availability", e.f(4));
        return obj("url", base + "/media/event/" + e.id() + ".wav", "startTime", e.start.format(TIME),
                "duration", minutes(e), "event", new Raw(event));
    }

    /**
     * Nothing is recorded: the event id only joins the user's set, which refuses an id it already
     * holds and holds at most QUOTA ids.
     */
    static String record(String user, String eventId) {
        Event e = findEvent(eventId);
        if (e == null) {
            return obj("status", "0", "error", "bad event");
        }
        synchronized (sessions) {
            Set<String> mine = recordings.computeIfAbsent(user, k -> new LinkedHashSet<>());
            if (mine.contains(e.id())) {
                return obj("status", "0", "error", "already created");
            }
            if (mine.size() >= QUOTA) {
                return obj("status", "0", "error", "no space");
            }
            mine.add(e.id());
        }
        return obj("status", "1");
    }

    // ---------------------------------------------------------------- schedule

    /** The programme of channel c that runs at time t. */
    static Event eventAt(Channel c, LocalDateTime t) {
        t = t.truncatedTo(ChronoUnit.MINUTES);
        int m = (t.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue()) * 1440 + t.getHour() * 60 + t.getMinute();
        List<Slot> slots = c.slots;
        int i = slots.size() - 1;
        for (int k = 0; k < slots.size(); k++) {
            if (slots.get(k).minute <= m) {
                i = k;
            }
        }
        Slot slot = slots.get(i);
        int length = Math.floorMod(slots.get((i + 1) % slots.size()).minute - slot.minute, WEEK);
        Event e = new Event();
        e.channel = c;
        e.slot = slot;
        e.start = t.minusMinutes(Math.floorMod(m - slot.minute, WEEK));
        e.end = e.start.plusMinutes(length == 0 ? WEEK : length);
        return e;
    }

    /** Decodes an event id ("<channel>-<yyyyMMddHHmm>"); null unless a programme starts then. */
    static Event findEvent(String id) {
        int dash = id == null ? -1 : id.lastIndexOf('-');
        Channel c = dash < 0 ? null : channels.get(id.substring(0, dash));
        if (c == null || c.slots.isEmpty()) {
            return null;
        }
        try {
            LocalDateTime start = LocalDateTime.parse(id.substring(dash + 1), ID_TIME);
            Event e = eventAt(c, start);
            return e.start.equals(start) ? e : null;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static String minutes(Event e) {
        return String.valueOf(ChronoUnit.MINUTES.between(e.start, e.end));
    }

    // ---------------------------------------------------------------- media

    static void media(HttpExchange ex, String file) throws IOException {
        int dot = file.lastIndexOf('.');
        String kind = file.indexOf('/') < 0 ? "" : file.substring(0, file.indexOf('/'));
        String name = dot < 0 ? "" : file.substring(kind.length() + 1, dot);
        String dashed = name.lastIndexOf('-') < 0 ? name : name.substring(0, name.lastIndexOf('-'));
        String suffix = name.substring(dashed.length()).replace("-", "");
        Channel c = channels.get(name);
        Event e = findEvent(name);
        byte[] body = null;
        if (file.endsWith(".wav") && kind.equals("live") && c != null) {
            body = wav(c.tone);
        } else if (file.endsWith(".wav") && kind.equals("event") && e != null) {
            body = wav(e.channel.tone * 3 / 2 + e.slot.minute % 7 * 20);
        } else if (file.endsWith(".png") && kind.equals("logo") && c != null) {
            body = png(c.color, 96, 96);
        } else if (file.endsWith(".png") && kind.equals("logo") && suffix.equals("white") && channels.containsKey(dashed)) {
            body = png(mix(channels.get(dashed).color, 0xFFFFFF, 1), 96, 96);
        } else if (file.endsWith(".png") && kind.equals("ads") && channels.containsKey(dashed) && suffix.matches("\\d{1,3}")
                && Integer.parseInt(suffix) >= 1 && Integer.parseInt(suffix) <= channels.get(dashed).ads) {
            body = png(mix(channels.get(dashed).color, 0x000000, Integer.parseInt(suffix)), 320, 120);
        } else if (file.endsWith(".png") && (kind.equals("poster") || kind.equals("backdrop")) && e != null) {
            int color = mix(e.channel.color, e.slot.minute % 2 == 0 ? 0xFFFFFF : 0x000000, 2 + e.slot.minute % 3);
            body = kind.equals("poster") ? png(color, 120, 180) : png(color, 320, 180);
        }
        if (body == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, file.endsWith(".wav") ? "audio/wav" : "image/png", body);
        }
    }

    /** Moves colour a one step in n towards colour b, for each of red, green and blue. */
    static int mix(int a, int b, int n) {
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int x = (a >> shift) & 0xFF, y = (b >> shift) & 0xFF;
            out |= (x + (y - x) / (n + 1)) << shift;
        }
        return out;
    }

    /** One second of a sine tone: 8 kHz mono 16-bit PCM in a WAV file. */
    static byte[] wav(int hz) {
        int rate = 8000, samples = rate;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        }
        return b.array();
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int rgb, int width, int height) throws IOException {
        byte[] raw = new byte[height * (1 + 3 * width)];
        for (int y = 0, p = 0; y < height; y++) {
            raw[p++] = 0;
            for (int x = 0; x < width; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- HTTP and JSON helpers

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                try {
                    map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                } catch (IOException | IllegalArgumentException e) {
                    map.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
        }
        return map;
    }

    /** A JSON object from keys and values; values are quoted, except a Raw. */
    static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(quote((String) kv[i])).append(':')
                    .append(kv[i + 1] instanceof Raw ? ((Raw) kv[i + 1]).s : quote(String.valueOf(kv[i + 1])));
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}

package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * socket.io (protocol 4 of socket.io 1.x/2.x) over the Engine.IO v3 long-polling transport, as
 * socket.io-client 0.6.0 speaks it: GET /socket.io/?EIO=3&transport=polling opens a session
 * (answered with "upgrades":[] so the client stays on polling); later GETs with the sid wait for
 * packets; POSTs carry the client's packets. Payloads the server sends are text,
 * `<length>:<packet>` per packet; the client posts the binary payload form
 * (0x00, length digits, 0xFF, packet). Events: the client emits `registration` {folio, userId};
 * the server emits `pipeline`, `toHome` and `tracking` for the registered folio.
 */
final class SocketIo {
    private SocketIo() {}

    static final long PING_INTERVAL = 25_000;
    static final long PING_TIMEOUT = 60_000;
    static final long POLL_WAIT = 20_000;

    static final class Session {
        final String sid;
        final Deque<String> queue = new ArrayDeque<>();
        final Set<String> folios = ConcurrentHashMap.newKeySet();
        volatile long lastSeen = System.currentTimeMillis();
        volatile boolean closed;

        Session(String sid) {
            this.sid = sid;
        }

        synchronized void send(String packet) {
            queue.add(packet);
            notifyAll();
        }

        /** Waits up to `wait` ms for packets, then takes them all. */
        synchronized List<String> drain(long wait) throws InterruptedException {
            long end = System.currentTimeMillis() + wait;
            while (queue.isEmpty() && !closed) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                wait(left);
            }
            List<String> out = new ArrayList<>(queue);
            queue.clear();
            return out;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static volatile Store store;

    static void reset() {
        for (Session s : sessions.values()) s.close();
        sessions.clear();
    }

    /** Sends a socket.io event to every session registered for the folio. */
    static void emit(String folio, String event, JsonElement data) {
        String packet = "42" + Http.GSON.toJson(J.a(event, data));
        for (Session s : sessions.values()) if (s.folios.contains(folio)) s.send(packet);
    }

    static void expire() {
        long now = System.currentTimeMillis();
        for (Session s : sessions.values()) {
            if (now - s.lastSeen > PING_INTERVAL + PING_TIMEOUT) {
                s.close();
                sessions.remove(s.sid);
            }
        }
    }

    static Http.Response handle(Http.Request r) throws InterruptedException {
        String eio = r.param("EIO");
        if (eio != null && !eio.equals("3")) return engineError(5, "Unsupported protocol version");
        String transport = r.param("transport");
        if (transport != null && !transport.equals("polling")) return engineError(0, "Transport unknown");
        String sid = r.param("sid");
        if (sid == null || sid.isEmpty()) {
            if (!r.method.equals("GET")) return engineError(2, "Bad handshake method");
            Session s = new Session(store == null ? java.util.UUID.randomUUID().toString() : store.newToken());
            sessions.put(s.sid, s);
            JsonObject hs = J.o("sid", s.sid, "upgrades", new JsonArray(), "pingInterval", PING_INTERVAL, "pingTimeout", PING_TIMEOUT);
            List<String> first = new ArrayList<>();
            first.add("0" + Http.GSON.toJson(hs));
            first.add("40");   // socket.io CONNECT for the default namespace
            return payload(first);
        }
        Session s = sessions.get(sid);
        if (s == null || s.closed) return engineError(1, "Session ID unknown");
        s.lastSeen = System.currentTimeMillis();
        if (r.method.equals("GET")) {
            List<String> packets = s.drain(POLL_WAIT);
            s.lastSeen = System.currentTimeMillis();
            if (packets.isEmpty()) packets.add(s.closed ? "1" : "6");
            return payload(packets);
        }
        if (r.method.equals("POST")) {
            for (String p : decode(r.body)) onPacket(s, p);
            Http.Response ok = Http.Response.text(200, "text/html; charset=utf-8", "ok");
            return ok;
        }
        return engineError(2, "Bad request");
    }

    private static Http.Response engineError(int code, String message) {
        return Http.Response.json(400, J.o("code", code, "message", message));
    }

    private static Http.Response payload(List<String> packets) {
        StringBuilder b = new StringBuilder();
        for (String p : packets) b.append(p.length()).append(':').append(p);
        return Http.Response.text(200, "text/plain; charset=UTF-8", b.toString());
    }

    /** Both payload forms: text `<len>:<packet>\u2026` and binary `0x00 <digits> 0xFF <bytes>\u2026`. */
    static List<String> decode(byte[] body) {
        List<String> out = new ArrayList<>();
        if (body.length == 0) return out;
        if (body[0] == 0 || body[0] == 1) {
            int i = 0;
            while (i < body.length) {
                boolean binary = body[i++] == 1;
                int len = 0;
                while (i < body.length && (body[i] & 0xff) != 0xff) len = len * 10 + body[i++];
                i++;   // 0xFF
                if (i + len > body.length) len = body.length - i;
                // Packets marked binary (leading type byte 1) are skipped here and never reach
                // onPacket, unlike an Engine.IO server, which passes binary messages on to the
                // socket as data.
                if (!binary) out.add(new String(body, i, len, StandardCharsets.UTF_8));
                i += len;
            }
            return out;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        int i = 0;
        while (i < text.length()) {
            int colon = text.indexOf(':', i);
            if (colon < 0) break;
            int len;
            try {
                len = Integer.parseInt(text.substring(i, colon));
            } catch (NumberFormatException e) {
                break;
            }
            int end = Math.min(text.length(), colon + 1 + len);
            out.add(text.substring(colon + 1, end));
            i = end;
        }
        return out;
    }

    static void onPacket(Session s, String p) {
        if (p.isEmpty()) return;
        switch (p.charAt(0)) {
            case '2':   // ping
                s.send("3" + p.substring(1));
                break;
            case '1':   // close
                s.close();
                sessions.remove(s.sid);
                break;
            case '4':
                onSocketPacket(s, p.substring(1));
                break;
            default:    // upgrade, noop, pong: nothing to do
        }
    }

    private static void onSocketPacket(Session s, String p) {
        if (p.isEmpty()) return;
        char type = p.charAt(0);
        String rest = p.substring(1);
        String nsp = "";
        if (rest.startsWith("/")) {
            int comma = rest.indexOf(',');
            nsp = comma < 0 ? rest : rest.substring(0, comma + 1);
            rest = comma < 0 ? "" : rest.substring(comma + 1);
        }
        int j = 0;
        while (j < rest.length() && Character.isDigit(rest.charAt(j))) j++;
        String ackId = rest.substring(0, j);
        rest = rest.substring(j);
        switch (type) {
            case '0':   // connect to a namespace
                // Any namespace name gets a CONNECT reply in this stub, unlike a socket.io 2.x
                // server, which answers a namespace it does not know with an error packet
                // ("Invalid namespace").
                s.send("40" + nsp);
                break;
            case '1':   // disconnect
                s.folios.clear();
                break;
            case '2': { // event
                JsonElement e;
                try {
                    e = JsonParser.parseString(rest);
                } catch (RuntimeException ex) {
                    return;
                }
                if (!e.isJsonArray() || e.getAsJsonArray().size() == 0) return;
                JsonArray a = e.getAsJsonArray();
                String event = a.get(0).getAsString();
                JsonElement data = a.size() > 1 ? a.get(1) : null;
                // The acknowledgement goes out at once, with an empty argument list and before the
                // event is handled, unlike socket.io, which sends it only when the server's
                // handler calls its callback, carrying that callback's arguments.
                if (!ackId.isEmpty()) s.send("43" + nsp + ackId + "[]");
                if (event.equals("registration") && data != null && data.isJsonObject()) register(s, data.getAsJsonObject());
                break;
            }
            default:
        }
    }

    private static void register(Session s, JsonObject data) {
        String folio = J.str(data, "folio").trim().toUpperCase();
        if (folio.isEmpty()) return;
        Store st = store;
        List<Object[]> first;
        if (st == null) return;
        synchronized (st) {
            JsonObject o = Orders.order(st, folio);
            if (o == null) return;
            folio = J.str(o, "folio");
            first = Orders.snapshot(st, folio);
        }
        s.folios.add(folio);
        System.out.println("socket.io " + s.sid.substring(0, 6) + "\u2026 follows " + folio + " (user " + J.str(data, "userId") + ")");
        for (Object[] ev : first) s.send("42" + Http.GSON.toJson(J.a(ev[0], ev[1])));
    }
}

package stubs.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Method + path-pattern routing ("/api/products/{code}/reviews"). */
final class Router {

    interface Handler {
        /** Returns a JsonElement (sent with 200) or an Http.Response. */
        Object handle(Ctx c) throws Exception;
    }

    /** What a handler sees: the request, the path parameters, the store and the caller. */
    static final class Ctx {
        final Http.Request req;
        final Map<String, String> params;
        final Store store;
        final String remote;

        Ctx(Http.Request req, Map<String, String> params, Store store, String remote) {
            this.req = req;
            this.params = params;
            this.store = store;
            this.remote = remote;
        }

        String p(String name) {
            return params.get(name);
        }

        String q(String name) {
            return req.param(name);
        }

        JsonObject data() {
            return req.data();
        }

        JsonObject body() {
            return req.jsonBody();
        }

        /** The signed-in user (from the raw token in Authorization), or null. */
        JsonObject user() {
            return store.userByToken(req.header("authorization"));
        }

        JsonObject requireUser() {
            JsonObject u = user();
            if (u == null) throw Http.error(401, "Tu sesi\u00f3n no es v\u00e1lida, inicia sesi\u00f3n de nuevo.");
            return u;
        }

        int userId() {
            return J.integer(requireUser(), "id", 0);
        }

        /**
         * Who owns a cart or a "recently seen" list: the user when signed in, else the device
         * uuid from the metadata header, else the instance uuid plus the caller's address.
         */
        String owner() {
            JsonObject u = user();
            if (u != null) return "u:" + J.integer(u, "id", 0);
            String dev = Store.deviceId(req);
            if (dev != null) return "d:" + dev;
            return "g:" + req.header("uuid") + "@" + remote;
        }

        String zip() {
            return req.header("zip");
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = Http.segments(pattern).toArray(new String[0]);
            this.handler = handler;
        }

        Map<String, String> match(String method, List<String> segs) {
            if (!this.method.equals(method) || segs.size() != parts.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                if (p.startsWith("{") && p.endsWith("}")) params.put(p.substring(1, p.length() - 1), segs.get(i));
                else if (!p.equals(segs.get(i))) return null;
            }
            return params;
        }

        int literalCount() {
            int n = 0;
            for (String p : parts) if (!p.startsWith("{")) n++;
            return n;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    void get(String pattern, Handler h) { routes.add(new Route("GET", pattern, h)); }
    void post(String pattern, Handler h) { routes.add(new Route("POST", pattern, h)); }
    void put(String pattern, Handler h) { routes.add(new Route("PUT", pattern, h)); }
    void patch(String pattern, Handler h) { routes.add(new Route("PATCH", pattern, h)); }
    void delete(String pattern, Handler h) { routes.add(new Route("DELETE", pattern, h)); }

    static final class Found {
        final Handler handler;
        final Map<String, String> params;

        Found(Handler handler, Map<String, String> params) {
            this.handler = handler;
            this.params = params;
        }
    }

    /** The best match: the route with most literal segments wins (so /products/search beats /products/{code}). */
    Found find(String method, String path) {
        List<String> segs = Http.segments(path.trim());
        Found best = null;
        int bestScore = -1;
        boolean pathKnown = false;
        for (Route r : routes) {
            Map<String, String> m = r.match(method.equals("HEAD") ? "GET" : method, segs);
            if (m == null) {
                if (r.match(r.method, segs) != null) pathKnown = true;
                continue;
            }
            if (r.literalCount() > bestScore) {
                best = new Found(r.handler, m);
                bestScore = r.literalCount();
            }
        }
        if (best == null && pathKnown) return new Found(c -> { throw Http.error(405, "M\u00e9todo no permitido"); }, new HashMap<>());
        return best;
    }
}

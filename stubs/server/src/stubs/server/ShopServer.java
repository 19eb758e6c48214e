/*
 * ShopServer \u2014 the stand-in for the shop's back ends.
 *
 * The Android app talks to several hosts that cannot be reached from here: the admin API
 * (https://api.shoestore.example/api, AdminServices), the dealer API and its socket.io channel
 * (https://tracking-api.store.example, DealerServices and R.string.trackingUrl), the pictures host
 * (https://images.shoestore.example/{pictures,thumbs,zoom}/<file>) and the web site
 * (https://www.shoestore.example/, information pages and the web payment pages). This program
 * answers all of them from one HTTPS listener on 127.0.0.1:443, with its own data
 * (stubs/server/data/*.json) and state kept in memory (fresh at every start):
 *
 *   - users with passwords, Facebook ids, SMS codes and tokens (Authorization carries the raw
 *     token); carts per user, or per device (the `uuid` inside the `metadata` header) for guests;
 *   - products with sizes and stock per store, reviews, the category tree and brands, stores,
 *     zip codes, home blocks and sections, payment methods, coupons, FAQs;
 *   - checkout totals (prices, shipping, coupon, points, credit), orders that check and take stock,
 *     empty the cart, get a folio, and follow a delivery pipeline that advances on a timer and is
 *     pushed over socket.io (`pipeline`, `toHome`, `tracking`);
 *   - addresses, cards, tax data, catalogues (with a generated PDF), reviews, tickets and CrediVale;
 *   - LoopBack-style `filter=` queries (where/and/or/IN/like/nlike/\u2026, include, order, limit, skip);
 *   - errors as {"error":{"statusCode":\u2026,"name":\u2026,"message":\u2026}} with a 4xx status.
 *
 * Start (the hosts file stubs/server/hosts maps every name above to 127.0.0.1), in one command:
 *   stubs/server/run.sh [workdir] [port]        (certificate, compile, run; see run.sh)
 * or by hand:
 *   stubs/server/make-cert.sh /tmp/shopcert
 *   javac -d /tmp/shopserver -cp gson-2.10.1.jar $(find stubs/server/src -name '*.java')
 *   java -cp /tmp/shopserver:gson-2.10.1.jar stubs.server.ShopServer /tmp/shopcert/keystore.p12 [port]
 * It prints "ShopServer ready" once it listens. The app side runs with
 *   -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore=/tmp/shopcert/truststore.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Settings (system properties, or the environment variables in brackets):
 *   shop.data (SHOP_DATA)                 data directory, default: stubs/server/data next to the sources
 *   shop.trackingStepSeconds (SHOP_TRACKING_STEP_SECONDS)  seconds per delivery step, default 60
 *   shop.smsCode (SHOP_SMS_CODE)          a fixed SMS code instead of a random one
 *
 * Test hooks (any host): GET /_test/sms/{cellphone}, POST /_test/orders/{folio}/advance,
 * POST /_test/orders/{folio}/pay, GET /_test/orders/{folio}, GET /_test/users/{email},
 * POST /_test/instance {status, androidVersionCode, message}, GET /_test/devices, POST /_test/reset.
 *
 * The HTTP layer is our own (Http.java) over the JDK's SSLServerSocket, not
 * com.sun.net.httpserver: the app sends `{`, `}`, `[`, `]` raw in query strings, which the JDK
 * server refuses with "400 URISyntaxException thrown" before any handler runs.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ShopServer {

    private final Router api = new Router();
    private final Router web = new Router();
    private final Router test = new Router();
    private final Path dataDir;
    private volatile Store store;

    ShopServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.store = new Store(dataDir);
        SocketIo.store = store;
        Catalog.routes(api);
        Accounts.routes(api);
        Orders.routes(api);
        Catalogs.routes(api);
        Web.routes(web);
        testRoutes();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ShopServer <keystore.p12> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        String bind = System.getProperty("shop.bind", "127.0.0.1");
        ShopServer server = new ShopServer(findData());
        SSLContext ssl = sslContext(args[0], "changeit".toCharArray());
        SSLServerSocket listener = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName(bind), port), 128);
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "shop-timer");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(server::tick, 1, 1, TimeUnit.SECONDS);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shop-conn");
            t.setDaemon(true);
            return t;
        });
        System.out.println("ShopServer ready on https://" + bind + ":" + port + " (data " + server.dataDir + ")");
        System.out.flush();
        while (true) {
            Socket s = listener.accept();
            pool.execute(() -> server.serve(s));
        }
    }

    static Path findData() {
        String p = System.getProperty("shop.data", System.getenv("SHOP_DATA"));
        if (p != null && !p.isEmpty()) return Paths.get(p);
        for (String c : new String[]{"stubs/server/data", "data", "../data", "../../stubs/server/data"}) {
            if (Files.isRegularFile(Paths.get(c, "products.json"))) return Paths.get(c).toAbsolutePath().normalize();
        }
        // Next to the compiled classes' source tree, when started from elsewhere.
        try {
            Path here = Paths.get(ShopServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (Path d = here; d != null; d = d.getParent()) {
                Path c = d.resolve("stubs/server/data");
                if (Files.isRegularFile(c.resolve("products.json"))) return c;
            }
        } catch (Exception ignored) {
            // fall through
        }
        throw new IllegalStateException("data directory not found: set -Dshop.data=\u2026/stubs/server/data");
    }

    static SSLContext sslContext(String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void tick() {
        try {
            Store s = store;
            synchronized (s) {
                Orders.tick(s, System.currentTimeMillis());
            }
            SocketIo.expire();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ connections

    private void serve(Socket socket) {
        String remote = socket.getInetAddress().getHostAddress();
        try (Socket s = socket) {
            s.setSoTimeout(120_000);
            if (s instanceof SSLSocket) ((SSLSocket) s).startHandshake();
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                Http.Request req;
                try {
                    req = Http.read(in);
                } catch (SocketTimeoutException e) {
                    return;
                }
                if (req == null) return;
                long t0 = System.currentTimeMillis();
                Http.Response resp = dispatch(req, remote);
                boolean keepAlive = !req.header("connection").equalsIgnoreCase("close");
                Http.write(out, resp, req.method.equals("HEAD"), keepAlive);
                if (!req.path.startsWith("/socket.io") || resp.status >= 400) {
                    System.out.println(String.format(Locale.ROOT, "%s %s%s %s -> %d (%d ms)", req.method, req.host(), shortTarget(req),
                            req.header("authorization").isEmpty() ? "" : "[auth]", resp.status, System.currentTimeMillis() - t0));
                }
                if (!keepAlive) return;
            }
        } catch (IOException e) {
            // connection closed or TLS failure: nothing to answer
        }
    }

    private static String shortTarget(Http.Request r) {
        String t = r.target;
        return t.length() > 160 ? t.substring(0, 157) + "..." : t;
    }

    Http.Response dispatch(Http.Request req, String remote) {
        String host = req.host();
        String path = req.path;
        try {
            if (path.startsWith("/socket.io")) return SocketIo.handle(req);
            if (path.startsWith("/_test/")) return run(test, req, remote);
            if (host.startsWith("images.") || isPicturePath(path)) return image(path);
            if (path.startsWith("/api/") || path.equals("/api")) return run(api, req, remote);
            if (host.startsWith("www.") || host.isEmpty() || host.equals("localhost") || host.equals("127.0.0.1")) {
                return run(web, req, remote);
            }
            return Http.Response.error(404, "No existe la ruta " + req.method + " " + path + " en " + host);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Http.Response.error(503, "El servidor se est\u00e1 deteniendo");
        }
    }

    private static boolean isPicturePath(String path) {
        for (String p : new String[]{"/pictures/", "/thumbs/", "/zoom/", "/normal/", "/images/", "/reviews/", "/barcodes/"}) {
            if (path.startsWith(p)) return true;
        }
        return false;
    }

    /** Stored uploads (review photos, catalogue covers) as sent; any other picture path a placeholder PNG. */
    private Http.Response image(String path) {
        Store s = store;
        byte[] stored;
        synchronized (s) {
            stored = s.uploads.get(path);
        }
        if (stored != null) {
            boolean png = stored.length > 4 && (stored[0] & 0xff) == 0x89 && stored[1] == 'P';
            return Http.Response.bytes(png ? "image/png" : "image/jpeg", stored);
        }
        Http.Response r = Http.Response.bytes("image/png", Media.placeholderPng(path));
        r.headers.put("Cache-Control", "max-age=3600");
        return r;
    }

    private Http.Response run(Router router, Http.Request req, String remote) {
        Router.Found f = router.find(req.method, req.path);
        if (f == null) return Http.Response.error(404, "No existe la ruta " + req.method + " " + req.path);
        Store s = store;
        try {
            Object out;
            synchronized (s) {
                out = f.handler.handle(new Router.Ctx(req, f.params, s, remote));
            }
            if (out instanceof Http.Response) return (Http.Response) out;
            return Http.Response.json(200, out);
        } catch (Http.ApiError e) {
            return Http.Response.error(e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return Http.Response.error(500, "Error interno: " + e);
        }
    }

    // ------------------------------------------------------------------ test hooks

    private void testRoutes() {
        test.get("/_test/health", c -> J.o("ok", true));
        test.get("/_test/sms/{cellphone}", c -> {
            JsonObject sms = c.store.smsCodes.get(Accounts.cellphone(c.p("cellphone")));
            if (sms == null) throw Http.error(404, "No se ha enviado un c\u00f3digo a " + c.p("cellphone"));
            return J.o("cellphone", Accounts.cellphone(c.p("cellphone")), "code", J.str(sms, "code"), "validated", J.bool(sms, "validated"));
        });
        test.post("/_test/orders/{folio}/advance", c -> {
            JsonObject o = Orders.requireOrder(c.store, c.p("folio"));
            if (!J.bool(o, "paid")) Orders.markPaid(c.store, o);
            Orders.advance(c.store, o, System.currentTimeMillis());
            return Orders.summary(o);
        });
        test.post("/_test/orders/{folio}/pay", c -> {
            JsonObject o = Orders.requireOrder(c.store, c.p("folio"));
            Orders.markPaid(c.store, o);
            return Orders.summary(o);
        });
        test.get("/_test/orders/{folio}", c -> Orders.requireOrder(c.store, c.p("folio")));
        test.get("/_test/users/{email}", c -> {
            JsonObject u = c.store.userByEmail(c.p("email"));
            if (u == null) throw Http.error(404, "No existe el usuario " + c.p("email"));
            JsonObject o = u.deepCopy();
            o.remove("password");
            String owner = "u:" + J.integer(u, "id", 0);
            JsonObject cart = c.store.carts.get(owner);
            o.add("cart", cart == null ? new JsonArray() : J.arr(cart, "lines"));
            JsonArray folios = new JsonArray();
            for (JsonObject x : Orders.ordersOf(c.store, u)) folios.add(J.str(x, "folio"));
            o.add("orders", folios);
            o.add("seen", J.el(c.store.seen.getOrDefault(owner, new java.util.ArrayList<>())));
            return o;
        });
        test.get("/_test/devices", c -> J.el(c.store.devices));
        test.post("/_test/instance", c -> {
            JsonObject b = c.body();
            JsonObject inst = c.store.instances.get(0).getAsJsonObject();
            for (String k : new String[]{"status", "androidVersionCode", "message", "android"}) {
                JsonElement v = J.get(b, k);
                if (v != null) inst.add(k, v);
            }
            return inst;
        });
        test.post("/_test/reset", c -> {
            Store fresh = new Store(dataDir);
            store = fresh;
            SocketIo.reset();
            SocketIo.store = fresh;
            return J.o("reset", true);
        });
    }
}

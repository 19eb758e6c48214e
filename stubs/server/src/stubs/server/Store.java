package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * The shop's data (read from data/*.json at start) and its state in memory: users and their
 * tokens, SMS codes, carts, stock, orders, catalogues, reviews. Every API handler runs while
 * holding this object's lock (see ShopServer), so the methods here are not synchronised
 * themselves.
 */
final class Store {
    static final String IMAGES = "https://images.shoestore.example";
    static final String WWW = "https://www.shoestore.example";
    static final String API = "https://api.shoestore.example";

    final Path dataDir;
    final SecureRandom random = new SecureRandom();

    // ---- catalogue data
    JsonArray instances;
    final List<JsonObject> products = new ArrayList<>();
    final Map<String, JsonObject> productByCode = new LinkedHashMap<>();
    final Map<Integer, JsonObject> brands = new LinkedHashMap<>();
    final List<JsonObject> categories = new ArrayList<>();
    final Map<Integer, JsonObject> categoryByNode = new LinkedHashMap<>();
    final List<JsonObject> genders = new ArrayList<>();
    final List<JsonObject> stores = new ArrayList<>();
    final Map<String, JsonObject> storeByCode = new LinkedHashMap<>();
    final Map<Integer, JsonObject> businessUnits = new LinkedHashMap<>();
    final Map<String, JsonObject> zones = new LinkedHashMap<>();
    final Map<String, JsonObject> states = new LinkedHashMap<>();
    final Map<String, JsonObject> municipalities = new LinkedHashMap<>();   // key state+mun
    final Map<String, JsonObject> locationTypes = new LinkedHashMap<>();
    final List<JsonObject> colonias = new ArrayList<>();
    final List<JsonObject> blocks = new ArrayList<>();
    final List<JsonObject> sections = new ArrayList<>();
    final List<JsonObject> paymentMethods = new ArrayList<>();
    final Map<Integer, JsonObject> shippingMethods = new LinkedHashMap<>();
    final List<JsonObject> coupons = new ArrayList<>();
    final List<JsonObject> credivales = new ArrayList<>();
    final List<JsonObject> tickets = new ArrayList<>();
    final List<JsonObject> cfdi = new ArrayList<>();
    final List<JsonObject> faqTypes = new ArrayList<>();
    final List<JsonObject> faqs = new ArrayList<>();
    final List<JsonObject> reviews = new ArrayList<>();
    JsonObject pages;

    // ---- state
    final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, JsonObject> smsCodes = new HashMap<>();          // cellphone -> {code, at, validated, newAccount}
    final Map<String, String> resetTokens = new HashMap<>();           // token -> email
    final Map<String, JsonObject> carts = new HashMap<>();             // owner -> cart
    final Map<String, List<String>> seen = new HashMap<>();            // owner -> product codes, newest first
    final Map<String, JsonObject> orders = new LinkedHashMap<>();      // folio -> order
    final Map<String, JsonObject> catalogs = new LinkedHashMap<>();    // uuid -> catalogue
    final Map<String, String> usedTickets = new HashMap<>();           // ticket -> user id
    final List<JsonObject> devices = new ArrayList<>();
    final List<JsonObject> ratings = new ArrayList<>();
    final List<String> newsletter = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();               // image path -> bytes
    int nextId = 5000;
    int nextFolio = 200;

    Store(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        load();
    }

    // ================================================================== loading

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8));
    }

    private static List<JsonObject> objects(JsonElement e) {
        List<JsonObject> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsJsonObject());
        return out;
    }

    void load() throws IOException {
        instances = read("instances.json").getAsJsonArray();
        for (JsonObject b : objects(read("brands.json"))) brands.put(J.integer(b, "code", 0), b);
        for (JsonObject p : objects(read("products.json"))) {
            products.add(p);
            productByCode.put(J.str(p, "code"), p);
        }
        for (JsonObject c : objects(read("categories.json"))) {
            categories.add(c);
            categoryByNode.put(J.integer(c, "node", 0), c);
        }
        genders.addAll(objects(read("genders.json")));
        JsonObject z = read("zones.json").getAsJsonObject();
        for (JsonObject bu : objects(z.get("businessUnits"))) businessUnits.put(J.integer(bu, "code", 0), bu);
        for (JsonObject zone : objects(z.get("zones"))) zones.put(J.str(zone, "code"), zone);
        for (JsonObject s : objects(read("stores.json"))) {
            stores.add(s);
            storeByCode.put(J.str(s, "code"), s);
        }
        JsonObject loc = read("locations.json").getAsJsonObject();
        for (JsonObject s : objects(loc.get("states"))) states.put(J.str(s, "code"), s);
        for (JsonObject m : objects(loc.get("municipalities"))) municipalities.put(J.str(m, "stateCode") + J.str(m, "code"), m);
        for (JsonObject t : objects(loc.get("types"))) locationTypes.put(J.str(t, "code"), t);
        for (JsonObject c : objects(loc.get("colonias"))) {
            // Derived codes the app reads with `!!` (AddAddressActivity): municipality within state
            // and colonia within municipality within state.
            String st = J.str(c, "stateCode"), mun = J.str(c, "municipalityCode"), code = J.str(c, "code");
            c.addProperty("municipalityStateCode", st + mun);
            c.addProperty("locationMunicipalityStateCode", st + mun + code);
            colonias.add(c);
        }
        blocks.addAll(objects(read("blocks.json")));
        sections.addAll(objects(read("sections.json")));
        paymentMethods.addAll(objects(read("payment-methods.json")));
        for (JsonObject s : objects(read("shipping-methods.json"))) shippingMethods.put(J.integer(s, "id", 0), s);
        coupons.addAll(objects(read("coupons.json")));
        credivales.addAll(objects(read("credivales.json")));
        tickets.addAll(objects(read("tickets.json")));
        cfdi.addAll(objects(read("cfdi.json")));
        JsonObject faq = read("faq.json").getAsJsonObject();
        faqTypes.addAll(objects(faq.get("types")));
        faqs.addAll(objects(faq.get("faqs")));
        reviews.addAll(objects(read("reviews.json")));
        pages = read("pages.json").getAsJsonObject();

        for (JsonObject u : objects(read("users.json"))) seedUser(u);
    }

    private void seedUser(JsonObject seed) {
        JsonObject u = seed.deepCopy();
        int id = J.integer(u, "id", 0);
        u.remove("orders");
        u.remove("catalogs");
        u.remove("seen");
        // Colonia ids in the seed become the address fields the app reads.
        JsonArray addrs = new JsonArray();
        for (JsonElement e : J.arr(seed, "addresses")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            JsonObject col = coloniaById(J.integer(a, "coloniaId", 0));
            if (col != null) fillAddressLocation(a, col);
            a.remove("coloniaId");
            a.addProperty("status", 1);
            addrs.add(a);
        }
        u.add("addresses", addrs);
        for (JsonElement e : J.arr(u, "cards")) e.getAsJsonObject().addProperty("status", 1);
        users.put(id, u);
        for (JsonElement e : J.arr(seed, "catalogs")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("userId", id);
            c.addProperty("_id", "cat" + (nextId++));
            c.addProperty("status", true);
            c.addProperty("instanceId", 1);
            catalogs.put(J.str(c, "uuid"), c);
        }
        List<String> s = new ArrayList<>();
        for (JsonElement e : J.arr(seed, "seen")) s.add(e.getAsString());
        seen.put("u:" + id, s);
        for (JsonElement e : J.arr(seed, "orders")) Orders.seed(this, u, e.getAsJsonObject());
    }

    // ================================================================== helpers

    String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    String uuid() {
        return java.util.UUID.randomUUID().toString();
    }

    int newId() {
        return nextId++;
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Local clock time as the tracking screens print it: "yyyy-MM-dd HH:mm:ss". */
    static String plainDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        return f.format(new Date(millis));
    }

    static String fold(String s) {
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT);
    }

    static String pesos(double d) {
        return "$" + String.format(Locale.US, "%,.2f", d);
    }

    JsonObject userByEmail(String email) {
        String e = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        for (JsonObject u : users.values()) if (J.str(u, "email").equalsIgnoreCase(e)) return u;
        return null;
    }

    JsonObject userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        String t = token.startsWith("Bearer ") ? token.substring(7).trim() : token.trim();
        Integer id = tokens.get(t);
        return id == null ? null : users.get(id);
    }

    JsonObject coloniaById(int id) {
        for (JsonObject c : colonias) if (J.integer(c, "id", -1) == id) return c;
        return null;
    }

    static String zipKey(String zip) {
        String z = zip == null ? "" : zip.trim();
        if (z.matches("\\d{1,5}")) z = String.format("%05d", Integer.parseInt(z));
        return z;
    }

    List<JsonObject> coloniasOfZip(String zip) {
        List<JsonObject> out = new ArrayList<>();
        String z = zipKey(zip);
        for (JsonObject c : colonias) if (J.str(c, "zip").equals(z)) out.add(c);
        return out;
    }

    /** The delivery zone of a zip, or null for an unknown zip. */
    String zoneOfZip(String zip) {
        List<JsonObject> cs = coloniasOfZip(zip);
        return cs.isEmpty() ? null : J.str(cs.get(0), "zone");
    }

    void fillAddressLocation(JsonObject a, JsonObject col) {
        a.addProperty("zip", J.str(col, "zip"));
        a.addProperty("locationCode", J.str(col, "code"));
        a.addProperty("stateCode", J.str(col, "stateCode"));
        a.addProperty("municipalityCode", J.str(col, "municipalityCode"));
        a.addProperty("location", J.str(col, "name"));
        JsonObject st = states.get(J.str(col, "stateCode"));
        JsonObject mun = municipalities.get(J.str(col, "stateCode") + J.str(col, "municipalityCode"));
        JsonObject type = locationTypes.get(J.str(col, "locationTypeCode"));
        a.addProperty("state", st == null ? "" : J.str(st, "name"));
        a.addProperty("municipality", mun == null ? "" : J.str(mun, "name"));
        a.addProperty("type", type == null ? "" : J.str(type, "name"));
        a.addProperty("zone", J.str(col, "zone"));
    }

    /** The relations a location row can include: state, municipality, type. */
    void includeLocation(JsonObject row, String rel) {
        switch (rel) {
            case "state": {
                JsonObject s = states.get(J.str(row, "stateCode"));
                if (s != null) row.add("state", s.deepCopy());
                break;
            }
            case "municipality": {
                JsonObject m = municipalities.get(J.str(row, "stateCode") + J.str(row, "municipalityCode"));
                if (m != null) row.add("municipality", m.deepCopy());
                break;
            }
            case "type": {
                JsonObject t = locationTypes.get(J.str(row, "locationTypeCode"));
                if (t != null) row.add("type", t.deepCopy());
                break;
            }
            default:
        }
    }

    // ================================================================== products

    static String article(String code, double size) {
        return code + "-" + Math.round(size * 10);
    }

    /** Stock rows of a product: {size, branch, qty}. */
    static List<JsonObject> inventory(JsonObject p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : J.arr(p, "inventory")) out.add(e.getAsJsonObject());
        return out;
    }

    static int stockOf(JsonObject p, double size) {
        int n = 0;
        for (JsonObject r : inventory(p)) if (J.num(r, "size") == size) n += J.integer(r, "qty", 0);
        return n;
    }

    static int stockOf(JsonObject p) {
        int n = 0;
        for (JsonObject r : inventory(p)) n += J.integer(r, "qty", 0);
        return n;
    }

    int stockInZone(JsonObject p, double size, String zone) {
        int n = 0;
        for (JsonObject r : inventory(p)) {
            JsonObject st = storeByCode.get(J.str(r, "branch"));
            if (J.num(r, "size") == size && st != null && J.str(st, "zone").equals(zone)) n += J.integer(r, "qty", 0);
        }
        return n;
    }

    static TreeSet<Double> sizes(JsonObject p) {
        TreeSet<Double> s = new TreeSet<>();
        for (JsonObject r : inventory(p)) s.add(J.num(r, "size"));
        return s;
    }

    static double netPrice(JsonObject p) {
        return J.num(p, "price") - J.num(p, "savingPrice");
    }

    boolean expressZone(String zone) {
        JsonObject z = zone == null ? null : zones.get(zone);
        return z != null && J.bool(z, "express");
    }

    /** The delivery text shown under the price ("Rec\u00edbelo hoy\u2026" when a store of the zone has it). */
    String deliveryText(JsonObject p, Double size, String zip) {
        String zone = zip == null || zip.isEmpty() ? null : zoneOfZip(zip);
        if (zone != null) {
            int local = 0;
            for (JsonObject r : inventory(p)) {
                JsonObject st = storeByCode.get(J.str(r, "branch"));
                if (st != null && J.str(st, "zone").equals(zone) && (size == null || J.num(r, "size") == size)) local += J.integer(r, "qty", 0);
            }
            if (local > 0 && expressZone(zone)) return "Rec\u00edbelo hoy con entrega express";
            if (local > 0) return "Llega en 1 a 2 d\u00edas h\u00e1biles";
        }
        return "Llega en 3 a 5 d\u00edas h\u00e1biles";
    }

    JsonObject brandView(int code) {
        JsonObject b = brands.get(code);
        if (b == null) return J.o("code", code, "id", "", "name", "", "image", "");
        JsonObject v = b.deepCopy();
        v.addProperty("image", IMAGES + "/thumbs/" + J.str(b, "image"));
        return v;
    }

    /**
     * A product as CategoryItemResponse: list prices, derived discount and credit fields, sizes
     * from the stock rows, stock status and brand (always present: the app reads brand!!.name in
     * every list). `detail` only when asked for (include), as LoopBack would.
     */
    JsonObject productView(JsonObject p, boolean withDetail, String zip) {
        JsonObject v = new JsonObject();
        String code = J.str(p, "code");
        double price = J.num(p, "price"), saving = J.num(p, "savingPrice"), credit = J.num(p, "creditPrice");
        int partiality = Math.max(1, J.integer(p, "partiality", 1));
        v.addProperty("id", code);
        v.addProperty("code", code);
        v.addProperty("name", J.str(p, "name"));
        v.addProperty("type", "product");
        v.addProperty("modelCode", J.str(p, "modelCode"));
        v.add("brandCode", p.get("brandCode"));
        v.add("categoryCode", p.get("categoryCode"));
        v.add("sublineCode", p.get("sublineCode"));
        v.add("genderCode", p.get("genderCode"));
        v.add("colorCode", p.get("colorCode"));
        v.add("styleCode", p.get("styleCode"));
        v.addProperty("price", price);
        v.addProperty("savingPrice", saving);
        v.addProperty("discountPrice", price - saving);
        v.addProperty("percentagePrice", price > 0 ? (double) Math.round(saving * 100 / price) : 0);
        v.addProperty("creditPrice", credit);
        v.addProperty("partiality", partiality);
        v.addProperty("partialityPrice", J.money(credit / partiality));
        v.addProperty("restricted", J.bool(p, "restricted"));
        v.addProperty("uniqueProduct", J.bool(p, "uniqueProduct"));
        v.addProperty("showSizeSelector", !J.bool(p, "uniqueProduct"));
        v.addProperty("black", J.bool(p, "black"));
        v.addProperty("description", J.str(p, "description"));
        v.addProperty("shortDescription", J.str(p, "shortDescription"));
        v.add("tags", J.arr(p, "tags").deepCopy());
        v.add("attributes", J.arr(p, "attributes").deepCopy());
        v.add("photos", J.arr(p, "photos").deepCopy());
        JsonArray sizes = new JsonArray(), measures = new JsonArray();
        for (double s : sizes(p)) {
            sizes.add(J.numText(s));
            measures.add(J.numText(s) + " MX");
        }
        v.add("sizes", sizes);
        v.add("measurements", measures);
        int total = stockOf(p);
        v.add("stock", J.o("status", total > 0, "deliveryDays", total > 0 ? deliveryText(p, null, zip) : "Agotado"));
        int pct = J.integer(p, "bluePointsPercentage", 0);
        v.add("bluePoints", J.o("status", pct > 0, "code", "BP" + pct,
                "winPercentage", String.valueOf(pct), "winPercentageCredit", String.valueOf(Math.max(1, pct - 2)),
                "win", String.valueOf((int) Math.floor((price - saving) * pct / 100))));
        v.add("businesses", J.a(J.o("code", 1)));
        v.add("brand", brandView(J.integer(p, "brandCode", 0)));
        if (withDetail && p.has("detail")) v.add("detail", p.get("detail").deepCopy());
        v.addProperty("url", WWW + "/p/" + code);
        return v;
    }

    /** The relations a product filter can include: brand and detail (others are accepted). */
    void includeProduct(JsonObject view, JsonObject p, String rel) {
        switch (rel) {
            case "detail":
                if (p.has("detail")) view.add("detail", p.get("detail").deepCopy());
                break;
            case "color":
                view.add("color", J.o("id", J.integer(p, "colorCode", 0), "marca_id", J.integer(p, "brandCode", 0),
                        "color", J.str(p, "color"), "descripcion", J.str(p, "color")));
                break;
            case "gender":
                for (JsonObject g : genders) if (J.integer(g, "id", 0) == J.integer(p, "genderCode", -1)) view.add("gender", g.deepCopy());
                break;
            default:
        }
    }

    /** Product codes under a category node (the node itself and every descendant). */
    Set<Integer> subtree(int node) {
        Set<Integer> out = new LinkedHashSet<>();
        out.add(node);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (JsonObject c : categories) {
                if (out.contains(J.integer(c, "father", -1)) && out.add(J.integer(c, "node", 0))) grew = true;
            }
        }
        return out;
    }

    List<JsonObject> children(int node) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : categories) if (J.integer(c, "father", -1) == node) out.add(c);
        return out;
    }

    List<JsonObject> productsUnder(int node) {
        Set<Integer> t = subtree(node);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : products) if (t.contains(J.integer(p, "categoryCode", -1))) out.add(p);
        return out;
    }

    /** The URL path of a category ("/mujer/tenis"), built from the keys up its fathers. */
    String categoryUrl(JsonObject c) {
        List<String> parts = new ArrayList<>();
        JsonObject cur = c;
        int guard = 0;
        while (cur != null && guard++ < 10) {
            String key = J.str(cur, "key");
            int dash = key.indexOf('-');
            parts.add(0, dash >= 0 && J.integer(cur, "father", 0) != 0 ? key.substring(dash + 1) : key);
            cur = categoryByNode.get(J.integer(cur, "father", 0));
        }
        return "/" + String.join("/", parts);
    }

    JsonObject categoryByUrl(String url) {
        if (url == null) return null;
        String u = url.trim();
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        if (u.startsWith("http")) {
            int s = u.indexOf('/', u.indexOf("//") + 2);
            u = s < 0 ? "/" : u.substring(s);
        }
        if (!u.startsWith("/")) u = "/" + u;
        while (u.length() > 1 && u.endsWith("/")) u = u.substring(0, u.length() - 1);
        for (JsonObject c : categories) if (categoryUrl(c).equalsIgnoreCase(u)) return c;
        return null;
    }

    // ================================================================== owners and carts

    /** The per-device id from the `metadata` header ({"ip":..,"instance":..,"uuid":..}). */
    static String deviceId(Http.Request r) {
        String m = r.header("metadata");
        if (!m.isEmpty()) {
            try {
                JsonElement e = JsonParser.parseString(m);
                if (e.isJsonObject()) {
                    String u = J.str(e.getAsJsonObject(), "uuid");
                    if (!u.isEmpty()) return u;
                }
            } catch (RuntimeException ignored) {
                // not JSON: fall through
            }
        }
        return null;
    }

    JsonObject cart(String owner, boolean create) {
        JsonObject c = carts.get(owner);
        if (c == null && create) {
            long now = System.currentTimeMillis();
            c = J.o("id", uuid(), "owner", owner, "lines", new JsonArray(), "createdAt", iso(now), "updatedAt", iso(now));
            carts.put(owner, c);
        }
        return c;
    }

    void touch(JsonObject cart) {
        cart.addProperty("updatedAt", iso(System.currentTimeMillis()));
    }

    /** Moves a guest cart's lines into the user's cart (at sign-in). */
    void mergeCart(String fromOwner, String toOwner) {
        JsonObject from = carts.get(fromOwner);
        if (from == null || fromOwner.equals(toOwner)) return;
        JsonObject to = cart(toOwner, true);
        for (JsonElement e : J.arr(from, "lines")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject same = null;
            for (JsonElement x : J.arr(to, "lines")) {
                JsonObject t = x.getAsJsonObject();
                if (J.str(t, "code").equals(J.str(l, "code")) && J.num(t, "size") == J.num(l, "size")) same = t;
            }
            if (same == null) {
                to.getAsJsonArray("lines").add(l.deepCopy());
            } else {
                JsonObject p = productByCode.get(J.str(l, "code"));
                int max = p == null ? 0 : stockOf(p, J.num(l, "size"));
                same.addProperty("quantity", Math.min(max, J.integer(same, "quantity", 0) + J.integer(l, "quantity", 0)));
            }
        }
        carts.remove(fromOwner);
        touch(to);
    }

    void addSeen(String owner, String code) {
        List<String> s = seen.computeIfAbsent(owner, k -> new ArrayList<>());
        s.remove(code);
        s.add(0, code);
        while (s.size() > 20) s.remove(s.size() - 1);
    }
}

package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Start configuration, home content, the category tree, products (detail, lists, search,
 * filters, sizes, stock, delivery estimates), reviews, stores, zip codes, payment methods, FAQs,
 * recently seen and recommendations.
 */
final class Catalog {
    private Catalog() {}

    static void routes(Router r) {
        r.get("/api/instances/findOne", Catalog::instance);
        r.get("/api/blocks", Catalog::blocks);
        r.get("/api/sections/menu", Catalog::sections);
        r.get("/api/landings/blocks", Catalog::landing);
        r.get("/api/menu/tree", Catalog::menuTree);
        r.get("/api/menu/buttons", c -> buttons(c.store, c.store.children(0)));
        r.get("/api/categories/{id}/menu", Catalog::categoryButtons);
        r.get("/api/categories/menu", Catalog::categoriesMenu);
        r.post("/api/categories/transform", Catalog::transform);
        r.get("/api/products/findOne", Catalog::findOne);
        r.get("/api/products", Catalog::productList);
        r.get("/api/products/filter", Catalog::productsByQueryFilter);
        r.get("/api/products/search", Catalog::search);
        r.post("/api/products/filters", c -> facets(c, queryFilter(c.body(), "data")));
        r.post("/api/products/search/products-and-filters", Catalog::productsAndFilters);
        r.post("/api/users/products/query", Catalog::cmsQuery);
        r.get("/api/products/{code}/reviews", Catalog::reviews);
        r.post("/api/products/review", Catalog::addReview);
        r.get("/api/products/{code}/sizes", Catalog::sizes);
        r.get("/api/products/{code}/stock", Catalog::stock);
        r.post("/api/products/locations", Catalog::deliveryOptions);
        r.get("/api/zones/states/{code}/{size}", Catalog::pickupStores);
        r.get("/api/stores", Catalog::stores);
        r.get("/api/locations", Catalog::locations);
        r.get("/api/payment-methods", Catalog::paymentMethods);
        r.get("/api/faq-types", c -> Filter.parse(c.q("filter")).run(c.store.faqTypes, null));
        r.get("/api/faqs", c -> Filter.parse(c.q("filter")).run(c.store.faqs, null));
        r.post("/api/recently-seen/add-product", Catalog::addSeen);
        r.get("/api/users/seen/products", Catalog::seenProducts);
        r.get("/api/users/recomendation/products", Catalog::recommendations);
        r.get("/api/recomendation/add-product", c -> J.o("subscribed", false));
        r.post("/api/subscribers/newsletter", Catalog::newsletter);
    }

    // ------------------------------------------------------------------ config and CMS

    static Object instance(Router.Ctx c) {
        Filter f = Filter.parse(c.q("filter"));
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : c.store.instances) all.add(e.getAsJsonObject());
        List<JsonObject> hit = f.apply(all);
        if (hit.isEmpty()) throw Http.error(404, "No se encontr\u00f3 la instancia solicitada");
        JsonObject o = hit.get(0).deepCopy();
        if (!f.includes("configs")) o.remove("configs");
        return o;
    }

    static Object blocks(Router.Ctx c) {
        return Filter.parse(c.q("filter")).run(c.store.blocks, null);
    }

    /** Home sections: category from the tree, its children as shortcuts, the section's blocks. */
    static Object sections(Router.Ctx c) {
        Store s = c.store;
        List<JsonObject> active = new ArrayList<>();
        for (JsonObject sec : s.sections) if (J.bool(sec, "status")) active.add(sec);
        active.sort(Comparator.comparingInt(x -> J.integer(x, "position", 0)));
        JsonArray out = new JsonArray();
        for (JsonObject sec : active) {
            JsonObject o = new JsonObject();
            o.addProperty("description", J.str(sec, "description"));
            o.addProperty("status", true);
            o.add("icon", sec.get("icon"));
            int node = J.integer(sec, "categoryNode", 0);
            JsonObject cat = s.categoryByNode.get(node);
            if (cat != null) {
                o.add("category", J.o("node", node, "value", J.str(cat, "key"), "label", J.str(cat, "description")));
                JsonArray kids = new JsonArray();
                for (JsonObject k : s.children(node)) {
                    kids.add(J.o("id", J.str(k, "id"), "node", J.integer(k, "node", 0), "father", node,
                            "description", J.str(k, "description"), "key", J.str(k, "key")));
                }
                o.add("categories", kids);
            }
            o.add("blocks", J.arr(sec, "blocks").deepCopy());
            out.add(o);
        }
        return out;
    }

    static Object landing(Router.Ctx c) {
        Filter f = Filter.parse(c.q("filter"));
        List<JsonObject> hit = f.apply(c.store.blocks);
        return J.o("instanceId", 1, "showProducts", true, "status", true, "url", "/", "id", "landing-home",
                "title", "Inicio", "description", "Bloques del inicio", "catalog", "", "blocks", J.el(hit));
    }

    // ------------------------------------------------------------------ categories

    static Object menuTree(Router.Ctx c) {
        Store s = c.store;
        JsonArray out = new JsonArray();
        for (JsonObject root : s.children(0)) out.add(menuNode(s, root));
        // The "brands" root: its sub nodes are letter groups of brands (BrandsActivity).
        TreeMap<String, JsonArray> groups = new TreeMap<>();
        for (JsonObject b : s.brands.values()) {
            int count = 0;
            for (JsonObject p : s.products) if (J.integer(p, "brandCode", -1) == J.integer(b, "code", 0)) count++;
            String letter = J.str(b, "name").substring(0, 1).toUpperCase(Locale.ROOT);
            groups.computeIfAbsent(letter, k -> new JsonArray())
                    .add(J.o("code", J.integer(b, "code", 0), "name", J.str(b, "name"), "count", count,
                            "image", Store.IMAGES + "/thumbs/" + J.str(b, "image")));
        }
        JsonArray letters = new JsonArray();
        for (Map.Entry<String, JsonArray> g : groups.entrySet()) {
            letters.add(J.o("id", "brands-" + g.getKey(), "key", g.getKey(), "node", 0, "description", g.getKey(),
                    "image", "", "count", g.getValue().size(), "subNodes", new JsonArray(), "brands", g.getValue(), "selected", false));
        }
        out.add(J.o("id", "brands", "key", "brands", "node", 0, "description", "Marcas", "image", "cat-marcas.jpg",
                "count", s.brands.size(), "subNodes", letters, "brands", new JsonArray(), "selected", false));
        return out;
    }

    private static JsonObject menuNode(Store s, JsonObject cat) {
        int node = J.integer(cat, "node", 0);
        List<JsonObject> under = s.productsUnder(node);
        JsonObject o = new JsonObject();
        o.addProperty("id", J.str(cat, "id"));
        o.addProperty("key", J.str(cat, "key"));
        o.addProperty("node", node);
        o.addProperty("father", J.integer(cat, "father", 0));
        o.addProperty("description", J.str(cat, "description"));
        o.addProperty("image", J.str(cat, "image"));
        o.addProperty("count", under.size());
        o.addProperty("selected", false);
        JsonArray subs = new JsonArray();
        for (JsonObject k : s.children(node)) subs.add(menuNode(s, k));
        o.add("subNodes", subs);
        Map<Integer, Integer> perBrand = new TreeMap<>();
        for (JsonObject p : under) perBrand.merge(J.integer(p, "brandCode", 0), 1, Integer::sum);
        JsonArray brands = new JsonArray();
        for (Map.Entry<Integer, Integer> e : perBrand.entrySet()) {
            JsonObject b = s.brands.get(e.getKey());
            brands.add(J.o("code", e.getKey(), "name", b == null ? "" : J.str(b, "name"), "count", e.getValue()));
        }
        o.add("brands", brands);
        if (cat.has("filter")) {
            o.add("filter", cat.get("filter").deepCopy());
        } else if (subs.size() == 0) {
            // A leaf opens the product list with its node (CategoriesFragment passes queryParams on).
            o.add("filter", J.o("module", "CategoryExplorer", "url", s.categoryUrl(cat),
                    "queryParams", J.a(J.o("key", "categoryId", "value", String.valueOf(node)),
                            J.o("key", "url", "value", s.categoryUrl(cat)))));
        }
        return o;
    }

    static JsonArray buttons(Store s, List<JsonObject> cats) {
        JsonArray out = new JsonArray();
        for (JsonObject k : cats) {
            if (k.has("filter")) continue;
            int node = J.integer(k, "node", 0);
            out.add(J.o("id", J.str(k, "id"), "node", node, "father", J.integer(k, "father", 0),
                    "description", J.str(k, "description"), "image", J.str(k, "image"),
                    "products", s.productsUnder(node).size()));
        }
        return out;
    }

    static Object categoryButtons(Router.Ctx c) {
        JsonObject cat = categoryByIdOrNode(c.store, c.p("id"));
        if (cat == null) throw Http.error(404, "Categor\u00eda no encontrada");
        return buttons(c.store, c.store.children(J.integer(cat, "node", 0)));
    }

    /** ?filter=[nodes] (a JSONArray): the buttons of those nodes, in the order given (breadcrumbs). */
    static Object categoriesMenu(Router.Ctx c) {
        String raw = c.q("filter");
        List<JsonObject> cats = new ArrayList<>();
        if (raw != null && !raw.trim().isEmpty()) {
            JsonElement e;
            try {
                e = JsonParser.parseString(raw);
            } catch (RuntimeException ex) {
                throw Http.error(400, "El filtro no es JSON v\u00e1lido");
            }
            JsonArray a = e.isJsonArray() ? e.getAsJsonArray() : J.a(e);
            for (JsonElement x : a) {
                String key = x.isJsonObject() ? J.str(x.getAsJsonObject(), "node") : x.getAsString();
                JsonObject cat = categoryByIdOrNode(c.store, key);
                if (cat != null) cats.add(cat);
            }
        } else {
            cats = c.store.children(0);
        }
        return buttons(c.store, cats);
    }

    static JsonObject categoryByIdOrNode(Store s, String key) {
        if (key == null) return null;
        for (JsonObject k : s.categories) {
            if (J.str(k, "id").equals(key) || J.str(k, "node").equals(key) || J.str(k, "key").equals(key)) return k;
        }
        return null;
    }

    static Object transform(Router.Ctx c) {
        JsonArray urls = J.arr(c.body(), "url");
        if (urls.size() == 0) urls = J.arr(c.data(), "url");
        for (JsonElement u : urls) {
            JsonObject cat = c.store.categoryByUrl(u.getAsString());
            if (cat != null) return J.o("categoryId", J.integer(cat, "node", 0));
        }
        throw Http.error(404, "No hay una categor\u00eda con esa direcci\u00f3n");
    }

    // ------------------------------------------------------------------ products

    /** Products as CategoryItemResponse after a LoopBack filter (includes resolved per product). */
    static JsonArray runProducts(Store s, Filter f, String zip) {
        JsonArray out = new JsonArray();
        for (JsonObject p : f.apply(s.products)) {
            JsonObject v = s.productView(p, f.includes("detail"), zip);
            for (String rel : f.include) s.includeProduct(v, p, rel);
            out.add(f.project(v));
        }
        return out;
    }

    static Object findOne(Router.Ctx c) {
        Filter f = Filter.parse(c.q("filter"));
        JsonArray hit = runProducts(c.store, f, c.zip());
        if (hit.size() == 0) throw Http.error(404, "El producto no existe");
        return hit.get(0);
    }

    static Object productList(Router.Ctx c) {
        return runProducts(c.store, Filter.parse(c.q("filter")), c.zip());
    }

    /** Free-text search over name, code, brand and description; matching brands come first as type "brand". */
    static Object search(Router.Ctx c) {
        Store s = c.store;
        String q = Store.fold(c.q("query") == null ? "" : c.q("query")).trim();
        JsonArray out = new JsonArray();
        if (q.isEmpty()) return out;
        String[] words = q.split("\\s+");
        for (JsonObject b : s.brands.values()) {
            String name = Store.fold(J.str(b, "name"));
            boolean hit = false;
            for (String w : words) if (name.contains(w)) hit = true;
            if (hit) {
                JsonObject v = new JsonObject();
                v.addProperty("type", "brand");
                v.addProperty("code", J.str(b, "code"));
                v.addProperty("name", J.str(b, "name"));
                v.addProperty("id", J.str(b, "id"));
                v.add("brand", s.brandView(J.integer(b, "code", 0)));
                v.add("photos", J.a(J.o("angle", 1, "isVertical", false, "description", J.str(b, "image"))));
                out.add(v);
            }
        }
        for (JsonObject p : s.products) {
            JsonObject b = s.brands.get(J.integer(p, "brandCode", 0));
            String hay = Store.fold(J.str(p, "name") + " " + J.str(p, "code") + " " + J.str(p, "description") + " "
                    + (b == null ? "" : J.str(b, "name")) + " " + J.str(p, "color"));
            boolean all = true;
            for (String w : words) if (!hay.contains(w)) all = false;
            if (all) out.add(s.productView(p, false, c.zip()));
        }
        return out;
    }

    static Object cmsQuery(Router.Ctx c) {
        String query = J.str(c.data(), "query");
        JsonElement e;
        try {
            e = query.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(query);
        } catch (RuntimeException ex) {
            throw Http.error(400, "La consulta no es JSON v\u00e1lido");
        }
        if (!e.isJsonObject()) throw Http.error(400, "La consulta debe ser un objeto JSON");
        JsonObject q = e.getAsJsonObject();
        if (q.has("where") || q.has("order") || q.has("limit") || q.has("include")) {
            return runProducts(c.store, Filter.of(q), c.zip());
        }
        return page(c, queryFilter(q, null), matchQuery(c.store, queryFilter(q, null), null));
    }

    // ------------------------------------------------------------------ QueryFilter (product list screen)

    static JsonObject queryFilter(JsonObject body, String key) {
        if (key != null && J.obj(body, key) != null) return J.obj(body, key);
        return body == null ? new JsonObject() : body;
    }

    static Object productsByQueryFilter(Router.Ctx c) {
        String raw = c.q("filter");
        JsonObject q = new JsonObject();
        if (raw != null && !raw.trim().isEmpty()) {
            try {
                q = JsonParser.parseString(raw).getAsJsonObject();
            } catch (RuntimeException ex) {
                throw Http.error(400, "El filtro no es JSON v\u00e1lido");
            }
        }
        if (q.has("where")) return runProducts(c.store, Filter.of(q), c.zip());
        return page(c, q, matchQuery(c.store, q, null));
    }

    static Object productsAndFilters(Router.Ctx c) {
        JsonObject q = queryFilter(c.body(), "filter");
        JsonObject out = new JsonObject();
        out.add("filters", facets(c, q));
        out.add("products", page(c, q, matchQuery(c.store, q, null)));
        return out;
    }

    private static List<String> strings(JsonObject q, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : J.arr(q, key)) if (!e.isJsonNull()) out.add(e.getAsString());
        return out;
    }

    /**
     * The products a QueryFilter selects: u (category URL), c (node), sc (sub-categories), b
     * (brands), s (sizes), p (price ranges "min-max"), g (genders), a (attributes), br (stores
     * with stock), z (zones with stock), o (offers only), bp (blue-points products), scr (text).
     * `skip` names one facet to leave out, so that facet's counts cover its own alternatives.
     */
    static List<JsonObject> matchQuery(Store s, JsonObject q, String skip) {
        Set<Integer> nodes = null;
        String u = J.str(q, "u");
        if (!u.isEmpty()) {
            JsonObject cat = s.categoryByUrl(u);
            nodes = cat == null ? new LinkedHashSet<>() : s.subtree(J.integer(cat, "node", 0));
        }
        String cNode = J.str(q, "c");
        if (!cNode.isEmpty()) {
            JsonObject cat = categoryByIdOrNode(s, cNode);
            Set<Integer> t = cat == null ? new LinkedHashSet<>() : s.subtree(J.integer(cat, "node", 0));
            if (nodes == null) nodes = t; else nodes.retainAll(t);
        }
        List<String> sc = strings(q, "sc"), b = strings(q, "b"), sz = strings(q, "s"), pr = strings(q, "p"),
                g = strings(q, "g"), a = strings(q, "a"), br = strings(q, "br"), z = strings(q, "z");
        boolean offers = J.bool(q, "o"), bp = J.bool(q, "bp");
        String text = Store.fold(J.str(q, "scr")).trim();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : s.products) {
            int cat = J.integer(p, "categoryCode", -1);
            if (nodes != null && !nodes.contains(cat)) continue;
            if (!"sc".equals(skip) && !sc.isEmpty()) {
                boolean ok = false;
                for (String x : sc) {
                    JsonObject k = categoryByIdOrNode(s, x);
                    if (k != null && s.subtree(J.integer(k, "node", 0)).contains(cat)) ok = true;
                }
                if (!ok) continue;
            }
            if (!"b".equals(skip) && !b.isEmpty() && !b.contains(J.str(p, "brandCode"))) continue;
            if (!"g".equals(skip) && !g.isEmpty() && !g.contains(J.str(p, "genderCode"))) continue;
            if (!"s".equals(skip) && !sz.isEmpty()) {
                boolean ok = false;
                for (String x : sz) {
                    try {
                        if (Store.stockOf(p, Double.parseDouble(x)) > 0) ok = true;
                    } catch (NumberFormatException ignored) {
                        // not a size
                    }
                }
                if (!ok) continue;
            }
            if (!"p".equals(skip) && !pr.isEmpty()) {
                boolean ok = false;
                double net = Store.netPrice(p);
                for (String x : pr) {
                    double[] range = priceRange(x);
                    if (net >= range[0] && net <= range[1]) ok = true;
                }
                if (!ok) continue;
            }
            if (!"a".equals(skip) && !a.isEmpty()) {
                boolean ok = false;
                for (JsonElement e : J.arr(p, "attributes")) {
                    JsonObject at = e.getAsJsonObject();
                    if (a.contains(J.str(at, "attribute")) || a.contains(J.str(at, "code") + ":" + J.str(at, "attribute"))) ok = true;
                }
                if (!ok) continue;
            }
            if (!"br".equals(skip) && !br.isEmpty()) {
                boolean ok = false;
                for (JsonObject row : Store.inventory(p)) if (br.contains(J.str(row, "branch")) && J.integer(row, "qty", 0) > 0) ok = true;
                if (!ok) continue;
            }
            if (!"z".equals(skip) && !z.isEmpty()) {
                boolean ok = false;
                for (JsonObject row : Store.inventory(p)) {
                    JsonObject st = s.storeByCode.get(J.str(row, "branch"));
                    if (st != null && z.contains(J.str(st, "zone")) && J.integer(row, "qty", 0) > 0) ok = true;
                }
                if (!ok) continue;
            }
            if (offers && J.num(p, "savingPrice") <= 0) continue;
            if (bp && J.integer(p, "bluePointsPercentage", 0) <= 0) continue;
            if (!text.isEmpty()) {
                JsonObject brand = s.brands.get(J.integer(p, "brandCode", 0));
                String hay = Store.fold(J.str(p, "name") + " " + J.str(p, "code") + " " + (brand == null ? "" : J.str(brand, "name")));
                boolean all = true;
                for (String w : text.split("\\s+")) if (!hay.contains(w)) all = false;
                if (!all) continue;
            }
            out.add(p);
        }
        return out;
    }

    static double[] priceRange(String x) {
        String t = x.replace("$", "").replace(",", "").trim();
        int dash = t.indexOf('-');
        try {
            if (dash < 0) return new double[]{Double.parseDouble(t), Double.MAX_VALUE};
            String lo = t.substring(0, dash).trim(), hi = t.substring(dash + 1).trim();
            return new double[]{lo.isEmpty() ? 0 : Double.parseDouble(lo), hi.isEmpty() ? Double.MAX_VALUE : Double.parseDouble(hi)};
        } catch (NumberFormatException e) {
            return new double[]{0, Double.MAX_VALUE};
        }
    }

    static final double[][] PRICE_BUCKETS = {{0, 499}, {500, 999}, {1000, 1999}, {2000, 999999}};

    /** Sorts (ob) and pages (pg from 1, l per page; 20 by default) the selected products. */
    static JsonArray page(Router.Ctx c, JsonObject q, List<JsonObject> list) {
        Store s = c.store;
        String ob = J.str(q, "ob");
        Comparator<JsonObject> cmp = null;
        switch (ob) {
            case "priceLowToHight": case "price_asc": case "priceASC":
                cmp = Comparator.comparingDouble(Store::netPrice); break;
            case "priceHightToLow": case "price_desc": case "priceDESC":
                cmp = Comparator.comparingDouble(Store::netPrice).reversed(); break;
            case "brandNameASC":
                cmp = Comparator.comparing(p -> J.str(s.brands.get(J.integer(p, "brandCode", 0)), "name")); break;
            case "brandNameDESC":
                cmp = Comparator.comparing((JsonObject p) -> J.str(s.brands.get(J.integer(p, "brandCode", 0)), "name")).reversed(); break;
            case "newest": case "createdAtDESC":
                cmp = Comparator.comparing((JsonObject p) -> J.str(p, "createdAt")).reversed(); break;
            case "discount": case "offers":
                cmp = Comparator.comparingDouble((JsonObject p) -> J.num(p, "savingPrice")).reversed(); break;
            default:
        }
        List<JsonObject> sorted = new ArrayList<>(list);
        if (cmp != null) sorted.sort(cmp);
        int l = J.integer(q, "l", 20);
        if (l <= 0) l = 20;
        int pg = Math.max(1, J.integer(q, "pg", 1));
        JsonArray out = new JsonArray();
        for (int i = (pg - 1) * l; i < Math.min(sorted.size(), pg * l); i++) out.add(s.productView(sorted.get(i), false, c.zip()));
        return out;
    }

    /** GetFiltersResponse: each facet counted over the products the other criteria select. */
    static JsonObject facets(Router.Ctx c, JsonObject q) {
        Store s = c.store;
        List<JsonObject> all = matchQuery(s, q, null);
        JsonObject out = new JsonObject();
        out.addProperty("count", all.size());

        Map<Integer, Integer> brandCount = new TreeMap<>();
        for (JsonObject p : matchQuery(s, q, "b")) brandCount.merge(J.integer(p, "brandCode", 0), 1, Integer::sum);
        List<String> chosenB = strings(q, "b");
        JsonArray brands = new JsonArray();
        for (Map.Entry<Integer, Integer> e : brandCount.entrySet()) {
            JsonObject b = s.brands.get(e.getKey());
            brands.add(J.o("checked", chosenB.contains(String.valueOf(e.getKey())), "code", e.getKey(), "count", e.getValue(),
                    "id", b == null ? "" : J.str(b, "id"), "name", b == null ? "" : J.str(b, "name")));
        }
        out.add("brands", brands);

        TreeMap<Double, Integer> sizeCount = new TreeMap<>();
        for (JsonObject p : matchQuery(s, q, "s")) {
            for (double size : Store.sizes(p)) if (Store.stockOf(p, size) > 0) sizeCount.merge(size, 1, Integer::sum);
        }
        List<String> chosenS = strings(q, "s");
        JsonArray sizes = new JsonArray();
        for (Map.Entry<Double, Integer> e : sizeCount.entrySet()) {
            String v = J.numText(e.getKey());
            boolean checked = false;
            for (String x : chosenS) {
                try {
                    if (Double.parseDouble(x) == e.getKey()) checked = true;
                } catch (NumberFormatException ignored) {
                    // not a size
                }
            }
            sizes.add(J.o("value", v, "count", e.getValue(), "checked", checked, "article", ""));
        }
        out.add("sizes", sizes);

        List<String> chosenP = strings(q, "p");
        JsonArray prices = new JsonArray();
        List<JsonObject> forPrices = matchQuery(s, q, "p");
        for (double[] bkt : PRICE_BUCKETS) {
            int n = 0;
            for (JsonObject p : forPrices) if (Store.netPrice(p) >= bkt[0] && Store.netPrice(p) <= bkt[1]) n++;
            if (n == 0) continue;
            String key = J.numText(bkt[0]) + "-" + J.numText(bkt[1]);
            String desc = bkt[1] >= 999999 ? "M\u00e1s de " + Store.pesos(bkt[0]) : Store.pesos(bkt[0]) + " - " + Store.pesos(bkt[1]);
            prices.add(J.o("min", J.numText(bkt[0]), "max", J.numText(bkt[1]), "description", desc, "count", n,
                    "checked", chosenP.contains(key), "value", key));
        }
        out.add("prices", prices);

        Map<Integer, Integer> genderCount = new TreeMap<>();
        for (JsonObject p : matchQuery(s, q, "g")) genderCount.merge(J.integer(p, "genderCode", 0), 1, Integer::sum);
        List<String> chosenG = strings(q, "g");
        JsonArray genders = new JsonArray();
        for (JsonObject g : s.genders) {
            int id = J.integer(g, "id", 0);
            if (!genderCount.containsKey(id)) continue;
            genders.add(J.o("id", id, "code", id, "description", J.str(g, "description"), "count", genderCount.get(id),
                    "checked", chosenG.contains(String.valueOf(id))));
        }
        out.add("genders", genders);

        Map<String, Integer> attrCount = new TreeMap<>();
        Map<String, JsonObject> attrInfo = new LinkedHashMap<>();
        for (JsonObject p : matchQuery(s, q, "a")) {
            for (JsonElement e : J.arr(p, "attributes")) {
                JsonObject at = e.getAsJsonObject();
                String key = J.str(at, "attribute");
                attrCount.merge(key, 1, Integer::sum);
                attrInfo.putIfAbsent(key, at);
            }
        }
        List<String> chosenA = strings(q, "a");
        JsonArray attrs = new JsonArray();
        for (Map.Entry<String, Integer> e : attrCount.entrySet()) {
            JsonObject at = attrInfo.get(e.getKey());
            attrs.add(J.o("id", J.str(at, "code") + ":" + e.getKey(), "code", J.integer(at, "code", 0), "group", J.str(at, "group"),
                    "description", e.getKey(), "count", e.getValue(), "checked", chosenA.contains(e.getKey())));
        }
        out.add("attributes", attrs);

        // Sub-categories: children of the selected node (or the roots) with their product counts.
        int parent = 0;
        JsonObject sel = J.str(q, "c").isEmpty() ? s.categoryByUrl(J.str(q, "u")) : categoryByIdOrNode(s, J.str(q, "c"));
        if (sel != null) parent = J.integer(sel, "node", 0);
        List<JsonObject> forSc = matchQuery(s, q, "sc");
        List<String> chosenSc = strings(q, "sc");
        JsonArray subs = new JsonArray();
        for (JsonObject k : s.children(parent)) {
            if (k.has("filter")) continue;
            Set<Integer> t = s.subtree(J.integer(k, "node", 0));
            int n = 0;
            for (JsonObject p : forSc) if (t.contains(J.integer(p, "categoryCode", -1))) n++;
            if (n == 0) continue;
            subs.add(J.o("id", J.str(k, "node"), "description", J.str(k, "description"), "count", n,
                    "checked", chosenSc.contains(J.str(k, "node")) || chosenSc.contains(J.str(k, "id"))));
        }
        out.add("subcategories", subs);

        List<JsonObject> forBr = matchQuery(s, q, "br");
        List<String> chosenBr = strings(q, "br");
        JsonArray branches = new JsonArray();
        for (JsonObject st : s.stores) {
            int n = 0;
            for (JsonObject p : forBr) {
                for (JsonObject row : Store.inventory(p)) {
                    if (J.str(row, "branch").equals(J.str(st, "code")) && J.integer(row, "qty", 0) > 0) { n++; break; }
                }
            }
            if (n == 0) continue;
            branches.add(J.o("checked", chosenBr.contains(J.str(st, "code")), "code", J.str(st, "code"), "count", n,
                    "id", J.str(st, "id"), "name", J.str(st, "name")));
        }
        out.add("branches", branches);

        List<JsonObject> forZ = matchQuery(s, q, "z");
        List<String> chosenZ = strings(q, "z");
        JsonArray zones = new JsonArray();
        for (JsonObject zone : s.zones.values()) {
            int n = 0;
            for (JsonObject p : forZ) {
                for (JsonObject row : Store.inventory(p)) {
                    JsonObject st = s.storeByCode.get(J.str(row, "branch"));
                    if (st != null && J.str(st, "zone").equals(J.str(zone, "code")) && J.integer(row, "qty", 0) > 0) { n++; break; }
                }
            }
            if (n == 0) continue;
            zones.add(J.o("code", J.str(zone, "code"), "id", J.str(zone, "_id"), "checked", chosenZ.contains(J.str(zone, "code")),
                    "count", n, "name", J.str(zone, "name")));
        }
        out.add("zones", zones);

        int offers = 0, bp = 0;
        for (JsonObject p : all) {
            if (J.num(p, "savingPrice") > 0) offers++;
            if (J.integer(p, "bluePointsPercentage", 0) > 0) bp++;
        }
        out.addProperty("offers", offers);
        out.addProperty("bluePoints", bp);
        String zone = c.zip().isEmpty() ? null : s.zoneOfZip(c.zip());
        out.addProperty("distance", zone == null ? "" : J.str(s.zones.get(zone), "name"));
        return out;
    }

    // ------------------------------------------------------------------ reviews

    static Object reviews(Router.Ctx c) {
        Store s = c.store;
        String code = c.p("code");
        if (!s.productByCode.containsKey(code)) throw Http.error(404, "El producto no existe");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : s.reviews) if (J.str(r, "productCode").equals(code)) list.add(r);
        list.sort(Comparator.comparing((JsonObject r) -> J.str(r, "createdAt")).reversed());
        double sum = 0;
        JsonArray comments = new JsonArray();
        for (JsonObject r : list) {
            sum += J.num(r, "rating");
            comments.add(J.o("rating", J.num(r, "rating"), "title", J.str(r, "title"), "message", J.str(r, "message"),
                    "user", J.str(r, "user"), "photos", J.arr(r, "photos").deepCopy(), "createdAt", J.str(r, "createdAt")));
        }
        double avg = list.isEmpty() ? 0 : Math.round(sum / list.size() * 10) / 10.0;
        return J.o("rating", avg, "comments", comments);
    }

    static Object addReview(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonObject d = c.data();
        String code = J.str(d, "productCode");
        if (!s.productByCode.containsKey(code)) throw Http.error(404, "El producto no existe");
        double rating = J.num(d, "rating");
        if (rating < 1 || rating > 5) throw Http.error(422, "Califica el producto de 1 a 5 estrellas");
        String title = J.str(d, "title").trim(), message = J.str(d, "message").trim();
        if (title.isEmpty() || message.isEmpty()) throw Http.error(422, "Escribe un t\u00edtulo y tu opini\u00f3n");
        JsonArray photos = new JsonArray();
        int n = 0;
        for (JsonElement e : J.arr(d, "photos")) {
            JsonObject ph = e.getAsJsonObject();
            String data = J.str(ph, "data");
            int comma = data.indexOf(',');
            if (data.startsWith("data:") && comma > 0) data = data.substring(comma + 1);
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(data);
            } catch (IllegalArgumentException ex) {
                throw Http.error(422, "La foto " + J.str(ph, "name") + " no es una imagen v\u00e1lida");
            }
            String path = "/reviews/" + code + "-" + s.newId() + "-" + (++n) + ".jpg";
            s.uploads.put(path, bytes);
            photos.add(J.o("url", Store.IMAGES + path, "height", J.integer(ph, "height", 0), "width", J.integer(ph, "width", 0),
                    "size", J.num(ph, "size"), "cdn", "", "selected", false));
        }
        String who = J.str(u, "name") + " " + (J.str(u, "firstLastName").isEmpty() ? "" : J.str(u, "firstLastName").charAt(0) + ".");
        s.reviews.add(J.o("productCode", code, "userId", J.integer(u, "id", 0), "user", who.trim(), "rating", rating,
                "title", title, "message", message, "photos", photos, "createdAt", Store.iso(System.currentTimeMillis())));
        return J.o("created", true);
    }

    // ------------------------------------------------------------------ sizes, stock, delivery

    static JsonObject product(Store s, String code) {
        JsonObject p = s.productByCode.get(code);
        if (p == null) throw Http.error(404, "El producto " + code + " no existe");
        return p;
    }

    /** Sizes with their stock rows per store; `size` in the rows always has a decimal part. */
    static Object sizes(Router.Ctx c) {
        JsonObject p = product(c.store, c.p("code"));
        String code = J.str(p, "code");
        JsonArray out = new JsonArray();
        boolean any = false;
        for (double size : Store.sizes(p)) {
            JsonArray detail = new JsonArray();
            int total = 0;
            for (JsonObject row : Store.inventory(p)) {
                int qty = J.integer(row, "qty", 0);
                if (J.num(row, "size") != size || qty <= 0) continue;
                total += qty;
                detail.add(J.o("sku", code, "article", Store.article(code, size), "stock", String.valueOf(qty),
                        "size", J.sizeText(size), "branch", J.str(row, "branch"), "message", ""));
            }
            if (total > 0) any = true;
            out.add(J.o("quantity", total, "size", J.numText(size), "description", J.numText(size) + " MX", "detail", detail));
        }
        return J.o("sizes", out, "stock", any);
    }

    static Object stock(Router.Ctx c) {
        Store s = c.store;
        JsonObject p = product(s, c.p("code"));
        String code = J.str(p, "code");
        JsonArray out = new JsonArray();
        for (JsonObject row : Store.inventory(p)) {
            int qty = J.integer(row, "qty", 0);
            if (qty <= 0) continue;
            JsonObject st = s.storeByCode.get(J.str(row, "branch"));
            if (st == null) continue;
            out.add(storeStock(code, row, st));
        }
        return out;
    }

    /** StockResponse: a store's stock of one size. */
    static JsonObject storeStock(String code, JsonObject row, JsonObject st) {
        return J.o("sku", code, "article", Store.article(code, J.num(row, "size")), "stock", String.valueOf(J.integer(row, "qty", 0)),
                "size", J.sizeText(J.num(row, "size")), "branch", J.str(st, "code"), "message", "",
                "zone", J.str(st, "zone"), "lat", J.num(st, "lat"), "lng", J.num(st, "lng"), "name", J.str(st, "name"),
                "storeType", J.o("name", J.str(st, "storeType")));
    }

    static JsonObject stockRow(String code, JsonObject row) {
        return J.o("sku", code, "article", Store.article(code, J.num(row, "size")), "stock", String.valueOf(J.integer(row, "qty", 0)),
                "size", J.sizeText(J.num(row, "size")), "branch", J.str(row, "branch"), "message", "");
    }

    /** Delivery estimate per product for a zip: local stock, express, and where the pieces are. */
    static Object deliveryOptions(Router.Ctx c) {
        Store s = c.store;
        JsonObject d = c.data();
        String zip = J.str(d, "deliveryZip");
        if (zip.isEmpty()) zip = c.zip();
        String zone = s.zoneOfZip(zip);
        JsonArray out = new JsonArray();
        for (JsonElement e : J.arr(d, "products")) {
            JsonObject req = e.getAsJsonObject();
            JsonObject p = s.productByCode.get(J.str(req, "code"));
            if (p == null) continue;
            double size = J.num(req, "size");
            int want = Math.max(1, J.integer(req, "quantity", 1));
            int available = Store.stockOf(p, size);
            int local = zone == null ? 0 : s.stockInZone(p, size, zone);
            JsonArray here = new JsonArray(), elsewhere = new JsonArray();
            for (JsonObject row : Store.inventory(p)) {
                if (J.num(row, "size") != size || J.integer(row, "qty", 0) <= 0) continue;
                JsonObject st = s.storeByCode.get(J.str(row, "branch"));
                boolean inZone = st != null && J.str(st, "zone").equals(zone);
                (inZone ? here : elsewhere).add(stockRow(J.str(p, "code"), row));
            }
            boolean express = local >= want && s.expressZone(zone);
            String text;
            String color;
            if (available < want) {
                text = available == 0 ? "Agotado en esta talla" : "Solo hay " + available + " disponibles";
                color = "#C62828";
            } else if (zone == null) {
                text = "No encontramos el c\u00f3digo postal " + zip;
                color = "#C62828";
            } else {
                text = s.deliveryText(p, size, zip);
                color = "#2E7D32";
            }
            out.add(J.o("id", J.str(p, "code"), "size", size, "quantity", want, "color", color, "description", text,
                    "isLocal", local >= want, "full", available >= want, "expressDelivery", express, "available", available,
                    "locations", here, "otherLocations", elsewhere));
        }
        return out;
    }

    /** States -> zones -> stores that have the size in stock (click and collect). */
    static Object pickupStores(Router.Ctx c) {
        Store s = c.store;
        JsonObject p = product(s, c.p("code"));
        double size;
        try {
            size = Double.parseDouble(c.p("size"));
        } catch (NumberFormatException e) {
            throw Http.error(400, "Talla no v\u00e1lida: " + c.p("size"));
        }
        Map<String, Map<String, JsonArray>> byState = new TreeMap<>();
        for (JsonObject row : Store.inventory(p)) {
            if (J.num(row, "size") != size || J.integer(row, "qty", 0) <= 0) continue;
            JsonObject st = s.storeByCode.get(J.str(row, "branch"));
            if (st == null) continue;
            byState.computeIfAbsent(J.str(st, "stateCode"), k -> new TreeMap<>())
                    .computeIfAbsent(J.str(st, "zone"), k -> new JsonArray()).add(zoneStore(s, st));
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Map<String, JsonArray>> e : byState.entrySet()) {
            JsonObject state = s.states.get(e.getKey());
            JsonArray zs = new JsonArray();
            for (Map.Entry<String, JsonArray> z : e.getValue().entrySet()) {
                JsonObject zone = s.zones.get(z.getKey());
                JsonObject zo = zone == null ? J.o("code", z.getKey()) : zone.deepCopy();
                zo.remove("_id");
                zo.remove("express");
                zo.addProperty("id", zone == null ? "" : J.str(zone, "_id"));
                zo.add("stores", z.getValue());
                zs.add(zo);
            }
            out.add(J.o("code", e.getKey(), "name", state == null ? "" : J.str(state, "name"), "zones", zs));
        }
        return out;
    }

    static JsonObject zoneStore(Store s, JsonObject st) {
        JsonObject bu = s.businessUnits.get(J.integer(st, "businessUnit", 0));
        return J.o("country", J.str(st, "country"), "exteriorNumber", J.str(st, "exteriorNumber"), "id", J.str(st, "id"),
                "interiorNumber", J.str(st, "interiorNumber"), "location", J.str(st, "location"), "locationCode", "",
                "municipality", J.str(st, "municipality"), "name", J.str(st, "name"), "phone", J.str(st, "phone"),
                "reference", J.str(st, "reference"), "state", J.str(st, "state"), "street", J.str(st, "street"),
                "suburb", J.str(st, "suburb"), "zip", J.str(st, "zip"), "locationType", "Colonia",
                "locationName", J.str(st, "location"), "code", J.str(st, "code"), "zoneCode", J.str(st, "zone"),
                "lat", J.num(st, "lat"), "lng", J.num(st, "lng"), "selected", false,
                "businessUnit", bu == null ? null : bu.deepCopy(), "storeDistance", 0);
    }

    static JsonObject storeView(Store s, JsonObject st) {
        JsonObject o = st.deepCopy();
        JsonObject zone = s.zones.get(J.str(st, "zone"));
        if (zone != null) {
            JsonObject z = zone.deepCopy();
            z.remove("express");
            o.add("zone", z);
        } else {
            o.remove("zone");
        }
        JsonObject bu = s.businessUnits.get(J.integer(st, "businessUnit", 0));
        o.add("businessUnit", bu == null ? null : bu.deepCopy());
        o.remove("stateCode");
        return o;
    }

    static Object stores(Router.Ctx c) {
        JsonArray out = new JsonArray();
        for (JsonObject st : c.store.stores) out.add(storeView(c.store, st));
        return out;
    }

    static Object locations(Router.Ctx c) {
        Store s = c.store;
        Filter f = Filter.parse(c.q("filter"));
        return f.run(s.colonias, s::includeLocation);
    }

    static Object paymentMethods(Router.Ctx c) {
        return Filter.parse(c.q("filter")).run(c.store.paymentMethods, null);
    }

    // ------------------------------------------------------------------ seen and recommended

    static Object addSeen(Router.Ctx c) {
        String code = J.str(c.data(), "product");
        if (!c.store.productByCode.containsKey(code)) throw Http.error(404, "El producto no existe");
        c.store.addSeen(c.owner(), code);
        return J.o("subscribed", true);
    }

    static Object seenProducts(Router.Ctx c) {
        Store s = c.store;
        JsonArray out = new JsonArray();
        List<String> list = s.seen.getOrDefault(c.owner(), new ArrayList<>());
        for (String code : list) {
            JsonObject p = s.productByCode.get(code);
            if (p != null && out.size() < 10) out.add(s.productView(p, false, c.zip()));
        }
        return out;
    }

    /** Same brand, gender or subline as what was seen, not seen yet, in stock; best saving first. */
    static Object recommendations(Router.Ctx c) {
        Store s = c.store;
        List<String> list = s.seen.getOrDefault(c.owner(), new ArrayList<>());
        Set<String> brands = new TreeSet<>(), sublines = new TreeSet<>(), genders = new TreeSet<>();
        for (String code : list) {
            JsonObject p = s.productByCode.get(code);
            if (p == null) continue;
            brands.add(J.str(p, "brandCode"));
            sublines.add(J.str(p, "sublineCode"));
            genders.add(J.str(p, "genderCode"));
        }
        List<JsonObject> picks = new ArrayList<>();
        for (JsonObject p : s.products) {
            if (list.contains(J.str(p, "code")) || Store.stockOf(p) <= 0) continue;
            if (list.isEmpty() || brands.contains(J.str(p, "brandCode")) || sublines.contains(J.str(p, "sublineCode"))
                    || genders.contains(J.str(p, "genderCode"))) picks.add(p);
        }
        picks.sort(Comparator.comparingDouble((JsonObject p) -> J.num(p, "savingPrice")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject p : picks) if (out.size() < 10) out.add(s.productView(p, false, c.zip()));
        return out;
    }

    static Object newsletter(Router.Ctx c) {
        JsonObject d = c.data();
        String email = J.str(d, "email").trim().toLowerCase(Locale.ROOT);
        if (!Accounts.validEmail(email)) throw Http.error(422, "Escribe un correo v\u00e1lido");
        if (!c.store.newsletter.contains(email)) c.store.newsletter.add(email);
        return J.o("subscribed", true);
    }
}

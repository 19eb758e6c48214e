package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The users' own product catalogues: chosen by product codes or by categories and brands,
 * ordered and limited, with cover images; listed, edited, deleted, and downloaded as a PDF.
 */
final class Catalogs {
    private Catalogs() {}

    static void routes(Router r) {
        r.get("/api/users/catalogs", Catalogs::list);
        r.get("/api/catalogs/{uuid}/entity", Catalogs::detail);
        r.get("/api/catalogs/{uuid}/catalog-categories-brands", Catalogs::categoriesAndBrands);
        r.post("/api/catalogs/create", Catalogs::create);
        r.put("/api/catalogs/update", Catalogs::update);
        r.put("/api/catalogs/products", Catalogs::addProducts);
        r.delete("/api/catalogs/{uuid}/delete", Catalogs::delete);
        r.delete("/api/catalogs/{uuid}/{code}/delete", Catalogs::deleteProduct);
        r.get("/api/catalogs/{uuid}/download", Catalogs::download);
    }

    static JsonObject find(Store s, String key) {
        if (key == null) return null;
        for (JsonObject c : s.catalogs.values()) {
            if (J.str(c, "uuid").equals(key) || J.str(c, "_id").equals(key)) return c;
        }
        return null;
    }

    static JsonObject mine(Router.Ctx c, String key) {
        JsonObject u = c.requireUser();
        JsonObject cat = find(c.store, key);
        if (cat == null || J.integer(cat, "userId", -1) != J.integer(u, "id", 0)) throw Http.error(404, "El cat\u00e1logo no existe");
        return cat;
    }

    /** The products a catalogue holds, in its order and up to its limit. */
    static List<JsonObject> products(Store s, JsonObject cat) {
        JsonObject cfg = J.obj(cat, "configs");
        Set<String> excluded = new LinkedHashSet<>();
        for (JsonElement e : J.arr(cfg, "excluded")) excluded.add(e.getAsString());
        List<JsonObject> out = new ArrayList<>();
        JsonArray codes = J.arr(cfg, "productsCodes");
        if (codes.size() > 0) {
            for (JsonElement e : codes) {
                JsonObject p = s.productByCode.get(e.getAsString());
                if (p != null && !out.contains(p)) out.add(p);
            }
        } else {
            Set<Integer> nodes = new LinkedHashSet<>();
            for (JsonElement e : J.arr(cfg, "categories")) nodes.addAll(s.subtree(J.integer(e.getAsJsonObject(), "node", 0)));
            Set<String> brands = new LinkedHashSet<>();
            for (JsonElement e : J.arr(cfg, "brands")) brands.add(e.getAsString());
            for (JsonObject p : s.products) {
                if (!nodes.isEmpty() && !nodes.contains(J.integer(p, "categoryCode", -1))) continue;
                if (!brands.isEmpty() && !brands.contains(J.str(p, "brandCode"))) continue;
                if (J.bool(cfg, "withDiscount") && J.num(p, "savingPrice") <= 0) continue;
                out.add(p);
            }
        }
        out.removeIf(p -> excluded.contains(J.str(p, "code")));
        switch (J.str(cfg, "order")) {
            case "priceLowToHight": out.sort(Comparator.comparingDouble(Store::netPrice)); break;
            case "priceHightToLow": out.sort(Comparator.comparingDouble(Store::netPrice).reversed()); break;
            case "brandNameASC": out.sort(Comparator.comparing(p -> J.str(s.brands.get(J.integer(p, "brandCode", 0)), "name"))); break;
            case "brandNameDESC": out.sort(Comparator.comparing((JsonObject p) -> J.str(s.brands.get(J.integer(p, "brandCode", 0)), "name")).reversed()); break;
            default:
        }
        int limit = J.integer(cfg, "productsLimit", 0);
        if (limit > 0 && out.size() > limit) out = new ArrayList<>(out.subList(0, limit));
        return out;
    }

    static Object list(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonArray out = new JsonArray();
        for (JsonObject cat : s.catalogs.values()) {
            if (J.integer(cat, "userId", -1) != J.integer(u, "id", 0)) continue;
            List<JsonObject> ps = products(s, cat);
            JsonArray codes = new JsonArray();
            for (JsonObject p : ps) codes.add(J.o("code", J.str(p, "code")));
            out.add(J.o("checked", false, "instanceId", 1, "_id", J.str(cat, "_id"), "userId", J.integer(cat, "userId", 0),
                    "productsNumber", ps.size(), "uuid", J.str(cat, "uuid"), "status", true, "name", J.str(cat, "name"),
                    "description", J.str(cat, "description"), "products", codes));
        }
        return out;
    }

    static Object detail(Router.Ctx c) {
        Store s = c.store;
        JsonObject cat = mine(c, c.p("uuid"));
        JsonObject cfg = J.obj(cat, "configs").deepCopy();
        cfg.remove("excluded");
        JsonArray prods = new JsonArray();
        for (JsonObject p : products(s, cat)) prods.add(s.productView(p, false, c.zip()));
        return J.o("_id", J.str(cat, "_id"), "uuid", J.str(cat, "uuid"), "name", J.str(cat, "name"),
                "description", J.str(cat, "description"), "configs", cfg, "products", prods);
    }

    /** Every category (label "Mujer/Tenis", the app splits it on "/") and brand; the path holds the instance uuid. */
    static Object categoriesAndBrands(Router.Ctx c) {
        Store s = c.store;
        JsonArray cats = new JsonArray();
        for (JsonObject k : s.categories) {
            if (k.has("filter")) continue;
            String label = J.str(k, "description");
            JsonObject f = s.categoryByNode.get(J.integer(k, "father", 0));
            if (f != null) label = J.str(f, "description") + "/" + label;
            cats.add(J.o("node", J.integer(k, "node", 0), "value", J.str(k, "key"), "label", label));
        }
        JsonArray brands = new JsonArray();
        for (JsonObject b : s.brands.values()) brands.add(J.o("value", J.str(b, "code"), "label", J.str(b, "name")));
        return J.o("categories", cats, "brands", brands);
    }

    /** A cover image: a URL is kept; base64 data is stored and served from the images host. */
    static String cover(Store s, JsonObject img, String uuid, String which) {
        if (img == null) return null;
        String data = J.str(img, "data");
        if (data.startsWith("http")) return data;
        if (data.isEmpty()) return null;
        int comma = data.indexOf(',');
        if (data.startsWith("data:") && comma > 0) data = data.substring(comma + 1);
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(data);
            String path = "/catalogs/" + uuid + "-" + which + ".jpg";
            s.uploads.put(path, bytes);
            return Store.IMAGES + path;
        } catch (IllegalArgumentException e) {
            throw Http.error(422, "La imagen de " + (which.equals("cover") ? "portada" : "contraportada") + " no es v\u00e1lida");
        }
    }

    static void apply(Store s, JsonObject cat, JsonObject d) {
        JsonObject cfg = J.obj(cat, "configs");
        if (cfg == null) {
            cfg = new JsonObject();
            cat.add("configs", cfg);
        }
        if (J.has(d, "name")) {
            String name = J.str(d, "name").trim();
            if (name.isEmpty()) throw Http.error(422, "Escribe el nombre del cat\u00e1logo");
            cat.addProperty("name", name);
        }
        if (J.has(d, "description")) cat.addProperty("description", J.str(d, "description"));
        String query = J.str(d, "productsQuery").trim();
        JsonArray codes = new JsonArray();
        if (!query.isEmpty()) {
            for (String code : query.split("[,\\s]+")) {
                if (code.isEmpty()) continue;
                if (!s.productByCode.containsKey(code.toUpperCase())) throw Http.error(422, "El producto " + code + " no existe");
                codes.add(code.toUpperCase());
            }
        }
        JsonArray cats = new JsonArray();
        for (JsonElement e : J.arr(d, "categories")) {
            JsonObject k = e.getAsJsonObject();
            int node = J.integer(k, "node", 0);
            if (!s.categoryByNode.containsKey(node)) throw Http.error(422, "La categor\u00eda " + node + " no existe");
            cats.add(J.o("node", node, "name", J.arr(k, "name").deepCopy()));
        }
        JsonArray brands = new JsonArray();
        for (JsonElement e : J.arr(d, "brands")) {
            int b = e.getAsInt();
            if (!s.brands.containsKey(b)) throw Http.error(422, "La marca " + b + " no existe");
            brands.add(b);
        }
        if (J.has(d, "productsQuery") || J.has(d, "categories") || J.has(d, "brands")) {
            cfg.add("productsCodes", codes);
            cfg.add("categories", cats);
            cfg.add("brands", brands);
            cfg.add("excluded", new JsonArray());
        }
        JsonObject order = J.obj(d, "order");
        if (J.has(d, "order")) cfg.addProperty("order", order == null ? J.str(d, "order") : J.str(order, "value"));
        for (String k : new String[]{"columnsPerPage", "catalogPresentation", "productsPerPage", "productsLimit"}) {
            if (J.has(d, k)) cfg.addProperty(k, J.str(d, k));
        }
        if (J.has(d, "withDiscount")) cfg.addProperty("withDiscount", J.bool(d, "withDiscount"));
        if (J.has(d, "withBluePoints")) cfg.addProperty("withBluePoints", J.bool(d, "withBluePoints"));
        String front = cover(s, J.obj(d, "coverImage"), J.str(cat, "uuid"), "cover");
        if (front != null) cfg.addProperty("coverImageUrl", front);
        String back = cover(s, J.obj(d, "backCoverImage"), J.str(cat, "uuid"), "back");
        if (back != null) cfg.addProperty("backCoverImageUrl", back);
        for (String k : new String[]{"coverImageUrl", "backCoverImageUrl", "columnsPerPage", "catalogPresentation", "productsPerPage", "productsLimit", "order"}) {
            if (!cfg.has(k)) cfg.addProperty(k, "");
        }
        for (String k : new String[]{"withDiscount", "withBluePoints"}) if (!cfg.has(k)) cfg.addProperty(k, false);
        for (String k : new String[]{"productsCodes", "categories", "brands", "excluded"}) if (!cfg.has(k)) cfg.add(k, new JsonArray());
    }

    static Object create(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonObject d = c.data();
        if (J.str(d, "name").trim().isEmpty()) throw Http.error(422, "Escribe el nombre del cat\u00e1logo");
        String uuid = s.uuid();
        JsonObject cat = J.o("uuid", uuid, "_id", "cat" + s.newId(), "userId", J.integer(u, "id", 0), "instanceId", 1,
                "status", true, "name", "", "description", "", "configs", new JsonObject(), "createdAt", Store.iso(System.currentTimeMillis()));
        apply(s, cat, d);
        s.catalogs.put(uuid, cat);
        return J.o("created", true, "id", uuid);
    }

    static Object update(Router.Ctx c) {
        JsonObject d = c.data();
        String id = J.str(d, "_id");
        if (id.isEmpty()) id = J.str(d, "uuid");
        JsonObject cat = mine(c, id);
        apply(c.store, cat, d);
        return J.o("updated", true);
    }

    /** {catalog:[codes], catalogs:[CatalogueResponse\u2026]}: the codes go into every catalogue marked checked. */
    static Object addProducts(Router.Ctx c) {
        Store s = c.store;
        JsonObject d = c.data();
        List<String> codes = new ArrayList<>();
        for (JsonElement e : J.arr(d, "catalog")) {
            String code = e.getAsString();
            if (!s.productByCode.containsKey(code)) throw Http.error(422, "El producto " + code + " no existe");
            codes.add(code);
        }
        boolean any = false;
        for (JsonElement e : J.arr(d, "catalogs")) {
            JsonObject ref = e.getAsJsonObject();
            if (!J.bool(ref, "checked")) continue;
            JsonObject cat = mine(c, J.str(ref, "uuid").isEmpty() ? J.str(ref, "_id") : J.str(ref, "uuid"));
            JsonObject cfg = J.obj(cat, "configs");
            JsonArray list = cfg.getAsJsonArray("productsCodes");
            if (list == null || list.size() == 0) {
                // A catalogue by categories becomes a list of its current products plus the new ones.
                list = new JsonArray();
                for (JsonObject p : products(s, cat)) list.add(J.str(p, "code"));
                cfg.add("productsCodes", list);
            }
            for (String code : codes) if (!list.contains(J.el(code))) list.add(code);
            JsonArray ex = J.arr(cfg, "excluded");
            for (int i = ex.size() - 1; i >= 0; i--) if (codes.contains(ex.get(i).getAsString())) ex.remove(i);
            any = true;
        }
        return J.o("updated", any);
    }

    static Object delete(Router.Ctx c) {
        JsonObject cat = mine(c, c.p("uuid"));
        c.store.catalogs.remove(J.str(cat, "uuid"));
        return J.o("deleted", true);
    }

    static Object deleteProduct(Router.Ctx c) {
        JsonObject cat = mine(c, c.p("uuid"));
        String code = c.p("code");
        boolean present = false;
        for (JsonObject p : products(c.store, cat)) if (J.str(p, "code").equals(code)) present = true;
        if (!present) throw Http.error(404, "El producto " + code + " no est\u00e1 en el cat\u00e1logo");
        JsonObject cfg = J.obj(cat, "configs");
        JsonArray list = J.arr(cfg, "productsCodes");
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).getAsString().equals(code)) list.remove(i);
        if (!cfg.has("excluded")) cfg.add("excluded", new JsonArray());
        cfg.getAsJsonArray("excluded").add(code);
        return J.o("deleted", true);
    }

    /** The PDF, public (the Android DownloadManager sends no token). */
    static Object download(Router.Ctx c) {
        Store s = c.store;
        JsonObject cat = find(s, c.p("uuid"));
        if (cat == null) throw Http.error(404, "El cat\u00e1logo no existe");
        List<String> lines = new ArrayList<>();
        JsonObject cfg = J.obj(cat, "configs");
        for (JsonObject p : products(s, cat)) {
            JsonObject b = s.brands.get(J.integer(p, "brandCode", 0));
            String price = Store.pesos(Store.netPrice(p));
            if (J.bool(cfg, "withDiscount") && J.num(p, "savingPrice") > 0) price += " (antes " + Store.pesos(J.num(p, "price")) + ")";
            String sizes = "";
            for (double sz : Store.sizes(p)) if (Store.stockOf(p, sz) > 0) sizes += (sizes.isEmpty() ? "" : ", ") + J.numText(sz);
            lines.add(J.str(p, "code") + "  " + J.str(p, "name") + " - " + (b == null ? "" : J.str(b, "name")) + "  " + price
                    + (sizes.isEmpty() ? "" : "  Tallas: " + sizes));
        }
        byte[] pdf = Media.pdf("Cat\u00e1logo: " + J.str(cat, "name"), J.str(cat, "description"), lines);
        Http.Response r = Http.Response.bytes("application/pdf", pdf);
        r.headers.put("Content-Disposition", "attachment; filename=\"" + J.str(cat, "name").replaceAll("[^\\w .-]", "") + ".pdf\"");
        return r;
    }
}

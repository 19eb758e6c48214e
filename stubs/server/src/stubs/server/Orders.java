/*
 * Serves the cart, coupon, CrediVale, checkout and order endpoints that routes registers, all over
 * the shared Store. Cart lines are matched by product code and size and capped at MAX_PER_LINE and
 * the size's stock. compute derives the cash and credit totals, coupon, shipping, points and
 * payment-method blocks; checkout returns them and create recomputes them. create then takes
 * pieces from branch inventory, adjusts blue points, empties the cart in cart mode and stores the
 * order by folio. tick, markPaid, cancel and advance change status or payment later and push
 * pipeline, toHome and tracking events through SocketIo.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Carts, coupons, CrediVale, checkout totals, orders (stock, folio, payment), and the delivery
 * pipeline that advances on a timer and is pushed to socket.io listeners.
 */
final class Orders {
    private Orders() {}

    static final int MAX_PER_LINE = 10;
    static final double OXXO_LIMIT = 10000;
    static final String CALL_CENTER = "8001234567";

    static void routes(Router r) {
        r.get("/api/users/cart", Orders::getCart);
        r.post("/api/carts/add", Orders::addToCart);
        r.patch("/api/carts/update", Orders::updateCart);
        r.delete("/api/carts/remove", Orders::removeFromCart);
        r.get("/api/coupons/{code}/validate", Orders::validateCoupon);
        r.post("/api/credivales/validate", Orders::validateCredivale);
        r.post("/api/orders/checkout", Orders::checkout);
        r.post("/api/orders/checkout/detail", Orders::checkoutDetail);
        r.post("/api/orders/create", Orders::create);
        r.get("/api/users/orders", Orders::userOrders);
        r.get("/api/users/orders/{folio}", Orders::userOrder);
        r.get("/api/orders/{folio}/entity", Orders::entity);
        r.get("/api/orders/{folio}/calzzamovil", Orders::tracking);
        r.get("/api/orders/{folio}/detail-information", Orders::trackingDetail);
        r.post("/api/orders/verify-order", Orders::verify);
    }

    // ================================================================== cart

    static JsonObject findLine(JsonObject cart, String code, double size) {
        for (JsonElement e : J.arr(cart, "lines")) {
            JsonObject l = e.getAsJsonObject();
            if (J.str(l, "code").equals(code) && J.num(l, "size") == size) return l;
        }
        return null;
    }

    static Object addToCart(Router.Ctx c) {
        Store s = c.store;
        JsonObject d = c.data();
        JsonObject p = Catalog.product(s, J.str(d, "product"));
        String code = J.str(p, "code");
        double size = J.num(d, "size");
        int qty = J.integer(d, "quantity", 1);
        if (qty < 1) throw Http.error(422, "La cantidad debe ser al menos 1");
        if (!Store.sizes(p).contains(size)) throw Http.error(422, "La talla " + J.numText(size) + " no existe para " + code);
        int available = Store.stockOf(p, size);
        if (available == 0) throw Http.error(409, "La talla " + J.numText(size) + " est\u00e1 agotada");
        JsonObject cart = s.cart(c.owner(), true);
        JsonObject line = findLine(cart, code, size);
        int already = line == null ? 0 : J.integer(line, "quantity", 0);
        int max = Math.min(available, MAX_PER_LINE);
        if (already + qty > max) {
            throw Http.error(409, "Solo puedes llevar " + max + " piezas de " + J.str(p, "name") + " talla " + J.numText(size));
        }
        if (line == null) {
            line = J.o("id", String.valueOf(s.newId()), "code", code, "article", Store.article(code, size), "size", size,
                    "quantity", qty, "shippingMethodId", 1, "branch", "", "addedAt", Store.iso(System.currentTimeMillis()));
            JsonObject ship = J.obj(d, "shippingMethod");
            if (ship != null && J.integer(ship, "id", 0) > 0) {
                line.addProperty("shippingMethodId", J.integer(ship, "id", 1));
                line.addProperty("branch", J.str(ship, "branch"));
            }
            cart.getAsJsonArray("lines").add(line);
        } else {
            line.addProperty("quantity", already + qty);
        }
        s.touch(cart);
        return J.o("added", true);
    }

    static Object updateCart(Router.Ctx c) {
        Store s = c.store;
        JsonObject b = c.body();
        JsonObject cart = s.cart(c.owner(), false);
        if (J.obj(b, "data") == null) {
            // SelectStoreRequest {product, size, article}: the line is collected in a store.
            JsonObject line = cart == null ? null : findLine(cart, J.str(b, "product"), J.num(b, "size"));
            if (line == null) throw Http.error(404, "Ese producto no est\u00e1 en tu carrito");
            line.addProperty("shippingMethodId", 2);
            s.touch(cart);
            return J.o("updated", true);
        }
        JsonObject d = J.obj(b, "data");
        String code = J.str(d, "product");
        double size = J.num(d, "size");
        JsonObject line = cart == null ? null : findLine(cart, code, size);
        if (line == null) throw Http.error(404, "Ese producto no est\u00e1 en tu carrito");
        int qty = J.integer(d, "quantity", 0);
        if (qty <= 0) {
            removeLine(cart, line);
        } else {
            JsonObject p = Catalog.product(s, code);
            int max = Math.min(Store.stockOf(p, size), MAX_PER_LINE);
            if (qty > max) throw Http.error(409, "Solo hay " + max + " piezas disponibles en talla " + J.numText(size));
            line.addProperty("quantity", qty);
        }
        JsonObject ship = J.obj(d, "shippingMethod");
        if (ship != null && J.integer(ship, "id", 0) > 0) {
            line.addProperty("shippingMethodId", J.integer(ship, "id", 1));
            line.addProperty("branch", J.str(ship, "branch"));
        }
        s.touch(cart);
        return J.o("updated", true);
    }

    private static void removeLine(JsonObject cart, JsonObject line) {
        JsonArray lines = cart.getAsJsonArray("lines");
        for (int i = 0; i < lines.size(); i++) if (lines.get(i) == line) { lines.remove(i); break; }
    }

    static Object removeFromCart(Router.Ctx c) {
        Store s = c.store;
        JsonObject d = c.data();
        JsonObject cart = s.cart(c.owner(), false);
        JsonObject line = cart == null ? null : findLine(cart, J.str(d, "product"), J.num(d, "size"));
        if (line == null) throw Http.error(404, "Ese producto no est\u00e1 en tu carrito");
        removeLine(cart, line);
        s.touch(cart);
        return J.o("removed", true);
    }

    /** ProductsCart for one line. */
    static JsonObject cartItem(Store s, JsonObject line, String zip) {
        JsonObject p = s.productByCode.get(J.str(line, "code"));
        double size = J.num(line, "size");
        int qty = J.integer(line, "quantity", 1);
        JsonObject v = s.productView(p, false, zip);
        int available = Store.stockOf(p, size);
        int max = Math.max(qty, Math.min(available, MAX_PER_LINE));
        JsonArray selector = new JsonArray();
        for (int i = 1; i <= max; i++) selector.add(J.o("value", i, "label", String.valueOf(i)));
        JsonObject o = new JsonObject();
        o.add("selectorQuantity", selector);
        o.addProperty("recharge", false);
        o.addProperty("restricted", J.bool(p, "restricted"));
        o.addProperty("changeQuantity", !J.bool(p, "uniqueProduct") || available > 1);
        for (String k : new String[]{"measurements", "code", "name", "description", "brandCode", "modelCode", "categoryCode", "sublineCode",
                "colorCode", "genderCode", "styleCode", "price", "discountPrice", "creditPrice", "percentagePrice", "savingPrice",
                "partiality", "partialityPrice", "stock", "brand", "sizes", "photos", "url"}) {
            o.add(k, v.get(k));
        }
        o.add("originalBrandCode", p.get("brandCode"));
        int ship = J.integer(line, "shippingMethodId", 1);
        o.addProperty("shippingMethodSelected", ship);
        o.add("selection", J.o("instance", 1, "quantity", qty, "size", size, "code", J.str(p, "code"), "article", J.str(line, "article")));
        JsonArray pickup = new JsonArray(); // ShippingMethods.stores: where this size can be collected
        for (JsonObject row : Store.inventory(p)) {
            JsonObject st = s.storeByCode.get(J.str(row, "branch"));
            if (st != null && J.num(row, "size") == size && J.integer(row, "qty", 0) >= qty) pickup.add(Catalog.storeStock(J.str(p, "code"), row, st));
        }
        o.add("shippingMethods", J.a(J.o("id", 1, "selected", ship == 1), J.o("id", 2, "selected", ship == 2, "stores", pickup)));
        JsonObject store = s.storeByCode.get(J.str(line, "branch"));
        o.add("shippingMethod", J.o("id", ship, "store", store == null ? "" : J.str(store, "name"),
                "addressStore", store == null ? "" : J.str(store, "street") + " " + J.str(store, "exteriorNumber") + ", " + J.str(store, "suburb")));
        o.addProperty("buyDate", J.str(line, "addedAt"));
        o.add("location", J.a(J.o("quantity", qty, "size", size, "color", available >= qty ? "#2E7D32" : "#C62828",
                "description", available >= qty ? s.deliveryText(p, size, zip) : "Solo hay " + available + " disponibles",
                "id", J.str(p, "code"), "full", available >= qty, "available", String.valueOf(available))));
        o.addProperty("id", J.str(line, "id"));
        o.addProperty("subtotal", J.money(Store.netPrice(p) * qty));
        return o;
    }

    /** ShoppingCartResponse; totalProducts and subtotal are strings, as the model declares them. */
    static JsonObject cartView(Store s, JsonObject cart, List<JsonObject> lines, int userId, String zip) {
        JsonArray items = new JsonArray();
        int count = 0;
        double subtotal = 0;
        for (JsonObject l : lines) {
            JsonObject p = s.productByCode.get(J.str(l, "code"));
            if (p == null) continue;
            items.add(cartItem(s, l, zip));
            count += J.integer(l, "quantity", 0);
            subtotal += Store.netPrice(p) * J.integer(l, "quantity", 0);
        }
        long now = System.currentTimeMillis();
        return J.o("id", cart == null ? "" : J.str(cart, "id"), "uuid", cart == null ? "" : J.str(cart, "id"), "user", userId,
                "products", items, "status", "active", "totalProducts", String.valueOf(count), "subtotal", J.money2(subtotal),
                "createdAt", cart == null ? Store.iso(now) : J.str(cart, "createdAt"), "updatedAt", cart == null ? Store.iso(now) : J.str(cart, "updatedAt"));
    }

    static List<JsonObject> lines(JsonObject cart) {
        List<JsonObject> out = new ArrayList<>();
        if (cart != null) for (JsonElement e : J.arr(cart, "lines")) out.add(e.getAsJsonObject());
        return out;
    }

    static Object getCart(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.user();
        JsonObject cart = s.cart(c.owner(), false);
        return cartView(s, cart, lines(cart), u == null ? 0 : J.integer(u, "id", 0), c.zip());
    }

    // ================================================================== coupons and CrediVale

    /** The coupon by name if usable now, else null; `why` gets the reason. */
    static JsonObject coupon(Store s, String name, StringBuilder why) {
        if (name == null || name.trim().isEmpty()) return null;
        for (JsonObject cp : s.coupons) {
            if (!J.str(cp, "name").equalsIgnoreCase(name.trim())) continue;
            if (J.integer(cp, "status", 0) != 1) { why.append("El cup\u00f3n ya no est\u00e1 activo"); return null; }
            if (J.str(cp, "endDate").compareTo(Store.iso(System.currentTimeMillis())) < 0) { why.append("El cup\u00f3n expir\u00f3"); return null; }
            return cp;
        }
        why.append("El cup\u00f3n ").append(name.trim()).append(" no existe");
        return null;
    }

    static JsonObject couponView(JsonObject cp) {
        JsonObject o = cp.deepCopy();
        o.remove("minAmount");
        return o;
    }

    static Object validateCoupon(Router.Ctx c) {
        StringBuilder why = new StringBuilder();
        JsonObject cp = coupon(c.store, c.p("code"), why);
        if (cp == null) return J.o("validated", false, "message", why.toString());
        return J.o("validated", true, "coupon", couponView(cp));
    }

    static JsonObject credivale(Store s, String folio) {
        for (JsonObject v : s.credivales) if (J.str(v, "folio").equalsIgnoreCase(folio == null ? "" : folio.trim())) return v;
        return null;
    }

    /** null when the vale covers the amount, else the reason. */
    static String credivaleProblem(Store s, String folio, double amount) {
        JsonObject v = credivale(s, folio);
        if (v == null) return "El folio de CrediVale " + (folio == null ? "" : folio.trim()) + " no existe";
        if (!J.bool(v, "status")) return "El CrediVale " + J.str(v, "folio") + " est\u00e1 cancelado";
        if (amount > J.num(v, "limit")) return "El monto excede el cr\u00e9dito disponible de " + Store.pesos(J.num(v, "limit"));
        return null;
    }

    static Object validateCredivale(Router.Ctx c) {
        JsonObject d = c.data();
        String amountText = J.str(d, "amount").replace(",", "").replace("$", "").trim();
        double amount;
        try {
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException e) {
            return J.o("validate", false, "message", "El monto no es v\u00e1lido");
        }
        String problem = credivaleProblem(c.store, J.str(d, "folio"), amount);
        if (problem != null) return J.o("validate", false, "message", problem);
        JsonObject v = credivale(c.store, J.str(d, "folio"));
        return J.o("validate", true, "message", "CrediVale v\u00e1lido. Cr\u00e9dito disponible: " + Store.pesos(J.num(v, "limit")));
    }

    // ================================================================== checkout

    /** The request's lines: the one product of a buy-now checkout, or the caller's cart. */
    static List<JsonObject> checkoutLines(Store s, Router.Ctx c, JsonObject product) {
        if (product != null && !J.str(product, "code").isEmpty()) {
            JsonObject p = Catalog.product(s, J.str(product, "code"));
            double size = J.num(product, "size");
            int qty = Math.max(1, J.integer(product, "quantity", 1));
            JsonObject line = J.o("id", "buy-now", "code", J.str(p, "code"), "article", Store.article(J.str(p, "code"), size),
                    "size", size, "quantity", qty, "shippingMethodId", 1, "branch", "", "addedAt", Store.iso(System.currentTimeMillis()));
            List<JsonObject> one = new ArrayList<>();
            one.add(line);
            return one;
        }
        List<JsonObject> ls = lines(s.cart(c.owner(), false));
        if (ls.isEmpty()) throw Http.error(422, "Tu carrito est\u00e1 vac\u00edo");
        return ls;
    }

    static void checkStock(Store s, List<JsonObject> lines) {
        for (JsonObject l : lines) {
            JsonObject p = Catalog.product(s, J.str(l, "code"));
            double size = J.num(l, "size");
            int available = Store.stockOf(p, size);
            if (!Store.sizes(p).contains(size)) throw Http.error(422, "La talla " + J.numText(size) + " no existe para " + J.str(p, "code"));
            if (J.integer(l, "quantity", 0) > available) {
                throw Http.error(409, available == 0 ? J.str(p, "name") + " talla " + J.numText(size) + " se agot\u00f3"
                        : "Solo quedan " + available + " piezas de " + J.str(p, "name") + " talla " + J.numText(size));
            }
        }
    }

    private static JsonObject prices(double subtotal, double saved, double discount, double shipping, double recharge, double points) {
        double total = Math.max(0, subtotal - saved - discount + shipping - points);
        return J.o("subtotal", J.money(subtotal), "saved", J.money(saved), "discount", J.money(discount), "shipping", J.money(shipping),
                "shippingCost", J.money(shipping), "recharge", J.money(recharge), "total", J.money(total));
    }

    /**
     * CheckoutResponse from lines, credit or cash, coupon, points to exchange, shipping method and
     * payment method. Cash: subtotal = \u03a3 price\u00d7qty, saved = \u03a3 saving\u00d7qty, coupon on the net amount,
     * shipping free from the method's minimum. Credit: subtotal = \u03a3 creditPrice\u00d7qty, recharge = the
     * credit surcharge over the cash price. Points: at most the balance and the total.
     */
    static JsonObject compute(Store s, JsonObject u, List<JsonObject> lines, boolean isCredit, String couponName,
                              double pointsWanted, int shippingId, int paymentId, String zip) {
        double subtotal = 0, saved = 0, creditSubtotal = 0, recharge = 0, win = 0;
        boolean restricted = false;
        for (JsonObject l : lines) {
            JsonObject p = Catalog.product(s, J.str(l, "code"));
            int q = J.integer(l, "quantity", 1);
            subtotal += J.num(p, "price") * q;
            saved += J.num(p, "savingPrice") * q;
            creditSubtotal += J.num(p, "creditPrice") * q;
            recharge += (J.num(p, "creditPrice") - Store.netPrice(p)) * q;
            win += Math.floor(Store.netPrice(p) * J.integer(p, "bluePointsPercentage", 0) / 100) * q;
            if (J.bool(p, "restricted")) restricted = true;
        }
        StringBuilder why = new StringBuilder();
        JsonObject cp = coupon(s, couponName, why);
        double net = subtotal - saved;
        double discount = 0, creditDiscount = 0;
        if (cp != null) {
            if (net < J.num(cp, "minAmount")) {
                cp = null;
            } else {
                double pct = J.num(cp, "percentageDiscount");
                double fixed = J.num(cp, "priceDiscount");
                discount = Math.min(net, J.money(net * pct / 100) + fixed);
                creditDiscount = Math.min(creditSubtotal, J.money(creditSubtotal * pct / 100) + fixed);
            }
        }
        JsonObject method = s.shippingMethods.get(shippingId);
        if (method == null) method = s.shippingMethods.get(1);
        double minFree = J.num(method, "minimiumAmount");
        double shipping = minFree > 0 && net - discount >= minFree ? 0 : J.num(method, "cost");
        double balance = J.num(u, "bluePoints");
        double cashBefore = net - discount + shipping;
        double points = Math.max(0, Math.min(Math.min(pointsWanted, balance), cashBefore));
        points = Math.floor(points);

        JsonObject cash = prices(subtotal, saved, discount, shipping, 0, points);
        JsonObject credit = prices(creditSubtotal, 0, creditDiscount, shipping, recharge, points);
        JsonObject o = new JsonObject();
        JsonObject cart = s.cart("u:" + J.integer(u, "id", 0), false);
        o.add("cart", cartView(s, cart, lines, J.integer(u, "id", 0), zip));
        o.add("prices", isCredit ? credit.deepCopy() : cash.deepCopy());
        o.add("cashPrices", cash);
        o.add("creditPrices", credit);
        o.add("bluePoints", J.o("win", (int) win, "exchange", points,
                "conditions", J.o("message", "Usa tus puntos como dinero: 1 punto = $1. Tienes " + J.numText(balance) + " puntos.",
                        "exchange", balance > 0, "link", Store.WWW + "/puntos", "minAmount", 1)));
        if (cp != null) o.add("coupon", couponView(cp));
        JsonObject sm = method.deepCopy();
        sm.addProperty("cost", shipping);
        o.add("shippingMethod", sm);
        double total = J.num(isCredit ? credit : cash, "total");
        JsonArray methods = new JsonArray();
        List<JsonObject> active = new ArrayList<>();
        for (JsonObject pm : s.paymentMethods) if (J.integer(pm, "status", 0) == 1) active.add(pm);
        active.sort(Comparator.comparingInt(pm -> J.integer(pm, "order", 0)));
        for (JsonObject pm : active) {
            JsonObject m = pm.deepCopy();
            int id = J.integer(pm, "id", 0);
            String blocked = "";
            if (restricted && id != 2) blocked = "Este pedido tiene productos que solo se venden con CrediVale";
            else if (id == 3 && total > OXXO_LIMIT) blocked = "OXXO Pay acepta pagos de hasta " + Store.pesos(OXXO_LIMIT);
            m.addProperty("blocked", !blocked.isEmpty());
            m.addProperty("blockedMessage", blocked);
            m.addProperty("checked", id == paymentId);
            m.addProperty("selected", id == paymentId);
            m.add("cards", id == 1 || id == 5 ? Accounts.cards(u, "netpay") : id == 9 ? Accounts.cards(u, "openpay") : new JsonArray());
            methods.add(m);
        }
        o.add("paymentMethods", methods);
        o.add("cards", Accounts.cards(u, "netpay"));
        o.add("cardsOpenpay", Accounts.cards(u, "openpay"));
        return o;
    }

    /** Accepts the model's keys and the names ConfirmShoppingActivity uses (split, coupon_code, pointsToExchange). */
    static Object checkout(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonObject d = c.data();
        boolean isCredit = J.has(d, "isCredit") ? J.bool(d, "isCredit") : J.bool(d, "split");
        String coupon = J.has(d, "coupon") ? J.str(d, "coupon") : J.str(d, "coupon_code");
        double points = J.has(d, "bluePoints") ? J.num(d, "bluePoints") : J.num(d, "pointsToExchange");
        int shipping = J.integer(d, "shippingMethodSelected", 1);
        JsonObject pm = J.obj(d, "paymentMethodSelected");
        List<JsonObject> ls = checkoutLines(s, c, J.obj(d, "product"));
        checkStock(s, ls);
        return compute(s, u, ls, isCredit, coupon, points, shipping, pm == null ? 0 : J.integer(pm, "id", 0), c.zip());
    }

    static Object checkoutDetail(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonObject cart = s.cart(c.owner(), false);
        JsonObject view = cartView(s, cart, lines(cart), J.integer(u, "id", 0), c.zip());
        JsonArray cards = new JsonArray(), credit = new JsonArray(), money = new JsonArray();
        for (JsonObject pm : s.paymentMethods) {
            if (J.integer(pm, "status", 0) != 1) continue;
            int id = J.integer(pm, "id", 0);
            (id == 1 || id == 5 || id == 9 ? cards : id == 2 ? credit : money).add(pm.deepCopy());
        }
        JsonObject fav = Accounts.favorite(u);
        JsonObject o = J.o("paymentInfo", J.o("totalProducts", Integer.parseInt(J.str(view, "totalProducts")), "subtotal", J.num(view, "subtotal")),
                "products", view.get("products"), "paymentMethods", J.o("cards", cards, "credit", credit, "money", money));
        if (fav != null) o.add("favoriteAddress", Accounts.addressView(u, fav));
        return o;
    }

    // ================================================================== orders

    static String token(String folio) {
        return Base64.getEncoder().encodeToString(folio.getBytes(StandardCharsets.UTF_8));
    }

    /** An order by folio, or by its token (base64 of the folio). */
    static JsonObject order(Store s, String key) {
        if (key == null) return null;
        JsonObject o = s.orders.get(key.trim().toUpperCase(Locale.ROOT));
        if (o != null) return o;
        for (JsonObject x : s.orders.values()) if (J.str(x, "token").equals(key.trim())) return x;
        return null;
    }

    static JsonObject requireOrder(Store s, String key) {
        JsonObject o = order(s, key);
        if (o == null) throw Http.error(404, "No encontramos el pedido " + key);
        return o;
    }

    static String newFolio(Store s) {
        String f;
        do {
            f = String.format("CLD%06d", s.nextFolio++);
        } while (s.orders.containsKey(f));
        return f;
    }

    /** Takes the pieces from the stores of the delivery zone first; returns [{branch, qty}]. */
    static JsonArray takeStock(Store s, JsonObject p, double size, int qty, String zone, String preferBranch) {
        List<JsonObject> rows = Store.inventory(p);
        rows.sort(Comparator.comparingInt((JsonObject r) -> {
            if (J.str(r, "branch").equals(preferBranch)) return 0;
            JsonObject st = s.storeByCode.get(J.str(r, "branch"));
            return st != null && J.str(st, "zone").equals(zone) ? 1 : 2;
        }));
        JsonArray taken = new JsonArray();
        int left = qty;
        for (JsonObject r : rows) {
            if (left == 0) break;
            if (J.num(r, "size") != size) continue;
            int have = J.integer(r, "qty", 0);
            int take = Math.min(have, left);
            if (take <= 0) continue;
            r.addProperty("qty", have - take);
            left -= take;
            taken.add(J.o("branch", J.str(r, "branch"), "qty", take));
        }
        return taken;
    }

    static String htmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Object create(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonObject d = c.data();
        JsonObject pmIn = J.obj(d, "paymentMethodSelected");
        if (pmIn == null) throw Http.error(422, "Selecciona una forma de pago");
        int paymentId = J.integer(pmIn, "id", 0);
        JsonObject pm = null;
        for (JsonObject x : s.paymentMethods) if (J.integer(x, "id", -1) == paymentId && J.integer(x, "status", 0) == 1) pm = x;
        if (pm == null) throw Http.error(422, "La forma de pago seleccionada no est\u00e1 disponible");

        JsonObject productReq = J.obj(d, "product");
        List<JsonObject> ls = checkoutLines(s, c, productReq);
        boolean cartMode = productReq == null || J.str(productReq, "code").isEmpty();
        checkStock(s, ls);

        int shippingId = J.integer(d, "shippingMethodSelected", 1);
        if (!s.shippingMethods.containsKey(shippingId)) shippingId = 1;
        if (J.bool(d, "expressDelivery")) shippingId = 4;
        JsonObject pickup = null;
        JsonObject address = null;
        if (shippingId == 3) {
            pickup = s.storeByCode.get(J.str(d, "storeId"));
            if (pickup == null) throw Http.error(422, "Selecciona la tienda donde recoger\u00e1s tu pedido");
        } else {
            JsonObject a = J.obj(d, "address");
            if (a != null) {
                address = Accounts.address(u, J.integer(a, "id", 0));
                if (address == null) address = Accounts.address(u, J.integer(a, "addressId", 0));
            }
            if (address == null) throw Http.error(422, "Selecciona una direcci\u00f3n de entrega");
        }
        String zone = address != null ? J.str(address, "zone") : J.str(pickup, "zone");
        if (shippingId == 4) {
            if (!s.expressZone(zone)) throw Http.error(422, "La entrega express no est\u00e1 disponible en el c\u00f3digo postal " + J.str(address, "zip"));
            for (JsonObject l : ls) {
                JsonObject p = Catalog.product(s, J.str(l, "code"));
                if (s.stockInZone(p, J.num(l, "size"), zone) < J.integer(l, "quantity", 1)) {
                    throw Http.error(422, "La entrega express no est\u00e1 disponible: " + J.str(p, "name") + " no est\u00e1 en una tienda cercana");
                }
            }
        }

        // Totals are computed here again; the checkout echoed by the app only names the coupon.
        boolean isCredit = paymentId == 2 || J.bool(d, "isCredit");
        JsonObject echoed = J.obj(d, "checkout");
        String couponName = echoed == null ? "" : J.str(J.obj(echoed, "coupon"), "name");
        double pointsWanted = J.num(d, "bluePoints");
        JsonObject totals = compute(s, u, ls, isCredit, couponName, pointsWanted, shippingId, paymentId, c.zip());
        JsonObject prices = J.obj(totals, "prices");
        double total = J.num(prices, "total");
        for (JsonElement e : J.arr(totals, "paymentMethods")) {
            JsonObject m = e.getAsJsonObject();
            if (J.integer(m, "id", -1) == paymentId && J.bool(m, "blocked")) throw Http.error(422, J.str(m, "blockedMessage"));
        }

        JsonObject vale = J.obj(d, "vale");
        String valeFolio = "";
        if (paymentId == 2) {
            valeFolio = vale == null ? "" : J.str(vale, "folio");
            String problem = credivaleProblem(s, valeFolio, total);
            if (problem != null) throw Http.error(422, problem);
        }
        JsonObject card = null;
        JsonObject cardIn = J.obj(d, "card");
        if (cardIn != null && J.integer(cardIn, "id", 0) != 0) {
            for (JsonObject x : Accounts.activeCards(u, null)) if (J.integer(x, "id", -1) == J.integer(cardIn, "id", 0)) card = x;
            if (card == null) throw Http.error(422, "La tarjeta seleccionada no existe");
        }
        if (paymentId == 9 && card == null) {
            List<JsonObject> op = Accounts.activeCards(u, "openpay");
            if (op.isEmpty()) throw Http.error(422, "Agrega una tarjeta para pagar con OpenPay");
            card = op.get(0);
        }

        // Stock, folio, points, cart.
        long now = System.currentTimeMillis();
        String folio = newFolio(s);
        JsonArray orderLines = new JsonArray();
        for (JsonObject l : ls) {
            JsonObject p = Catalog.product(s, J.str(l, "code"));
            double size = J.num(l, "size");
            int q = J.integer(l, "quantity", 1);
            JsonArray taken = takeStock(s, p, size, q, zone, pickup == null ? "" : J.str(pickup, "code"));
            orderLines.add(line(s, p, size, q, isCredit, taken));
        }
        double pointsUsed = J.num(J.obj(totals, "bluePoints"), "exchange");
        int pointsWon = J.integer(J.obj(totals, "bluePoints"), "win", 0);
        u.addProperty("bluePoints", J.num(u, "bluePoints") - pointsUsed + pointsWon);
        if (cartMode) {
            JsonObject cart = s.cart(c.owner(), false);
            if (cart != null) {
                cart.add("lines", new JsonArray());
                s.touch(cart);
            }
        }

        JsonObject o = new JsonObject();
        o.addProperty("id", s.newId());
        o.addProperty("folio", folio);
        o.addProperty("token", token(folio));
        o.addProperty("userId", J.integer(u, "id", 0));
        o.addProperty("createdAt", now);
        o.add("lines", orderLines);
        o.addProperty("isCredit", isCredit);
        o.add("prices", prices.deepCopy());
        o.addProperty("couponName", couponName);
        o.addProperty("pointsUsed", pointsUsed);
        o.addProperty("pointsWon", pointsWon);
        o.addProperty("paymentMethodId", paymentId);
        o.addProperty("paymentName", J.str(pm, "name"));
        o.addProperty("shippingMethodId", shippingId);
        o.addProperty("shippingName", J.str(s.shippingMethods.get(shippingId), "name"));
        if (address != null) o.add("address", address.deepCopy());
        if (pickup != null) o.addProperty("storeCode", J.str(pickup, "code"));
        if (card != null) o.addProperty("cardId", J.integer(card, "id", 0));
        o.addProperty("valeFolio", valeFolio);
        JsonObject tax = J.obj(d, "taxData");
        if (tax != null) o.add("taxData", tax.deepCopy());
        o.addProperty("deviceId", J.str(d, "deviceId"));
        o.addProperty("deviceFingerprintId", J.str(d, "deviceFingerprintId"));
        o.addProperty("status", 1);
        o.addProperty("auto", true);
        o.add("events", new JsonArray());
        o.addProperty("paid", paymentId == 2);
        event(o, now, "Pedido recibido", "Recibimos tu pedido " + folio);
        if (paymentId == 2) event(o, now, "Pago aprobado", "CrediVale " + valeFolio + " aplicado");
        o.addProperty("statusAt", now);
        dealer(s, o);
        s.orders.put(folio, o);

        JsonObject resp = J.o("created", true, "order", J.str(o, "token"), "paymentWay", paymentId, "ticket", "");
        String payUrl = Store.WWW + "/pago/" + J.str(o, "token");
        switch (paymentId) {
            case 1:
                resp.addProperty("body", "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head>"
                        + "<body onload=\"document.forms[0].submit()\"><p>Conectando con el banco para cobrar "
                        + htmlEscape(Store.pesos(total)) + "\u2026</p><form method=\"get\" action=\"" + payUrl + "\">"
                        + "<input type=\"hidden\" name=\"metodo\" value=\"tarjeta\"><button type=\"submit\">Continuar al pago</button>"
                        + "</form></body></html>");
                break;
            case 3: {
                String ref = "9300" + String.format("%010d", Math.abs((long) folio.hashCode()) % 10_000_000_000L);
                o.addProperty("reference", ref);
                resp.addProperty("reference", ref);
                resp.addProperty("barcode", Store.IMAGES + "/barcodes/" + ref + ".png");
                break;
            }
            case 4:
                resp.add("paypal", J.o("id", "PAYID-" + folio, "status", "CREATED", "links", J.a(
                        J.o("href", Store.API + "/api/orders/" + folio + "/entity", "rel", "self", "method", "GET"),
                        J.o("href", payUrl + "?metodo=paypal", "rel", "approve", "method", "REDIRECT"),
                        J.o("href", payUrl + "/confirmar", "rel", "capture", "method", "POST"))));
                break;
            case 5:
                resp.add("netpay", J.o("status", "REVIEW", "url", payUrl + "?metodo=netpay", "webHook", "",
                        "detail", J.o("status", "REVIEW", "orderId", folio, "merchantReferenceCode", folio, "transactionTokenId", s.newToken(),
                                "threeDSecureResponse", J.o("redirect", true, "responseCode", 475, "status", "REVIEW", "authUrl", payUrl + "?metodo=netpay"))));
                break;
            case 9:
                resp.addProperty("url", payUrl + "?metodo=openpay");
                break;
            case 10: {
                String ticket = "PN" + String.format("%012d", Math.abs((long) folio.hashCode()) % 1_000_000_000_000L);
                o.addProperty("reference", ticket);
                resp.addProperty("ticket", ticket);
                resp.addProperty("reference", ticket);
                resp.addProperty("barcode", Store.IMAGES + "/barcodes/" + ticket + ".png");
                break;
            }
            default:
        }
        System.out.println("Order " + folio + " created: " + ls.size() + " line(s), total " + Store.pesos(total) + ", payment " + paymentId);
        return resp;
    }

    static JsonObject line(Store s, JsonObject p, double size, int q, boolean credit, JsonArray taken) {
        double unit = credit ? J.num(p, "creditPrice") : Store.netPrice(p);
        JsonObject brand = s.brands.get(J.integer(p, "brandCode", 0));
        JsonArray photos = J.arr(p, "photos");
        String photo = photos.size() == 0 ? "" : J.str(photos.get(0).getAsJsonObject(), "description");
        return J.o("code", J.str(p, "code"), "article", Store.article(J.str(p, "code"), size), "size", size, "quantity", q,
                "unitPrice", unit, "listPrice", J.num(p, "price"), "saving", J.num(p, "savingPrice"), "name", J.str(p, "name"),
                "brand", brand == null ? "" : J.str(brand, "name"), "photo", photo, "branches", taken);
    }

    static void event(JsonObject o, long at, String name, String description) {
        JsonObject addr = J.obj(o, "address");
        o.getAsJsonArray("events").add(J.o("event", name, "description", description,
                "location", addr == null ? "Tienda" : J.str(addr, "municipality") + ", " + J.str(addr, "state"), "at", at));
    }

    static final String[] DEALERS = {"Luis Mart\u00ednez", "Ana Ram\u00edrez", "Pedro S\u00e1nchez"};

    static void dealer(Store s, JsonObject o) {
        if (J.integer(o, "shippingMethodId", 0) != 4) return;
        String name = DEALERS[Math.abs(J.str(o, "folio").hashCode()) % DEALERS.length];
        o.add("dealer", J.o("fullName", name, "token", s.newToken(), "url", Store.IMAGES + "/pictures/dealer-" + (Math.abs(name.hashCode()) % 100) + ".jpg"));
    }

    /** Seeded past orders (users.json): lines priced from the catalogue, status as given, no timer. */
    static void seed(Store s, JsonObject u, JsonObject seed) {
        long now = System.currentTimeMillis();
        long at = now - (long) J.num(seed, "daysAgo") * 24 * 3600 * 1000L - 3600 * 1000L;
        String folio = J.str(seed, "folio");
        JsonArray lines = new JsonArray();
        double subtotal = 0, saved = 0;
        for (JsonElement e : J.arr(seed, "lines")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject p = s.productByCode.get(J.str(l, "code"));
            if (p == null) continue;
            int q = J.integer(l, "quantity", 1);
            JsonObject row = line(s, p, J.num(l, "size"), q, false, J.a(J.o("branch", J.str(Store.inventory(p).get(0), "branch"), "qty", q)));
            lines.add(row);
            subtotal += J.num(p, "price") * q;
            saved += J.num(p, "savingPrice") * q;
        }
        int shippingId = J.integer(seed, "shippingMethodId", 1);
        JsonObject method = s.shippingMethods.get(shippingId);
        double shipping = J.num(method, "minimiumAmount") > 0 && subtotal - saved >= J.num(method, "minimiumAmount") ? 0 : J.num(method, "cost");
        JsonObject o = new JsonObject();
        o.addProperty("id", s.newId());
        o.addProperty("folio", folio);
        o.addProperty("token", token(folio));
        o.addProperty("userId", J.integer(u, "id", 0));
        o.addProperty("createdAt", at);
        o.add("lines", lines);
        o.addProperty("isCredit", false);
        o.add("prices", prices(subtotal, saved, 0, shipping, 0, 0));
        o.addProperty("couponName", "");
        o.addProperty("pointsUsed", 0);
        o.addProperty("pointsWon", 0);
        int pmId = J.integer(seed, "paymentMethodId", 1);
        o.addProperty("paymentMethodId", pmId);
        for (JsonObject pm : s.paymentMethods) if (J.integer(pm, "id", -1) == pmId) o.addProperty("paymentName", J.str(pm, "name"));
        o.addProperty("shippingMethodId", shippingId);
        o.addProperty("shippingName", J.str(method, "name"));
        JsonObject addr = Accounts.address(u, J.integer(seed, "addressId", 0));
        if (addr != null) o.add("address", addr.deepCopy());
        o.addProperty("valeFolio", "");
        o.addProperty("paid", true);
        o.addProperty("auto", false);
        o.add("events", new JsonArray());
        int status = J.integer(seed, "status", 1);
        o.addProperty("status", 1);
        event(o, at, "Pedido recibido", "Recibimos tu pedido " + folio);
        event(o, at, "Pago aprobado", "Pago con " + J.str(o, "paymentName"));
        for (int st = 2; st <= status; st++) {
            o.addProperty("status", st);
            event(o, at + st * 3600 * 1000L, stepName(o, st), stepDescription(o, st));
        }
        o.addProperty("statusAt", now);
        dealer(s, o);
        s.orders.put(folio, o);
        s.nextFolio = Math.max(s.nextFolio, Integer.parseInt(folio.replaceAll("\\D", "")) + 1);
    }

    // ================================================================== order views

    static List<JsonObject> ordersOf(Store s, JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : s.orders.values()) if (J.integer(o, "userId", -1) == J.integer(u, "id", 0)) out.add(o);
        out.sort(Comparator.comparingLong((JsonObject o) -> (long) J.num(o, "createdAt")).reversed());
        return out;
    }

    static int quantity(JsonObject o) {
        int n = 0;
        for (JsonElement e : J.arr(o, "lines")) n += J.integer(e.getAsJsonObject(), "quantity", 0);
        return n;
    }

    static long deliveryAt(JsonObject o) {
        long at = (long) J.num(o, "createdAt");
        int ship = J.integer(o, "shippingMethodId", 1);
        return at + (ship == 4 ? 0 : ship == 3 ? 2 : 5) * 24 * 3600 * 1000L;
    }

    static JsonObject summary(JsonObject o) {
        JsonObject p = J.obj(o, "prices");
        JsonArray photos = new JsonArray();
        for (JsonElement e : J.arr(o, "lines")) photos.add(Store.IMAGES + "/normal/" + J.str(e.getAsJsonObject(), "photo"));
        return J.o("calzzamovil", J.integer(o, "shippingMethodId", 0) == 4, "id", J.integer(o, "id", 0), "quantity", quantity(o),
                "discount", J.num(p, "discount"), "shippingCost", J.num(p, "shippingCost"), "subtotal", J.num(p, "subtotal"),
                "total", J.num(p, "total"), "order", J.str(o, "folio"), "reference", J.str(o, "reference"),
                "shoppingDate", Store.iso((long) J.num(o, "createdAt")), "deliveryDate", Store.iso(deliveryAt(o)), "photos", photos,
                "status", J.integer(o, "status", 1), "paid", J.bool(o, "paid"));
    }

    static Object userOrders(Router.Ctx c) {
        JsonArray out = new JsonArray();
        for (JsonObject o : ordersOf(c.store, c.requireUser())) out.add(summary(o));
        return out;
    }

    static String stepName(JsonObject o, int step) {
        int ship = J.integer(o, "shippingMethodId", 1);
        switch (step) {
            case 1: return ship == 4 ? "Buscando repartidor" : "Pedido confirmado";
            case 2: return ship == 4 ? "Recolectando en tienda" : "Preparando tu pedido";
            case 3: return ship == 3 ? "Listo para recoger" : "En camino";
            default: return "Entregado";
        }
    }

    static String stepDescription(JsonObject o, int step) {
        int ship = J.integer(o, "shippingMethodId", 1);
        switch (step) {
            case 1: return ship == 4 ? "Asignando un repartidor Calzzamovil" : "Tu pago fue confirmado";
            case 2: return ship == 4 ? "El repartidor va por tu pedido a la tienda" : "Estamos empacando tus productos";
            case 3: return ship == 3 ? "Tu pedido te espera en tienda" : ship == 4 ? "El repartidor va hacia tu domicilio" : "Tu paquete sali\u00f3 con la paqueter\u00eda";
            default: return ship == 3 ? "Recogiste tu pedido" : "Tu pedido fue entregado";
        }
    }

    static JsonArray steps(JsonObject o) {
        int cur = J.integer(o, "status", 1);
        JsonArray a = new JsonArray();
        for (int i = 1; i <= 4; i++) a.add(J.o("id", i, "name", stepName(o, i), "status", i <= cur));
        return a;
    }

    static JsonObject shippingView(Store s, JsonObject o) {
        JsonObject m = s.shippingMethods.get(J.integer(o, "shippingMethodId", 1)).deepCopy();
        m.addProperty("cost", J.num(J.obj(o, "prices"), "shippingCost"));
        return m;
    }

    static Object userOrder(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonObject o = requireOrder(s, c.p("folio"));
        if (J.integer(o, "userId", -1) != J.integer(u, "id", 0)) throw Http.error(404, "No encontramos el pedido " + c.p("folio"));
        JsonObject p = J.obj(o, "prices");
        JsonArray detail = new JsonArray();
        for (JsonElement e : J.arr(o, "lines")) {
            JsonObject l = e.getAsJsonObject();
            detail.add(J.o("productCode", J.str(l, "code"), "productDescription", J.str(l, "name"), "brand", J.str(l, "brand"),
                    "size", J.numText(J.num(l, "size")), "quantity", J.integer(l, "quantity", 1),
                    "subtotal", J.money(J.num(l, "unitPrice") * J.integer(l, "quantity", 1)), "unitPrice", J.num(l, "unitPrice"),
                    "image", Store.IMAGES + "/normal/" + J.str(l, "photo"),
                    "orderStatus", J.o("current", J.integer(o, "status", 1), "name", stepName(o, J.integer(o, "status", 1)), "steps", steps(o))));
        }
        JsonObject a = J.obj(o, "address");
        JsonObject pm = null;
        for (JsonObject x : s.paymentMethods) if (J.integer(x, "id", -1) == J.integer(o, "paymentMethodId", 0)) pm = x.deepCopy();
        JsonObject out = J.o("id", J.integer(o, "id", 0), "order", J.str(o, "folio"), "reference", J.str(o, "reference"),
                "discount", J.num(p, "discount"), "saved", J.num(p, "saved"), "shippingCost", J.num(p, "shippingCost"),
                "subtotal", J.num(p, "subtotal"), "total", J.num(p, "total"), "pipeline", J.integer(o, "status", 1),
                "shoppingDate", Store.iso((long) J.num(o, "createdAt")), "deliveryDate", Store.iso(deliveryAt(o)),
                "paymentMethod", pm, "shippingMethod", shippingView(s, o), "orderDetail", detail);
        if (a != null) {
            out.add("address", J.o("zip", J.str(a, "zip"), "stateName", J.str(a, "state"), "municipalityName", J.str(a, "municipality"),
                    "locationName", J.str(a, "location"), "street", J.str(a, "street"), "exteriorNumber", J.str(a, "exteriorNumber"),
                    "interiorNumber", J.str(a, "interiorNumber"), "name", (J.str(a, "name") + " " + J.str(a, "lastName")).trim(),
                    "locationType", J.str(a, "type")));
        } else {
            JsonObject st = s.storeByCode.get(J.str(o, "storeCode"));
            if (st != null) {
                out.add("address", J.o("zip", J.str(st, "zip"), "stateName", J.str(st, "state"), "municipalityName", J.str(st, "municipality"),
                        "locationName", J.str(st, "location"), "street", J.str(st, "street"), "exteriorNumber", J.str(st, "exteriorNumber"),
                        "interiorNumber", J.str(st, "interiorNumber"), "name", J.str(st, "name"), "locationType", "Tienda"));
            }
        }
        return out;
    }

    /** EntityResponse for the thank-you pages; the key may be the folio or the token. */
    static Object entity(Router.Ctx c) {
        Store s = c.store;
        JsonObject o = requireOrder(s, c.p("folio"));
        JsonObject a = J.obj(o, "address");
        JsonObject out = J.o("folio", J.str(o, "folio"), "paymentMethod", J.str(o, "paymentName"), "quantity", String.valueOf(quantity(o)),
                "date", Store.iso((long) J.num(o, "createdAt")), "shippingMethod", J.integer(o, "shippingMethodId", 1),
                "success", true, "paid", J.bool(o, "paid"), "total", J.num(J.obj(o, "prices"), "total"));
        if (!J.str(o, "valeFolio").isEmpty()) out.addProperty("crediValeFolio", J.str(o, "valeFolio"));
        if (!J.str(o, "reference").isEmpty()) {
            out.addProperty("referenceOXXO", J.str(o, "reference"));
            out.addProperty("barcodeOXXO", Store.IMAGES + "/barcodes/" + J.str(o, "reference") + ".png");
        }
        if (a != null) {
            out.add("address", J.o("street", J.str(a, "street"), "exteriorNumber", J.str(a, "exteriorNumber"),
                    "interiorNumber", J.str(a, "interiorNumber"), "zip", J.str(a, "zip"), "state", J.str(a, "state"),
                    "description", J.str(a, "alias"), "municipality", J.str(a, "municipality"), "location", J.str(a, "location"),
                    "suburb", J.str(a, "location"), "name", (J.str(a, "name") + " " + J.str(a, "lastName")).trim()));
        } else {
            JsonObject st = s.storeByCode.get(J.str(o, "storeCode"));
            if (st != null) {
                out.add("address", J.o("street", J.str(st, "street"), "exteriorNumber", J.str(st, "exteriorNumber"),
                        "interiorNumber", J.str(st, "interiorNumber"), "zip", J.str(st, "zip"), "state", J.str(st, "state"),
                        "description", J.str(st, "name"), "municipality", J.str(st, "municipality"), "location", J.str(st, "location"),
                        "suburb", J.str(st, "suburb"), "name", J.str(st, "name")));
            }
        }
        return out;
    }

    static JsonObject originStore(Store s, JsonObject o) {
        JsonObject st = s.storeByCode.get(J.str(o, "storeCode"));
        if (st != null) return st;
        for (JsonElement e : J.arr(o, "lines")) {
            for (JsonElement b : J.arr(e.getAsJsonObject(), "branches")) {
                st = s.storeByCode.get(J.str(b.getAsJsonObject(), "branch"));
                if (st != null) return st;
            }
        }
        return s.stores.get(0);
    }

    static Object tracking(Router.Ctx c) {
        Store s = c.store;
        JsonObject o = requireOrder(s, c.p("folio"));
        JsonObject a = J.obj(o, "address");
        JsonObject out = J.o("order", J.o("id", J.integer(o, "id", 0), "folio", J.str(o, "folio"),
                        "address", a == null ? null : J.o("lat", J.num(a, "lat"), "lng", J.num(a, "lng"))),
                "currentStatus", J.integer(o, "status", 1));
        if (o.has("dealer")) out.add("dealer", o.get("dealer").deepCopy());
        return out;
    }

    static Object trackingDetail(Router.Ctx c) {
        Store s = c.store;
        JsonObject o = requireOrder(s, c.p("folio"));
        JsonObject p = J.obj(o, "prices");
        JsonObject a = J.obj(o, "address");
        JsonObject info = J.o("id", J.integer(o, "id", 0), "ixtetecCode", J.integer(o, "id", 0), "folio", J.str(o, "folio"),
                "paymentMethodId", J.integer(o, "paymentMethodId", 0), "paymentName", J.str(o, "paymentName"),
                "shippingCost", (int) Math.round(J.num(p, "shippingCost")), "subtotal", (int) Math.round(J.num(p, "subtotal")),
                "total", (int) Math.round(J.num(p, "total")), "shoppingDate", Store.iso((long) J.num(o, "createdAt")),
                "createdAt", Store.iso((long) J.num(o, "createdAt")));
        if (a != null) {
            info.add("address", J.o("lat", J.num(a, "lat"), "lng", J.num(a, "lng"), "location", J.str(a, "location"),
                    "locationType", J.str(a, "type"), "street", J.str(a, "street"), "exteriorNumber", J.str(a, "exteriorNumber"),
                    "zip", J.str(a, "zip"), "reference", J.str(a, "reference"), "municipality", J.str(a, "municipality"), "state", J.str(a, "state")));
        }
        JsonArray products = new JsonArray();
        for (JsonElement e : J.arr(o, "lines")) {
            JsonObject l = e.getAsJsonObject();
            int q = J.integer(l, "quantity", 1);
            products.add(J.o("productCode", J.str(l, "code"), "productDescription", J.str(l, "name"), "size", J.numText(J.num(l, "size")),
                    "unitPrice", (int) Math.round(J.num(l, "unitPrice")), "subtotal", (int) Math.round(J.num(l, "unitPrice") * q),
                    "productImage", Store.IMAGES + "/thumbs/" + J.str(l, "photo")));
        }
        JsonArray events = J.arr(o, "events");
        JsonArray tracking = new JsonArray();
        for (int i = events.size() - 1; i >= 0; i--) {
            JsonObject ev = events.get(i).getAsJsonObject();
            tracking.add(J.o("current", i == events.size() - 1, "event", J.str(ev, "event"), "description", J.str(ev, "description"),
                    "location", J.str(ev, "location"), "date", Store.plainDate((long) J.num(ev, "at"))));
        }
        JsonObject origin = originStore(s, o);
        int status = J.integer(o, "status", 1);
        JsonObject method = J.o("shippingMethodId", J.integer(o, "shippingMethodId", 1), "shippingMethodName", J.str(o, "shippingName"),
                "shippingCost", (int) Math.round(J.num(p, "shippingCost")), "currentStatus", status,
                "calzzamovilStatus", J.integer(o, "shippingMethodId", 0) == 4 ? status : 0, "statusArray", steps(o),
                "products", products, "tracking", tracking, "callCenter", J.o("cellphone", CALL_CENTER),
                "dealer", o.has("dealer") ? J.str(J.obj(o, "dealer"), "fullName") : "");
        method.add("store", J.o("lat", J.num(origin, "lat"), "lng", J.num(origin, "lng"), "code", J.str(origin, "code"),
                "name", J.str(origin, "name"), "location", J.str(origin, "location"), "locationType", "Colonia",
                "street", J.str(origin, "street"), "exteriorNumber", J.str(origin, "exteriorNumber"), "zip", J.str(origin, "zip"),
                "reference", J.str(origin, "reference"), "municipality", J.str(origin, "municipality"), "state", J.str(origin, "state")));
        return J.o("information", info, "shippingMethods", J.a(method));
    }

    static Object verify(Router.Ctx c) {
        JsonObject b = c.body();
        if (J.obj(b, "data") != null) b = J.obj(b, "data");
        return J.o("valid", order(c.store, J.str(b, "folio")) != null);
    }

    // ================================================================== payment and the delivery pipeline

    /** The web payment page confirmed the charge. */
    static void markPaid(Store s, JsonObject o) {
        if (J.bool(o, "paid")) return;
        long now = System.currentTimeMillis();
        o.addProperty("paid", true);
        o.addProperty("statusAt", now);
        event(o, now, "Pago aprobado", "Pago con " + J.str(o, "paymentName"));
        SocketIo.emit(J.str(o, "folio"), "pipeline", J.o("pipeline", J.integer(o, "status", 1)));
    }

    /** The payment page was cancelled: the pieces go back to their stores. */
    static void cancel(Store s, JsonObject o) {
        if (J.bool(o, "paid") || J.bool(o, "cancelled")) return;
        o.addProperty("cancelled", true);
        for (JsonElement e : J.arr(o, "lines")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject p = s.productByCode.get(J.str(l, "code"));
            for (JsonElement b : J.arr(l, "branches")) {
                JsonObject t = b.getAsJsonObject();
                for (JsonObject row : Store.inventory(p)) {
                    if (J.str(row, "branch").equals(J.str(t, "branch")) && J.num(row, "size") == J.num(l, "size")) {
                        row.addProperty("qty", J.integer(row, "qty", 0) + J.integer(t, "qty", 0));
                        break;
                    }
                }
            }
        }
        JsonObject u = s.users.get(J.integer(o, "userId", 0));
        if (u != null) u.addProperty("bluePoints", J.num(u, "bluePoints") + J.num(o, "pointsUsed") - J.num(o, "pointsWon"));
        event(o, System.currentTimeMillis(), "Pago rechazado", "El pago no se complet\u00f3");
    }

    static void advance(Store s, JsonObject o, long now) {
        int st = J.integer(o, "status", 1);
        if (st >= 4 || J.bool(o, "cancelled")) return;
        st++;
        o.addProperty("status", st);
        o.addProperty("statusAt", now);
        event(o, now, stepName(o, st), stepDescription(o, st));
        String folio = J.str(o, "folio");
        SocketIo.emit(folio, "pipeline", J.o("pipeline", st));
        if (J.integer(o, "shippingMethodId", 0) == 4) {
            SocketIo.emit(folio, "toHome", J.o("toHome", st >= 3));
            if (st == 3) emitPosition(s, o, now);
        }
    }

    static long stepMillis() {
        String v = System.getProperty("shop.trackingStepSeconds", System.getenv().getOrDefault("SHOP_TRACKING_STEP_SECONDS", "60"));
        try {
            return Math.max(1, Long.parseLong(v.trim())) * 1000L;
        } catch (NumberFormatException e) {
            return 60_000L;
        }
    }

    /** Called every second: paid orders move one step per period; express orders on the way report GPS. */
    static void tick(Store s, long now) {
        long step = stepMillis();
        for (JsonObject o : s.orders.values()) {
            int st = J.integer(o, "status", 1);
            if (J.bool(o, "auto") && J.bool(o, "paid") && st < 4 && now - (long) J.num(o, "statusAt") >= step) advance(s, o, now);
            if (J.integer(o, "shippingMethodId", 0) == 4 && J.integer(o, "status", 1) == 3 && now - (long) J.num(o, "gpsAt", 0) >= 3000) {
                emitPosition(s, o, now);
            }
        }
    }

    /** The dealer's position between the store and the address (going back and forth for seeded orders). */
    static JsonObject position(Store s, JsonObject o, long now) {
        JsonObject from = originStore(s, o);
        JsonObject to = J.obj(o, "address");
        double lat0 = J.num(from, "lat"), lng0 = J.num(from, "lng");
        double lat1 = to == null ? lat0 : J.num(to, "lat"), lng1 = to == null ? lng0 : J.num(to, "lng");
        double f;
        long since = now - (long) J.num(o, "statusAt");
        if (J.bool(o, "auto")) {
            f = Math.min(1.0, since / (double) stepMillis());
        } else {
            double cycle = (since % 240_000L) / 240_000.0;
            f = cycle < 0.5 ? cycle * 2 : 2 - cycle * 2;
        }
        double lat = lat0 + (lat1 - lat0) * f, lng = lng0 + (lng1 - lng0) * f;
        double bearing = Math.toDegrees(Math.atan2(lng1 - lng0, lat1 - lat0));
        if (bearing < 0) bearing += 360;
        return J.o("lat", String.format(Locale.ROOT, "%.6f", lat), "lng", String.format(Locale.ROOT, "%.6f", lng),
                "orientation", Math.round(bearing * 10) / 10.0);
    }

    static void emitPosition(Store s, JsonObject o, long now) {
        o.addProperty("gpsAt", now);
        SocketIo.emit(J.str(o, "folio"), "tracking", position(s, o, now));
    }

    /** What a socket that just registered for a folio is told first. */
    static List<Object[]> snapshot(Store s, String folio) {
        List<Object[]> out = new ArrayList<>();
        JsonObject o = order(s, folio);
        if (o == null) return out;
        int st = J.integer(o, "status", 1);
        out.add(new Object[]{"pipeline", J.o("pipeline", st)});
        if (J.integer(o, "shippingMethodId", 0) == 4) {
            out.add(new Object[]{"toHome", J.o("toHome", st >= 3)});
            if (st == 3) out.add(new Object[]{"tracking", position(s, o, System.currentTimeMillis())});
        }
        return out;
    }
}

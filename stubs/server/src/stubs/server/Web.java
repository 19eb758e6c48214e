package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The web site (www.shoestore.example): information pages, product pages, and the payment pages
 * an order's payment URL opens. A payment page ends by redirecting to
 * /checkout/resumen/exito?folio=\u2026&token=<order token> (or \u2026/resumen/error\u2026), the URLs
 * BankConfirmActivity watches for.
 */
final class Web {
    private Web() {}

    static void routes(Router r) {
        r.get("/", Web::home);
        r.get("/{page}", Web::page);
        r.get("/p/{code}", Web::product);
        r.get("/pago/{token}", Web::payPage);
        r.get("/pago/{token}/confirmar", c -> finish(c, true));
        r.post("/pago/{token}/confirmar", c -> finish(c, true));
        r.get("/pago/{token}/cancelar", c -> finish(c, false));
        r.get("/checkout/resumen/{result}", Web::summary);
    }

    static String esc(String s) {
        return Orders.htmlEscape(s == null ? "" : s);
    }

    static Http.Response html(int status, String title, String body) {
        return Http.Response.text(status, "text/html; charset=utf-8",
                "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                        + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:24px;color:#222}"
                        + "a.btn{display:inline-block;padding:12px 20px;margin:8px 8px 0 0;border-radius:6px;text-decoration:none;color:#fff;background:#1565C0}"
                        + "a.cancel{background:#9E9E9E}td{padding:4px 12px 4px 0}</style></head><body><h1>" + esc(title) + "</h1>"
                        + body + "</body></html>");
    }

    static Object home(Router.Ctx c) {
        Store s = c.store;
        StringBuilder b = new StringBuilder("<p>Calzado para toda la familia.</p><ul>");
        for (JsonObject k : s.children(0)) {
            if (k.has("filter")) continue;
            b.append("<li>").append(esc(J.str(k, "description"))).append(" (").append(s.productsUnder(J.integer(k, "node", 0)).size())
                    .append(" productos)</li>");
        }
        b.append("</ul><p>");
        for (String key : s.pages.keySet()) b.append("<a href=\"/").append(key).append("\">").append(esc(J.str(J.obj(s.pages, key), "title"))).append("</a> \u00b7 ");
        b.append("<a href=\"/faqs\">Preguntas frecuentes</a></p>");
        return html(200, "Shoe Store", b.toString());
    }

    static Object page(Router.Ctx c) {
        Store s = c.store;
        String key = c.p("page");
        if (key.equals("faqs") || key.equals("preguntas-frecuentes")) {
            StringBuilder b = new StringBuilder();
            for (JsonObject t : s.faqTypes) {
                if (J.integer(t, "status", 0) != 1) continue;
                b.append("<h2>").append(esc(J.str(t, "name"))).append("</h2>");
                for (JsonObject f : s.faqs) {
                    if (J.integer(f, "FAQTypeId", -1) != J.integer(t, "id", 0)) continue;
                    b.append("<h3>").append(esc(J.str(f, "question"))).append("</h3><p>").append(esc(J.str(f, "answer"))).append("</p>");
                }
            }
            return html(200, "Preguntas frecuentes", b.toString());
        }
        JsonObject p = J.obj(s.pages, key);
        if (p == null) return html(404, "P\u00e1gina no encontrada", "<p>No existe la p\u00e1gina " + esc(key) + ".</p><p><a href=\"/\">Inicio</a></p>");
        StringBuilder b = new StringBuilder();
        for (JsonElement e : J.arr(p, "paragraphs")) b.append("<p>").append(esc(e.getAsString())).append("</p>");
        return html(200, J.str(p, "title"), b.toString());
    }

    static Object product(Router.Ctx c) {
        Store s = c.store;
        JsonObject p = s.productByCode.get(c.p("code"));
        if (p == null) return html(404, "Producto no encontrado", "<p>No existe el producto " + esc(c.p("code")) + ".</p>");
        String photo = J.arr(p, "photos").size() == 0 ? "" : J.str(J.arr(p, "photos").get(0).getAsJsonObject(), "description");
        return html(200, J.str(p, "name"), "<img src=\"" + Store.IMAGES + "/pictures/" + esc(photo) + "\" width=\"240\"><p>"
                + esc(J.str(p, "description")) + "</p><p><b>" + esc(Store.pesos(Store.netPrice(p))) + "</b></p>");
    }

    static Object payPage(Router.Ctx c) {
        Store s = c.store;
        JsonObject o = Orders.order(s, c.p("token"));
        if (o == null) return html(404, "Pago", "<p>No encontramos el pedido.</p>");
        String token = J.str(o, "token");
        String via = c.q("metodo") == null ? "tarjeta" : c.q("metodo");
        String bank = via.equals("paypal") ? "PayPal" : via.equals("openpay") ? "OpenPay" : via.equals("netpay") ? "NetPay 3D Secure" : "Banco emisor";
        if (J.bool(o, "paid")) return finish(c, true);
        if (J.bool(o, "cancelled")) return finish(c, false);
        StringBuilder rows = new StringBuilder("<table>");
        for (JsonElement e : J.arr(o, "lines")) {
            JsonObject l = e.getAsJsonObject();
            rows.append("<tr><td>").append(esc(J.str(l, "name"))).append(" talla ").append(J.numText(J.num(l, "size")))
                    .append("</td><td>x").append(J.integer(l, "quantity", 1)).append("</td><td>")
                    .append(esc(Store.pesos(J.num(l, "unitPrice") * J.integer(l, "quantity", 1)))).append("</td></tr>");
        }
        rows.append("</table>");
        return html(200, bank, "<p>Pedido <b id=\"folio\">" + esc(J.str(o, "folio")) + "</b></p>" + rows
                + "<p>Total a pagar: <b id=\"total\">" + esc(Store.pesos(J.num(J.obj(o, "prices"), "total"))) + "</b></p>"
                + "<a class=\"btn\" id=\"pay\" href=\"/pago/" + esc(token) + "/confirmar\">Pagar</a>"
                + "<a class=\"btn cancel\" id=\"cancel\" href=\"/pago/" + esc(token) + "/cancelar\">Cancelar</a>");
    }

    /** Ends a payment: marks the order paid (or returns its stock) and redirects to the summary URL. */
    static Object finish(Router.Ctx c, boolean pay) {
        Store s = c.store;
        JsonObject o = Orders.order(s, c.p("token"));
        if (o == null) return html(404, "Pago", "<p>No encontramos el pedido.</p>");
        if (pay && !J.bool(o, "cancelled")) Orders.markPaid(s, o);
        else if (!pay) Orders.cancel(s, o);
        boolean ok = J.bool(o, "paid");
        return Http.Response.redirect(Store.WWW + "/checkout/resumen/" + (ok ? "exito" : "error") + "?folio=" + J.str(o, "folio")
                + "&token=" + J.str(o, "token"));
    }

    static Object summary(Router.Ctx c) {
        Store s = c.store;
        JsonObject o = Orders.order(s, c.q("token"));
        boolean ok = c.p("result").equals("exito") && o != null && J.bool(o, "paid");
        if (o == null) return html(404, "Resumen", "<p>No encontramos el pedido.</p>");
        return html(200, ok ? "\u00a1Gracias por tu compra!" : "El pago no se complet\u00f3",
                "<p>Pedido <b>" + esc(J.str(o, "folio")) + "</b></p><p>" + (ok ? "Tu pago fue aprobado." : "Puedes intentar de nuevo desde la app.") + "</p>");
    }
}

/*
 * Registers the account endpoints on a Router and implements each as a static handler that reads
 * the request JSON, checks it, changes user records held in the shared Store, and returns a JSON
 * reply; every rejection is thrown as Http.error with a status code and a Spanish message for the
 * app. A user is a plain JsonObject with nested "addresses", "cards" and "bills" arrays. Removing
 * an address or card only changes its status, and lookups go through activeAddresses and
 * activeCards, which skip those entries. Sign-up needs generateCode, then validateCode, then
 * create, all keyed by the normalised 10-digit phone in Store.smsCodes, while signIn issues the
 * token that requireUser later resolves.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Users: sign-up with an SMS code, sign-in (password or Facebook id) issuing a token, profile,
 * points and tickets; addresses, cards and tax data; device registration and dealer ratings.
 */
final class Accounts {
    private Accounts() {}

    /**
     * Ten minutes in milliseconds (600000); checkCode compares it with the "at" time stored when
     * the code was generated.
     */
    static final long SMS_TTL_MS = 10 * 60 * 1000L;

    /**
     * Paths with "{id}" are read back through c.p("id"). The /auth lambda passes the raw
     * authorization header to userView as the token to echo back.
     */
    static void routes(Router r) {
        r.post("/api/users/check-email", Accounts::checkEmail);
        r.post("/api/users/generate-code", Accounts::generateCode);
        r.post("/api/users/validate-code", Accounts::validateCode);
        r.post("/api/users/create", Accounts::create);
        r.post("/api/users/signin", Accounts::signIn);
        r.get("/api/users/auth", c -> userView(c.store, c.requireUser(), c.req.header("authorization")));
        r.get("/api/users/bluepoints", c -> points(c.requireUser()));
        r.get("/api/users/check-cellphone", c -> J.o("validated", J.bool(c.requireUser(), "cellphoneValidated")));
        r.put("/api/users/update-info", Accounts::updateInfo);
        r.post("/api/users/recovery-password", Accounts::recovery);
        r.patch("/api/users/new-password", Accounts::newPassword);
        r.post("/api/users/add-ticket", Accounts::addTicket);

        r.get("/api/users/addresses", Accounts::addresses);
        r.post("/api/addresses/create", Accounts::createAddress);
        r.put("/api/addresses/update", Accounts::updateAddress);
        r.put("/api/addresses/location", Accounts::updateAddressLocation);
        r.delete("/api/addresses/delete", Accounts::deleteAddress);
        r.post("/api/users/setFavoriteAddress", Accounts::favoriteAddress);

        r.get("/api/users/cards", c -> cards(c.requireUser(), "netpay"));
        r.get("/api/users/cards/openpay", c -> cards(c.requireUser(), "openpay"));
        r.post("/api/cards/add", Accounts::addCard);
        r.post("/api/cards/openpay/add", Accounts::addOpenPayCard);
        r.patch("/api/cards/{id}", Accounts::changeCard);

        r.get("/api/users/bill", Accounts::bills);
        r.post("/api/users/bill/create", c -> saveBill(c, false));
        r.patch("/api/users/bill/update", c -> saveBill(c, true));
        r.patch("/api/users/bill/delete", Accounts::deleteBill);

        r.post("/api/users/device", Accounts::device);
        r.post("/api/ratings/calzzamovil/create", Accounts::rating);
    }

    static boolean validEmail(String e) {
        return e != null && e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /**
     * Never returns null: null gives "", and every non-digit is dropped, so "+52 (55) 1234-5678"
     * becomes "525512345678".
     */
    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    /** A Mexican mobile number: the last 10 digits (a +52 or 52 prefix is dropped). */
    static String cellphone(String s) {
        // "+52 55 1234 5678" gives 12 digits starting with 52, so it becomes "5512345678". "+52 1
        // 55 1234 5678" gives 13 digits starting with 521, which also becomes "5512345678". Any
        // other length is returned unchanged, so each caller still checks for exactly 10 digits.
        String d = digits(s);
        if (d.length() == 12 && d.startsWith("52")) d = d.substring(2);
        if (d.length() == 13 && d.startsWith("521")) d = d.substring(3);
        return d;
    }

    // ------------------------------------------------------------------ sign-up and sign-in

    static Object checkEmail(Router.Ctx c) {
        // Answers only whether Store.userByEmail finds an account; nothing about the account is
        // returned.
        String email = J.str(c.data(), "email");
        return J.o("exist", c.store.userByEmail(email) != null);
    }

    static Object generateCode(Router.Ctx c) {
        Store s = c.store;
        JsonObject d = c.data();
        String phone = cellphone(J.str(d, "cellphone"));
        if (phone.length() != 10) throw Http.error(422, "El n\u00famero de celular debe tener 10 d\u00edgitos");
        // A missing newAccount key counts as true; only an explicit false marks a number change on
        // an existing account.
        boolean newAccount = !d.has("newAccount") || J.bool(d, "newAccount");
        JsonObject me = c.user();
        for (JsonObject u : s.users.values()) {
            // For a new account, any user already holding the number is a conflict. For a number
            // change, the only match allowed is the signed-in caller's own record; with no
            // signed-in user, every match conflicts.
            if (J.str(u, "cellphone").equals(phone) && (newAccount || me == null || u != me)) {
                throw Http.error(409, "El n\u00famero " + phone + " ya est\u00e1 registrado en otra cuenta");
            }
        }
        // The code comes from the shop.smsCode system property, then the SHOP_SMS_CODE environment
        // variable, then "". Anything that is not 4 to 8 digits is replaced by a random
        // zero-padded six-digit code, e.g. 42 becomes "000042".
        String code = System.getProperty("shop.smsCode", System.getenv().getOrDefault("SHOP_SMS_CODE", ""));
        if (!code.matches("\\d{4,8}")) code = String.format("%06d", s.random.nextInt(1_000_000));
        // Replaces any earlier entry for the phone, so only the newest code works, its ten-minute
        // window starts again and validated goes back to false.
        s.smsCodes.put(phone, J.o("code", code, "at", System.currentTimeMillis(), "validated", false, "newAccount", newAccount));
        // The code is printed to standard output; no message is sent from here.
        System.out.println("SMS to " + phone + ": tu c\u00f3digo es " + code);
        return J.o("success", true);
    }

    /**
     * Runs three checks in this order: a code was requested, it is at most SMS_TTL_MS old, and it
     * matches the trimmed input, with a null code compared as "". It returns the stored entry
     * without removing it, so callers can read or set its validated flag.
     */
    static JsonObject checkCode(Store s, String phone, String code) {
        JsonObject sms = s.smsCodes.get(phone);
        if (sms == null) throw Http.error(422, "Primero solicita un c\u00f3digo para " + phone);
        if (System.currentTimeMillis() - (long) J.num(sms, "at") > SMS_TTL_MS) throw Http.error(422, "El c\u00f3digo expir\u00f3, solicita uno nuevo");
        if (!J.str(sms, "code").equals(code == null ? "" : code.trim())) throw Http.error(422, "El c\u00f3digo no es correcto");
        return sms;
    }

    static Object validateCode(Router.Ctx c) {
        JsonObject d = c.data();
        String phone = cellphone(J.str(d, "cellphone"));
        JsonObject sms = checkCode(c.store, phone, J.str(d, "code"));
        // create later insists on this flag, and the entry stays in smsCodes until create or
        // updateInfo removes it or it expires.
        sms.addProperty("validated", true);
        return J.o("success", true);
    }

    static Object create(Router.Ctx c) {
        Store s = c.store;
        JsonObject d = c.data();
        // The email is trimmed and lower-cased before the uniqueness check, so the stored address
        // is always in that form.
        String email = J.str(d, "email").trim().toLowerCase(Locale.ROOT);
        String name = J.str(d, "name").trim();
        String facebookId = J.str(d, "facebookId").trim();
        String password = J.str(d, "password");
        String phone = cellphone(J.str(d, "cellphone"));
        if (name.isEmpty()) throw Http.error(422, "Escribe tu nombre");
        if (!validEmail(email)) throw Http.error(422, "Escribe un correo v\u00e1lido");
        if (s.userByEmail(email) != null) throw Http.error(409, "Ya existe una cuenta con el correo " + email);
        // The six-character minimum applies only when no facebookId is given.
        if (facebookId.isEmpty() && password.length() < 6) throw Http.error(422, "La contrase\u00f1a debe tener al menos 6 caracteres");
        if (phone.length() != 10) throw Http.error(422, "El n\u00famero de celular debe tener 10 d\u00edgitos");
        // Unlike generateCode, any existing user with this phone is a conflict here, whatever
        // newAccount said.
        for (JsonObject u : s.users.values()) {
            if (J.str(u, "cellphone").equals(phone)) throw Http.error(409, "El n\u00famero " + phone + " ya est\u00e1 registrado en otra cuenta");
        }
        // The code is checked again, so it must still be inside its ten-minute window and equal to
        // the one validateCode accepted, and that validation must already have happened.
        JsonObject sms = checkCode(s, phone, J.str(d, "code"));
        if (!J.bool(sms, "validated")) throw Http.error(422, "Primero valida el c\u00f3digo que te enviamos por SMS");
        int id = s.newId();
        // The internal code is "IX" plus the new id, e.g. id 17 gives "IX17"; userView and points
        // build the QR and barcode from it. No token is issued here, so the new user still has to
        // sign in.
        JsonObject u = J.o("id", id, "ixtetecUserId", "IX" + id, "email", email, "password", password.isEmpty() ? facebookId : password,
                "name", name, "firstLastName", J.str(d, "firstLastName").trim(), "secondLastName", J.str(d, "secondLastName").trim(),
                "username", email, "cellphone", phone, "cellphoneValidated", true, "phone", "", "genderId", null, "birthday", null,
                "newsletter", J.bool(d, "newsletter"), "facebookId", facebookId, "emailVerified", 0, "shoeSizeId", null,
                "bluePoints", 0, "addresses", new JsonArray(), "cards", new JsonArray(), "bills", new JsonArray(),
                "createdAt", Store.iso(System.currentTimeMillis()));
        s.users.put(id, u);
        // Removing the entry keeps the same code from being used again.
        s.smsCodes.remove(phone);
        return J.o("created", true, "message", "Tu cuenta se cre\u00f3 correctamente. Inicia sesi\u00f3n con " + email);
    }

    static Object signIn(Router.Ctx c) {
        Store s = c.store;
        JsonObject b = c.body();
        // The body may be wrapped in a "data" object; the wrapper is used only when "email" is not
        // at the top level.
        if (J.obj(b, "data") != null && !b.has("email")) b = J.obj(b, "data");
        String email = J.str(b, "email").trim();
        JsonObject u = s.userByEmail(email);
        boolean facebook = J.bool(b, "withFacebook");
        if (facebook) {
            String fb = J.str(b, "facebookId").trim();
            if (fb.isEmpty()) throw Http.error(401, "No recibimos tu cuenta de Facebook");
            if (u == null) {
                // Falls back to a facebookId match when the email finds nobody; if several users
                // match, the last one in iteration order wins.
                for (JsonObject x : s.users.values()) if (J.str(x, "facebookId").equals(fb)) u = x;
            }
            if (u == null) throw Http.error(401, "No hay una cuenta para ese usuario de Facebook");
            String known = J.str(u, "facebookId");
            if (known.isEmpty()) u.addProperty("facebookId", fb);          // first Facebook sign-in links it
            else if (!known.equals(fb)) throw Http.error(401, "La cuenta de Facebook no coincide con el correo");
        } else {
            // Both the unknown-email case and the wrong-password case get the same 401 message.
            if (u == null || !J.str(u, "password").equals(J.str(b, "password"))) {
                throw Http.error(401, "Correo o contrase\u00f1a incorrectos");
            }
        }
        // Each sign-in adds a fresh token mapped to the user id; this method does not remove
        // earlier tokens.
        String token = s.newToken();
        s.tokens.put(token, J.integer(u, "id", 0));
        // A guest cart kept for this device becomes part of the user's cart.
        String dev = Store.deviceId(c.req);
        // Guest data is keyed "d:" plus the device id and user data "u:" plus the user id; with no
        // device id, both merges are skipped.
        String owner = "u:" + J.integer(u, "id", 0);
        if (dev != null) s.mergeCart("d:" + dev, owner);
        List<String> guestSeen = dev == null ? null : s.seen.remove("d:" + dev);
        // The guest's seen list is taken out of the store and handed to addSeen from its last
        // entry to its first.
        if (guestSeen != null) for (int i = guestSeen.size() - 1; i >= 0; i--) s.addSeen(owner, guestSeen.get(i));
        u.addProperty("lastLogin", Store.iso(System.currentTimeMillis()));
        return userView(s, u, token);
    }

    /** LoginResponse. genderId is a numeric string or absent (the app calls toInt on it). */
    static JsonObject userView(Store s, JsonObject u, String token) {
        JsonObject o = new JsonObject();
        String id = J.str(u, "id");
        o.addProperty("id", id);
        o.addProperty("ixtetecUserId", J.str(u, "ixtetecUserId"));
        o.addProperty("code", J.str(u, "ixtetecUserId"));
        for (String k : new String[]{"email", "name", "firstLastName", "secondLastName", "username", "cellphone", "phone", "facebookId", "shoeSizeId", "birthday"}) {
            if (J.has(u, k)) o.addProperty(k, J.str(u, k));
        }
        String g = J.str(u, "genderId");
        if (g.matches("\\d+")) o.addProperty("genderId", g);
        o.addProperty("emailVerified", J.integer(u, "emailVerified", 0));
        o.addProperty("newsletter", J.bool(u, "newsletter"));
        o.addProperty("validationCellphone", J.bool(u, "cellphoneValidated"));
        JsonObject fav = favorite(u);
        if (fav != null) o.addProperty("favoriteAddressId", J.str(fav, "id"));
        String last = "";
        // lastOrderId is the last of the user's orders met while iterating Store.orders, so it
        // follows that collection's iteration order.
        for (JsonObject ord : s.orders.values()) if (J.integer(ord, "userId", -1) == J.integer(u, "id", 0)) last = J.str(ord, "id");
        if (!last.isEmpty()) o.addProperty("lastOrderId", last);
        o.addProperty("reference", J.str(u, "ixtetecUserId"));
        o.addProperty("walletId", "W" + id);
        o.addProperty("message", "Hola, " + J.str(u, "name"));
        o.add("bluePoints", points(u));
        o.add("calzaPay", J.o("qrImage", "/images/qr/" + J.str(u, "ixtetecUserId") + ".png",
                "barcodeImage", "/images/barcode/" + J.str(u, "ixtetecUserId") + ".png",
                "discount", "5", "qr", J.str(u, "ixtetecUserId"), "barcode", "9900" + id, "validity", "2099-12-31"));
        // The token is included only when it is non-empty, so a caller passing null gets a view
        // without one.
        if (token != null && !token.isEmpty()) o.addProperty("token", token);
        return o;
    }

    /** Points wallet; the images are paths under the api host (the app prefixes R.string.apiUrl). */
    static JsonObject points(JsonObject u) {
        String code = J.str(u, "ixtetecUserId");
        // For id 17 with code "IX17", this gives barcode "990017" and images "/images/qr/IX17.png"
        // and "/images/barcode/IX17.png".
        return J.o("balance", J.num(u, "bluePoints"), "qr", code, "barcode", "9900" + J.str(u, "id"),
                "qrImage", "/images/qr/" + code + ".png", "barcodeImage", "/images/barcode/" + code + ".png");
    }

    static Object updateInfo(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonObject d = c.data();
        // The app's callers use both the model's keys and other names (gender, subscribe, fullCellphone).
        String name = J.str(d, "name").trim();
        // Each field changes only when its key is sent; a name that is sent must not be blank.
        if (J.has(d, "name") && name.isEmpty()) throw Http.error(422, "Escribe tu nombre");
        if (J.has(d, "name")) u.addProperty("name", name);
        if (J.has(d, "firstLastName")) u.addProperty("firstLastName", J.str(d, "firstLastName").trim());
        if (J.has(d, "secondLastName")) u.addProperty("secondLastName", J.str(d, "secondLastName").trim());
        if (J.has(d, "birthday")) {
            String bd = J.str(d, "birthday").trim();
            // An empty birthday is allowed and stores "". Values like "1990-03-05T00:00" are cut
            // to their first 10 characters, and "05/03/1990" is rearranged to "1990-03-05".
            if (!bd.isEmpty() && !bd.matches("\\d{4}-\\d{2}-\\d{2}.*") && !bd.matches("\\d{2}/\\d{2}/\\d{4}")) {
                throw Http.error(422, "La fecha de nacimiento no es v\u00e1lida");
            }
            if (bd.matches("\\d{2}/\\d{2}/\\d{4}")) bd = bd.substring(6) + "-" + bd.substring(3, 5) + "-" + bd.substring(0, 2);
            u.addProperty("birthday", bd.length() > 10 ? bd.substring(0, 10) : bd);
        }
        // genderId takes precedence over gender, and an empty value leaves the stored gender
        // unchanged.
        String gender = J.has(d, "genderId") ? J.str(d, "genderId") : J.str(d, "gender");
        if (!gender.isEmpty()) {
            if (!gender.matches("\\d+")) throw Http.error(422, "El g\u00e9nero no es v\u00e1lido");
            u.addProperty("genderId", gender);
        }
        // newsletter takes precedence over subscribe when both are sent.
        if (J.has(d, "newsletter")) u.addProperty("newsletter", J.bool(d, "newsletter"));
        else if (J.has(d, "subscribe")) u.addProperty("newsletter", J.bool(d, "subscribe"));
        String phone = cellphone(J.has(d, "cellphone") ? J.str(d, "cellphone") : J.str(d, "fullCellphone"));
        // validateCellphone is the app's "already validated" flag (LoginResponse.validationCellphone):
        // PersonalInfoActivity sends false with the SMS code it has just checked, true with none.
        boolean validate = J.bool(d, "validateCellphone");
        // The code check runs for any non-empty number unless the flag is true and the number
        // equals the stored one. An unchanged number sent with true therefore needs no code, while
        // a different number always needs a valid SMS code for that number. Unlike create, the
        // validated flag is not required here.
        if (!phone.isEmpty() && (!validate || !phone.equals(J.str(u, "cellphone")))) {
            if (phone.length() != 10) throw Http.error(422, "El n\u00famero de celular debe tener 10 d\u00edgitos");
            // The caller's own record is skipped, so keeping one's own number is not a conflict.
            for (JsonObject x : s.users.values()) {
                if (x != u && J.str(x, "cellphone").equals(phone)) throw Http.error(409, "El n\u00famero " + phone + " ya est\u00e1 registrado en otra cuenta");
            }
            checkCode(s, phone, J.str(d, "code"));
            u.addProperty("cellphone", phone);
            u.addProperty("cellphoneValidated", true);
            s.smsCodes.remove(phone);
        }
        return userView(s, u, c.req.header("authorization"));
    }

    static Object recovery(Router.Ctx c) {
        Store s = c.store;
        String email = J.str(c.data(), "email");
        JsonObject u = s.userByEmail(email);
        // An unknown email gets a normal reply with sent false rather than an error.
        if (u == null) return J.o("sent", false);
        String token = s.newToken();
        // The reset token maps to the account's stored email, and the link is printed to standard
        // output.
        s.resetTokens.put(token, J.str(u, "email"));
        System.out.println("Password reset for " + J.str(u, "email") + ": " + Store.WWW + "/recuperar?token=" + token);
        return J.o("sent", true);
    }

    static Object newPassword(Router.Ctx c) {
        Store s = c.store;
        JsonObject b = c.body();
        if (J.obj(b, "data") != null) b = J.obj(b, "data");
        // The token is removed before the password is checked, so each link serves one attempt,
        // including one rejected for a short password.
        String email = s.resetTokens.remove(J.str(b, "token"));
        if (email == null) throw Http.error(422, "El enlace para cambiar la contrase\u00f1a ya no es v\u00e1lido");
        String pw = J.str(b, "password");
        if (pw.length() < 6) throw Http.error(422, "La contrase\u00f1a debe tener al menos 6 caracteres");
        s.userByEmail(email).addProperty("password", pw);
        return J.o("changed", true, "email", true);
    }

    static Object addTicket(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        // Normalised before every comparison: " ab 12 3 " becomes "AB123".
        String ticket = J.str(c.data(), "ticket").trim().toUpperCase(Locale.ROOT).replaceAll("\\s", "");
        if (ticket.isEmpty()) throw Http.error(422, "Escribe el n\u00famero de tu ticket");
        // usedTickets is shared by all users, so a ticket counts once across every account. The
        // state values are 1 for added, 2 for already used and 3 for not found, with status false
        // for both failures.
        if (s.usedTickets.containsKey(ticket)) {
            return J.o("status", false, "state", 2, "message", "El ticket " + ticket + " ya fue registrado");
        }
        for (JsonObject t : s.tickets) {
            if (J.str(t, "ticket").equalsIgnoreCase(ticket)) {
                // The ticket's points are added to the current balance, e.g. 150 + 30 gives 180.
                int pts = J.integer(t, "points", 0);
                s.usedTickets.put(ticket, J.str(u, "id"));
                u.addProperty("bluePoints", J.num(u, "bluePoints") + pts);
                return J.o("status", true, "state", 1, "message", "Sumamos " + pts + " puntos a tu monedero");
            }
        }
        return J.o("status", false, "state", 3, "message", "No encontramos el ticket " + ticket);
    }

    // ------------------------------------------------------------------ addresses

    static List<JsonObject> activeAddresses(JsonObject u) {
        // An address without a status counts as active (status 1); deleteAddress sets 0.
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : J.arr(u, "addresses")) {
            JsonObject a = e.getAsJsonObject();
            if (J.integer(a, "status", 1) == 1) out.add(a);
        }
        return out;
    }

    static JsonObject favorite(JsonObject u) {
        // Returns the first active address marked favorite, or null when none is.
        for (JsonObject a : activeAddresses(u)) if (J.bool(a, "favorite")) return a;
        return null;
    }

    static JsonObject address(JsonObject u, int id) {
        for (JsonObject a : activeAddresses(u)) if (J.integer(a, "id", -1) == id) return a;
        return null;
    }

    /** AddressResponse; `id` and `addressId` are the same number (the app uses both). */
    static JsonObject addressView(JsonObject u, JsonObject a) {
        int id = J.integer(a, "id", 0);
        // instanceId is always 1, and lat and lng are sent as numbers.
        return J.o("id", id, "addressId", id, "userId", J.integer(u, "id", 0), "instanceId", 1,
                "reference", J.str(a, "reference"), "zip", J.str(a, "zip"), "betweenStreets", J.str(a, "betweenStreets"),
                "state", J.str(a, "state"), "municipality", J.str(a, "municipality"), "location", J.str(a, "location"),
                "locationCode", J.str(a, "locationCode"), "type", J.str(a, "type"), "street", J.str(a, "street"),
                "exteriorNumber", J.str(a, "exteriorNumber"), "interiorNumber", J.str(a, "interiorNumber"),
                "name", J.str(a, "name"), "lastName", J.str(a, "lastName"), "phone", J.str(a, "phone"),
                "alias", J.str(a, "alias"), "favorite", J.bool(a, "favorite"), "lat", J.num(a, "lat"), "lng", J.num(a, "lng"));
    }

    static Object addresses(Router.Ctx c) {
        JsonObject u = c.requireUser();
        JsonArray out = new JsonArray();
        for (JsonObject a : activeAddresses(u)) out.add(addressView(u, a));
        return out;
    }

    /**
     * With a composite code, only locationMunicipalityStateCode is compared; otherwise both the
     * normalised zip and the location code must match. The first match in Store.colonias wins.
     */
    private static JsonObject colonia(Store s, String zip, String locationCode, String composite) {
        for (JsonObject col : s.colonias) {
            if (composite != null && !composite.isEmpty()) {
                if (J.str(col, "locationMunicipalityStateCode").equals(composite)) return col;
            } else if (J.str(col, "zip").equals(Store.zipKey(zip)) && J.str(col, "code").equals(locationCode)) {
                return col;
            }
        }
        return null;
    }

    private static void requireText(JsonObject d, String key, String label) {
        if (J.str(d, key).trim().isEmpty()) throw Http.error(422, "Falta " + label);
    }

    /**
     * An empty value or the text "null" gives 0, so coordinates are optional, while any other text
     * that is not a number is a 422 error.
     */
    private static double coord(JsonObject d, String key) {
        String v = J.str(d, key).trim();
        if (v.isEmpty() || v.equals("null")) return 0;
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw Http.error(422, "La coordenada " + key + " no es v\u00e1lida");
        }
    }

    static Object createAddress(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonObject d = c.data();
        String zip = J.str(d, "zip").trim();
        // The zip must be covered before the colonia is looked up, so the two failures get
        // different messages.
        if (s.coloniasOfZip(zip).isEmpty()) throw Http.error(422, "No tenemos cobertura en el c\u00f3digo postal " + zip);
        JsonObject col = colonia(s, zip, J.str(d, "locationCode"), null);
        if (col == null) throw Http.error(422, "Selecciona una colonia del c\u00f3digo postal " + zip);
        requireText(d, "street", "la calle");
        requireText(d, "exteriorNumber", "el n\u00famero exterior");
        requireText(d, "name", "el nombre de quien recibe");
        String phone = digits(J.str(d, "phone"));
        // The phone is optional, but when given it must have exactly 10 digits after non-digits
        // are dropped.
        if (!phone.isEmpty() && phone.length() != 10) throw Http.error(422, "El tel\u00e9fono debe tener 10 d\u00edgitos");
        JsonObject a = J.o("id", s.newId(), "alias", J.str(d, "alias").trim().isEmpty() ? "Direcci\u00f3n" : J.str(d, "alias").trim(),
                "street", J.str(d, "street").trim(), "exteriorNumber", J.str(d, "exteriorNumber").trim(),
                "interiorNumber", J.str(d, "interiorNumber").trim(), "betweenStreets", J.str(d, "betweenStreets").trim(),
                "name", J.str(d, "name").trim(), "lastName", J.str(d, "lastName").trim(), "phone", phone,
                "reference", J.str(d, "reference").trim(), "lat", coord(d, "lat"), "lng", coord(d, "lng"),
                "favorite", activeAddresses(u).isEmpty(), "status", 1);
        // Store.fillAddressLocation gets the matched colonia before the address joins the user's
        // list.
        s.fillAddressLocation(a, col);
        u.getAsJsonArray("addresses").add(a);
        return J.o("created", true, "createdAddress", addressView(u, a));
    }

    static Object updateAddress(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonObject d = c.data();
        // The body carries the fields in "values" and an optional new colonia in "location", which
        // is matched by its composite code.
        JsonObject v = J.obj(d, "values");
        if (v == null) throw Http.error(422, "Faltan los datos de la direcci\u00f3n");
        JsonObject a = address(u, J.integer(v, "id", 0));
        if (a == null) throw Http.error(404, "La direcci\u00f3n no existe");
        JsonObject loc = J.obj(d, "location");
        String composite = loc == null ? "" : J.str(loc, "locationMunicipalityStateCode");
        JsonObject col = composite.isEmpty() ? null : colonia(s, null, null, composite);
        if (!composite.isEmpty() && col == null) throw Http.error(422, "La colonia seleccionada no existe");
        // Without a new colonia, a changed zip is rejected: zip only moves together with a
        // colonia. Comparing through Store.zipKey means a zip written differently that normalises
        // to the stored one still passes.
        if (col == null && J.has(v, "zip") && !Store.zipKey(J.str(v, "zip")).equals(J.str(a, "zip"))) {
            throw Http.error(422, "Selecciona una colonia del c\u00f3digo postal " + J.str(v, "zip"));
        }
        for (String k : new String[]{"alias", "reference", "street", "exteriorNumber", "interiorNumber", "betweenStreets", "name", "lastName", "phone"}) {
            // Only the keys that are sent are overwritten, each trimmed.
            if (J.has(v, k)) a.addProperty(k, J.str(v, k).trim());
        }
        if (J.str(a, "street").isEmpty() || J.str(a, "exteriorNumber").isEmpty()) throw Http.error(422, "Falta la calle o el n\u00famero exterior");
        // lat and lng are read with J.num here, not with coord as in createAddress and
        // updateAddressLocation.
        if (J.has(v, "lat")) a.addProperty("lat", J.num(v, "lat"));
        if (J.has(v, "lng")) a.addProperty("lng", J.num(v, "lng"));
        if (col != null) s.fillAddressLocation(a, col);
        return J.o("updated", true);
    }

    static Object updateAddressLocation(Router.Ctx c) {
        JsonObject u = c.requireUser();
        JsonObject d = c.data();
        JsonObject a = address(u, J.integer(d, "id", 0));
        if (a == null) throw Http.error(404, "La direcci\u00f3n no existe");
        // Both coordinates go through coord, so a missing one sets 0.
        a.addProperty("lat", coord(d, "lat"));
        a.addProperty("lng", coord(d, "lng"));
        return J.o("updated", true);
    }

    static Object deleteAddress(Router.Ctx c) {
        JsonObject u = c.requireUser();
        JsonObject d = c.data();
        // The app sends the address id in billId (StepAddressActivity, AddressActivity).
        int id = J.integer(d, "billId", 0);
        if (id == 0) id = J.integer(d, "addressId", 0);
        JsonObject a = address(u, id);
        if (a == null) throw Http.error(404, "La direcci\u00f3n no existe");
        // Removal is a status change; the address stays in the array.
        a.addProperty("status", 0);
        if (J.bool(a, "favorite")) {
            a.addProperty("favorite", false);
            List<JsonObject> rest = activeAddresses(u);
            // When the favorite is removed, the first remaining active address becomes the
            // favorite, so the user keeps one as long as any address is left.
            if (!rest.isEmpty()) rest.get(0).addProperty("favorite", true);
        }
        return J.o("deleted", true);
    }

    static Object favoriteAddress(Router.Ctx c) {
        JsonObject u = c.requireUser();
        JsonObject a = address(u, J.integer(c.data(), "addressId", 0));
        if (a == null) throw Http.error(404, "La direcci\u00f3n no existe");
        // Sets favorite true on the chosen address and false on every other active one, leaving
        // exactly one favorite.
        for (JsonObject x : activeAddresses(u)) x.addProperty("favorite", x == a);
        return J.o("updated", true);
    }

    // ------------------------------------------------------------------ cards

    static List<JsonObject> activeCards(JsonObject u, String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : J.arr(u, "cards")) {
            JsonObject card = e.getAsJsonObject();
            // A null kind returns cards of every kind. A missing status counts as 1, and
            // changeCard's status 2 removes a card from every list.
            if (J.integer(card, "status", 1) == 1 && (kind == null || J.str(card, "kind").equals(kind))) out.add(card);
        }
        return out;
    }

    /** CardResponse: only the last four digits leave the server (the app prints "**** " + number). */
    static JsonObject cardView(JsonObject card) {
        JsonObject o = J.o("id", J.integer(card, "id", 0), "titular", J.str(card, "titular"), "alias", J.str(card, "alias"),
                "type", J.str(card, "type"), "number", J.str(card, "last4"), "expirationMonth", J.str(card, "expirationMonth"),
                "expirationYear", J.str(card, "expirationYear"), "checked", false, "selected", false);
        if (J.str(card, "kind").equals("openpay")) {
            // OpenPay cards also carry the stored token and a card object whose number is twelve
            // X's followed by the last four digits.
            o.add("token", J.o("id", J.str(card, "token"), "username", J.str(card, "titular"), "merchantId", 0,
                    "card", J.o("card_number", "XXXXXXXXXXXX" + J.str(card, "last4"), "holder_name", J.str(card, "titular"),
                            "expiration_year", J.str(card, "expirationYear"), "expiration_month", J.str(card, "expirationMonth"),
                            "brand", J.str(card, "type"))));
        }
        return o;
    }

    static JsonArray cards(JsonObject u, String kind) {
        JsonArray out = new JsonArray();
        for (JsonObject card : activeCards(u, kind)) out.add(cardView(card));
        return out;
    }

    /**
     * Expects digits only, which callers ensure by passing digits(). Every second digit from the
     * right is doubled, with 9 subtracted from results above 9: "4242424242424242" sums to 80, so
     * it passes.
     */
    static boolean luhn(String number) {
        int sum = 0;
        boolean alt = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int n = number.charAt(i) - '0';
            if (alt) {
                n *= 2;
                if (n > 9) n -= 9;
            }
            sum += n;
            alt = !alt;
        }
        return sum % 10 == 0;
    }

    static String brandOf(String number) {
        if (number.startsWith("4")) return "visa";
        // Any number starting with 22 to 27 counts as mastercard here, and anything that is not
        // visa, mastercard or american_express is "debit".
        if (number.matches("5[1-5].*") || number.matches("2[2-7].*")) return "mastercard";
        if (number.matches("3[47].*")) return "american_express";
        return "debit";
    }

    /** Month 1..12 and a year (2 or 4 digits) not in the past. Returns {MM, YY}. */
    static String[] expiry(String month, String year) {
        // Non-digits are dropped first, so " 3" and "03" both give month 3.
        String m = digits(month), y = digits(year);
        if (m.isEmpty() || y.isEmpty()) throw Http.error(422, "Escribe la fecha de vencimiento");
        int mm = Integer.parseInt(m), yy = Integer.parseInt(y);
        // A two-digit year is taken as 20xx; "27" becomes 2027, while "202" stays 202 and is
        // rejected as expired.
        if (yy < 100) yy += 2000;
        if (mm < 1 || mm > 12) throw Http.error(422, "El mes de vencimiento no es v\u00e1lido");
        Calendar now = Calendar.getInstance();
        int cy = now.get(Calendar.YEAR), cm = now.get(Calendar.MONTH) + 1;
        // The current month still passes. Month "3" with year "2027" gives {"03", "27"}.
        if (yy < cy || yy == cy && mm < cm) throw Http.error(422, "La tarjeta est\u00e1 vencida");
        return new String[]{String.format("%02d", mm), String.format("%02d", yy % 100)};
    }

    static Object addCard(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonObject d = c.data();
        // The model's keys, or the names NewCardActivity uses.
        String number = digits(J.has(d, "number") ? J.str(d, "number") : J.str(d, "card_number"));
        String titular = (J.has(d, "titular") ? J.str(d, "titular") : J.str(d, "cardholder")).trim();
        String cvv = digits(J.has(d, "cvv") ? J.str(d, "cvv") : J.str(d, "security_code"));
        String month = J.has(d, "month") ? J.str(d, "month") : J.str(d, "expiration_month");
        String year = J.has(d, "year") ? J.str(d, "year") : J.str(d, "expiration_year");
        // Each value is read from the model's key when present, otherwise from the key
        // NewCardActivity sends.
        String alias = (J.has(d, "alias") ? J.str(d, "alias") : J.str(d, "nombre_tarjeta")).trim();
        // An edit (AddCardActivity with a saved card) sends back the card's last four digits and
        // masked fields: only its alias changes.
        for (JsonObject card : activeCards(u, null)) {
            // This test is made against cards of every kind, so four digits matching any active
            // card only rename it, before any other check runs.
            if (number.length() == 4 && J.str(card, "last4").equals(number)) {
                card.addProperty("alias", alias.isEmpty() ? "Tarjeta " + number : alias);
                return J.o("added", true, "card", cardView(card));
            }
        }
        if (number.length() < 13 || number.length() > 19 || !luhn(number)) throw Http.error(422, "El n\u00famero de tarjeta no es v\u00e1lido");
        if (titular.isEmpty()) throw Http.error(422, "Escribe el nombre del titular");
        // The CVV's length is checked, but the CVV is not stored.
        if (cvv.length() < 3 || cvv.length() > 4) throw Http.error(422, "El c\u00f3digo de seguridad no es v\u00e1lido");
        String[] exp = expiry(month, year);
        String last4 = number.substring(number.length() - 4);
        // A duplicate is a netpay card with the same last four digits and expiry; OpenPay cards
        // are not compared.
        for (JsonObject card : activeCards(u, "netpay")) {
            if (J.str(card, "last4").equals(last4) && J.str(card, "expirationMonth").equals(exp[0]) && J.str(card, "expirationYear").equals(exp[1])) {
                throw Http.error(409, "Esa tarjeta ya est\u00e1 guardada");
            }
        }
        String type = J.str(d, "type").trim();
        // A sent type is stored in lower case; otherwise brandOf derives it from the number. Only
        // the last four digits are kept.
        JsonObject card = J.o("id", s.newId(), "kind", "netpay", "type", type.isEmpty() ? brandOf(number) : type.toLowerCase(Locale.ROOT),
                "last4", last4, "titular", titular, "alias", alias.isEmpty() ? "Tarjeta " + last4 : alias,
                "expirationMonth", exp[0], "expirationYear", exp[1], "status", 1);
        u.getAsJsonArray("cards").add(card);
        return J.o("added", true, "card", cardView(card));
    }

    static Object addOpenPayCard(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonObject d = c.data();
        String token = J.str(d, "token").trim();
        if (token.isEmpty()) throw Http.error(422, "No recibimos el token de la tarjeta");
        // The top-level fields win, and the token's cardInfo.card fills any that are missing.
        JsonObject info = J.obj(J.obj(d, "cardInfo"), "card");
        String number = digits(J.str(d, "number"));
        // A masked number such as "424242XXXXXX4242" gives the digits "4242424242" (10), so the
        // Luhn check below is skipped and the last four are "4242".
        if (number.length() < 4 && info != null) number = digits(J.str(info, "card_number"));
        if (number.length() < 4) throw Http.error(422, "El n\u00famero de tarjeta no es v\u00e1lido");
        // Luhn is applied only when at least 13 digits remain, i.e. when a full number was sent.
        if (number.length() >= 13 && !luhn(number)) throw Http.error(422, "El n\u00famero de tarjeta no es v\u00e1lido");
        String titular = J.str(d, "titular").trim();
        if (titular.isEmpty() && info != null) titular = J.str(info, "holder_name");
        String month = J.str(d, "month"), year = J.str(d, "year");
        if (month.isEmpty() && info != null) month = J.str(info, "expiration_month");
        if (year.isEmpty() && info != null) year = J.str(info, "expiration_year");
        // expiry accepts the token's two-digit year, e.g. "27" for 2027, and rejects a past date.
        String[] exp = expiry(month, year);
        String type = J.str(d, "type").trim();
        if (type.isEmpty() && info != null) type = J.str(info, "brand");
        String last4 = number.substring(number.length() - 4);
        JsonObject card = J.o("id", s.newId(), "kind", "openpay", "type", type.isEmpty() ? brandOf(number) : type.toLowerCase(Locale.ROOT),
                "last4", last4, "titular", titular, "alias", J.str(d, "alias").trim().isEmpty() ? "Tarjeta " + last4 : J.str(d, "alias").trim(),
                "expirationMonth", exp[0], "expirationYear", exp[1], "token", token,
                "deviceId", J.str(c.body(), "deviceId"), "status", 1);
        u.getAsJsonArray("cards").add(card);
        return J.o("added", true, "card", cardView(card));
    }

    /** PATCH /cards/{id} {status}: status 2 removes the card. */
    static Object changeCard(Router.Ctx c) {
        JsonObject u = c.requireUser();
        int id;
        try {
            // An id that is not a number is reported as a missing card.
            id = Integer.parseInt(c.p("id"));
        } catch (NumberFormatException e) {
            throw Http.error(404, "La tarjeta no existe");
        }
        JsonObject b = c.body();
        if (J.obj(b, "data") != null) b = J.obj(b, "data");
        // A missing status counts as 2 (remove), and any value other than 2 is stored and returned
        // as 1.
        int status = J.integer(b, "status", 2);
        // Only active cards are searched, so changing an already removed card gives 404.
        for (JsonObject card : activeCards(u, null)) {
            if (J.integer(card, "id", -1) == id) {
                card.addProperty("status", status == 2 ? 2 : 1);
                return J.o("status", status == 2 ? 2 : 1);
            }
        }
        throw Http.error(404, "La tarjeta no existe");
    }

    // ------------------------------------------------------------------ tax data

    static Object bills(Router.Ctx c) {
        JsonObject u = c.requireUser();
        JsonArray bills = new JsonArray();
        for (JsonElement e : J.arr(u, "bills")) {
            // Each bill is deep-copied, so adding "selected" and "addressId" does not change the
            // stored record; addressId repeats the id for the app.
            JsonObject b = e.getAsJsonObject().deepCopy();
            b.addProperty("selected", false);
            b.addProperty("addressId", J.num(b, "id"));
            bills.add(b);
        }
        return J.o("bills", bills, "usoCFDI", J.el(c.store.cfdi));
    }

    static Object saveBill(Router.Ctx c, boolean update) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonObject d = c.data();
        boolean company = J.integer(d, "isLegalEntity", 0) == 1;
        String rfc = J.str(d, "rfc").trim().toUpperCase(Locale.ROOT);
        // A company (isLegalEntity 1) needs 3 letters, 6 digits and 3 more characters, 12 in all;
        // a person needs 4 letters, 13 in all, e.g. "ABCD900101AB1".
        if (!rfc.matches(company ? "[A-Z\u00d1&]{3}\\d{6}[A-Z0-9]{3}" : "[A-Z\u00d1&]{4}\\d{6}[A-Z0-9]{3}")) {
            throw Http.error(422, company ? "El RFC de una persona moral tiene 12 caracteres" : "El RFC de una persona f\u00edsica tiene 13 caracteres");
        }
        if (company && J.str(d, "businessName").trim().isEmpty()) throw Http.error(422, "Escribe la raz\u00f3n social");
        if (!company && J.str(d, "name").trim().isEmpty()) throw Http.error(422, "Escribe el nombre");
        String email = J.str(d, "email").trim();
        if (!validEmail(email)) throw Http.error(422, "Escribe un correo v\u00e1lido para recibir la factura");
        String zip = J.str(d, "zip").trim();
        // All checks run before any record is created or changed, so a rejected request leaves the
        // bills as they were.
        if (s.coloniasOfZip(zip).isEmpty()) throw Http.error(422, "El c\u00f3digo postal " + zip + " no existe");
        JsonObject bill;
        if (update) {
            int id = J.integer(d, "addressId", 0);
            if (id == 0) id = J.integer(d, "id", 0);
            bill = null;
            // An update finds its bill by addressId, or by id when that is 0; the last match wins.
            for (JsonElement e : J.arr(u, "bills")) if (J.integer(e.getAsJsonObject(), "id", -1) == id) bill = e.getAsJsonObject();
            if (bill == null) throw Http.error(404, "Los datos de facturaci\u00f3n no existen");
        } else {
            bill = J.o("id", s.newId());
            u.getAsJsonArray("bills").add(bill);
        }
        for (String k : new String[]{"name", "firstLastName", "secondLastName", "phone", "businessName", "voterID",
                "stateCode", "municipalityCode", "locationCode", "street", "exteriorNumber", "interiorNumber"}) {
            // Every listed key is overwritten with the trimmed value J.str gives, so keys left out
            // of an update are replaced too.
            bill.addProperty(k, J.str(d, k).trim());
        }
        bill.addProperty("isLegalEntity", company ? 1 : 0);
        bill.addProperty("rfc", rfc);
        bill.addProperty("email", email);
        // The zip is stored in the normalised form that Store.zipKey gives.
        bill.addProperty("zip", Store.zipKey(zip));
        return J.o("success", true);
    }

    static Object deleteBill(Router.Ctx c) {
        JsonObject u = c.requireUser();
        JsonObject d = c.data();
        // Like deleteAddress, the id may come as billId or addressId.
        int id = J.integer(d, "billId", 0);
        if (id == 0) id = J.integer(d, "addressId", 0);
        JsonArray bills = u.getAsJsonArray("bills");
        for (int i = 0; i < bills.size(); i++) {
            if (J.integer(bills.get(i).getAsJsonObject(), "id", -1) == id) {
                // Unlike addresses and cards, the bill is removed from the array, not marked with
                // a status.
                bills.remove(i);
                return J.o("deleted", true);
            }
        }
        throw Http.error(404, "Los datos de facturaci\u00f3n no existen");
    }

    // ------------------------------------------------------------------ dealer service

    static Object device(Router.Ctx c) {
        Store s = c.store;
        JsonObject d = c.data();
        String uuid = J.str(d, "uuid").trim();
        if (uuid.isEmpty()) throw Http.error(422, "Falta el identificador del dispositivo");
        JsonObject u = c.user();
        JsonObject row = null;
        // Rows are matched by uuid, and the last match is used; a new uuid appends a row.
        for (JsonObject x : s.devices) if (J.str(x, "uuid").equals(uuid)) row = x;
        if (row == null) {
            row = new JsonObject();
            s.devices.add(row);
        }
        // Every listed field is overwritten on each call, and userId is 0 when no user is signed
        // in, so devices can register before sign-in.
        for (String k : new String[]{"registrationToken", "uuid", "so", "version", "ip", "carrier"}) row.addProperty(k, J.str(d, k));
        row.addProperty("userId", u == null ? 0 : J.integer(u, "id", 0));
        row.addProperty("updatedAt", Store.iso(System.currentTimeMillis()));
        return J.o("created", true);
    }

    static Object rating(Router.Ctx c) {
        Store s = c.store;
        JsonObject u = c.requireUser();
        JsonObject b = c.body();
        if (J.obj(b, "data") != null) b = J.obj(b, "data");
        int rating = J.integer(b, "rating", 0);
        if (rating < 1 || rating > 5) throw Http.error(422, "Califica de 1 a 5 estrellas");
        int orderId = J.integer(b, "orderId", 0);
        JsonObject order = null;
        for (JsonObject o : s.orders.values()) if (J.integer(o, "id", -1) == orderId) order = o;
        if (order == null) throw Http.error(404, "El pedido no existe");
        // Only the user who owns the order may rate it.
        if (J.integer(order, "userId", -1) != J.integer(u, "id", 0)) throw Http.error(403, "El pedido es de otra cuenta");
        String feedback = J.has(b, "feedback") ? J.str(b, "feedback") : J.str(b, "comments");
        // Each call appends a new rating, while the order keeps only the latest value.
        s.ratings.add(J.o("orderId", orderId, "folio", J.str(order, "folio"), "userId", J.integer(u, "id", 0), "rating", rating,
                "feedback", feedback, "createdAt", Store.iso(System.currentTimeMillis())));
        order.addProperty("rating", rating);
        return J.o("created", true);
    }
}

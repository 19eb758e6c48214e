package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Null-tolerant readers and small builders over Gson's tree. */
final class J {
    private J() {}

    static JsonElement get(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        // An explicit JSON null comes back here as null, whereas Gson's JsonObject.get returns
        // JsonNull.INSTANCE for it. Every reader below therefore treats a null member like a
        // missing one.
        return e == null || e.isJsonNull() ? null : e;
    }

    /** Follows a dotted path ("state.name"). */
    static JsonElement path(JsonObject o, String dotted) {
        JsonElement cur = o;
        for (String p : dotted.split("\\.")) {
            if (cur == null || !cur.isJsonObject()) return null;
            cur = get(cur.getAsJsonObject(), p);
        }
        return cur;
    }

    static String str(JsonObject o, String key) {
        return str(o, key, "");
    }

    static String str(JsonObject o, String key, String dflt) {
        JsonElement e = get(o, key);
        if (e == null) return dflt;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isNumber()) return numText(p.getAsDouble());
            return p.getAsString();
        }
        return e.toString();
    }

    static double num(JsonObject o, String key) {
        return num(o, key, 0);
    }

    static double num(JsonObject o, String key, double dflt) {
        JsonElement e = get(o, key);
        if (e == null || !e.isJsonPrimitive()) return dflt;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) return p.getAsDouble();
        if (p.isBoolean()) return p.getAsBoolean() ? 1 : 0;
        try {
            return Double.parseDouble(p.getAsString().trim());
        } catch (NumberFormatException ex) {
            return dflt;
        }
    }

    static int integer(JsonObject o, String key, int dflt) {
        return (int) Math.round(num(o, key, dflt));
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = get(o, key);
        if (e == null || !e.isJsonPrimitive()) return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsDouble() != 0;
        String s = p.getAsString().trim().toLowerCase();
        return s.equals("true") || s.equals("1");
    }

    static boolean has(JsonObject o, String key) {
        return get(o, key) != null;
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = get(o, key);
        // A missing or non-array member gives a new empty array here, whereas Gson's
        // getAsJsonArray returns null for a missing member and throws for a non-array one.
        // Additions to that fresh array are not stored in the object.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** A number as the app's Kotlin code prints it: "26.0", "26.5", "3". */
    static String numText(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    /** A size as the sizes endpoint writes it: always with a decimal part ("26.0", "26.5"). */
    static String sizeText(double d) {
        return BigDecimal.valueOf(d).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    static double money(double d) {
        return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    static String money2(double d) {
        return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JsonObject o, String key, Object v) {
        o.add(key, el(v));
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Integer || v instanceof Long) return new JsonPrimitive(((Number) v).longValue());
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return new JsonPrimitive(d);
        }
        if (v instanceof Iterable) {
            JsonArray a = new JsonArray();
            for (Object x : (Iterable<?>) v) a.add(el(x));
            return a;
        }
        return Http.GSON.toJsonTree(v);
    }

    static JsonArray a(Object... items) {
        JsonArray a = new JsonArray();
        for (Object x : items) a.add(el(x));
        return a;
    }

    static JsonObject copy(JsonObject o) {
        return o == null ? null : o.deepCopy();
    }
}

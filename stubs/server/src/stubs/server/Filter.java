package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

/**
 * The LoopBack-style `filter` language the app sends in query strings:
 * {"where":{...},"include":[...],"order":"field ASC","limit":n,"skip":n,"fields":{...}}.
 *
 * where: implicit AND of `field: value`; `and:[..]`, `or:[..]`; an array value means IN; an object
 * value holds operators (eq, neq, inq, nin, gt, gte, lt, lte, between, like, nlike, ilike, nilike,
 * regexp, exists); `null` means missing or null. Comparison is loose: numbers compare as numbers
 * even when one side is text ("1000" matches "01000"), and true/1 are the same.
 */
final class Filter {
    final JsonObject where;
    final List<String> include = new ArrayList<>();
    final List<String[]> order = new ArrayList<>();
    final int limit;
    final int skip;
    final JsonObject fields;

    private Filter(JsonObject f) {
        JsonObject w = J.obj(f, "where");
        this.where = w == null ? new JsonObject() : w;
        JsonElement inc = J.get(f, "include");
        if (inc != null) addInclude(inc);
        JsonElement ord = J.get(f, "order");
        if (ord != null) {
            if (ord.isJsonArray()) {
                for (JsonElement e : ord.getAsJsonArray()) addOrder(e.getAsString());
            } else {
                for (String part : ord.getAsString().split(",")) addOrder(part);
            }
        }
        this.limit = J.integer(f, "limit", -1);
        int sk = J.integer(f, "skip", -1);
        if (sk < 0) sk = J.integer(f, "offset", 0);
        this.skip = Math.max(0, sk);
        this.fields = J.obj(f, "fields");
    }

    private void addInclude(JsonElement inc) {
        if (inc.isJsonArray()) {
            for (JsonElement e : inc.getAsJsonArray()) addInclude(e);
        } else if (inc.isJsonObject()) {
            JsonObject o = inc.getAsJsonObject();
            if (o.has("relation")) include.add(J.str(o, "relation"));
            else for (String k : o.keySet()) include.add(k);
        } else if (inc.isJsonPrimitive()) {
            include.add(inc.getAsString().trim());
        }
    }

    private void addOrder(String part) {
        String p = part.trim();
        if (p.isEmpty()) return;
        String[] bits = p.split("\\s+");
        String dir = bits.length > 1 ? bits[1].toUpperCase(Locale.ROOT) : "ASC";
        order.add(new String[]{bits[0], dir});
    }

    /** Parses the filter text; null or blank means "no filter". */
    static Filter parse(String text) {
        if (text == null || text.trim().isEmpty()) return new Filter(new JsonObject());
        JsonElement e;
        try {
            JsonReader r = new JsonReader(new StringReader(text.trim()));
            r.setLenient(true);
            e = JsonParser.parseReader(r);
        } catch (RuntimeException ex) {
            throw Http.error(400, "El filtro no es JSON v\u00e1lido: " + ex.getMessage());
        }
        if (e == null || !e.isJsonObject()) throw Http.error(400, "El filtro debe ser un objeto JSON");
        return new Filter(e.getAsJsonObject());
    }

    static Filter of(JsonObject f) {
        return new Filter(f == null ? new JsonObject() : f);
    }

    boolean includes(String relation) {
        return include.contains(relation);
    }

    /** where, order, skip and limit applied to a copy of the list; include is up to the caller. */
    List<JsonObject> apply(List<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject it : items) if (matches(it, where)) out.add(it);
        sort(out);
        int from = Math.min(skip, out.size());
        int to = limit > 0 ? Math.min(out.size(), from + limit) : out.size();
        return new ArrayList<>(out.subList(from, to));
    }

    /** apply() plus includes resolved by the callback, and fields projection; items are copied. */
    JsonArray run(List<JsonObject> items, BiConsumer<JsonObject, String> resolver) {
        JsonArray a = new JsonArray();
        for (JsonObject it : apply(items)) a.add(shape(it, resolver));
        return a;
    }

    JsonObject shape(JsonObject it, BiConsumer<JsonObject, String> resolver) {
        JsonObject c = it.deepCopy();
        if (resolver != null) for (String rel : include) resolver.accept(c, rel);
        return project(c);
    }

    /** The `fields` projection ({"a":true} keeps a; {"a":false} drops a); included relations stay. */
    JsonObject project(JsonObject c) {
        if (fields != null && !fields.keySet().isEmpty()) {
            boolean anyTrue = false;
            for (String k : fields.keySet()) if (J.bool(fields, k)) anyTrue = true;
            JsonObject p = new JsonObject();
            for (String k : c.keySet()) {
                boolean listed = fields.has(k);
                boolean keep = anyTrue ? listed && J.bool(fields, k) : !(listed && !J.bool(fields, k));
                if (keep || include.contains(k)) p.add(k, c.get(k));
            }
            c = p;
        }
        return c;
    }

    void sort(List<JsonObject> list) {
        if (order.isEmpty()) return;
        Comparator<JsonObject> cmp = null;
        for (String[] o : order) {
            final String field = o[0];
            Comparator<JsonObject> c = (a, b) -> compareValues(J.path(a, field), J.path(b, field));
            if (o[1].startsWith("DESC")) c = c.reversed();
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    // ------------------------------------------------------------------ matching

    static boolean matches(JsonObject item, JsonObject where) {
        if (where == null) return true;
        for (String key : where.keySet()) {
            JsonElement cond = where.get(key);
            if (key.equals("and")) {
                if (cond != null && cond.isJsonArray()) {
                    for (JsonElement c : cond.getAsJsonArray()) {
                        if (c.isJsonObject() && !matches(item, c.getAsJsonObject())) return false;
                    }
                }
                continue;
            }
            if (key.equals("or")) {
                if (cond != null && cond.isJsonArray()) {
                    boolean any = false;
                    for (JsonElement c : cond.getAsJsonArray()) {
                        if (c.isJsonObject() && matches(item, c.getAsJsonObject())) { any = true; break; }
                    }
                    if (!any && cond.getAsJsonArray().size() > 0) return false;
                }
                continue;
            }
            if (!fieldMatches(J.path(item, key), cond)) return false;
        }
        return true;
    }

    static boolean fieldMatches(JsonElement value, JsonElement cond) {
        if (cond == null || cond.isJsonNull()) return value == null;
        if (cond.isJsonArray()) return in(value, cond.getAsJsonArray());
        if (cond.isJsonObject()) {
            JsonObject ops = cond.getAsJsonObject();
            boolean anyOp = false;
            for (String op : ops.keySet()) {
                JsonElement arg = ops.get(op);
                anyOp = true;
                if (!operator(op, value, arg, ops)) return false;
            }
            return anyOp || value != null && value.isJsonObject();
        }
        return looseEquals(value, cond);
    }

    private static boolean operator(String op, JsonElement value, JsonElement arg, JsonObject ops) {
        switch (op) {
            case "eq": return arg == null || arg.isJsonNull() ? value == null : looseEquals(value, arg);
            case "neq": return arg == null || arg.isJsonNull() ? value != null : !looseEquals(value, arg);
            case "inq": return arg != null && arg.isJsonArray() && in(value, arg.getAsJsonArray());
            case "nin": return arg == null || !arg.isJsonArray() || !in(value, arg.getAsJsonArray());
            case "gt": return value != null && compareValues(value, arg) > 0;
            case "gte": return value != null && compareValues(value, arg) >= 0;
            case "lt": return value != null && compareValues(value, arg) < 0;
            case "lte": return value != null && compareValues(value, arg) <= 0;
            case "between": {
                if (value == null || arg == null || !arg.isJsonArray() || arg.getAsJsonArray().size() != 2) return false;
                JsonArray b = arg.getAsJsonArray();
                return compareValues(value, b.get(0)) >= 0 && compareValues(value, b.get(1)) <= 0;
            }
            case "like": return like(value, arg, false);
            case "nlike": return !like(value, arg, false);
            case "ilike": return like(value, arg, true);
            case "nilike": return !like(value, arg, true);
            case "regexp": {
                if (value == null || arg == null) return false;
                String pat = arg.getAsString();
                int flags = 0;
                // Only the i flag after the closing slash changes matching; any other flag letter
                // there is ignored, and the pattern runs through java.util.regex, whose syntax
                // differs in places from JavaScript regular expressions.
                if (pat.startsWith("/") && pat.lastIndexOf('/') > 0) {
                    String f = pat.substring(pat.lastIndexOf('/') + 1);
                    pat = pat.substring(1, pat.lastIndexOf('/'));
                    if (f.contains("i")) flags |= Pattern.CASE_INSENSITIVE;
                }
                return Pattern.compile(pat, flags).matcher(text(value)).find();
            }
            case "exists": return (value != null) == (arg != null && !arg.isJsonNull() && truthy(arg));
            case "options":
                return true;   // modifier of like/regexp (e.g. "i"), handled by ilike
            default:
                // An unknown key inside an object condition: compare as a nested object field.
                if (value != null && value.isJsonObject()) {
                    return fieldMatches(J.get(value.getAsJsonObject(), op), arg);
                }
                return false;
        }
    }

    private static boolean like(JsonElement value, JsonElement arg, boolean ci) {
        if (value == null || arg == null || arg.isJsonNull()) return false;
        String pattern = arg.getAsString();
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') re.append(".*");
            else if (ch == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(ch)));
        }
        Pattern p = Pattern.compile(re.toString(), ci ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        if (value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) if (p.matcher(text(e)).matches()) return true;
            return false;
        }
        return p.matcher(text(value)).matches();
    }

    private static boolean in(JsonElement value, JsonArray options) {
        for (JsonElement o : options) if (looseEquals(value, o)) return true;
        return false;
    }

    static boolean looseEquals(JsonElement a, JsonElement b) {
        if (a == null || a.isJsonNull()) return b == null || b.isJsonNull();
        if (b == null || b.isJsonNull()) return false;
        if (a.isJsonArray()) {   // an array field matches when one of its values does
            for (JsonElement e : a.getAsJsonArray()) if (looseEquals(e, b)) return true;
            return false;
        }
        if (!a.isJsonPrimitive() || !b.isJsonPrimitive()) return a.equals(b);
        JsonPrimitive pa = a.getAsJsonPrimitive(), pb = b.getAsJsonPrimitive();
        if (pa.isBoolean() || pb.isBoolean()) return truthy(pa) == truthy(pb);
        Double da = number(pa), db = number(pb);
        if (da != null && db != null) return da.doubleValue() == db.doubleValue();
        return pa.getAsString().equals(pb.getAsString());
    }

    static int compareValues(JsonElement a, JsonElement b) {
        boolean an = a == null || a.isJsonNull(), bn = b == null || b.isJsonNull();
        if (an || bn) return an == bn ? 0 : an ? -1 : 1;
        if (a.isJsonPrimitive() && b.isJsonPrimitive()) {
            Double da = number(a.getAsJsonPrimitive()), db = number(b.getAsJsonPrimitive());
            if (da != null && db != null) return Double.compare(da, db);
        }
        return text(a).compareToIgnoreCase(text(b));
    }

    private static Double number(JsonPrimitive p) {
        if (p.isNumber()) return p.getAsDouble();
        if (p.isBoolean()) return null;
        String s = p.getAsString().trim();
        if (s.isEmpty() || !s.matches("[-+]?\\d+(\\.\\d+)?")) return null;
        return Double.parseDouble(s);
    }

    private static boolean truthy(JsonElement e) {
        if (e == null || e.isJsonNull()) return false;
        if (!e.isJsonPrimitive()) return true;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsDouble() != 0;
        String s = p.getAsString().trim().toLowerCase(Locale.ROOT);
        return !(s.isEmpty() || s.equals("0") || s.equals("false") || s.equals("null"));
    }

    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        return e.toString();
    }
}

/*
 * Builds an in-memory catalogue of JSON products from the rule once, in the constructor, then
 * answers routed requests against it. The constructor turns every vendor, collection, shade and
 * hue into a one-colour paint, and every inspiration into a product with several colours, all
 * stored in mProducts. answer sends a "METHOD /path" string to filters, search or inspirations.
 * Each of those first narrows the products through match by attribute sets and text, then counts
 * them, ranks them by CIE2000 distance or sorts them by attribute values. image draws a product's
 * stored hex colours as a PNG, found by the same uuid that the inspiration image URLs end in.
 */
package com.welnemex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.welnemex.color.ColorConverter;
import com.welnemex.color.comparison.CIE2000;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * The stub server's product-search service (paths under /colorcloud/v1): a catalogue of paints
 * and inspirations generated from the rule in stubs/data/catalogue.json, searched by colour
 * (ΔE by the app's CIE2000), text, filter attributes and sort, paged by skip and limit.
 */
final class ProductCatalogue {
    /**
     * Keyed by uuid in generation order, which is the order match returns. List.sort is stable, so
     * that order breaks ties. A repeated uuid replaces the earlier product but keeps its first
     * position.
     */
    private final Map<String, JsonObject> mProducts = new LinkedHashMap<>();
    private final JsonObject mRule;
    /**
     * One comparer, used by compare for every ΔE in this catalogue.
     */
    private final CIE2000 mCie2000 = new CIE2000();

    /**
     * imageUrl is only a prefix for inspiration image URLs, which image() later answers by uuid.
     */
    ProductCatalogue(JsonObject rule, String imageUrl) {
        mRule = rule;
        JsonArray hues = rule.getAsJsonArray("hues");
        for (JsonElement v : rule.getAsJsonArray("vendors")) {
            JsonObject vendor = v.getAsJsonObject();
            for (JsonElement c : vendor.getAsJsonArray("collections")) {
                JsonObject collection = c.getAsJsonObject();
                for (JsonElement s : collection.getAsJsonArray("shades")) {
                    JsonArray shade = s.getAsJsonArray();
                    for (int h = 0; h < hues.size(); h++) {
                        // Each hue index steps 20 degrees, plus the collection's offset. For
                        // example h = 2 and offset 5 give 45/360 = 0.125. HSBtoRGB uses only the
                        // fractional part of the hue, so values past one turn wrap round.
                        float hue = (h * 20 + collection.get("hueOffset").getAsInt()) / 360f;
                        // A shade is an array of name, saturation and brightness, the last two as
                        // 0 to 1 floats for HSBtoRGB.
                        int rgb = Color.HSBtoRGB(hue, shade.get(1).getAsFloat(), shade.get(2).getAsFloat());
                        // For example vendor code "AB", collection "Coast", shade "Pale" and h = 0
                        // give "ab-coast-pale-01". The whole string is lower-cased.
                        String uuid = String.format(Locale.US, "%s-%s-%s-%02d", vendor.get("code").getAsString(),
                                collection.get("name").getAsString(), shade.get(0).getAsString(), h + 1).toLowerCase(Locale.US);
                        JsonObject p = product(uuid, shade.get(0).getAsString() + " " + hues.get(h).getAsString(),
                                collection.get("name").getAsString(), vendor, "Paint", new int[]{rgb});
                        // Added after product() returns, so product_url is the last attr of a
                        // paint.
                        p.getAsJsonArray("attrs").add(attr("product_url", vendor.get("url").getAsString() + uuid));
                    }
                }
            }
        }
        // One fixed vendor object, shared by every inspiration product.
        JsonObject studio = new JsonObject();
        studio.addProperty("name", "Palette Studio");
        studio.addProperty("code", "IN");
        studio.addProperty("url", "https://palette-studio.example/");
        // Inspirations are numbered from 1 in rule order: "in-01", "in-02", and so on. %02d gives
        // three digits from 100 on.
        int n = 0;
        for (JsonElement i : rule.getAsJsonArray("inspirations")) {
            JsonArray hexes = i.getAsJsonObject().getAsJsonArray("colors");
            int[] colors = new int[hexes.size()];
            for (int k = 0; k < colors.length; k++) {
                // The first character of each hex string is dropped, which leaves a 24-bit RGB
                // value with no alpha.
                colors[k] = Integer.parseInt(hexes.get(k).getAsString().substring(1), 16);
            }
            String uuid = String.format(Locale.US, "in-%02d", ++n);
            JsonObject p = product(uuid, i.getAsJsonObject().get("name").getAsString(), "Moodboards", studio, "Inspirations", colors);
            // An inspiration without a page gets no product_url attr.
            if (i.getAsJsonObject().has("page")) {
                p.getAsJsonArray("attrs").add(attr("product_url", studio.get("url").getAsString() + i.getAsJsonObject().get("page").getAsString()));
            }
            // thumb and full are the same URL. image() finds the product again by stripping ".png"
            // from it.
            JsonObject img = new JsonObject();
            img.addProperty("thumb", imageUrl + uuid + ".png");
            img.addProperty("full", imageUrl + uuid + ".png");
            JsonArray imgs = new JsonArray();
            imgs.add(img);
            p.add("imgs", imgs);
        }
    }

    /**
     * Besides building the JSON, this stores the product in mProducts, so each product is
     * searchable as soon as it is built. The top-level hex is the first colour's.
     */
    private JsonObject product(String uuid, String name, String collection, JsonObject vendor, String category, int[] colors) {
        JsonObject p = new JsonObject();
        p.addProperty("uuid", uuid);
        p.addProperty("hex", hex(colors[0]));
        JsonArray attrs = new JsonArray();
        attrs.add(attr("name", name));
        attrs.add(attr("code", uuid.toUpperCase(Locale.US)));
        attrs.add(attr("collection", collection));
        attrs.add(attr("vendor", vendor.get("name").getAsString()));
        attrs.add(attr("category", category));
        attrs.add(attr("vendor_url", vendor.get("url").getAsString()));
        p.add("attrs", attrs);
        JsonArray list = new JsonArray();
        for (int color : colors) {
            // ORs in a full alpha byte before the value goes to the app's converter.
            JsonObject lab = lab(new ColorConverter.RGB(0xFF000000 | color).toLAB());
            JsonObject c = new JsonObject();
            // Integer division: three colours get 33 each, which sums to 99.
            c.addProperty("comp", 100 / colors.length);
            // A one-colour product names its colour after itself. A product with several colours
            // names each colour by its hex.
            c.addProperty("name", colors.length == 1 ? name : hex(color));
            c.addProperty("hex", hex(color));
            c.add("lab", lab);
            JsonArray mcs = new JsonArray();
            for (JsonElement batch : mRule.getAsJsonArray("measuredBatches")) {
                JsonObject m = new JsonObject();
                m.add("batch", batch);
                // The same Lab object serves the composition and every measured batch, so the
                // measured Lab always equals the composition Lab.
                m.add("lab", lab);
                mcs.add(m);
            }
            c.add("mcs", mcs);
            list.add(c);
        }
        p.add("colors", list);
        mProducts.put(uuid, p);
        return p;
    }

    /** Answers "METHOD /path" below /colorcloud/v1, or null for an unknown path or product. */
    JsonElement answer(String route, JsonElement body) {
        // GET routes ignore body.
        if (route.equals("GET /ping")) {
            JsonObject ok = new JsonObject();
            ok.addProperty("ok", true);
            return ok;
        } else if (route.matches("GET /categories/[^/]+/access")) {
            // For example "GET /categories/Paint/access" gives "Paint".
            String category = route.substring("GET /categories/".length(), route.length() - "/access".length());
            JsonObject access = new JsonObject();
            access.addProperty("access", count(match(null, null), "category").containsKey(category));
            return access;
        } else if (route.equals("POST /products/_filters")) {
            return filters(body.getAsJsonObject().getAsJsonObject("attributes"));
        } else if (route.equals("POST /products/_search")) {
            return search(body.getAsJsonObject());
        } else if (route.startsWith("GET /products/")) {
            return mProducts.get(route.substring("GET /products/".length()));
        } else if (route.equals("POST /inspirations/_search")) {
            return inspirations(body.getAsJsonObject());
        }
        return null;
    }

    /**
     * Counts, for each filterable key, how many matched products hold each value. Products with no
     * value for a key are left out by count.
     */
    private JsonObject filters(JsonObject attributes) {
        List<JsonObject> matched = match(attributes, null);
        JsonObject counts = new JsonObject();
        for (JsonElement key : mRule.getAsJsonArray("filterable")) {
            JsonObject values = new JsonObject();
            for (Map.Entry<String, Integer> e : count(matched, key.getAsString()).entrySet()) {
                values.addProperty(e.getKey(), e.getValue());
            }
            counts.add(key.getAsString(), values);
        }
        JsonObject result = new JsonObject();
        result.addProperty("product_count", matched.size());
        result.add("attributes", counts);
        result.add("translations", mRule.get("translations"));
        return result;
    }

    private JsonObject search(JsonObject body) {
        // Both the filter and text_term are optional. When absent they pass null, which match
        // treats as no restriction.
        List<JsonObject> matched = match(body.getAsJsonObject("filter") == null ? null
                : body.getAsJsonObject("filter").getAsJsonObject("attributes"), string(body, "text_term"));
        final Map<JsonObject, Double> dE = new LinkedHashMap<>();
        // A colour search ranks by ΔE and ignores sort. It drops products that fall outside every
        // radius, so product_count counts only the products in range.
        boolean byColor = body.has("adjusted_lab") || body.has("device_lab");
        if (byColor) {
            for (JsonObject p : matched) {
                double d = deltaE(p, body);
                if (d < Double.MAX_VALUE) {
                    dE.put(p, d);
                }
            }
            // The keys come from dE, so only products with a finite ΔE remain, sorted nearest
            // first.
            matched = new ArrayList<>(dE.keySet());
            matched.sort(Comparator.comparingDouble(dE::get));
        } else {
            Comparator<JsonObject> order = null;
            JsonArray sort = body.getAsJsonArray("sort");
            for (JsonElement s : sort == null ? new JsonArray() : sort) {
                for (final Map.Entry<String, JsonElement> e : s.getAsJsonObject().entrySet()) {
                    // Each sort entry maps keys to "asc" or "desc", and these chain in order.
                    // Values compare as strings, so "10" sorts before "9", and a missing attribute
                    // ("") sorts first ascending.
                    Comparator<JsonObject> next = Comparator.comparing(p -> value(p, e.getKey()));
                    next = e.getValue().getAsString().equalsIgnoreCase("desc") ? next.reversed() : next;
                    order = order == null ? next : order.thenComparing(next);
                }
            }
            Comparator<JsonObject> byHex = Comparator.comparing((JsonObject p) -> p.get("hex").getAsString());
            // With no sort given, products are ordered by hex descending, so "#FF0000" comes
            // before "#00FF00".
            matched.sort(order != null ? order : byHex.reversed());
        }
        int skip = body.has("skip") ? body.get("skip").getAsInt() : 0;
        // For example skip 250 and limit 250 return items 250 to 499. product_count stays the
        // total before paging.
        int limit = body.has("limit") ? body.get("limit").getAsInt() : 250;
        JsonArray page = new JsonArray();
        // If skip + limit overflows int, the sum turns negative and the page is empty.
        for (int i = skip; i < matched.size() && i < skip + limit; i++) {
            page.add(matched.get(i));
        }
        JsonObject result = new JsonObject();
        result.addProperty("product_count", matched.size());
        result.add("products", page);
        return result;
    }

    /**
     * The smallest ΔE 2000 of the product's colours within the body's radii: composition Lab
     * against adjusted_lab, measured Lab of the device's batch against device_lab, and of each
     * unified batch against its Lab. MAX_VALUE when nothing lies within.
     */
    private double deltaE(JsonObject p, JsonObject body) {
        double best = Double.MAX_VALUE;
        // With no device radius, only a ΔE of exactly 0 counts for device and unified batches.
        double deviceRadius = body.has("device_lab_search_radius") ? body.get("device_lab_search_radius").getAsDouble() : 0;
        for (JsonElement c : p.getAsJsonArray("colors")) {
            JsonObject color = c.getAsJsonObject();
            if (body.has("adjusted_lab")) {
                best = within(best, compare(color.getAsJsonObject("lab"), body.getAsJsonObject("adjusted_lab")),
                        body.get("adjusted_lab_search_radius").getAsDouble());
            }
            for (JsonElement m : color.getAsJsonArray("mcs")) {
                String batch = m.getAsJsonObject().get("batch").getAsString();
                JsonObject lab = m.getAsJsonObject().getAsJsonObject("lab");
                if (body.has("device_lab") && batch.equals(string(body, "device_batch"))) {
                    best = within(best, compare(lab, body.getAsJsonObject("device_lab")), deviceRadius);
                }
                // Each unified entry holds a device_batch and a device_lab, and is checked against
                // the same device radius.
                for (JsonElement u : body.has("unifiedBatchLabs") ? body.getAsJsonArray("unifiedBatchLabs") : new JsonArray()) {
                    if (batch.equals(u.getAsJsonObject().get("device_batch").getAsString())) {
                        best = within(best, compare(lab, u.getAsJsonObject().getAsJsonObject("device_lab")), deviceRadius);
                    }
                }
            }
        }
        return best;
    }

    private static double within(double best, double d, double radius) {
        // The radius is inclusive. With best 3.0 and radius 2.5, d = 2.5 gives 2.5, while d = 2.6
        // leaves 3.0.
        return d <= radius ? Math.min(best, d) : best;
    }

    private double compare(JsonObject lab, JsonObject target) {
        // Reads the d50L, d50a and d50b keys that lab() writes.
        return mCie2000.compare(lab.get("d50L").getAsDouble(), lab.get("d50a").getAsDouble(), lab.get("d50b").getAsDouble(),
                target.get("d50L").getAsDouble(), target.get("d50a").getAsDouble(), target.get("d50b").getAsDouble());
    }

    private JsonArray inspirations(JsonObject body) {
        final JsonObject target = new JsonObject();
        // The target uses the same fields deltaE reads. Its radius of MAX_VALUE lets every finite
        // ΔE count, so no inspiration is dropped, only ranked.
        target.add("adjusted_lab", lab(new ColorConverter.RGB(0xFF000000 | Integer.parseInt(body.get("hex").getAsString().substring(1), 16)).toLAB()));
        target.addProperty("adjusted_lab_search_radius", Double.MAX_VALUE);
        JsonObject category = new JsonObject();
        JsonArray inspirations = new JsonArray();
        inspirations.add("Inspirations");
        category.add("category", inspirations);
        List<JsonObject> matched = match(category, null);
        // deltaE is worked out again on every comparison, nearest first. limit must be present.
        matched.sort(Comparator.comparingDouble(p -> deltaE(p, target)));
        JsonArray result = new JsonArray();
        for (int i = 0; i < matched.size() && i < body.get("limit").getAsInt(); i++) {
            result.add(matched.get(i));
        }
        return result;
    }

    /** Products whose attribute values lie in every given set and whose values hold the term. */
    private List<JsonObject> match(JsonObject attributes, String term) {
        List<JsonObject> result = new ArrayList<>();
        next:
        for (JsonObject p : mProducts.values()) {
            for (Map.Entry<String, JsonElement> e : attributes == null ? new JsonObject().entrySet() : attributes.entrySet()) {
                JsonArray allowed = e.getValue().getAsJsonArray();
                // A product that lacks the key has the value "", which fails any non-empty set
                // unless "" is listed.
                if (allowed.size() > 0 && !allowed.contains(new JsonPrimitive(value(p, e.getKey())))) {
                    // The label skips straight to the next product once one set rejects it.
                    continue next;
                }
            }
            if (term == null) {
                result.add(p);
                continue;
            }
            for (JsonElement a : p.getAsJsonArray("attrs")) {
                for (Map.Entry<String, JsonElement> e : a.getAsJsonObject().entrySet()) {
                    if (e.getValue().getAsString().toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT))) {
                        result.add(p);
                        continue next;
                    }
                }
            }
        }
        return result;
    }

    private static Map<String, Integer> count(List<JsonObject> products, String key) {
        // A TreeMap, so the values come out in sorted order.
        Map<String, Integer> counts = new TreeMap<>();
        for (JsonObject p : products) {
            String v = value(p, key);
            if (!v.isEmpty()) {
                counts.put(v, counts.containsKey(v) ? counts.get(v) + 1 : 1);
            }
        }
        return counts;
    }

    /**
     * hex is a top-level field. Any other key is read from the first attr that has it, and "" is
     * returned when none does.
     */
    private static String value(JsonObject p, String key) {
        if (key.equals("hex")) {
            return p.get("hex").getAsString();
        }
        for (JsonElement a : p.getAsJsonArray("attrs")) {
            if (a.getAsJsonObject().has(key)) {
                return a.getAsJsonObject().get(key).getAsString();
            }
        }
        return "";
    }

    /** A PNG of the product's colours side by side. */
    byte[] image(String file) throws IOException {
        // For example "in-03.png" gives "in-03". Every ".png" in the name is removed. An unknown
        // product gives null.
        JsonObject p = mProducts.get(file.replace(".png", ""));
        if (p == null) {
            return null;
        }
        JsonArray colors = p.getAsJsonArray("colors");
        BufferedImage image = new BufferedImage(60 * colors.size(), 80, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            // Each colour fills a stripe 60 pixels wide. x = 130 falls in stripe 130 / 60 = 2.
            int rgb = Integer.parseInt(colors.get(x / 60).getAsJsonObject().get("hex").getAsString().substring(1), 16);
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JsonObject attr(String key, String value) {
        JsonObject attr = new JsonObject();
        attr.addProperty(key, value);
        return attr;
    }

    private static JsonObject lab(ColorConverter.Lab lab) {
        JsonObject json = new JsonObject();
        json.addProperty("d50L", lab.getL());
        json.addProperty("d50a", lab.getA());
        json.addProperty("d50b", lab.getB());
        return json;
    }

    private static String hex(int rgb) {
        // Masks to 24 bits, so the alpha of HSBtoRGB or of the ORed byte is dropped: 0xFF336699
        // gives "#336699".
        return String.format(Locale.US, "#%06X", rgb & 0xFFFFFF);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Both an absent key and a JSON null give null.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}

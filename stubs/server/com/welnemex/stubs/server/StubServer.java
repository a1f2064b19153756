/*
 * Answers HTTP requests on the loopback port in one handler: handle passes each path and method to
 * route, which dispatches by path prefix to the sign-in, app data, image, sharing, device-record
 * and product-search branches, and every branch replies through send or sendBytes. signIn maps a
 * fresh UUID token to the account's lower-cased email. dataOf, appData, the upload in images and
 * the colorcloud branch look that token up in the same session map, so sign-in or sign-up must
 * come before any call that needs a CCTOKEN other than the anonymous one. Any RuntimeException
 * while routing, such as a malformed JSON body, becomes a 400 reply carrying the exception text.
 * The exchange is closed afterwards in every case.
 */
package com.welnemex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welnemex.application.chroma.util.ServerSetting;
import com.welnemex.color.model.InternalChromaDeviceMessage.ChromaDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for every web service the app calls, on 127.0.0.1 at an ephemeral port, in the same
 * JVM: sign-in (/accounts), app data and image upload (/appdata), palette sharing (/inspire),
 * product search (/colorcloud, see ProductCatalogue), the colour sensor's device record
 * (/b2/ext_api/v1/chroma_device, protobuf) and its alignment data (.../muse_alignment_ann/).
 * Accounts, sessions and stored data live in memory; the device record and the catalogue's rule
 * are read from stubs/data. Not a copy of any real service.
 */
public final class StubServer implements HttpHandler {
    /**
     * The session token that the app uses when nobody is signed in; product search and app data
     * accept it, the data kept under "", which no account's email is.
     */
    public static final String ANONYMOUS_TOKEN = "anonymous";

    private static StubServer sInstance;

    private final HttpServer mServer;
    private final String mUrl;
    private final JsonObject mDevice;
    private final ProductCatalogue mCatalogue;

    private final Map<String, JsonObject> mAccounts = new ConcurrentHashMap<>();
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    /** Per account email ("" when signed out): "palettes", "paletteItems" and "scans", each an object keyed by _id. */
    private final Map<String, JsonObject> mAppData = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> mShared = new ConcurrentHashMap<>();
    private final Map<String, Object[]> mImages = new ConcurrentHashMap<>();

    /**
     * Starts the server once per JVM, points the app at it through ServerSetting's property and
     * returns its URL, e.g. "http://127.0.0.1:41234". It takes the port of a 127.0.0.1 URL that the
     * property already names (the test run reserves one, so that the app's clients built before
     * the server starts point here too), else a free one.
     */
    public static synchronized String start() throws IOException {
        if (sInstance == null) {
            sInstance = new StubServer();
        }
        System.setProperty(ServerSetting.PROPERTY, sInstance.mUrl);
        return sInstance.mUrl;
    }

    private StubServer() throws IOException {
        URI named = URI.create(System.getProperty(ServerSetting.PROPERTY, "http://none"));
        int port = "127.0.0.1".equals(named.getHost()) ? named.getPort() : 0;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mDevice = readData("chroma_device.json");
        mCatalogue = new ProductCatalogue(readData("catalogue.json"), mUrl + "/colorcloud/v1/images/");
        mServer.createContext("/", this);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
    }

    static JsonObject readData(String name) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get("stubs", "data", name), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestURI().getPath(), ex.getRequestMethod());
        } catch (RuntimeException e) {
            send(ex, 400, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, String method) throws IOException {
        Matcher m;
        if (path.startsWith("/accounts/") && method.equals("POST")) {
            accounts(ex, path.substring("/accounts".length()), json(ex));
        } else if (path.startsWith("/appdata/v1/images/")) {
            images(ex, path.substring("/appdata/v1/images/".length()));
        } else if (path.startsWith("/appdata/v1/")) {
            appData(ex, method + " " + path.substring("/appdata/v1".length()));
        } else if (path.equals("/inspire/share") && method.equals("POST")) {
            if (isEmpty(header(ex, "CI-API-KEY"))) {
                send(ex, 401, error("vi-unauthorized"));
                return;
            }
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            mShared.put(id, json(ex).getAsJsonObject());
            JsonObject result = new JsonObject();
            result.addProperty("share_url", id);
            send(ex, 200, result);
        } else if (path.startsWith("/inspire/share/") && mShared.containsKey(path.substring(15))) {
            send(ex, 200, mShared.get(path.substring(15)));
        } else if (path.endsWith("/ext_api/v1/chroma_device")) {
            deviceRecord(ex);
        } else if ((m = Pattern.compile(".*/muse_alignment_ann/(\\d+)\\.json").matcher(path)).matches()
                && m.group(1).equals(mDevice.get("batch").getAsString())) {
            send(ex, 200, mDevice.get("alignment"));
        } else if (path.startsWith("/colorcloud/v1/")) {
            String token = header(ex, "CCTOKEN");
            String route = method + " " + path.substring("/colorcloud/v1".length());
            if (route.startsWith("GET /images/")) {
                byte[] png = mCatalogue.image(route.substring("GET /images/".length()));
                sendBytes(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
            } else if (!route.equals("GET /ping") && !ANONYMOUS_TOKEN.equals(token) && !mSessions.containsKey(String.valueOf(token))) {
                send(ex, 401, error("vi-unauthorized"));
            } else {
                JsonElement result = mCatalogue.answer(route, method.equals("POST") ? json(ex) : null);
                send(ex, result == null ? 404 : 200, result == null ? error("not-found") : result);
            }
        } else {
            send(ex, 404, error("not-found"));
        }
    }

    // ---- sign-in -------------------------------------------------------------------------

    private void accounts(HttpExchange ex, String route, JsonElement body) throws IOException {
        JsonObject user = body.getAsJsonObject();
        String email = string(user, "u");
        if (isEmpty(header(ex, "VAS-ACCESS-TOKEN"))) {
            send(ex, 401, error("vi-unauthorized"));
            return;
        }
        JsonObject account = email == null ? null : mAccounts.get(email.toLowerCase());
        switch (route) {
            case "/auth":
                if (account == null || !String.valueOf(string(user, "p")).equals(string(account, "password"))) {
                    send(ex, 401, error("vi-unauthorized"));
                } else {
                    send(ex, 200, signIn(account));
                }
                return;
            case "/auth/signup2":
                if (isEmpty(email)) {
                    send(ex, 500, error("vi-invalid-email"));
                } else if (account != null) {
                    send(ex, 500, error("vi-account-exists"));
                } else {
                    account = new JsonObject();
                    account.addProperty("password", string(user, "p"));
                    JsonObject profile = new JsonObject();
                    profile.addProperty("email", email);
                    account.add("profile", profile);
                    mAccounts.put(email.toLowerCase(), account);
                    send(ex, 200, signIn(account));
                }
                return;
            case "/passwordreset":
                send(ex, account == null ? 404 : 200, account == null ? error("vi-unknown-account") : status("success", null));
                return;
            default:
        }
        String sessionEmail = mSessions.get(String.valueOf(header(ex, "CCTOKEN")));
        account = sessionEmail == null ? null : mAccounts.get(sessionEmail);
        // a profile update or redeem goes by the user sent too: only the session's own account
        if (account == null || !route.equals("/getprofile") && !sessionEmail.equalsIgnoreCase(String.valueOf(email))) {
            send(ex, 401, error("vi-unauthorized"));
        } else if (route.equals("/getprofile")) {
            send(ex, 200, account.get("profile"));
        } else if (route.equals("/updateprofile") && user.has("profile")) {
            JsonObject profile = account.getAsJsonObject("profile");
            for (Map.Entry<String, JsonElement> e : user.getAsJsonObject("profile").entrySet()) {
                if (e.getKey().equals("password")) {
                    account.add("password", e.getValue());
                } else if (!e.getKey().equals("email")) {
                    profile.add(e.getKey(), e.getValue());
                }
            }
            send(ex, 200, profile);
        } else if (route.equals("/redeem")) {
            send(ex, 200, status("failure", "The code " + string(user, "code") + " unlocks nothing."));
        } else {
            send(ex, 404, error("not-found"));
        }
    }

    private JsonObject signIn(JsonObject account) {
        String token = UUID.randomUUID().toString();
        mSessions.put(token, account.getAsJsonObject("profile").get("email").getAsString().toLowerCase());
        JsonObject result = new JsonObject();
        result.addProperty("cctoken", token);
        result.add("profile", account.get("profile"));
        return result;
    }

    // ---- app data, sharing and images ----------------------------------------------------

    private JsonObject dataOf(HttpExchange ex) {
        String token = String.valueOf(header(ex, "CCTOKEN"));
        String email = ANONYMOUS_TOKEN.equals(token) ? "" : mSessions.get(token);
        if (email == null) {
            return null;
        }
        JsonObject data = mAppData.get(email);
        if (data == null) {
            data = new JsonObject();
            for (String kind : new String[]{"palettes", "paletteItems", "scans"}) {
                data.add(kind, new JsonObject());
            }
            mAppData.put(email, data);
        }
        return data;
    }

    private void appData(HttpExchange ex, String route) throws IOException {
        JsonObject data = dataOf(ex);
        if (data == null) {
            send(ex, 401, error("vi-unauthorized"));
            return;
        }
        synchronized (data) {
            switch (route) {
                case "POST /palettes":
                case "POST /paletteItems":
                case "POST /scans":
                    String kind = route.substring(6);
                    long now = System.currentTimeMillis();
                    for (JsonElement e : json(ex).getAsJsonObject().getAsJsonArray(kind)) {
                        JsonObject record = e.getAsJsonObject().deepCopy();
                        record.addProperty("updatedAt", now);
                        data.getAsJsonObject(kind).add(record.get("_id").getAsString(), record);
                    }
                    send(ex, 200, status("success", null));
                    return;
                case "POST /palettes/_search":
                    send(ex, 200, searchPalettes(data, json(ex).getAsJsonObject()));
                    return;
                case "GET /scans":
                    JsonObject scans = new JsonObject();
                    scans.add("scans", values(data.getAsJsonObject("scans")));
                    send(ex, 200, scans);
                    return;
                default:
                    send(ex, 404, error("not-found"));
            }
        }
    }

    /** The account's palettes changed after query.updatedAt.$gt, each with its items. */
    private JsonObject searchPalettes(JsonObject data, JsonObject body) {
        long after = Long.MIN_VALUE;
        try {
            after = OffsetDateTime.parse(body.getAsJsonObject("query").getAsJsonObject("updatedAt")
                    .get("$gt").getAsString()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            // no usable lower bound: every palette
        }
        JsonArray palettes = new JsonArray();
        for (JsonElement p : values(data.getAsJsonObject("palettes"))) {
            JsonObject palette = p.getAsJsonObject();
            if (palette.get("updatedAt").getAsLong() <= after) {
                continue;
            }
            strings(palette, "name", "notes");
            JsonArray items = new JsonArray();
            for (JsonElement item : values(data.getAsJsonObject("paletteItems"))) {
                if (palette.get("_id").equals(item.getAsJsonObject().get("paletteID"))) {
                    items.add(strings(item.getAsJsonObject(), "notes"));
                }
            }
            palette.add("paletteItems", items);
            palettes.add(palette);
        }
        JsonObject result = new JsonObject();
        result.add("palettes", palettes);
        return result;
    }

    private void images(HttpExchange ex, String name) throws IOException {
        if (!name.equals("_upload")) {
            Object[] image = mImages.get(name);
            sendBytes(ex, image == null ? 404 : 200, image == null ? "text/plain" : (String) image[0],
                    image == null ? new byte[0] : (byte[]) image[1]);
            return;
        }
        if (dataOf(ex) == null) {
            send(ex, 401, error("vi-unauthorized"));
            return;
        }
        // multipart/form-data with one part, "uploadfile"
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        int part = text.indexOf("name=\"uploadfile\"");
        if (part < 0) {
            send(ex, 400, error("no-uploadfile"));
            return;
        }
        Matcher m = Pattern.compile("(?i)Content-Type: *([^\\r\\n]+)").matcher(text.substring(part));
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        String id = UUID.randomUUID() + "";
        mImages.put(id, new Object[]{m.find() ? m.group(1).trim() : "application/octet-stream",
                java.util.Arrays.copyOfRange(body, start, end)});
        JsonObject result = new JsonObject();
        result.addProperty("imageURL", mUrl + "/appdata/v1/images/" + id);
        send(ex, 200, result);
    }

    // ---- device record and alignment data -------------------------------------------------

    private void deviceRecord(HttpExchange ex) throws IOException {
        if (isEmpty(header(ex, "VI-Auth-Token"))) {
            send(ex, 401, error("vi-unauthorized"));
            return;
        }
        String query = String.valueOf(ex.getRequestURI().getRawQuery());
        Matcher m = Pattern.compile("(?:^|&)serial=([^&]*)").matcher(query);
        if (!m.find() || !URLDecoder.decode(m.group(1), "UTF-8").equals(mDevice.get("serial").getAsString())) {
            send(ex, 404, error("unknown-serial"));
            return;
        }
        sendBytes(ex, 200, "application/x-protobuf", record().toByteArray());
    }

    /** The colour-sensor stand-in's factory record (stubs/data/chroma_device.json) as its ChromaDevice message. */
    public static ChromaDevice record() throws IOException {
        JsonObject record = readData("chroma_device.json");
        JsonObject cal = record.getAsJsonObject("calibration");
        JsonObject method = record.getAsJsonObject("adjustmentMethod");
        return ChromaDevice.newBuilder()
                .setSerial(record.get("serial").getAsString())
                .setChromaModel(record.get("chromaModel").getAsString())
                .addCalibrations(ChromaDevice.ChromaCalibration.newBuilder()
                        .setPriority(cal.get("priority").getAsInt())
                        .setDataJson(cal.get("dataJson").toString())
                        .setCalColorSetReferenceDataJson(cal.get("calColorSetReferenceDataJson").toString())
                        .setBatch(ChromaDevice.ChromaBatch.newBuilder()
                                .setBatchNumber(record.get("batch").getAsInt())
                                .addAdjustmentMethods(ChromaDevice.AdjustmentMethod.newBuilder()
                                        .setPhysicalTextureType(method.get("physicalTextureType").getAsString())
                                        .setPriority(method.get("priority").getAsInt())
                                        .setAdjustmentMethodData(method.get("adjustmentMethodData").toString()))))
                .build();
    }

    // ---- helpers --------------------------------------------------------------------------

    private static JsonArray values(JsonObject byId) {
        JsonArray array = new JsonArray();
        for (Map.Entry<String, JsonElement> e : byId.entrySet()) {
            array.add(e.getValue().deepCopy());
        }
        return array;
    }

    /** The app reads these keys as strings: a missing or null one becomes "". */
    private static JsonObject strings(JsonObject record, String... keys) {
        for (String key : keys) {
            if (!record.has(key) || record.get(key) instanceof JsonNull) {
                record.addProperty(key, "");
            }
        }
        return record;
    }

    private static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonElement json(HttpExchange ex) throws IOException {
        return new JsonParser().parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JsonObject error(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        JsonObject result = new JsonObject();
        result.add("error", error);
        return result;
    }

    private static JsonObject status(String status, String reason) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        if (reason != null) {
            result.addProperty("reason", reason);
        }
        return result;
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        sendBytes(ex, code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

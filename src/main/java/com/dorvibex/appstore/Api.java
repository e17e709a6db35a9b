package com.dorvibex.appstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The store's talking to the server. Every `open()` goes through one place that stamps our
// identity onto the request, and knows how servers are remembered between runs.
class Api {
    // Default for the first configured server slot.
    static final String DEFAULT_SERVER = "https://store-server.example";

    private static String deviceId = "";
    private static String deviceName = "";

    // Servers answer 403 "Device not approved" when this device hasn't been approved.
    static class NotApproved extends IOException {
        final String status;   // status from the server's reply, "pending" by default
        final String code;     // code from the server's reply, empty by default
        NotApproved(String status, String code) { super("Device not approved"); this.status = status; this.code = code; }
    }

    // The device's identity: a random id minted on first run, plus a name for people to
    // recognise the row by. Both ride along on every request.
    static synchronized void identify(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String id = p.getString("device_id", null);
        if (id == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            id = hex(b);
            p.edit().putString("device_id", id).apply();
        }
        deviceId = id;
        String n = p.getString("device_name", "").trim();
        deviceName = n.isEmpty() ? Build.MANUFACTURER + " " + Build.MODEL : n;
    }

    static String deviceName(Context ctx) { identify(ctx); return deviceName; }

    // Short hash of the device id (first 8 hex digits of its SHA-256)
    static String deviceCode(Context ctx) {
        identify(ctx);
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes("UTF-8"));
            return hex(h).substring(0, 8);
        } catch (Exception e) { return "?"; }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // Builds an error from the 403 body
    private static NotApproved notApproved(HttpURLConnection c) {
        String status = "pending", code = "";
        try {
            JSONObject err = new JSONObject(new String(readAll(c.getErrorStream()), "UTF-8"));
            JSONObject d = err.optJSONObject("detail");
            if (d != null) { status = d.optString("status", "pending"); code = d.optString("code", ""); }
        } catch (Exception ignored) {}
        return new NotApproved(status, code);
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    // The servers the user configured in the menu, in order (empties ignored).
    static List<String> servers(Context ctx) {
        SharedPreferences p = prefs(ctx);
        List<String> out = new ArrayList<>();
        for (String s : new String[]{ p.getString("server1", DEFAULT_SERVER),
                                      p.getString("server2", "") }) {
            s = s.trim();
            while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
            if (s.isEmpty()) continue;
            if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://" + s;
            out.add(s);
        }
        return out;
    }

    // Most recently working first, then the user's configured servers, then every server
    // that has ever worked (never dropped).
    static List<String> candidates(Context ctx) {
        SharedPreferences p = prefs(ctx);
        LinkedHashSet<String> out = new LinkedHashSet<>();
        String base = p.getString("base", null);
        if (base != null) out.add(base);
        out.addAll(servers(ctx));
        for (String k : p.getString("known", "").split("\n"))
            if (!k.isEmpty()) out.add(k);
        return new ArrayList<>(out);
    }

    // A server answered: remember it as the preferred base and for future fallback
    private static void markGood(Context ctx, String base) {
        SharedPreferences p = prefs(ctx);
        String k = p.getString("known", "");
        if (!Arrays.asList(k.split("\n")).contains(base)) k = k.isEmpty() ? base : k + "\n" + base;
        p.edit().putString("base", base).putString("known", k).apply();
    }

    // Opens (but doesn't read) a GET: caller decides what to do with the stream.
    static HttpURLConnection open(Context ctx, String url, int connectMs, int readMs) throws IOException {
        identify(ctx);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("X-Device-Id", deviceId);
        c.setRequestProperty("X-Device-Name", deviceName.replaceAll("[^\\x20-\\x7e]", ""));
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        c.setRequestProperty("User-Agent", "ShadowApps/1");
        return c;
    }

    // The whole catalogue as JSON text, trying each candidate server in order.
    // A 403 passes straight to the caller; any other failure moves on to the next
    // candidate. The address that answered is remembered.
    static String fetchCatalogue(Context ctx) throws IOException {
        IOException last = null;
        for (String base : candidates(ctx)) {
            try {
                HttpURLConnection c = open(ctx, base + "/api/apps", 4000, 15000);
                if (c.getResponseCode() == 403) throw notApproved(c);
                if (c.getResponseCode() != 200) {
                    IOException e = new IOException("Server answered " + c.getResponseCode());
                    c.disconnect();
                    throw e;
                }
                String text = new String(readAll(c.getInputStream()), "UTF-8");
                markGood(ctx, base);
                return text;
            } catch (NotApproved e) {
                throw e;
            } catch (IOException e) {
                last = new IOException("Can't reach " + base, e);
            }
        }
        throw last != null ? last : new IOException("No server address set");
    }

    // Open a non-catalogue endpoint as a live stream, trying each candidate in order:
    // a 403 passes straight to the caller; any other failure moves on.
    static HttpURLConnection openPath(Context ctx, String path) throws IOException {
        IOException last = null;
        for (String base : candidates(ctx)) {
            try {
                HttpURLConnection c = open(ctx, base + path, 4000, 30000);
                if (c.getResponseCode() == 200) return c;
                if (c.getResponseCode() == 403) throw notApproved(c);
                last = new IOException("Server answered " + c.getResponseCode());
                c.disconnect();
            } catch (NotApproved e) {
                throw e;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last != null ? last : new IOException("No server address set");
    }

    static List<AppInfo> parse(String json) throws JSONException {
        JSONArray arr = new JSONArray(json);
        List<AppInfo> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) out.add(AppInfo.from(arr.getJSONObject(i)));
        return out;
    }

    // Reads a stream fully and closes it, on success and failure alike
    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int r;
            while ((r = s.read(buf)) > 0) bos.write(buf, 0, r);
            return bos.toByteArray();
        }
    }

    // Installed versionCode, or -1 if not installed
    static long installedCode(PackageManager pm, String pkg) {
        try {
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) { return -1; }
    }

    // Update only means an older version is INSTALLED. Never-installed is "Install".
    static boolean hasUpdate(PackageManager pm, AppInfo a) {
        long code = installedCode(pm, a.pkg);
        return code >= 0 && code < a.versionCode;
    }
}

package com.pelrezo.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-device watching of saved launches: the saved launches live in this device's
 * SharedPreferences, and the background job refetches them and notifies what changed.
 *
 * What notifies:
 *   - the NET time moves by >= 5 minutes (the user's timed reminders shift with it)
 *   - the status flips to Hold
 *   - the status turns TBD/TBC after having been Go
 *
 * Launches that finished, or whose NET lies more than three hours back, are dropped quietly.
 */
final class LaunchWatch {
    private static final String PREFS = "launch_watch";
    private static final String KEY = "watched"; // {id: {net, name, status, texts{}, locale}}

    /** Twenty minutes: an older upcoming feed isn't trusted. */
    static final long STALE_MS = 20 * 60 * 1000L;
    /** Shorter moves aren't news. */
    private static final long MOVE_THRESHOLD_MS = 5 * 60 * 1000L;
    /** A launch whose NET lies further back than this is done. */
    private static final long DONE_AFTER_MS = 3 * 3600 * 1000L;
    /** The launches API. */
    static final String LAUNCH_URL = "https://ll.thespacedevs.com/2.2.0/launch/";
    /** The shared upcoming feed. */
    static final String SHARED_UPCOMING_URL = "https://launch-feed.example/launches";

    private LaunchWatch() {}

    /** Saves a launch to watch; a status already known for it is kept when the new row has none. */
    static synchronized void watch(Context context, String id, JSONObject row) {
        JSONObject all = load(context);
        JSONObject prev = all.optJSONObject(id);
        try {
            // Keeping the old status lets a later Go → TBD change still be noticed after the
            // launch is saved again.
            if (prev != null && prev.has("status") && !row.has("status"))
                row.put("status", prev.optString("status"));
            all.put(id, row);
        } catch (JSONException ignored) {}
        save(context, all);
    }

    /** Stops watching a launch. */
    static synchronized void unwatch(Context context, String id) {
        JSONObject all = load(context);
        // Writes only when the id was actually present.
        if (all.remove(id) != null) save(context, all);
    }

    static synchronized boolean isEmpty(Context context) {
        return load(context).length() == 0;
    }

    // ── reconcile ────────────────────────────────────────────────────────────

    /** Diff the saved launches against the upcoming feed `up` (may be null). A stale feed skips the
     *  check entirely. Launches missing from the feed are fetched one by one from the launch API.
     *  Network calls happen outside the watch lock. */
    static void checkAll(Context context, JSONObject up) {
        Map<String, JSONObject> upById = new HashMap<>();
        JSONArray results = up == null ? null : up.optJSONArray("results");
        // A null feed counts as fresh, and so does a feed without "_fetchedAt", because the
        // default of now gives an age of 0. A feed fetched 25 minutes ago (1,500,000 ms >
        // 1,200,000) skips the whole check.
        boolean fresh = up == null
                || System.currentTimeMillis() - up.optLong("_fetchedAt", System.currentTimeMillis()) <= STALE_MS;
        if (up != null && !fresh) return;
        if (results != null)
            for (int i = 0; i < results.length(); i++) {
                JSONObject launch = results.optJSONObject(i);
                if (launch != null) upById.put(launch.optString("id", ""), launch);
            }

        JSONObject all;
        // The map is read under the lock and iterated from a copy of its keys, so the network
        // calls below hold no lock.
        synchronized (LaunchWatch.class) { all = load(context); }
        List<String> ids = new ArrayList<>();
        Iterator<String> keys = all.keys();
        while (keys.hasNext()) ids.add(keys.next());
        long now = System.currentTimeMillis();

        for (String id : ids) {
            JSONObject row = all.optJSONObject(id);
            if (row == null) continue;
            JSONObject fetched = upById.get(id);
            if (fetched == null) {
                long oldT = parseIso(row.optString("net", ""));
                // Not in the feed and already past its saved time: it flew.
                if (results != null && oldT > 0 && now > oldT) { unwatch(context, id); continue; }
                fetched = fetchJson(LAUNCH_URL + id + "/?mode=list");
            }
            // A failed lookup skips the launch for this run and leaves its stored data unchanged.
            if (fetched == null) continue;
            String newNet = fetched.optString("net", "");
            long newT = parseIso(newNet);
            JSONObject sObj = fetched.optJSONObject("status");
            String newStatus = sObj != null ? sObj.optString("abbrev", "") : "";
            // These statuses, or a NET more than three hours past, end the watch without a
            // notification.
            if ("Success".equals(newStatus) || "Failure".equals(newStatus)
                    || "Partial Failure".equals(newStatus) || "In Flight".equals(newStatus)
                    || (newT > 0 && now - newT > DONE_AFTER_MS)) {
                unwatch(context, id); continue; // a finished launch just drops off
            }
            long oldT = parseIso(row.optString("net", ""));
            String oldStatus = row.optString("status", "");
            String name = row.optString("name", fetched.optString("name", ""));
            JSONObject texts = row.optJSONObject("texts");
            String msg = null;
            // A move wins over a status change, so at most one notice goes out per launch per run.
            // 14:00 → 14:04 is 240,000 ms, below 300,000, so it brings no notice.
            if (newT > 0 && oldT > 0 && Math.abs(newT - oldT) >= MOVE_THRESHOLD_MS) {
                msg = text(texts, "moved", "New time for {name}: {when}")
                        .replace("{name}", name)
                        .replace("{when}", formatWhen(newT, row.optString("locale", "en")));
                // The move also shifts the user's own timed reminders.
                ReminderStore.shift(context, id, newT - oldT);
            } else if (!oldStatus.isEmpty() && !oldStatus.equals(newStatus)) {
                // Status notices need a known earlier status. The first status seen is only
                // recorded.
                if ("Hold".equals(newStatus))
                    msg = text(texts, "hold", "{name} is on hold").replace("{name}", name);
                else if (("TBD".equals(newStatus) || "TBC".equals(newStatus)) && "Go".equals(oldStatus))
                    msg = text(texts, "tbd", "{name}: the new date isn't set yet").replace("{name}", name);
            }
            // Store the fresh time and status, unless the launch was unwatched meanwhile.
            synchronized (LaunchWatch.class) {
                // The map is reloaded here so a watch or unwatch made during the network calls
                // isn't overwritten. Only net and status are updated.
                JSONObject reloaded = load(context);
                JSONObject stored = reloaded.optJSONObject(id);
                if (stored != null) {
                    try {
                        if (!newNet.isEmpty()) stored.put("net", newNet);
                        // An empty status is stored as well, which makes the next run skip the
                        // status comparison.
                        stored.put("status", newStatus);
                        reloaded.put(id, stored);
                    } catch (JSONException ignored) {}
                    save(context, reloaded);
                }
            }
            if (msg != null) ReminderReceiver.notify(context, id, text(texts, "title", "Launch update"),
                    msg, ("watch:" + id).hashCode() & 0x7fffffff);
        }
    }

    private static String text(JSONObject texts, String k, String fb) {
        String v = texts == null ? "" : texts.optString(k, "");
        // A missing or empty text falls back to the English default.
        return v.isEmpty() ? fb : v;
    }

    /** "when" for a notification body: the launch time rendered in the saved locale. */
    static String formatWhen(long netMs, String tag) {
        // An empty or null tag means English.
        java.util.Locale loc = java.util.Locale.forLanguageTag(tag == null || tag.isEmpty() ? "en" : tag);
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                java.text.DateFormat.SHORT, loc).format(new java.util.Date(netMs));
    }

    // ── json / iso ───────────────────────────────────────────────────────────

    static long parseIso(String iso) {
        if (iso == null || iso.isEmpty()) return 0;
        // Only times ending in 'Z' parse. Offsets such as +00:00, or any other format, give 0,
        // which callers treat as unknown.
        String norm = iso.replaceAll("\\.\\d+Z$", "Z"); // strip fractional seconds
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        fmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try { java.util.Date d = fmt.parse(norm); return d == null ? 0 : d.getTime(); }
        catch (Exception e) { return 0; }
    }

    /** GET a JSON object; records the upstream fetch time as "_fetchedAt" when the response
     *  carries an X-Fetched-At header. */
    static JSONObject fetchJson(String url) {
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "SpaceXTrackerApp");
            if (conn.getResponseCode() != 200) return null;
            String head = conn.getHeaderField("X-Fetched-At");
            try (java.io.InputStream in = conn.getInputStream()) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                JSONObject json = new JSONObject(new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
                // Without the header, parseIso(null) returns 0 and no "_fetchedAt" is set, so
                // checkAll treats the feed as fresh.
                long fetched = parseIso(head);
                if (fetched > 0) json.put("_fetchedAt", fetched);
                return json;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static JSONObject load(Context context) {
        android.content.SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Unparseable stored JSON reads as empty, and the next save overwrites it.
        try { return new JSONObject(sp.getString(KEY, "{}")); } catch (JSONException e) { return new JSONObject(); }
    }

    private static void save(Context context, JSONObject all) {
        // apply() writes in the background, but a load right after in this process already sees
        // the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, all.toString()).apply();
    }
}

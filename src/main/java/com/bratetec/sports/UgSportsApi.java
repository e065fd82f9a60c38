/*
 * Provides a blocking HTTP GET with timeouts and a 4 MB read cap. It also fetches an API key from
 * the configured panel, caching it for an hour, and reads JSON from TheSportsDB for a day's events
 * per league and TV listings per event. Replies are held in a process-wide map keyed by full URL,
 * and each call passes its own freshness window. Helper methods read event fields as trimmed
 * strings and derive a UTC start time in milliseconds, finished, postponed and live flags, a
 * status label and a match title.
 */
package com.bratetec.sports;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small cached HTTP layer for the panel-served key and TheSportsDB reads. */
public final class UgSportsApi {
    private UgSportsApi() {}

    /** Key endpoint on the configured panel. */
    public static String KEY_URL = com.PanelUrl._panelUrl + "sportsdb.php";
    /**
     * Returned when KEY_URL is empty and when the panel answers without a usable key.
     */
    public static String DEFAULT_KEY = "123";
    /** TheSportsDB's API address, before the key. */
    public static String BASE = "https://www.thesportsdb.com/api/v1/json/";
    static final java.util.concurrent.ExecutorService POOL =
            java.util.concurrent.Executors.newFixedThreadPool(3);
    static final java.util.concurrent.ExecutorService IMG =
            java.util.concurrent.Executors.newFixedThreadPool(4);
    static final java.util.concurrent.ExecutorService GUIDE =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    static final java.util.concurrent.ExecutorService ACT =
            java.util.concurrent.Executors.newCachedThreadPool();
    /**
     * A stored key is reused for 60 * 60 * 1000 ms (one hour) before the panel is asked again.
     */
    private static final long KEY_TTL = 60 * 60 * 1000L;
    /**
     * Keyed by full request URL, with values {Long fetch time, JSONObject}. Entries are only ever
     * overwritten, never removed.
     */
    private static final java.util.HashMap<String, Object[]> CACHE =
            new java.util.HashMap<String, Object[]>();
    /**
     * Each row holds a display label, a second name string and an emoji.
     */
    public static final String[][] SPORTS = {
            {"Football", "Soccer", "\u26bd"}, {"American Football", "American Football", "\ud83c\udfc8"},
            {"Basketball", "Basketball", "\ud83c\udfc0"}, {"Ice Hockey", "Ice Hockey", "\ud83c\udfd2"},
            {"Baseball", "Baseball", "\u26be"}, {"Motorsport", "Motorsport", "\ud83c\udfce"},
            {"Fighting", "Fighting", "\ud83e\udd4a"}, {"Tennis", "Tennis", "\ud83c\udfbe"},
            {"Cricket", "Cricket", "\ud83c\udfcf"}, {"Rugby", "Rugby", "\ud83c\udfc9"},
            {"Golf", "Golf", "\u26f3"}
    };

    static SharedPreferences sp(Context ctx) {
        // Mode 0 is Context.MODE_PRIVATE. key() keeps sports_key and its timestamp sports_key_at
        // here.
        return ctx.getSharedPreferences("ug_sports", 0);
    }

    static String get(String url, int timeoutMs) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(timeoutMs);
        con.setReadTimeout(timeoutMs);
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
        con.setInstanceFollowRedirects(true);
        try {
            int code = con.getResponseCode();
            // Any status outside 200 to 299 throws, so callers only parse successful bodies; the
            // finally block still disconnects.
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code);
            }
            InputStream is = con.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                bo.write(buffer, 0, read);
                // Once more than 4 MB has accumulated, reading stops and the truncated body is
                // returned without an error.
                if (bo.size() > 4 * 1024 * 1024) {
                    break;
                }
            }
            is.close();
            return bo.toString("UTF-8");
        } finally {
            con.disconnect();
        }
    }

    static String key(Context ctx) {
        if (KEY_URL == null || KEY_URL.isEmpty()) {
            return DEFAULT_KEY;
        }
        SharedPreferences p = sp(ctx);
        String cached = p.getString("sports_key", null);
        // A cached key younger than KEY_TTL is returned without any network call.
        if (cached != null && System.currentTimeMillis() - p.getLong("sports_key_at", 0) < KEY_TTL) {
            return cached;
        }
        boolean reachable = false;
        String key = null;
        try {
            JSONObject json = new JSONObject(get(KEY_URL, 8000).trim());
            reachable = true;
            String value = json.optString("key", "").trim();
            // A key is accepted only when enabled is 1 (an absent flag counts as 1) and the key is
            // all digits.
            if (json.optInt("enabled", 1) == 1 && value.matches("[0-9]+")) {
                key = value;
            }
        } catch (Throwable ignored) {
            // Offline: keep last-known-good key, else the default key.
        }
        if (key == null) {
            // Reachable but disabled or no valid key: default key only.
            key = reachable || cached == null ? DEFAULT_KEY : cached;
        }
        // The result is stored with a fresh timestamp either way, so even a fallback key is reused
        // for an hour.
        p.edit().putString("sports_key", key).putLong("sports_key_at", System.currentTimeMillis()).apply();
        return key;
    }

    private static JSONObject getJson(String url, long ttlMs) throws Exception {
        // The lock covers only the map read and write, not the request itself.
        synchronized (CACHE) {
            Object[] cached = CACHE.get(url);
            if (cached != null && System.currentTimeMillis() - (Long) cached[0] < ttlMs) {
                return (JSONObject) cached[1];
            }
        }
        String body = get(url, 12000);
        // A blank body parses as an empty object, so callers see a missing array rather than a
        // parse error.
        JSONObject json = new JSONObject(body.trim().isEmpty() ? "{}" : body);
        synchronized (CACHE) {
            CACHE.put(url, new Object[]{System.currentTimeMillis(), json});
        }
        return json;
    }

    public static JSONArray eventsDay(Context ctx, String league, String day, boolean allowLiveRefresh) throws Exception {
        // URLEncoder turns spaces into plus signs; the replace makes "Major League" become
        // Major%20League.
        String url = BASE + key(ctx) + "/eventsday.php?d=" + day + "&s=" + URLEncoder.encode(league, "UTF-8").replace("+", "%20");
        // With live refresh a cached reply is reused for 45 s, otherwise for 600000 ms (10
        // minutes).
        JSONArray events = getJson(url, allowLiveRefresh ? 45000 : 600000).optJSONArray("events");
        return events == null ? new JSONArray() : events;
    }

    public static JSONArray tv(Context ctx, String id) {
        try {
            // Listings are reused for an hour. Any failure, including a failed key lookup, yields
            // an empty array instead of an exception.
            JSONArray channels = getJson(BASE + key(ctx) + "/lookuptv.php?id=" + URLEncoder.encode(id, "UTF-8"), 60 * 60 * 1000).optJSONArray("tvevent");
            return channels == null ? new JSONArray() : channels;
        } catch (Throwable ignored) {
            return new JSONArray();
        }
    }

    static String s(JSONObject json, String name) {
        if (json == null) {
            return "";
        }
        Object o = json.opt(name);
        // Absent fields, JSON null and the literal text null in any case all become an empty
        // string.
        String s = o == null || o == JSONObject.NULL ? "" : String.valueOf(o).trim();
        return "null".equalsIgnoreCase(s) ? "" : s;
    }

    static long startMillis(JSONObject json) {
        String timestamp = s(json, "strTimestamp");
        try {
            if (!timestamp.isEmpty()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Only the first 19 characters are parsed, which drops any fraction or offset
                // suffix, and the time is read as UTC.
                return format.parse(timestamp.length() > 19 ? timestamp.substring(0, 19) : timestamp).getTime();
            }
            String date = s(json, "dateEvent");
            String time = s(json, "strTime");
            if (!date.isEmpty()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // A strTime shorter than eight characters is replaced by midnight.
                return format.parse(date + " " + (time.length() >= 8 ? time.substring(0, 8) : "00:00:00")).getTime();
            }
        } catch (Exception ignored) {
            // Missing or malformed dates yield 0 (unknown).
        }
        return 0;
    }

    static boolean finished(JSONObject json) {
        String status = s(json, "strStatus").toUpperCase(Locale.US);
        // The status is compared upper-cased. Exact codes like FT or AET count as finished, as
        // does any status containing FINISHED or ENDED.
        return status.equals("FT") || status.equals("AET") || status.equals("PEN") || status.contains("FINISHED") || status.equals("AOT") || status.equals("FINAL") || status.contains("ENDED");
    }

    static boolean postponed(JSONObject json) {
        String status = s(json, "strStatus").toUpperCase(Locale.US);
        // Substring matches also treat cancelled and abandoned statuses as postponed.
        return "yes".equalsIgnoreCase(s(json, "strPostponed")) || status.contains("POSTP") || status.contains("CANC") || status.contains("ABD");
    }

    static boolean live(JSONObject json) {
        // Finished and postponed take precedence, so live() is never true for either.
        if (finished(json) || postponed(json)) {
            return false;
        }
        String status = s(json, "strStatus").toUpperCase(Locale.US);
        // Besides period codes, the regex accepts Q1 to Q4, OT, and minute counts such as 67 or
        // 67'.
        if (status.equals("1H") || status.equals("2H") || status.equals("HT") || status.equals("ET") || status.equals("BT") || status.equals("P") || status.contains("LIVE") || status.contains("PROGRESS") || status.matches("Q[1-4]|OT|[0-9]+'?")) {
            return true;
        }
        long start = startMillis(json);
        long now = System.currentTimeMillis();
        // Without a live status, an event counts as live for two hours from its start unless the
        // status is NS. For example, a start at 18:00 is live until just before 20:00.
        return start > 0 && now >= start && now < start + 2 * 60 * 60 * 1000 && !status.equals("NS");
    }

    static boolean hasScore(JSONObject json) {
        return !s(json, "intHomeScore").isEmpty() && !s(json, "intAwayScore").isEmpty();
    }

    static String localTime(JSONObject json, boolean use24) {
        long start = startMillis(json);
        // An unknown start, stored as 0, shows as an empty string.
        if (start == 0) {
            return "";
        }
        return new SimpleDateFormat(use24 ? "HH:mm" : "h:mm a", Locale.getDefault()).format(new Date(start));
    }

    static String status(JSONObject json, boolean use24) {
        if (postponed(json)) {
            return "Postponed";
        }
        if (finished(json)) {
            return "FT";
        }
        String status = s(json, "strStatus");
        if (live(json)) {
            String progress = s(json, "strProgress");
            // For example, no progress with status 2H gives "LIVE · 2H", progress 67 gives "LIVE
            // 67'", and progress HT gives "LIVE HT".
            return progress.isEmpty() ? (status.isEmpty() || status.equalsIgnoreCase("NS") || status.toUpperCase(Locale.US).contains("LIVE") ? "LIVE" : "LIVE \u00b7 " + status) : "LIVE " + progress + (progress.matches("[0-9]+") ? "'" : "");
        }
        return localTime(json, use24);
    }

    static String title(JSONObject json) {
        String home = s(json, "strHomeTeam");
        String away = s(json, "strAwayTeam");
        // Falls back to strEvent when either team name is missing.
        return home.isEmpty() || away.isEmpty() ? s(json, "strEvent") : home + " vs " + away;
    }
}

/*
 * Builds the programme list for one named network in two steps. It first queries the locally
 * stored provider database for live channels whose names or categories match. It then requests
 * each channel's short listing from the provider's player API. Each channel's result goes into a
 * shared in-memory map stamped with its fetch time, so repeat calls within the freshness window
 * skip the network. Requests run on a pool of ten threads, and the caller waits only up to its
 * budget while late replies still land in the map. A latch per network lets quick() wait on
 * that network's fetch while it runs.
 */
package com.bratetec.sports;

import Z3.q0_2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.haxapps.xciptv7.encryption.Encrypt;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Programme names and times for the grid, read from the Xtream provider's
 * get_short_epg endpoint for the provider's live channels stored locally.
 *
 *   1. resolve the network to the provider's live channels stored locally
 *      (channel name / sports category -> provider epg_channel_id -> stream_id);
 *   2. fetch get_short_epg ONLY for those channels, concurrently, cached.
 */
final class UgGuide {
    private UgGuide() {}

    /**
     * A cached entry younger than 30 * 60 * 1000 ms (30 minutes) is served without refetching.
     */
    private static final long TTL = 30 * 60 * 1000L;
    /**
     * collect() enforces this bound across both queries, so one call queues at most 160 listing
     * requests.
     */
    private static final int MAX_CHANNELS = 160;

    private static final java.util.concurrent.ExecutorService NET =
            java.util.concurrent.Executors.newFixedThreadPool(10);
    /**
     * Keys are lower-cased epg channel ids and values are {Long fetch time, List of Prog}. Every
     * access is inside synchronized (CACHE) because pool threads write to it concurrently.
     */
    private static final java.util.Map<String, Object[]> CACHE =
            new java.util.HashMap<String, Object[]>();

    /** Category name fragments that mark sports / pay-per-view / event categories. */
    private static final String[] SPORT_CATS = {
            "sport","bein","sky","dazn","espn","tnt","ppv","event","football",
            "soccer","league","nfl","nba","nhl","mlb","ufc","f1","formula",
            "motor","cricket","rugby","golf","tennis","fight","box","match",
            "ssc","arena"
    };

    /**
     * Resolve provider channels (epg channel id -> stream id) for this network:
     * first by channel NAME (the networks entry carries names after its first
     * element), then by the provider's sports / ppv / event category names.
     */
    static java.util.LinkedHashMap<String, String> candidates(SQLiteDatabase db, String[] networks) {
        // Insertion order keeps name matches, which are collected first, ahead of category
        // matches, so they take the MAX_CHANNELS slots first.
        java.util.LinkedHashMap<String, String> out = new java.util.LinkedHashMap<String, String>();
        java.util.List<String> nameLikes = new java.util.ArrayList<String>();
        // Index 0 is skipped because fetch() matches it against the network name. Single quotes
        // are doubled so a fragment like O'Neil stays inside the SQL string literal.
        if (networks != null) for (int i = 1; i < networks.length; i++)
            nameLikes.add("l.name LIKE '%" + networks[i].replace("'", "''") + "%'");
        java.util.List<String> catLikes = new java.util.ArrayList<String>();
        for (String k : SPORT_CATS) catLikes.add("c.category_name LIKE '%" + k + "%'");

        // Runs only when there are name fragments, since an empty OR group would be invalid SQL.
        if (!nameLikes.isEmpty())
            collect(db,
                "SELECT l.epg_channel_id, l.stream_id FROM liststreams l " +
                "LEFT JOIN tv_category c ON c.category_id = l.category_id " +
                "WHERE l.stream_type='live' AND l.epg_channel_id IS NOT NULL AND l.epg_channel_id != '' " +
                "AND (" + String.join(" OR ", nameLikes) + ")", out);

        // Always runs and tops up the remaining slots; ids already added by the name query keep
        // their stream id.
        collect(db,
            "SELECT l.epg_channel_id, l.stream_id FROM liststreams l " +
            "LEFT JOIN tv_category c ON c.category_id = l.category_id " +
            "WHERE l.stream_type='live' AND l.epg_channel_id IS NOT NULL AND l.epg_channel_id != '' " +
            "AND (" + String.join(" OR ", catLikes) + ")", out);
        return out;
    }

    private static void collect(SQLiteDatabase db, String sql, java.util.LinkedHashMap<String,String> out) {
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            // Stops reading as soon as the shared map reaches MAX_CHANNELS, even partway through
            // the cursor.
            while (c.moveToNext() && out.size() < MAX_CHANNELS) {
                String eid = c.getString(0), sid = c.getString(1);
                if (eid == null || sid == null) continue;
                // Trimming and lower-casing merge ids that differ only in case or spacing, and the
                // first stream id seen is kept.
                String key = eid.trim().toLowerCase(java.util.Locale.ROOT);
                if (!key.isEmpty() && !out.containsKey(key)) out.put(key, sid);
            }
        } catch (Throwable t) {
            // Failures are logged and swallowed, so the caller gets whatever was collected before
            // the error.
            android.util.Log.d("UgSports", "candidates: " + t.getMessage());
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * A null decrypt result or any exception becomes an empty string, which fetch() then treats as
     * a missing credential.
     */
    private static String dec(V4.a_2 p, String key) {
        try {
            String d = Encrypt.a(p.c(key, ""));
            return d != null ? d : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /** Result latch for each network's in-flight fetch, so callers can wait for it. */
    private static final java.util.Map<String, java.util.concurrent.CountDownLatch> inflight =
            java.util.Collections.synchronizedMap(
                    new java.util.HashMap<String, java.util.concurrent.CountDownLatch>());

    /** Blocking fetch with a 20 s budget. */
    static List<UgChannels.Prog> fetch(Context ctx, String network) {
        // 20000 ms is also the threshold at or above which fetch() releases its latch inline
        // instead of from a background task.
        return fetch(ctx, network, 20000);
    }

    /**
     * When a fetch for this network is in flight, waits up to budgetMs for it and
     * then serves whatever is cached; otherwise runs a fetch bounded by budgetMs.
     */
    static List<UgChannels.Prog> quick(Context ctx, String network, long budgetMs) {
        // The network's latch is read once, so the null check and the await use the same latch.
        java.util.concurrent.CountDownLatch l = inflight.get(network);
        if (l != null) {
            try { l.await(budgetMs, java.util.concurrent.TimeUnit.MILLISECONDS); }
            catch (InterruptedException e) { /* fall through with whatever is cached */ }
            // A timeout of 0 makes this call cache-only, so waiting never starts a second round of
            // requests.
            return fetch(ctx, network, 0);
        }
        // Nothing in flight: a bounded fetch fills the gap.
        return fetch(ctx, network, budgetMs);
    }

    /**
     * Programmes for this network's OWN channels.
     *  - timeout <= 0 : cache-only, never blocks.
     *  - timeout >0   : fetch now; wait up to timeout for it; stragglers finish in
     *                   the background and land in the cache for the next call.
     */
    static List<UgChannels.Prog> fetch(Context ctx, String network, long timeoutMs) {
        List<UgChannels.Prog> out = new ArrayList<UgChannels.Prog>();
        // Without the database file there are no channels to resolve, so the empty list returns
        // before credentials are read.
        File db = ctx.getDatabasePath("s_xciptv.db");
        if (!db.exists()) return out;

        // (1) resolve provider channels for this network (short, local)
        String[] my = null;
        // The last network whose first element matches case-insensitively wins. If none matches,
        // my stays null and only category matches are used.
        for (String[] n : UgChannels.networks()) if (n[0].equalsIgnoreCase(network)) my = n;
        java.util.LinkedHashMap<String,String> eids = null;
        SQLiteDatabase sdb = null;
        try {
            sdb = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            eids = candidates(sdb, my);
        } catch (Throwable t) {
            // Returns an empty list on failure; the finally block still closes the database.
            return out;
        } finally {
            if (sdb != null) sdb.close();
        }

        // (2) provider credentials from the stored profile
        String server, user, pass;
        try {
            V4.a_2 p = q0_2.p();
            server = dec(p, "ORT_PROFILE_SERVER");
            user   = dec(p, "ORT_PROFILE_USERNAME");
            pass   = dec(p, "ORT_PROFILE_PASSWORD");
        } catch (Throwable t) {
            return out;
        }
        // Requires a server starting with http and a non-empty user. An empty password passes.
        if (!server.startsWith("http") || user.isEmpty()) return out;
        while (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        final String base;
        try {
            // The credentials are URL-encoded, and each task appends its stream id, giving for
            // example ...&limit=40&stream_id=1234.
            base = server + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8")
                 + "&password=" + URLEncoder.encode(pass, "UTF-8")
                 + "&action=get_short_epg&limit=40&stream_id=";
        } catch (Exception e) {
            return out;
        }

        long now = System.currentTimeMillis();
        // (3) partition channels: cached vs needing a network fetch
        final java.util.List<java.util.Map.Entry<String,String>> todo =
                new java.util.ArrayList<java.util.Map.Entry<String,String>>();
        synchronized (CACHE) {
            for (java.util.Map.Entry<String,String> e : eids.entrySet()) {
                Object[] hit = CACHE.get(e.getKey());
                if (hit != null && (now - (Long) hit[0]) < TTL) out.addAll((List<UgChannels.Prog>) hit[1]);
                else todo.add(e);
            }
        }
        // Cache-only calls and fully cached networks return here without publishing a latch.
        if (timeoutMs <= 0 || todo.isEmpty()) return out;

        // (4) fetch listings in parallel; collect as they land; cache for reuse
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        // The latch is published before any work is queued, so a concurrent quick() for this
        // network can wait on it. A newer fetch of the network may replace it, which is why the
        // later removals name this latch.
        inflight.put(network, latch);
        // Counted down once per channel, whether its request succeeds or fails.
        final java.util.concurrent.CountDownLatch done =
                new java.util.concurrent.CountDownLatch(todo.size());
        final List<UgChannels.Prog> fresh = new ArrayList<UgChannels.Prog>();
        for (final java.util.Map.Entry<String,String> e : todo) {
            NET.execute(new Runnable() {
                public void run() {
                    java.util.List<UgChannels.Prog> got = new java.util.ArrayList<UgChannels.Prog>();
                    try {
                        // Each request uses an 8000 ms connect and read timeout. A reply without
                        // an epg_listings array yields no programmes.
                        org.json.JSONArray arr = new org.json.JSONObject(
                                UgSportsApi.get(base + e.getValue(), 8000)).optJSONArray("epg_listings");
                        for (int i = 0; arr != null && i < arr.length(); i++) {
                            org.json.JSONObject r = arr.optJSONObject(i);
                            if (r == null) continue;
                            UgChannels.Prog pr = new UgChannels.Prog();
                            pr.channel = e.getKey();
                            pr.title = decodeBase64(r.optString("title", ""));
                            // Epoch seconds become milliseconds. When the numeric field is absent
                            // or 0, the text fields start and end (or stop) are parsed instead.
                            pr.start = r.optLong("start_timestamp", 0) * 1000L;
                            pr.stop  = r.optLong("stop_timestamp", 0) * 1000L;
                            if (pr.start <= 0) pr.start = UgChannels.epgTime(r.optString("start", ""));
                            if (pr.stop <= 0)  pr.stop = UgChannels.epgTime(
                                    r.optString("end", r.optString("stop", "")));
                            // Entries without a title or a positive start are dropped, but stop
                            // may stay 0.
                            if (!pr.title.isEmpty() && pr.start > 0) got.add(pr);
                        }
                    } catch (Throwable ignored) {
                        // a dead channel yields nothing; never blocks the rest
                    }
                    synchronized (CACHE) {
                        // Empty results are cached with their time as well, so a failing channel
                        // is not retried until TTL passes.
                        CACHE.put(e.getKey(), new Object[]{ System.currentTimeMillis(), got });
                        fresh.addAll(got);
                    }
                    // Counting down after the cache write means a waiter that sees zero also sees
                    // this channel's entries.
                    done.countDown();
                }
            });
        }
        // Wait up to the budget. Unfinished fetches keep filling CACHE; for short
        // budgets a background task releases `latch` once they all finish (or
        // after 20 s), so waiters in quick() see the completed cache.
        try { done.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS); }
        catch (InterruptedException ignored) {}
        // When requests are still pending under a budget below 20 s, a pool task waits up to 20 s
        // more before releasing the latch. Otherwise the latch is released at once. For example,
        // quick(..., 3000) times out with 4 requests pending, so other quick() waiters keep
        // waiting for those 4.
        if (done.getCount() != 0 && timeoutMs < 20000) {
            NET.execute(new Runnable() { public void run() {
                try { done.await(20, java.util.concurrent.TimeUnit.SECONDS); }
                catch (InterruptedException ignored) {}
                // Clears the entry only if no newer fetch has replaced it.
                inflight.remove(network, latch);
                latch.countDown();
            }});
        } else {
            inflight.remove(network, latch);
            latch.countDown();
        }
        // Copies what has arrived so far under the lock. Later replies reach CACHE but not this
        // returned list.
        synchronized (CACHE) { out.addAll(fresh); }
        android.util.Log.d("UgSports", "provider guide: channels=" + eids.size()
                + " fetched=" + todo.size() + " programmes=" + out.size());
        return out;
    }

    // get_short_epg titles are usually base64; fall back to plain text if not.
    private static String decodeBase64(String s) {
        if (s == null || s.isEmpty()) return "";
        // Input with any character outside the base64 alphabet and line breaks, such as a space,
        // is returned trimmed as plain text.
        if (!s.trim().matches("[A-Za-z0-9+/=\\r\\n]+")) return s.trim();
        try {
            // Decode errors such as bad padding fall back to the trimmed input.
            return new String(android.util.Base64.decode(s, android.util.Base64.DEFAULT), "UTF-8").trim();
        } catch (Throwable t) {
            return s.trim();
        }
    }
}

/*
 * Looks up live channels in the read-only s_xciptv.db, resolves one to a playable URL, and
 * launches the app's live player. find searches by broadcaster names: each becomes word-prefix
 * variants matched through byName, collected by channel name in insertion order; the EPG path
 * and the team names then add theirs, and all are sorted by tier and air time. The team/keyword
 * helpers and the EPG path (guide, progs, epgTime, keep) match programme titles near an event
 * start and join them to channels through epg_channel_id.
 * openInLive gets the URL from playUrl, records the channel under stored keys, then starts
 * PlayStreamEPGActivity.
 */
package com.bratetec.sports;

import V4.a_2;

import Z3.q0_2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.haxapps.xciptv7.encryption.Encrypt;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Finds playable live channels for a specific event in the app's channel
 * database (`liststreams`, `tv_category`) and EPG tables (`epg_programme`,
 * `epgdb` keyed to live channels by `epg_channel_id`).
 */
final class UgChannels {

    private UgChannels() {}

    private static final String SELECT = "SELECT l.name, l.stream_id, l.stream_icon, l.category_id, l.direct_source, c.category_name FROM liststreams l LEFT JOIN tv_category c ON c.category_id = l.category_id ";

    // Generic club-suffix words that would create false matches.
    private static final String[] NOISE = {
            "fc", "cf", "sc", "afc", "ac", "as", "cd", "ud", "fk", "sk",
            "bk", "if", "the", "club", "de", "u21", "u23", "u19", "u20", "women", "w"};

    // Generic words that must NEVER be their own search term. Looking up
    // "united"/"real"/"city" pulls up hundreds of unrelated channels.
    private static final String[] GENERIC = {
            "united", "city", "town", "real", "sporting", "athletic", "atletico",
            "county", "rovers", "wanderers", "national", "state", "university",
            "saint", "inter", "olympic", "racing", "dynamo", "royal", "young", "boys"};

    // Category words that mark a category as an event/sports bucket.
    private static final String[] EVENT_CATS = {
            "event", "ppv", "live", "sport", "match", "football", "soccer",
            "league", "cup", "game"};

    /** The sport currently being searched, set by find() and used by the guide fallback. */
    static volatile String CURRENT_SPORT = "Soccer";

    /** Keep only channels whose name actually contains the word. Substring
        matching let "fit" match "sportFIT", "rtl" match "mediRTL", "One" match
        "OneSports". */
    static boolean hasWord(String name, String word) {
        // Every character other than a letter, digit, '+' or '&' becomes a space and the result is
        // padded, so the contains test is a whole-word test: "Sky Sports+ HD" becomes " sky
        // sports+ hd ", where "sports+" matches but "sport" does not.
        String n = " " + name.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{Nd}+&]", " ")
                .replaceAll("\\s+", " ") + " ";
        String wp = word.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{Nd}+&]", " ")
                .replaceAll("\\s+", " ").trim();
        // A word that cleans down to nothing, such as "--", returns false instead of matching.
        return !wp.isEmpty() && n.contains(" " + wp + " ");
    }

    /** team -> distinctive search term(s): the full distinctive name first, then
        its last word if it is long and not generic. */
    static List<String> terms(String team) {
        List<String> out = new ArrayList<>();
        // Trace: "Manchester United" gives only ["manchester united"] because "united" is in
        // GENERIC; "Borussia Dortmund" gives ["borussia dortmund", "dortmund"].
        String tok = teamToken(team);
        if (tok == null) return out;
        out.add(tok);                                   // full distinctive name
        String[] w = tok.split(" ");
        String last = w[w.length - 1];
        // A one-word token adds nothing more, and short last words are skipped: "heidenheim 1846"
        // keeps only the full token because "1846" has 4 characters.
        if (w.length > 1 && last.length() >= 5) {
            boolean generic = false;
            for (String g : GENERIC) if (g.equals(last)) { generic = true; break; }
            if (!generic) out.add(last);
        }
        return out;
    }

    // Per sport: the sport name followed by broadcaster/competition name parts.
    private static final String[][] NETWORKS = {
        {"Soccer", "bein", "sky sports", "tnt sport", "dazn", "espn", "supersport", "ssc", "canal+",
            "premier league", "laliga", "serie a", "bundesliga", "ligue 1", "fox sports", "movistar",
            "arena sport", "sport tv", "eleven", "viaplay", "alkass", "al kass", "shahid", "ad sport",
            "abu dhabi sport", "dubai sport", "ksa sport", "thmanyah", "on time sport", "ziggo", "cosmote"},
        {"American Football", "nfl", "red zone", "redzone", "espn", "fox", "cbs", "nbc", "abc", "sky sports nfl", "dazn"},
        {"Basketball", "nba", "espn", "tnt", "abc", "sky sports", "bein", "dazn", "ssc"},
        {"Ice Hockey", "nhl", "sportsnet", "tsn", "espn", "tnt", "viaplay"},
        {"Baseball", "mlb", "espn", "fox", "tbs", "apple tv"},
        {"Motorsport", "f1", "formula", "sky sports f1", "motogp", "nascar", "indycar", "espn", "ssc", "canal+"},
        {"Fighting", "ufc", "ppv", "box", "dazn", "espn", "tnt sport", "bein"},
        {"Tennis", "tennis", "eurosport", "sky sports", "bein", "ssc", "amazon"},
        {"Cricket", "willow", "star sports", "sky sports cricket", "ptv sport", "ten sport", "a sports", "osn", "supersport", "fox cricket", "sony"},
        {"Rugby", "rugby", "premier sports", "sky sports", "supersport", "tnt sport", "stan"},
        {"Golf", "golf", "sky sports golf", "espn"},
    };

    /** Raw [sport, name part...] table. */
    static String[][] networks() { return NETWORKS; }

    /** Reduce a team name to a distinctive search token, or null if too short.
        "1. FC Heidenheim 1846" -> "heidenheim 1846". */
    static String teamToken(String raw) {
        if (raw == null) return null;
        // Punctuation becomes spaces, so "1. FC Heidenheim 1846" splits into "1", "fc",
        // "heidenheim", "1846"; "1" is dropped as a single character and "fc" as NOISE.
        String n = raw.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{Nd} ]", " ").trim();
        StringBuilder sb = new StringBuilder();
        for (String w : n.split("\\s+")) {
            boolean noise = false;
            for (String x : NOISE) if (x.equals(w)) { noise = true; break; }
            if (noise || w.length() <= 1) continue;
            sb.append(sb.length() > 0 ? " " : "").append(w);
        }
        String t = sb.toString();
        // "AS Roma" leaves "roma" (4 characters, kept), while "CD Ilo" leaves "ilo" and returns
        // null.
        return t.length() >= 4 ? t : null;   // too short to be safe to substring-match
    }

    private static SQLiteDatabase open(Context c) {
        // Null means no database (missing file or failed open); find then returns an empty list
        // and positionInCategory returns 0.
        File f = c.getDatabasePath("s_xciptv.db");
        if (!f.exists()) return null;
        try {
            return SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (Throwable t) { return null; }
    }

    /** Search variants of a channel/broadcaster name: the cleaned full name
        first, then ever shorter word prefixes down to two words. A single word
        is used only if it has at least 3 characters. */
    static List<String> variants(String name) {
        List<String> out = new ArrayList<>();
        if (name == null) return out;
        // strip parentheticals and quality tags, keep letters/digits/&/+
        String n = name.toLowerCase(java.util.Locale.ROOT)
            .replaceAll("\\(.*?\\)", " ")
            .replaceAll("\\b(hd|fhd|uhd|4k|sd)\\b", " ")
            .replaceAll("[^\\p{L}\\p{Nd}+& ]", " ")
            .replaceAll("\\s+", " ").trim();
        if (n.isEmpty()) return out;
        String[] w = n.split(" ");
        // A single word under 3 characters yields an empty list, so byName is never asked to
        // search for something like "tv".
        if (w.length == 1) {
            if (w[0].length() >= 3) out.add(w[0]);
            return out;
        }
        // full name first, then shorter prefixes
        for (int len = w.length; len >= 2; len--) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) sb.append(i == 0 ? "" : " ").append(w[i]);
            out.add(sb.toString());
        }
        return out;
    }

    /** Name-based lookup as a word-boundary match: "Thames" will NOT match
        "Thames1/2", "fit" will NOT match "sportFIT". */
    private static void byName(LinkedHashMap<String, Ch> out, SQLiteDatabase db,
                               String term, int tier, String reason, int cap,
                               int max, List<String> teams, List<String> kws) {
        // max bounds the shared map across all calls; cap bounds only how many channels this one
        // term adds.
        if (out.size() >= max) return;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT l.name, l.stream_id, l.stream_icon, l.category_id, "
                    + "l.direct_source, c.category_name "
                    + "FROM liststreams l "
                    + "LEFT JOIN tv_category c ON c.category_id = l.category_id "
                    + "WHERE l.stream_type='live' AND l.name LIKE ? LIMIT 400",
                    new String[]{"%" + term + "%"});
            int taken = 0;
            while (c.moveToNext() && out.size() < max && taken < cap) {
                Ch ch = row(c);
                // Channels are keyed by name: the first term to reach a name keeps its tier and
                // reason, and a later row with the same name but another stream_id is skipped.
                if (ch.name == null || out.containsKey(ch.name)) continue;
                if (teams != null) {
                    // event mode: name must carry a team AND a keyword, or the
                    // channel must sit in an event-like category
                    String ln = ch.name.toLowerCase(java.util.Locale.ROOT);
                    String lc = (ch.categoryName == null) ? "" : ch.categoryName.toLowerCase(java.util.Locale.ROOT);
                    // The category test is a substring test, so a category such as "Sports Events"
                    // qualifies through "sport" even when the channel name carries no team.
                    boolean hasTeam = hasAny(ln, teams) && hasAny(ln, kws);
                    boolean eventCat = false;
                    for (String ek : EVENT_CATS) if (lc.contains(ek)) { eventCat = true; break; }
                    if (!hasTeam && !eventCat) continue;
                } else if (!hasWord(ch.name, term)) continue;
                // taken counts only accepted rows, so rejected rows do not use up this term's cap.
                ch.tier = tier; ch.reason = reason;
                out.put(ch.name, ch); taken++;
            }
        } catch (Throwable t) {
        } finally { if (c != null) c.close(); }
    }

    /** True if the lower-cased text contains any of the needles. */
    private static boolean hasAny(String lowerTitle, List<String> needles) {
        for (String n : needles) if (lowerTitle.contains(n)) return true;
        return false;
    }

    /** Parse an EPG time (XMLTV compact, epoch millis/seconds or ISO) to epoch
        millis; 0 if unknown. */
    static long epgTime(String s) {
        // Returns 0 for null, unrecognised or unparsable input; keep then rejects the programme
        // because its start is not positive.
        if (s == null) return 0L;
        s = s.trim();
        try {
            // XMLTV compact with offset: 20260512174600 +0000
            if (s.matches("\\d{14}\\s*[+-]\\d{4}"))
                return new java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US)
                        .parse(s.substring(0, 14) + " " + s.substring(s.length() - 5)).getTime();
            // XMLTV compact, no offset: 20260512174600 (treat as device-local)
            if (s.matches("\\d{14}"))
                return new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US).parse(s).getTime();
            // The 14-digit forms are tested first, so only 12–13 digits are taken as millis and
            // 9–11 digits as seconds, multiplied by 1000.
            if (s.matches("\\d{12,13}")) return Long.parseLong(s);   // epoch millis
            if (s.matches("\\d{9,11}"))  return Long.parseLong(s) * 1000L; // epoch seconds
            // ISO: 2026-05-12T17:46 or 2026-05-12 17:46:00(+TZ)
            if (s.matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(:\\d{2})?.*")) {
                // Only the first 19 characters (with seconds) or 16 characters (minutes only) are
                // parsed, so a trailing zone suffix is dropped and the time is read as
                // device-local.
                String iso = s.replace('T', ' ');
                if (iso.length() >= 19)
                    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).parse(iso.substring(0, 19)).getTime();
                return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).parse(iso.substring(0, 16)).getTime();
            }
        } catch (Exception ignore) {}
        return 0L;
    }

    /** Programme matches if its title carries a team or a keyword and it airs
        near the event (or within the next day when the event time is unknown).
        Sets the score: 2 = team and keyword, 1 = only one of them. */
    static boolean keep(Prog p, List<String> teams, List<String> kws, long ref) {
        // keep mutates p: it may fill in stop and always sets score before any time check.
        if (p.channel == null || p.title == null || p.start <= 0) return false;
        // 2 * 3600000 ms is two hours.
        if (p.stop <= p.start) p.stop = p.start + 2 * 3600000L;          // no usable stop: assume 2 h
        String t = p.title.toLowerCase(java.util.Locale.ROOT);
        boolean hasTeam = hasAny(t, teams);
        boolean hasKw = hasAny(t, kws);
        if (!hasTeam && !hasKw) return false;                            // no signal at all
        p.score = (hasTeam && hasKw) ? 2 : 1;                            // full vs loose match
        long now = System.currentTimeMillis();
        // Trace: ref 20:00 keeps a programme only if it ends at or after 19:15 and starts no later
        // than 23:00.
        if (ref > 0) {                              // ref = concrete event start
            if (p.stop < ref - 45 * 60000L || p.start > ref + 3 * 3600000L) return false;
        } else {                                    // ref unknown -> window around now
            // Window: programmes that ended within the last hour up to those starting within the
            // next 24 hours.
            if (p.stop < now - 60 * 60000L || p.start > now + 24 * 3600000L) return false;
        }
        // Loose matches must also start close to a known event time.
        if (p.score == 1 && ref > 0 && Math.abs(p.start - ref) > 30 * 60000L) return false;
        return true;
    }

    /** Find live channels showing the event in the EPG (joined to live channels
        by epg_channel_id). */
    private static void guide(Context c, SQLiteDatabase live, LinkedHashMap<String, Ch> out,
                              List<String> teams, List<String> kws, long ref, int max) {
        // With no terms at all progs would build an empty WHERE clause, so this returns first.
        if (teams.isEmpty() && kws.isEmpty()) return;

        // 1) collect matching programmes first (both tables), THEN join to channels
        List<Prog> progs = new ArrayList<>();
        // Both tables append into the same list; epg.db is a separate file, opened read-only and
        // closed in finally even when its query fails.
        progs(live, "epg_programme", "epg_title", teams, kws, ref, progs);
        File epgdb = c.getDatabasePath("epg.db");
        if (epgdb.exists()) {
            SQLiteDatabase e = null;
            try {
                e = SQLiteDatabase.openDatabase(epgdb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                progs(e, "epgdb", "title", teams, kws, ref, progs);
            } catch (Throwable t) {
            } finally { if (e != null) e.close(); }
        }
        // Last resort: the full-guide result from UgGuide.
        if (progs.isEmpty()) {
            // UgGuide.quick is consulted only when both tables gave nothing, and its programmes
            // still have to pass keep.
            for (Prog m : UgGuide.quick(c, CURRENT_SPORT, 3000L)) {
                if (keep(m, teams, kws, ref)) progs.add(m);
            }
        }
        android.util.Log.d("UgSports", "guide matches: " + progs.size());
        // 2) channels carrying those programmes, best + closest match first
        java.util.Collections.sort(progs, (a, b) -> a.score != b.score ? b.score - a.score
                : Long.compare(Math.abs(a.start - ref), Math.abs(b.start - ref)));
        long nowMs = System.currentTimeMillis();
        for (Prog m : progs) {
            if (out.size() >= max) break;
            Cursor c2 = null;
            try {
                // Each programme's channel id is matched case-insensitively against live channels,
                // at most 12 per programme, until max is reached.
                c2 = live.rawQuery("SELECT l.name, l.stream_id, l.stream_icon, "
                    + "l.category_id, l.direct_source, c.category_name FROM liststreams l "
                    + "LEFT JOIN tv_category c ON c.category_id = l.category_id "
                    + "WHERE l.stream_type='live' AND l.epg_channel_id = ? COLLATE NOCASE "
                    + "LIMIT 12", new String[]{m.channel});
                while (c2.moveToNext() && out.size() < max) {
                    Ch ch = row(c2);
                    if (ch.name == null || out.containsKey(ch.name)) continue;
                    // tier 0 and airStart let find's sort list guide hits with broadcaster hits,
                    // earlier airings first.
                    ch.tier = 0; ch.airStart = m.start;
                    // "On now" when start ≤ now < stop; otherwise the start is shown as weekday
                    // and time in the device locale.
                    boolean onNow = m.start <= nowMs && nowMs < m.stop;
                    String when = onNow ? "On now" : new java.text.SimpleDateFormat(
                        "EEE HH:mm", java.util.Locale.getDefault()).format(new java.util.Date(m.start));
                    ch.reason = "TV guide • " + when + ": " + m.title;
                    out.put(ch.name, ch);
                }
            } catch (Throwable t) {
            } finally { if (c2 != null) c2.close(); }
        }
    }

    /** One programme table: titles mentioning a team or keyword, filtered
        through keep(). */
    private static void progs(SQLiteDatabase db, String table, String col,
                              List<String> teams, List<String> kws, long ref, List<Prog> out) {
        // Team terms come first, then keywords; each becomes one "col LIKE ?" joined by OR, with
        // the values bound as arguments.
        List<String> terms = new ArrayList<>(teams);
        terms.addAll(kws);
        StringBuilder sb = new StringBuilder();
        String[] args = new String[terms.size()];
        for (int i = 0; i < terms.size(); i++) {
            sb.append(i == 0 ? "" : " OR ").append(col).append(" LIKE ?");
            args[i] = "%" + terms.get(i) + "%";
        }
        Cursor c = null;
        int n = 0;
        try {
            c = db.rawQuery("SELECT channel, " + col + ", start, stop FROM " + table
                    + " WHERE " + sb + " LIMIT 400", args);
            while (c.moveToNext()) {
                // n counts rows read before keep filters them, which is what the "title hits" log
                // reports.
                n++;
                Prog p = new Prog();
                p.channel = c.getString(0); p.title = c.getString(1);
                // Unparsable times become 0 through epgTime, and keep drops the programme.
                p.start = epgTime(c.getString(2)); p.stop = epgTime(c.getString(3));
                if (keep(p, teams, kws, ref)) out.add(p);
            }
        } catch (Throwable t) {
            android.util.Log.d("UgSports", table + ": " + t.getMessage());
        } finally { if (c != null) c.close(); }
        android.util.Log.d("UgSports", table + " title hits: " + n);
    }

    /**
     * score is filled in by keep: 2 means team and keyword in the title, 1 means only one of them.
     */
    static final class Prog { String channel, title; long start, stop; int score; }

    /**
     * Column order must match the SELECT lists in byName and guide: name, stream_id, stream_icon,
     * category_id, direct_source, category_name.
     */
    private static Ch row(Cursor c) {
        Ch ch = new Ch();
        ch.name = c.getString(0); ch.streamId = c.getString(1); ch.icon = c.getString(2);
        ch.categoryId = c.getString(3); ch.directSource = c.getString(4);
        ch.categoryName = c.getString(5);
        return ch;
    }

    static List<Ch> find(Context c, String sport, String homeTeam, String awayTeam,
                         long refStart, List<String> broadcasters, int max) {
        LinkedHashMap<String, Ch> out = new LinkedHashMap<>();
        SQLiteDatabase db = open(c);
        if (db == null) return new ArrayList<>();
        // Set before searching so UgGuide.quick gets this sport; the field is static, so the most
        // recent call wins.
        CURRENT_SPORT = sport;
        try {
            // broadcasters named in the invite -> their own channel
            if (broadcasters != null) {
                for (String bc : broadcasters) {
                    // Variants go from most specific to least, and the inner loop breaks once any
                    // variant has added a channel: if "sky sports main event" finds one, "sky
                    // sports main" is never queried.
                    int before = out.size();
                    for (String v : variants(bc)) {     // most specific first, stop at first hit
                        if (out.size() > before) break;
                        // Word-boundary mode (teams null), tier 0, up to 12 channels per variant.
                        byName(out, db, v, 0, "Broadcaster: " + bc, 12, max, null, null);
                    }
                }
            }
            // then the TV guide and the team names, with the sport's networks row as keywords
            List<String> teams = terms(homeTeam);
            teams.addAll(terms(awayTeam));
            List<String> kws = new ArrayList<>();
            for (String[] n : networks()) if (n[0].equalsIgnoreCase(sport))
                kws = new ArrayList<>(java.util.Arrays.asList(n).subList(1, n.length));
            guide(c, db, out, teams, kws, refStart, max);
            for (String t : teams) byName(out, db, t, 1, "Team: " + t, 12, max, teams, kws);
        } finally { db.close(); }
        ArrayList<Ch> list = new ArrayList<>(out.values());
        // Lower tier first, then earlier airStart; Collections.sort is stable, so broadcaster hits
        // (airStart 0) keep their insertion order.
        java.util.Collections.sort(list, (a, b) -> a.tier != b.tier
                ? a.tier - b.tier : Long.compare(a.airStart, b.airStart));
        return list;
    }

    /** Resolve a stream to a URL: direct_source from the db if present,
        otherwise built from the app's stored server + credentials. */
    static String playUrl(Context c, Ch ch) {
        // An http(s) direct_source is returned as is, without reading stored values or
        // streamFormat.
        if (ch.directSource != null && ch.directSource.startsWith("http")) return ch.directSource;
        try {
            a_2 s = q0_2.p();
            // dec never returns null, so the checks below only need isEmpty.
            String server = dec(s, "ORT_PROFILE_SERVER");
            String user   = dec(s, "ORT_PROFILE_USERNAME");
            String pass   = dec(s, "ORT_PROFILE_PASSWORD");
            // A missing server or stream id returns null, and openInLive then returns false
            // without launching.
            if (server.isEmpty() || ch.streamId == null) return null;
            while (server.endsWith("/")) server = server.substring(0, server.length() - 1);
            // honour the app's own stream format
            String fmt = c.getSharedPreferences(
                    com.haxapps.xciptv7.util.Config.BUNDLE_ID, 0)
                    .getString("streamFormat", null);
            // An absent or empty format falls back to "ts", the same default UgHome's repair uses.
            // Example: a server ending in "/" is trimmed, giving server + "/live/" + user + "/" +
            // pass + "/123.m3u8" for stream 123 in m3u8.
            if (fmt == null || fmt.isEmpty()) fmt = "ts";
            return server + "/live/" + user + "/" + pass + "/" + ch.streamId + "." + fmt;
        } catch (Throwable t) { return null; }
    }
    private static String dec(a_2 s, String k) {
        // Any exception or a null result becomes "", so one bad key does not abort playUrl.
        try { String v = Encrypt.a(s.c(k, "")); return v == null ? "" : v; }
        catch (Throwable t) { return ""; }
    }

    /** Index of the channel among its category's rows, or 0 if not found. */
    static int positionInCategory(Context c, Ch ch) {
        SQLiteDatabase db = open(c);
        if (db == null) return 0;
        Cursor cur = null;
        try {
            // A null categoryId is queried as "". There is no ORDER BY, so the index follows the
            // order in which SQLite returns the rows.
            cur = db.rawQuery("SELECT stream_id FROM liststreams WHERE category_id=?",
                    new String[]{ch.categoryId == null ? "" : ch.categoryId});
            int i = 0;
            while (cur.moveToNext()) {
                // A channel that is not found also yields 0, the same as the first row.
                if (ch.streamId != null && ch.streamId.equals(cur.getString(0))) return i;
                i++;
            }
        } catch (Throwable t) {
        } finally { if (cur != null) cur.close(); db.close(); }
        return 0;
    }

    /** Store the channel as the last-played live channel and open it in the
        app's live player. */
    static boolean openInLive(Activity activity, Ch ch, int position) {
        // The URL is resolved before anything is stored, so a failure leaves the stored values
        // untouched.
        String url = playUrl(activity, ch);
        if (url == null) return false;
        try {
            a_2 s = q0_2.p();
            // All writes share one try: if one throws, the rest are skipped but the player is
            // still launched.
            s.g("ORT_WHICH_CAT", "TV");
            if (ch.categoryId != null) s.g("ORT_LAST_CATEGORY_ID", ch.categoryId);
            if (ch.categoryName != null) {
                // Set both category-name keys to the channel's real category.
                s.g("ORT_LAST_CATEGORY_NAME", ch.categoryName);
                s.g("ORT_CAT_NAME", ch.categoryName);
            }
            s.g("ORT_LAST_STREAM_URL", url);
            s.g("ORT_LAST_CHANNEL_NAME", ch.name);
            s.g("ORT_LAST_STREAM_ID", ch.streamId == null ? "" : ch.streamId);
            s.g("ORT_LAST_CHANNEL_POS", String.valueOf(position));
        } catch (Throwable ignore) {}
        // Direct explicit launch of the live player.
        android.content.Intent it = new android.content.Intent();
        // setClassName with a Context targets that class inside the activity's own package.
        it.setClassName(activity, "com.haxapps.xciptv7.PlayStreamEPGActivity");
        it.putExtra("streamurl", url);
        it.putExtra("name", ch.name);
        it.putExtra("stream_id", ch.streamId == null ? "" : ch.streamId);
        it.putExtra("position", String.valueOf(position));
        // direct_source is passed only when present; streamurl already holds it if it starts with
        // http.
        if (ch.directSource != null) it.putExtra("direct_source", ch.directSource);
        activity.startActivity(it);

        // True means the launch was requested; false happens only when no URL could be built.
        return true;
    }

    /**
     * tier sorts results (0 for broadcaster and guide hits), reason is the text shown for why the
     * channel matched, and airStart stays 0 unless the channel came from the guide.
     */
    static final class Ch {
        String name, streamId, icon, categoryId, categoryName, directSource, reason;
        int tier; long airStart;
    }
}

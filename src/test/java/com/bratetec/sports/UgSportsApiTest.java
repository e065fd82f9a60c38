/*
 * Tests UgSportsApi's key, read from the panel with a stored fallback; its day's events and TV
 * listings, read from the servers Host.prepare starts; and its event helpers, run on JSON built by
 * hand. The last test covers UgGuide's fetch of a sport's guide and a second fetch of the same
 * sport.
 */
package com.bratetec.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.Servers;

/** The panel's key, TheSportsDB's reads and the event rules, and the provider guide. */
@RunWith(RobolectricTestRunner.class)
public class UgSportsApiTest {
    private Context ctx;
    private Servers servers;
    private final String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        servers = Host.prepare(ctx);
    }

    /** The stored key's time is cleared, so the next key() asks the panel. */
    private void expire() {
        // The key is stored with the time it was fetched; a time of 0 makes it look old, so it is
        // asked for again.
        UgSportsApi.sp(ctx).edit().putLong("sports_key_at", 0).commit();
    }

    @Test
    public void keyComesFromThePanelAndFallsBack() throws Exception {
        assertEquals("7425", UgSportsApi.key(ctx));
        servers.panel.put("key", "9999");
        // The panel's key is changed to "9999", but the stored "7425" is reused while it is less
        // than an hour old.
        assertEquals("reused within the hour", "7425", UgSportsApi.key(ctx));
        expire();
        servers.panel.put("enabled", 0);
        // A disabled panel gives the fallback key "123".
        assertEquals("123", UgSportsApi.key(ctx));
        expire();
        servers.panel.put("enabled", 1).put("key", "12ab");
        // "12ab" is refused even while the panel is enabled, and the fallback is used.
        assertEquals("123", UgSportsApi.key(ctx));
        expire();
        servers.panel.put("key", "5555");
        assertEquals("5555", UgSportsApi.key(ctx));
        expire();
        servers.stop();
        // With the servers stopped, the last accepted key "5555" is used, not the fallback.
        assertEquals("panel down: the last good key", "5555", UgSportsApi.key(ctx));
    }

    @Test
    public void eventsOfADayForASport() throws Exception {
        JSONArray events = UgSportsApi.eventsDay(ctx, "American Football", day, true);
        assertEquals(1, events.length());
        assertEquals("Kansas City Chiefs vs Buffalo Bills", UgSportsApi.title(events.getJSONObject(0)));
        // A day with no events gives an empty array rather than an error.
        assertEquals(0, UgSportsApi.eventsDay(ctx, "Soccer", "2001-01-01", false).length());
    }

    @Test
    public void tvListingsOfAnEvent() {
        JSONArray tv = UgSportsApi.tv(ctx, "1001");
        assertEquals(2, tv.length());
        assertEquals("Sky Sports Main Event HD", UgSportsApi.s(tv.optJSONObject(0), "strChannel"));
        // An unknown event id gives an empty array.
        assertEquals(0, UgSportsApi.tv(ctx, "424242").length());
    }

    private static JSONObject event(String... fields) throws Exception {
        JSONObject e = new JSONObject();
        // Arguments come in key, value pairs; an odd count would throw on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) e.put(fields[i], fields[i + 1]);
        return e;
    }

    @Test
    public void eventRules() throws Exception {
        JSONObject ft = event("strStatus", "FT", "intHomeScore", "2", "intAwayScore", "0",
                "strHomeTeam", "Arsenal", "strAwayTeam", "Chelsea");
        assertTrue(UgSportsApi.finished(ft) && UgSportsApi.hasScore(ft));
        assertEquals("FT", UgSportsApi.status(ft, true));
        assertEquals("Arsenal vs Chelsea", UgSportsApi.title(ft));
        // A postponed flag outranks the "FT" status.
        assertEquals("Postponed", UgSportsApi.status(event("strStatus", "FT", "strPostponed", "yes"), true));
        assertTrue(UgSportsApi.postponed(event("strStatus", "Match Cancelled")));
        // A progress value gives "LIVE" with the minute; a period code without a progress value
        // gives "LIVE · " and the code.
        assertEquals("LIVE 67'", UgSportsApi.status(event("strStatus", "2H", "strProgress", "67"), true));
        assertEquals("LIVE \u00b7 Q3", UgSportsApi.status(event("strStatus", "Q3"), true));
        // strEvent is used as the title in place of the teams when it is present.
        assertEquals("Derby", UgSportsApi.title(event("strHomeTeam", "Arsenal", "strEvent", "Derby")));

        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The start is rounded down to a whole second because the ISO text holds no milliseconds,
        // and is set 30 minutes in the past so that the event is running.
        long start = System.currentTimeMillis() / 1000 * 1000 - 30 * 60000L;
        String ts = iso.format(new Date(start));
        // Both a timestamp with "+00:00" and a date plus time read as UTC must give the same
        // millis.
        assertEquals(start, UgSportsApi.startMillis(event("strTimestamp", ts + "+00:00")));
        assertEquals(start, UgSportsApi.startMillis(
                event("dateEvent", ts.substring(0, 10), "strTime", ts.substring(11))));
        // With no status and a start 30 minutes ago, the event counts as live; the "NS" status
        // overrides this, and the status shows the start as HH:mm.
        assertTrue(UgSportsApi.live(event("strTimestamp", ts)));
        assertEquals("LIVE", UgSportsApi.status(event("strTimestamp", ts), true));
        JSONObject notStarted = event("strTimestamp", ts, "strStatus", "NS");
        assertFalse(UgSportsApi.live(notStarted));
        assertTrue(UgSportsApi.status(notStarted, true).matches("\\d\\d:\\d\\d"));
        // An event with no date or time has a start of 0.
        assertEquals(0, UgSportsApi.startMillis(event("strEvent", "no date")));
    }

    @Test
    public void guideOfASportIsFetchedThenServedFromTheCache() {
        List<UgChannels.Prog> got = UgGuide.fetch(ctx, "Soccer");
        UgChannels.Prog byName = null, byCategory = null;
        for (UgChannels.Prog p : got) {
            if (p.title.equals("LaLiga: Real Madrid v Sevilla")) byName = p;
            if (p.title.equals("Liga Portugal: Benfica v Porto")) byCategory = p;
        }
        // a base64 title with timestamps, on a channel found by its name
        assertEquals("laligatv.es", byName.channel);
        // The same test checks two guide forms: this programme's start comes from compact
        // yyyyMMddHHmmss text with an offset, and the next programme's times come from "yyyy-MM-dd
        // HH:mm:ss" text.
        assertEquals(UgChannels.epgTime(day.replace("-", "") + "120000 +0000"), byName.start);
        // a plain title with text times, on a channel found by its sports category
        assertEquals("benficatv.pt", byCategory.channel);
        assertEquals(UgChannels.epgTime(day + " 20:15:00"), byCategory.start);
        assertEquals(UgChannels.epgTime(day + " 22:15:00"), byCategory.stop);
        // The second fetch passes 0 as its third argument and is expected to return the same
        // number of programmes, which the test's name says come from the cache.
        assertEquals(got.size(), UgGuide.fetch(ctx, "Soccer", 0).size());
    }
}

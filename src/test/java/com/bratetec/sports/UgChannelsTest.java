/*
 * Tests of UgChannels.find and UgChannels.openInLive against the databases and servers that
 * Host.prepare lays out for today. find gathers channels for an event from broadcaster names, from
 * guide programmes in the host tables or the provider guide UgGuide fetches, and from team names,
 * and gives each channel a reason. The tests check the order of the results and each reason. The
 * openInLive tests check the Intent that starts the player and the last-played values written to
 * the settings store.
 */
package com.bratetec.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.haxapps.xciptv7.HomeActivity;
import com.haxapps.xciptv7.util.Config;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.Servers;

/** Channels for an event, from the host databases and the stand-in provider, and playing one. */
@RunWith(RobolectricTestRunner.class)
public class UgChannelsTest {
    private Context ctx;
    private Servers servers;
    /**
     * Today in the default time zone as yyyyMMdd; at() joins it with a time of day to build the
     * text that epgTime parses.
     */
    private final String compactDay = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        servers = Host.prepare(ctx);
    }

    /** Epoch millis of today's HH:mm in UTC, as the sample's times are. */
    private long at(String hhmm) {
        // For example, "15:00" becomes compactDay + "150000 +0000"; the offset makes the time UTC
        // whatever zone the test runs in.
        return UgChannels.epgTime(compactDay + hhmm.replace(":", "") + "00 +0000");
    }

    private List<UgChannels.Ch> find(String sport, String home, String away, String start,
                                     String... broadcasters) {
        // 30 is the most channels find may return, the same cap the sports screen passes.
        return UgChannels.find(ctx, sport, home, away, at(start), Arrays.asList(broadcasters), 30);
    }

    private static UgChannels.Ch named(List<UgChannels.Ch> found, String name) {
        for (UgChannels.Ch ch : found) if (ch.name.equals(name)) return ch;
        return null;
    }

    /** The guide's reason: the programme's start (or On now) and its title. */
    private static void assertGuideReason(UgChannels.Ch ch, long start, String title) {
        // The expected start is formatted with the default locale and zone; "On now" is also
        // accepted because, depending on when the test runs, the programme may already be airing.
        String when = new SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(new Date(start));
        assertTrue(ch.reason, ch.reason.equals("TV guide \u2022 " + when + ": " + title)
                || ch.reason.equals("TV guide \u2022 On now: " + title));
    }

    @Test
    public void findsBroadcastersByWholeWords() {
        List<UgChannels.Ch> found = find("Soccer", "Arsenal", "Chelsea", "15:00",
                "Sky Sports Main Event HD", "FIT");
        // A broadcaster match ranks first. "FIT" must match only as a whole word, so the channel
        // "DE: sportFIT" must not be returned.
        assertEquals("UK: Sky Sports Main Event HD", found.get(0).name);
        assertEquals("Broadcaster: Sky Sports Main Event HD", found.get(0).reason);
        assertNull("fit is no word of sportFIT", named(found, "DE: sportFIT"));
    }

    @Test
    public void findsProgrammesInBothGuideTables() {
        List<UgChannels.Ch> found = find("Soccer", "Arsenal", "Chelsea", "15:00");
        // With no broadcasters given, the top result comes from the guide; its programme starts at
        // 14:30, before the 15:00 kickoff, and still matches.
        assertEquals("UK: Sky Sports Premier League", found.get(0).name);
        assertGuideReason(found.get(0), at("14:30"), "Premier League: Arsenal v Chelsea");

        found = find("Soccer", "Borussia Dortmund", "Bayern Munich", "19:30");
        assertEquals("DE: Sky Bundesliga 1", found.get(0).name);
        assertGuideReason(found.get(0), at("19:20"), "Bundesliga: Borussia Dortmund - Bayern Munich");
    }

    @Test
    public void findsProgrammesInTheProviderGuideWhenTheTablesHaveNone() {
        List<UgChannels.Ch> found = find("American Football", "Kansas City Chiefs", "Buffalo Bills", "18:00");
        // Exactly one result: the sample tables hold no American Football programme, so the NFL
        // Network channel can only come from the provider guide.
        assertEquals(1, found.size());
        assertEquals("US: NFL Network", found.get(0).name);
        assertGuideReason(found.get(0), at("18:00"), "NFL: Kansas City Chiefs at Buffalo Bills");
    }

    @Test
    public void providerGuideIsFetchedWhileAnotherSportsFetchIsStillWaiting() throws Exception {
        // Starting and ending with an empty cache makes UgGuide go to the network here and keeps
        // this test's entries out of other tests.
        clearGuideCache();
        V4.a_2 store = Z3.q0_2.p();
        // A provider that takes the soccer fetch's requests and never answers keeps it in flight.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            store.g("ORT_PROFILE_SERVER", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            // The soccer fetch gets 20000 as its third argument and blocks on the silent socket on
            // its own thread.
            Thread soccer = new Thread(() -> UgGuide.fetch(ctx, "Soccer", 20000));
            soccer.start();
            // accept() returns only once the soccer fetch has connected, so that fetch is surely
            // in flight when find runs below.
            try (Socket waiting = silent.accept()) {
                // The server setting is pointed back at the working servers, so the American
                // Football fetch can succeed while the soccer fetch still waits.
                store.g("ORT_PROFILE_SERVER", servers.url());
                List<UgChannels.Ch> found = find("American Football", "Kansas City Chiefs", "Buffalo Bills", "18:00");
                assertEquals(1, found.size());
                assertEquals("US: NFL Network", found.get(0).name);
            } finally {
                // The accepted socket is closed as the inner try ends, and the server socket is
                // closed here, so the soccer fetch stops waiting and join() returns.
                silent.close();
                soccer.join();
                clearGuideCache();
            }
        }
    }

    /** Empties UgGuide's cache, whose entries outlive a test, so this one starts and ends cold. */
    private static void clearGuideCache() throws Exception {
        // CACHE is a private static field, so it is reached by reflection; the map is locked while
        // clear() runs.
        Field cache = UgGuide.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        synchronized (cache.get(null)) { ((Map<?, ?>) cache.get(null)).clear(); }
    }

    @Test
    public void findsTeamsOnlyInEventCategoriesOrWithAKeyword() {
        List<UgChannels.Ch> found = find("Soccer", "Arsenal", "Chelsea", "15:00");
        // The team match has the lowest-ranked reason and is expected to come last; "Arsenal TV"
        // contains the team name but is not expected to match.
        UgChannels.Ch event = named(found, "EVENT 01: Arsenal v Chelsea");
        assertEquals("Team: arsenal", event.reason);
        assertEquals(event, found.get(found.size() - 1));
        assertNull(named(found, "Arsenal TV"));
    }

    @Test
    public void opensAChannelInTheLivePlayer() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The stream format is set after setup(), because the home resume rewrites "streamFormat";
        // the expected URL ends in ".m3u8" because of this value.
        ctx.getSharedPreferences(Config.BUNDLE_ID, 0).edit().putString("streamFormat", "m3u8").commit();
        // Null teams leave only the broadcaster match, so the first result is the channel under
        // test.
        UgChannels.Ch ch = find("Soccer", null, null, "15:00", "Sky Sports Premier League").get(0);
        int position = UgChannels.positionInCategory(ctx, ch);
        assertEquals(1, position);
        assertTrue(UgChannels.openInLive(home, ch, position));

        // The URL is built as server + "live/" + user + "/" + password + "/" + stream id + "." +
        // format, using the profile Host.prepare stored.
        String url = servers.url() + "live/demo/demo-pass/102.m3u8";
        V4.a_2 store = Z3.q0_2.p();
        assertEquals(url, store.c("ORT_LAST_STREAM_URL", ""));
        assertEquals("UK: Sky Sports Premier League", store.c("ORT_LAST_CHANNEL_NAME", ""));
        assertEquals("102", store.c("ORT_LAST_STREAM_ID", ""));
        assertEquals("1", store.c("ORT_LAST_CHANNEL_POS", ""));
        assertEquals("UK | Sports", store.c("ORT_LAST_CATEGORY_NAME", ""));
        Intent it = shadowOf(home).getNextStartedActivity();
        assertEquals("com.haxapps.xciptv7.PlayStreamEPGActivity", it.getComponent().getClassName());
        assertEquals(url, it.getStringExtra("streamurl"));
        assertEquals("102", it.getStringExtra("stream_id"));
        assertEquals("1", it.getStringExtra("position"));
    }

    @Test
    public void directSourceIsPlayedAsItIsAndNoServerPlaysNothing() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        UgChannels.Ch espn = find("Soccer", null, null, "15:00", "ESPN").get(0);
        // The ESPN channel's source is a full URL, so it goes to the player as stored, without
        // building a URL from the server and stream id.
        assertTrue(UgChannels.openInLive(home, espn, 1));
        assertEquals("http://streams.invalid/us-espn.m3u8",
                shadowOf(home).getNextStartedActivity().getStringExtra("streamurl"));

        // With an empty server setting, no URL can be built for the NFL Network channel, so
        // openInLive returns false and no activity is started.
        Z3.q0_2.p().g("ORT_PROFILE_SERVER", "");
        UgChannels.Ch nfl = find("Soccer", null, null, "15:00", "NFL Network").get(0);
        assertFalse(UgChannels.openInLive(home, nfl, 0));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}

/*
 * Runs the sports screen end to end under Robolectric. The home's Sports button starts
 * UgSportsActivity, and the test taps row 0 of its list three times: a sport, an event, then a
 * channel. After each tap, Start.rows runs the main looper until the rows differ from the previous
 * list, because the events and the channels are built on background executors and set on the UI
 * thread.
 */
package com.bratetec.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.haxapps.xciptv7.HomeActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.Start;

/** The sports screen as the home's menu opens it: sports, events, channels, play. */
@RunWith(RobolectricTestRunner.class)
public class UgSportsActivityTest {
    @Test
    public void sportsThenEventsThenChannelsThenPlay() throws Exception {
        Host.prepare(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0).performClick();
        UgSportsActivity screen = Robolectric.buildActivity(UgSportsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        List<String> sports = Start.rows(list, null);
        assertEquals(UgSportsApi.SPORTS.length, sports.size());
        // Each sport row is shown as its symbol, two spaces, then its name.
        assertEquals("\u26bd  Football", sports.get(0));

        list.performItemClick(null, 0, 0);
        List<String> events = Start.rows(list, sports);
        assertEquals(3, events.size());
        // The finished event shows "FT" and its score as "2 - 1"; the postponed one has no score.
        assertEquals("FT  Arsenal vs Chelsea  2 - 1", events.get(0));
        assertEquals("Postponed  Benfica vs Porto", events.get(2));
        // The test waits until GUIDE has run this empty task, so the guide fetch that showEvents
        // queued earlier on GUIDE has had its turn before the event is tapped.
        UgSportsApi.GUIDE.submit(() -> { }).get();

        list.performItemClick(null, 0, 0);
        List<String> channels = Start.rows(list, events);
        assertEquals("UK: Sky Sports Main Event HD  \u2014  Broadcaster: Sky Sports Main Event HD",
                channels.get(0));

        list.performItemClick(null, 0, 0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.haxapps.xciptv7.PlayStreamEPGActivity", play.getComponent().getClassName());
        // Row 0 is the Sky Sports Main Event HD channel; its stream id 101 and the "ts" format
        // make up the end of the URL.
        assertTrue(play.getStringExtra("streamurl").endsWith("/live/demo/demo-pass/101.ts"));
    }
}

/*
 * The sports screen, opened from the host's home menu: the sports of UgSportsApi.SPORTS, then a
 * tapped sport's events of the day, then a tapped event's channels, and a tapped channel opens in
 * the host's live player. One list shows each step; the network and database work runs on
 * UgSportsApi's executors and the rows are set on the UI thread.
 */
package com.bratetec.sports;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sports -> the day's events -> channels -> play. */
public class UgSportsActivity extends Activity implements AdapterView.OnItemClickListener {
    /** Channels asked of UgChannels.find for one event. */
    private static final int MAX_CHANNELS = 30;

    private ArrayAdapter<String> rows;
    /** What the list shows: 0 the sports, 1 a sport's events, 2 an event's channels. */
    private int level;
    private String sport;
    private final List<JSONObject> events = new ArrayList<>();
    private final List<UgChannels.Ch> channels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ListView list = new ListView(this);
        rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (String[] s : UgSportsApi.SPORTS) rows.add(s[2] + "  " + s[0]);
        list.setAdapter(rows);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (level == 0) {
            showEvents(UgSportsApi.SPORTS[position][1]);
        } else if (level == 1 && position < events.size()) {
            showChannels(events.get(position));
        } else if (level == 2 && position < channels.size()) {
            UgChannels.Ch ch = channels.get(position);
            if (!UgChannels.openInLive(this, ch, UgChannels.positionInCategory(this, ch))) {
                Toast.makeText(this, "This channel can't be played", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showEvents(final String name) {
        final String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        final boolean use24 = android.text.format.DateFormat.is24HourFormat(this);
        // the sport's guide is fetched meanwhile, so find has it warm
        UgSportsApi.GUIDE.execute(() -> UgGuide.fetch(this, name));
        UgSportsApi.POOL.execute(() -> {
            List<JSONObject> found = new ArrayList<>();
            List<String> lines = new ArrayList<>();
            try {
                JSONArray list = UgSportsApi.eventsDay(this, name, day, true);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject e = list.optJSONObject(i);
                    if (e == null) continue;
                    found.add(e);
                    lines.add(UgSportsApi.status(e, use24) + "  " + UgSportsApi.title(e)
                            + (UgSportsApi.hasScore(e) ? "  " + UgSportsApi.s(e, "intHomeScore")
                            + " - " + UgSportsApi.s(e, "intAwayScore") : ""));
                }
                if (found.isEmpty()) lines.add("No events today");
            } catch (Exception e) {
                lines.add("Events could not be loaded");
            }
            runOnUiThread(() -> {
                sport = name;
                events.clear();
                events.addAll(found);
                show(1, lines);
            });
        });
    }

    private void showChannels(final JSONObject event) {
        final String name = sport;
        UgSportsApi.ACT.execute(() -> {
            JSONArray tv = UgSportsApi.tv(this, UgSportsApi.s(event, "idEvent"));
            List<String> broadcasters = new ArrayList<>();
            for (int i = 0; i < tv.length(); i++) {
                String b = UgSportsApi.s(tv.optJSONObject(i), "strChannel");
                if (!b.isEmpty()) broadcasters.add(b);
            }
            List<UgChannels.Ch> found = UgChannels.find(this, name,
                    UgSportsApi.s(event, "strHomeTeam"), UgSportsApi.s(event, "strAwayTeam"),
                    UgSportsApi.startMillis(event), broadcasters, MAX_CHANNELS);
            List<String> lines = new ArrayList<>();
            for (UgChannels.Ch ch : found) lines.add(ch.name + "  \u2014  " + ch.reason);
            if (found.isEmpty()) lines.add("No channels found for this event");
            runOnUiThread(() -> {
                channels.clear();
                channels.addAll(found);
                show(2, lines);
            });
        });
    }

    private void show(int newLevel, List<String> lines) {
        level = newLevel;
        rows.clear();
        rows.addAll(lines);
    }
}

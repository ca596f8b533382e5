/*
 * Exercises the home-screen widgets through NextLaunchWidget's stored state. Each widget test
 * writes the current launch and site with setNext, sometimes followed by setLaunchLibraryList or a
 * refresh broadcast. It then places a widget with Launcher.place and inspects either the view the
 * shadow AppWidgetManager inflates or the rows LaunchListService's factory builds. The static site
 * helper builds the site JSON these tests feed in, and MainActivityTest uses it too. The last two
 * tests call flightStatus, nextFlightChangeSec, counterText and countdownColor directly with fixed
 * numbers to pin their boundaries.
 */
package com.pelrezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Application app = Launcher.app();
    private final long now = System.currentTimeMillis();

    /** Site data for launch `id`, listing the given {id, name, t0} launches as upcoming. */
    static JSONObject site(String id, Object... launches) throws Exception {
        JSONArray upcoming = new JSONArray();
        for (int i = 0; i < launches.length; i += 3)
            upcoming.put(new JSONObject().put("id", launches[i]).put("name", launches[i + 1])
                    .put("t0", Launcher.iso((Long) launches[i + 2])));
        return new JSONObject().put("id", id).put("upcoming", upcoming)
                .put("labels", new JSONObject().put("next", "Next").put("current", "Now flying"))
                .put("timeline", new JSONArray().put(new JSONObject().put("t", 0).put("title", "LIFTOFF"))
                        .put(new JSONObject().put("t", 150).put("title", "MECO")));
    }

    private View tap(View view) {
        // performClick returns true only when a click listener ran, so the assertion proves the
        // widget wired a tap to that view.
        assertTrue(view.performClick());
        return view;
    }

    @Test
    public void nextLaunchWidgetShowsTheFlightAndOpensTheApp() throws Exception {
        // 200 s after liftoff is past MECO at 150 s, so the status is expected to read MECO, and
        // both the T+ and the live views to show.
        long t0 = now - 200_000;
        NextLaunchWidget.setNext(app, "f1", "Demo Orbit", t0, "", site("f1", "f1", "Demo Orbit", t0), false);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(Launcher.place(NextLaunchWidget.class, 1));

        assertEquals("Now flying: Demo Orbit. MECO", widget.findViewById(R.id.widget_text).getContentDescription());
        assertNotNull(((android.widget.ImageView) widget.findViewById(R.id.widget_text)).getDrawable());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_tplus).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_live).getVisibility());

        tap(widget.findViewById(R.id.widget_live));
        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("f1", live.getStringExtra("watch_live"));
        tap(widget.findViewById(android.R.id.background));
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("from_widget", false));
    }

    @Test
    public void smallWidgetCountsDownToTheStoredLaunch() throws Exception {
        // Two days ahead and with no site data, the description takes the built-in "Next launch"
        // prefix and the T+ view stays gone.
        NextLaunchWidget.setNext(app, "s1", "Relay Sat", now + 2 * 86_400_000L, "", null, false);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(Launcher.place(SmallLaunchWidget.class, 2));

        assertEquals("Next launch: Relay Sat", widget.findViewById(R.id.widget_text).getContentDescription());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_tplus).getVisibility());
        tap(widget.findViewById(android.R.id.background));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listWidgetHasOneRowPerUpcomingLaunchInT0Order() throws Exception {
        // The site lists c, then gone (a minute past), then b. The two expected rows are b then c,
        // so the past entry is expected to be dropped and the rows sorted by t0 rather than kept
        // in list order.
        NextLaunchWidget.setNext(app, "b", "B", now + 7_200_000, "", site("b", "c", "C", now + 9_000_000,
                "gone", "Gone", now - 60_000, "b", "B", now + 7_200_000), false);
        // Launcher.place returns the widget id, and the factory is asked for rows through the
        // EXTRA_APPWIDGET_ID extra.
        int id = Launcher.place(LaunchListWidget.class, 3);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(LaunchListService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        rows.onDataSetChanged();

        assertEquals(2, rows.getCount());
        RemoteViews row = rows.getViewAt(0);
        // As the launcher's adapter applies a collection item.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View first = row.apply(app, null);
        assertTrue(first.getContentDescription().toString().startsWith("B, "));
        // The row's tap is read from the fill-in response tag the collection child carries; its
        // launch options must hold open_launch "b".
        RemoteViews.RemoteResponse tap = (RemoteViews.RemoteResponse) first.getTag(com.android.internal.R.id.fillInIntent);
        assertEquals("b", tap.getLaunchOptions(first).first.getStringExtra("open_launch"));
        assertTrue(rows.getViewAt(1).apply(app, null).getContentDescription().toString().startsWith("C, "));
    }

    @Test
    public void refreshAfterTheFlightAdvancesToTheNextSiteLaunch() throws Exception {
        // t0 is two hours back, so the stored launch is well past its flight by the time the
        // refresh arrives.
        long t0 = now - 2 * 3_600_000L;
        NextLaunchWidget.setNext(app, "done", "Done", t0, "", site("done", "done", "Done", t0,
                "later", "Later", now + 86_400_000L, "next", "Next up", now + 3_600_000L), false);
        Launcher.place(NextLaunchWidget.class, 1);

        // Delivered as a broadcast to the widget provider while widget 1 is placed, as the system
        // would deliver an update.
        Launcher.deliver(new Intent(app, NextLaunchWidget.class).setAction(NextLaunchWidget.ACTION_REFRESH));
        // The first later entry in the site's list order, not the earliest one.
        assertEquals("later", NextLaunchWidget.currentId(app));
    }

    @Test
    public void setNextKeepsARunningFlightAndTakesTheSiteNameAndImage() throws Exception {
        // Ten minutes after t0 the launch is still flying, so setting another launch next is
        // expected to leave cur as the current one.
        NextLaunchWidget.setNext(app, "cur", "Current", now - 600_000, "", null, false);
        NextLaunchWidget.setNext(app, "other", "Other", now + 3_600_000, "", null, false);
        assertEquals("cur", NextLaunchWidget.currentId(app));

        JSONObject site = site("n1", "n1", "Site Name", now + 86_400_000L);
        site.getJSONArray("upcoming").getJSONObject(0).put("image", "https://launch-feed.example/images/site.png");
        // The same launch may always change; moved to tomorrow, its flight no longer holds others off.
        NextLaunchWidget.setNext(app, "cur", "Current", now + 86_400_000L, "", site, false);
        // n1 comes with the feed's name and image, yet the stored name and image are expected to
        // be taken from the site's upcoming entry for n1.
        NextLaunchWidget.setNext(app, "n1", "Kestrel 9 Block 5 | Feed", now + 3_600_000, "https://launch-feed.example/images/feed.png", null, false);
        assertEquals("Site Name", NextLaunchWidget.prefs(app).getString("name", ""));
        assertEquals("https://launch-feed.example/images/site.png", NextLaunchWidget.prefs(app).getString("image", ""));

        // n2 is in no site list, so the feed name is kept, but "Block 5" is expected to be dropped
        // from it.
        NextLaunchWidget.setNext(app, "n2", "Kestrel 9 Block 5 | Feed", now + 7_200_000, "", null, false);
        assertEquals("Kestrel 9 | Feed", NextLaunchWidget.prefs(app).getString("name", ""));

        // The site handed in with the call names its launch, though the stored site doesn't list it.
        NextLaunchWidget.setNext(app, "n3", "Kestrel 9 Block 5 | Feed", now + 7_200_000, "",
                site("n3", "n3", "Site N3", now + 7_200_000), false);
        assertEquals("Site N3", NextLaunchWidget.prefs(app).getString("name", ""));
    }

    @Test
    public void aNewerFeedCorrectsT0OnlyForLaunchesTheSiteLists() throws Exception {
        // The site lists a at +1 h and b at +2 h; the feed below moves a to +3 h and adds c at +30
        // min.
        NextLaunchWidget.setNext(app, "a", "A", now + 3_600_000, "", site("a", "a", "A", now + 3_600_000,
                "b", "B", now + 7_200_000), false);
        JSONArray feed = new JSONArray()
                .put(new JSONObject().put("id", "a").put("t0", now + 10_800_000))
                .put(new JSONObject().put("id", "c").put("t0", now + 1_800_000));
        // A feed stamped one millisecond older than the site data (siteAt) is expected to change
        // nothing, so a still comes first.
        NextLaunchWidget.setLaunchLibraryList(app, feed, NextLaunchWidget.siteAt(app) - 1);
        assertEquals("a", NextLaunchWidget.upcoming(app).get(0).getString("id"));

        // A feed one millisecond newer moves a to +3 h, behind b. c is not added because the site
        // doesn't list it, which leaves two entries.
        NextLaunchWidget.setLaunchLibraryList(app, feed, NextLaunchWidget.siteAt(app) + 1);
        List<JSONObject> upcoming = NextLaunchWidget.upcoming(app);
        assertEquals(2, upcoming.size());
        assertEquals("b", upcoming.get(0).getString("id"));
        assertEquals(now + 10_800_000, upcoming.get(1).getLong("t0"));
    }

    @Test
    public void flightStatusFollowsTheTimelineUntilItsTailLapses() throws Exception {
        // A tail of 60 s holds the last timeline title, MECO at 150 s, through 210 s; from 211 s
        // on, the inProgress label replaces it.
        JSONObject site = site("f").put("tail", 60).put("labels", new JSONObject().put("inProgress", "ON ITS WAY"));
        JSONObject labels = site.getJSONObject("labels");
        assertEquals("LIFTOFF", NextLaunchWidget.flightStatus(site, "f", labels, 100)[0]);
        assertEquals("MECO", NextLaunchWidget.flightStatus(site, "f", labels, 210)[0]);
        assertEquals("ON ITS WAY", NextLaunchWidget.flightStatus(site, "f", labels, 211)[0]);
        // Another launch's timeline doesn't apply: the built-in label until LIFTOFF_SEC.
        assertEquals("LIFTOFF", NextLaunchWidget.flightStatus(site, "other", labels, 170)[0]);

        // The expected next change times, in seconds, are 150 (MECO) from 100 and 211 (the tail's
        // end) from 200. From 4000 the answer is 4500, the last argument of 4 500 000 ms expressed
        // in seconds. The values 180 and 3600 are further steps the method adds between these.
        assertEquals(150, NextLaunchWidget.nextFlightChangeSec(site, "f", 100, 4_500_000));
        assertEquals(180, NextLaunchWidget.nextFlightChangeSec(site, "f", 160, 4_500_000));
        assertEquals(211, NextLaunchWidget.nextFlightChangeSec(site, "f", 200, 4_500_000));
        assertEquals(3600, NextLaunchWidget.nextFlightChangeSec(site, "f", 300, 4_500_000));
        assertEquals(4500, NextLaunchWidget.nextFlightChangeSec(site, "f", 4000, 4_500_000));
    }

    @Test
    public void counterTextAndColourAtTheirBoundaries() {
        NextLaunchWidget.Style night = new NextLaunchWidget.Style("night");
        // 1 236 180 000 ms is 14 d (1 209 600 000) + 7 h (25 200 000) + 23 m (1 380 000). 59 999
        // ms, just under a minute, shows as 0d 0h 0m.
        assertEquals("14d 7h 23m", NextLaunchWidget.counterText(1_236_180_000L, 10, 0).toString());
        assertEquals("0d 0h 0m", NextLaunchWidget.counterText(59_999, 10, 0).toString());
        // With the third argument true, even 60 000 ms gets the colour that exactly one hour gets.
        // Just under an hour gets another colour, while a full day or a negative time falls back
        // to the style's digits colour.
        assertEquals(0xFFF59E0B, NextLaunchWidget.countdownColor(night, 60_000, true));
        assertEquals(0xFFEF4444, NextLaunchWidget.countdownColor(night, 3_599_999, false));
        assertEquals(0xFFF59E0B, NextLaunchWidget.countdownColor(night, 3_600_000, false));
        assertEquals(night.digits, NextLaunchWidget.countdownColor(night, 86_400_000L, false));
        assertEquals(night.digits, NextLaunchWidget.countdownColor(night, -1, false));
    }
}

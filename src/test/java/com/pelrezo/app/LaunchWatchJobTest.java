/*
 * Checks LaunchWatchJob from two sides. A full job run, fed by the local server, must both pick
 * the next launch for the widgets and post a watch notice. refreshNextLaunch, called directly with
 * hand-built feeds, must ignore stale or older data and keep a still-upcoming pick. launch() and
 * feed() build the feed's entry and envelope shapes and are shared with LaunchWatchTest.
 */
package com.pelrezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchWatchJobTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = Launcher.app();
    private final long now = System.currentTimeMillis();

    static JSONObject launch(String id, long net, String status) throws Exception {
        return new JSONObject().put("id", id).put("name", "Launch " + id).put("net", Launcher.iso(net))
                .put("status", new JSONObject().put("abbrev", status)).put("image", "");
    }

    @Test
    public void theJobFeedsTheWidgetsAndTheWatchFromOneFetch() throws Exception {
        // The file stays empty until the widget is placed and A is watched, so the three launches
        // reach the app at the job run.
        Path launches = folder.newFile("launches.json").toPath();
        Files.writeString(launches, "[]");
        HttpServer stub = Launcher.serve(launches);
        try {
            Launcher.place(NextLaunchWidget.class, 1);
            // Watched at 110 minutes out but listed at 120, A has moved 10 minutes; the notice
            // must use the watched name, not the feed's "Launch A".
            LaunchWatch.watch(app, "A", new JSONObject().put("net", Launcher.iso(now + 6_600_000)).put("name", "Watched A"));
            Files.writeString(launches, new JSONArray().put(launch("old", now - 7_200_000, "Success"))
                    .put(launch("A", now + 7_200_000, "Go")).put(launch("B", now + 3_600_000, "Go")).toString());

            Launcher.runJob();
            // B, an hour away, is expected; the entry two hours past is not a candidate.
            assertEquals("B", NextLaunchWidget.currentId(app));
            Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("New time for Watched A"));
        } finally {
            stub.stop(0);
        }
    }

    static JSONObject feed(long fetchedAt, JSONObject... launches) throws Exception {
        return new JSONObject().put("_fetchedAt", fetchedAt).put("results", new JSONArray(java.util.Arrays.asList(launches)));
    }

    @Test
    public void refreshUsesOnlyFreshDataAndKeepsAPinnedLaunch() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Binding the id directly, without place(), sends no enable or update broadcast before the
        // refresh calls.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(1, new ComponentName(app, SmallLaunchWidget.class));

        // Fetched 25 minutes ago, this feed is not used, so no launch is picked.
        LaunchWatchJob.refreshNextLaunch(app, feed(now - 25 * 60_000, launch("X", now + 3_600_000, "Go")));
        assertEquals("", NextLaunchWidget.currentId(app));

        // The first future entry in list order, not the earliest.
        LaunchWatchJob.refreshNextLaunch(app, feed(now, launch("past", now - 60_000, "Go"),
                launch("Y", now + 10_800_000, "Go"), launch("Z", now + 3_600_000, "Go")));
        assertEquals("Y", NextLaunchWidget.currentId(app));

        // Y is still upcoming but missing from this fetch: it stays, while the list snapshot follows the fetch.
        LaunchWatchJob.refreshNextLaunch(app, feed(now, launch("Q", now + 1_800_000, "Go")));
        assertEquals("Y", NextLaunchWidget.currentId(app));
        // The ll preference holds the list snapshot, which now names Q.
        assertTrue(NextLaunchWidget.prefs(app).getString("ll", "").contains("\"Q\""));

        // Data fetched before the site data was stored isn't used.
        NextLaunchWidget.setNext(app, "Y", "Y", now + 10_800_000, "", new JSONObject(), false);
        // One millisecond older than the stored site data, this feed is ignored even though it
        // marks Y as past and offers W.
        LaunchWatchJob.refreshNextLaunch(app, feed(NextLaunchWidget.siteAt(app) - 1, launch("Y", now - 60_000, "Go"),
                launch("W", now + 600_000, "Go")));
        assertEquals("Y", NextLaunchWidget.currentId(app));
    }
}

/*
 * Checks LaunchWatch.checkAll against feeds built with LaunchWatchJobTest's helpers. It reads the
 * results through the posted notification texts, the reminder alarms and the watched rows in the
 * launch_watch preferences. The cases are a moved launch shifting its reminder, which status
 * changes notify, dropping finished launches, skipping a stale feed and looking up launches absent
 * from the feed. A last case covers which ISO forms parseIso accepts.
 */
package com.pelrezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchWatchTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = Launcher.app();
    private final long now = System.currentTimeMillis();

    /**
     * A null status leaves the key out, as for a launch whose status was never known.
     */
    private void watch(String id, long net, String status) throws Exception {
        JSONObject row = new JSONObject().put("net", Launcher.iso(net)).put("name", id);
        LaunchWatch.watch(app, id, status == null ? row : row.put("status", status));
    }

    private List<String> notices() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return texts;
    }

    private JSONObject watched() throws Exception {
        return new JSONObject(app.getSharedPreferences("launch_watch", Context.MODE_PRIVATE).getString("watched", "{}"));
    }

    @Test
    public void aMovedLaunchPostsItsNoticeAndShiftsItsReminder() throws Exception {
        // Rounded down to whole seconds, so the ISO strings compared below carry no fraction.
        long net = (now + 86_400_000L) / 1000 * 1000;
        watch("m", net, "Go");
        ReminderStore.add(app, "m", net - 3_600_000, "Soon", "In an hour");

        LaunchWatch.checkAll(app, LaunchWatchJobTest.feed(now, LaunchWatchJobTest.launch("m", net + 600_000, "Go")));
        assertTrue(notices().get(0).startsWith("New time for m: "));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The reminder an hour before the launch moves with it by 10 minutes, so it stays an hour
        // before the new time.
        assertEquals(net - 3_600_000 + 600_000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertEquals(Launcher.iso(net + 600_000), watched().getJSONObject("m").getString("net"));
    }

    @Test
    public void statusChangesNotifyOnlyFromAKnownStatus() throws Exception {
        long net = now + 86_400_000L;
        watch("small", net, "Go");
        watch("hold", net, "Go");
        watch("tbd", net, "Go");
        watch("first", net, null);
        // small moves only 4 minutes, hold and tbd change status, and first gains a status it
        // never had.
        LaunchWatch.checkAll(app, LaunchWatchJobTest.feed(now, LaunchWatchJobTest.launch("small", net + 240_000, "Go"),
                LaunchWatchJobTest.launch("hold", net, "Hold"), LaunchWatchJobTest.launch("tbd", net, "TBD"),
                LaunchWatchJobTest.launch("first", net, "Hold")));

        List<String> notices = notices();
        // Only the hold and tbd changes notify; the 4-minute move and first's new status stay
        // silent.
        assertEquals(2, notices.size());
        assertTrue(notices.contains("hold is on hold"));
        assertTrue(notices.contains("tbd: the new date isn't set yet"));
        // first's new status is still stored, so a later change from Hold can notify.
        assertEquals("Hold", watched().getJSONObject("first").getString("status"));
    }

    @Test
    public void finishedLaunchesDropQuietlyAndAStaleFeedIsSkipped() throws Exception {
        watch("flown", now + 3_600_000, "Go");
        watch("long-ago", now - 5 * 3_600_000L, "Go");
        watch("kept", now + 3_600_000, "Go");
        // The feed is 25 minutes old, so nothing is dropped even though kept now shows Hold.
        LaunchWatch.checkAll(app, LaunchWatchJobTest.feed(now - 25 * 60_000, LaunchWatchJobTest.launch("kept", now + 7_200_000, "Hold")));
        assertEquals(3, watched().length());

        // flown has flown, long-ago's time is four hours past, and kept is unchanged, so the first
        // two are dropped and nothing is posted.
        LaunchWatch.checkAll(app, LaunchWatchJobTest.feed(now, LaunchWatchJobTest.launch("flown", now + 3_600_000, "Success"),
                LaunchWatchJobTest.launch("long-ago", now - 4 * 3_600_000L, "Go"),
                LaunchWatchJobTest.launch("kept", now + 3_600_000, "Go")));
        assertEquals("[\"kept\"]", watched().names().toString());
        assertTrue(notices().isEmpty());
    }

    @Test
    public void aLaunchMissingFromTheFeedIsLookedUpAndAFailedLookupLeavesIt() throws Exception {
        Path launches = folder.newFile("launches.json").toPath();
        Files.writeString(launches, new JSONArray().put(LaunchWatchJobTest.launch("held", now + 3_600_000, "Hold")).toString());
        HttpServer stub = Launcher.serve(launches);
        try {
            watch("held", now + 3_600_000, "Go");
            watch("unknown", now + 3_600_000, "Go");
            // The empty feed sends both ids to a lookup; the server's file holds only held, so
            // unknown's lookup fails.
            LaunchWatch.checkAll(app, LaunchWatchJobTest.feed(now));
        } finally {
            stub.stop(0);
        }
        assertEquals(List.of("held is on hold"), notices());
        // A failed lookup leaves the watched row exactly as it was.
        assertEquals(Launcher.iso(now + 3_600_000), watched().getJSONObject("unknown").getString("net"));
        assertEquals("Go", watched().getJSONObject("unknown").getString("status"));
    }

    @Test
    public void parseIsoTakesZTimesWithOrWithoutFractions() {
        assertEquals(1_804_689_000_000L, LaunchWatch.parseIso("2027-03-10T14:30:00Z"));
        assertEquals(1_804_689_000_000L, LaunchWatch.parseIso("2027-03-10T14:30:00.250Z"));
        // Offset forms and empty input give 0, which Bridge.remind treats as no time.
        assertEquals(0, LaunchWatch.parseIso("2027-03-10T14:30:00+00:00"));
        assertEquals(0, LaunchWatch.parseIso(""));
    }
}

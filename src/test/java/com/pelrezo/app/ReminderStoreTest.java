/*
 * Checks ReminderStore against Robolectric's shadow alarm and notification managers. Adding a
 * reminder schedules an alarm at its exact time. Firing that alarm's PendingIntent posts a
 * notification that opens the launch. Shifting moves only the still-pending reminders of one
 * launch id by a number of milliseconds.
 */
package com.pelrezo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderStoreTest {
    private final Application app = Launcher.app();
    private final long now = System.currentTimeMillis();

    /**
     * Maps each scheduled alarm's title extra, read from the saved intent of its PendingIntent, to
     * its trigger time. Titles must differ within a test, since a repeated title would overwrite
     * the earlier entry.
     */
    private Map<String, Long> alarms() {
        Map<String, Long> at = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            at.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("title"), alarm.triggerAtTime);
        return at;
    }

    @Test
    public void aReminderAlarmPostsItsNotification() throws Exception {
        ReminderStore.add(app, "r1", now + 3_600_000, "Demo Orbit", "Lifts off in one hour");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(now + 3_600_000, alarm.triggerAtTime);

        // Only what the fired operation posts is checked: the first notification must carry the
        // title, the text and an open_launch extra of r1 on its content intent.
        Launcher.fire(alarm.operation);
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Demo Orbit", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lifts off in one hour", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("r1", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("open_launch"));
    }

    @Test
    public void shiftMovesOnlyThatLaunchsComingReminders() {
        ReminderStore.add(app, "a", now + 3_600_000, "a1", "");
        ReminderStore.add(app, "a", now + 7_200_000, "a2", "");
        // Its time is already a minute past when it is added, so it is the case shift must leave
        // alone.
        ReminderStore.add(app, "a", now - 60_000, "a-fired", "");
        ReminderStore.add(app, "b", now + 3_600_000, "b1", "");

        // A shift of 600 000 ms (ten minutes) takes a1 from +3 600 000 to +4 200 000 and a2 from
        // +7 200 000 to +7 800 000; b1 belongs to launch b and keeps +3 600 000.
        ReminderStore.shift(app, "a", 600_000);
        Map<String, Long> at = alarms();
        assertEquals(now + 4_200_000, (long) at.get("a1"));
        assertEquals(now + 7_800_000, (long) at.get("a2"));
        assertEquals(now + 3_600_000, (long) at.get("b1"));
        // Already due, so it has fired: it isn't moved to fire again.
        assertEquals(now - 60_000, (long) at.get("a-fired"));
    }
}

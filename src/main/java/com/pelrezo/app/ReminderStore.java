package com.pelrezo.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own timed reminders, kept per launch id in this device's SharedPreferences. Each is
 * an alarm to ReminderReceiver; when a watched launch moves, LaunchWatch shifts them with it.
 */
final class ReminderStore {
    private static final String PREFS = "reminders";
    private static final String KEY = "reminders"; // {launchId: [{at, title, text}]}

    private ReminderStore() {}

    /** Adds a reminder for a launch at `at` (epoch ms) and sets its alarm. */
    static synchronized void add(Context context, String launchId, long at, String title,
                                 String text) {
        JSONObject all = load(context);
        JSONArray list = all.optJSONArray(launchId);
        if (list == null) list = new JSONArray();
        JSONObject reminder;
        try {
            reminder = new JSONObject().put("at", at).put("title", title).put("text", text);
            list.put(reminder);
            all.put(launchId, list);
        } catch (JSONException e) {
            return;
        }
        save(context, all);
        schedule(context, launchId, list.length() - 1, reminder);
    }

    /** Moves every reminder of that launch by deltaMs and sets its alarm again at the new time. */
    static synchronized void shift(Context context, String launchId, long deltaMs) {
        JSONObject all = load(context);
        JSONArray list = all.optJSONArray(launchId);
        if (list == null) return;
        long now = System.currentTimeMillis();
        for (int i = 0; i < list.length(); i++) {
            JSONObject reminder = list.optJSONObject(i);
            // A reminder already due has fired: moving it would post it a second time.
            if (reminder == null || reminder.optLong("at") <= now) continue;
            try {
                reminder.put("at", reminder.optLong("at") + deltaMs);
            } catch (JSONException ignored) {
            }
            schedule(context, launchId, i, reminder);
        }
        save(context, all);
    }

    /** The reminder's alarm; exact when allowed. Setting it again replaces the earlier one. */
    private static void schedule(Context context, String launchId, int index, JSONObject reminder) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        int code = (launchId + "#" + index).hashCode();
        PendingIntent pi = PendingIntent.getBroadcast(context, code,
                new Intent(context, ReminderReceiver.class)
                        .putExtra("launch", launchId)
                        .putExtra("title", reminder.optString("title"))
                        .putExtra("text", reminder.optString("text"))
                        .putExtra("notification", code & 0x7fffffff),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long at = reminder.optLong("at");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            try {
                am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
                return;
            } catch (SecurityException ignored) {
            }
        }
        am.set(AlarmManager.RTC_WAKEUP, at, pi);
    }

    private static JSONObject load(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void save(Context context, JSONObject all) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, all.toString()).apply();
    }
}

/*
 * Runs the whole app once under Robolectric and reports what it produced. run() routes the app's
 * hosts to the local port before anything else, so each later https fetch to them reaches that
 * server. It then starts MainActivity, optionally replays the page's bridge calls, places the
 * three widgets and runs the job. Last it renders the widgets to PNG and prints the notices and
 * reminder alarms. State passes between these steps only through the app's SharedPreferences and
 * the shadowed system services.
 */
package com.pelrezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts the app in Robolectric, its host here, doing the launcher's and the scheduler's part. Not a
 * test: the suite doesn't pick it up. With the stand-in running (see README):
 *   mvn -q test -Dtest=AppRun -Dstub.port=8089 -Dsite=stubs/site.json
 * writes the placed widgets as PNG files to target/run/ and prints the notifications posted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        Launcher.route(Integer.getInteger("stub.port", 8089));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // setContentView made the WebView the content frame's only child. Its shadow records the
        // URL urlFor chose, which for this extra-less launcher intent is SITE_URL.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity shows " + shadowOf(web).getLastLoadedUrl());
        String site = System.getProperty("site");
        // The object registered under the name Android is the Bridge; without -Dsite no page data
        // is handed over.
        if (site != null) page((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android"),
                new JSONObject(Files.readString(Path.of(site))));

        int next = Launcher.place(NextLaunchWidget.class, 1);
        int small = Launcher.place(SmallLaunchWidget.class, 2);
        int list = Launcher.place(LaunchListWidget.class, 3);
        // runJob takes index 0 of the pending jobs, so it throws if no job has been scheduled by
        // now; it then waits up to 30 seconds for the job to finish.
        Launcher.runJob();
        // names() is null for an empty object, so with nothing watched this prints null.
        System.out.println("LaunchWatchJob finished; next launch: " + NextLaunchWidget.prefs(Launcher.app()).getString("name", "")
                + "; watching: " + new JSONObject(Launcher.app().getSharedPreferences("launch_watch", 0).getString("watched", "{}")).names());

        File dir = new File("target/run");
        dir.mkdirs();
        save(Launcher.draw(next, 250, 110), new File(dir, "widget_next_launch.png"));
        save(Launcher.draw(small, 120, 120), new File(dir, "widget_small.png"));
        // The list as the launcher shows it: the widget, with the factory's rows under its header.
        Intent adapter = new Intent(Launcher.app(), LaunchListService.class);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(LaunchListService.class)
                .onGetViewFactory(adapter);
        rows.onCreate();
        rows.onDataSetChanged();
        // Height in dp is the header plus one row per factory row, or room for one row when there
        // are none; three rows give HEADER_DP + 3 * ROW_DP.
        Bitmap panel = Launcher.draw(list, 250, LaunchListWidget.HEADER_DP + LaunchListWidget.ROW_DP * Math.max(1, rows.getCount()));
        Canvas canvas = new Canvas(panel);
        float density = Launcher.app().getResources().getDisplayMetrics().density;
        for (int i = 0; i < rows.getCount(); i++) {
            RemoteViews row = rows.getViewAt(i);
            // draw() sizes in dp but the canvas counts pixels, hence the density factor; row i
            // lands below the header and the i rows before it.
            canvas.drawBitmap(Launcher.draw(row.apply(Launcher.app(), null), 250, LaunchListWidget.ROW_DP), 0,
                    (LaunchListWidget.HEADER_DP + LaunchListWidget.ROW_DP * i) * density, null);
        }
        save(panel, new File(dir, "widget_list.png"));

        for (Notification n : shadowOf(Launcher.app().getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        ShadowAlarmManager alarms = shadowOf(Launcher.app().getSystemService(AlarmManager.class));
        // ReminderStore's alarm intents carry a launch extra, which is how they are told apart
        // from other alarms here.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().hasExtra("launch"))
                System.out.println("reminder alarm at " + new java.util.Date(alarm.triggerAtTime).toInstant());
    }

    /** Does the page's part, on a thread of its own as the WebView's bridge does. */
    private static void page(MainActivity.Bridge bridge, JSONObject page) throws Exception {
        // In the app the Bridge runs off the main thread, so the calls run on a separate thread in
        // the order next, watch, reminders. join waits for them, and idle then runs what they
        // posted to the main looper.
        Thread thread = new Thread(() -> {
            JSONObject next = page.optJSONObject("next");
            if (next != null) bridge.setNext(next.optString("id"), next.optString("name"), next.optString("t0"),
                    next.optString("image"), page.optJSONObject("site").toString(), false);
            JSONObject watch = page.optJSONObject("watch");
            // With no watch object the iterator is null, which ends the loop at once.
            for (Iterator<String> ids = watch == null ? null : watch.keys(); ids != null && ids.hasNext(); ) {
                String id = ids.next();
                bridge.watch(id, watch.optJSONObject(id).toString());
            }
            JSONArray reminders = page.optJSONArray("reminders");
            for (int i = 0; reminders != null && i < reminders.length(); i++) {
                JSONObject r = reminders.optJSONObject(i);
                // remind() drops an entry whose launch is empty or whose at doesn't parse to a
                // positive time.
                bridge.remind(r.optString("launch"), r.optString("at"), r.optString("title"), r.optString("text"));
            }
        });
        thread.start();
        thread.join();
        Launcher.idle();
        System.out.println("site data handed to the app through its JavaScript interface");
    }

    private static void save(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}

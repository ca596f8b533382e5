package com.pelrezo.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Persisted periodic job (every 30 minutes, needs any network) that fetches the upcoming launch list and feeds it
 * to the Next Launch widget refresh and to the launch reminder check.
 */
public class LaunchWatchJob extends JobService {
    private static final int JOB_ID = 4417;
    private static final long PERIOD_MS = 30L * 60L * 1000L;

    /** No-op if already scheduled. */
    static void schedule(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js == null) return;
        // Leaves an existing job alone, because calling schedule with the same id would replace it
        // and restart its period.
        if (js.getPendingJob(JOB_ID) != null) return;
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, LaunchWatchJob.class))
            .setPeriodic(PERIOD_MS)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .build();
        // If scheduling throws, no job exists until schedule is called again.
        try { js.schedule(job); } catch (Exception ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        final Context ctx = getApplicationContext();
        // Do the network work off the main thread (JobService runs on it).
        new Thread(() -> {
            // One fetch feeds both the widget refresh and the reminder check; nothing is fetched when there are
            // no widgets and no reminders. A failure in either consumer doesn't stop the other one.
            boolean wantWidget = NextLaunchWidget.hasWidgets(ctx);
            boolean wantReminders = !LaunchWatch.isEmpty(ctx);
            // launches may be null here, and both consumers receive it as is.
            org.json.JSONObject launches = (wantWidget || wantReminders)
                ? LaunchWatch.fetchJson(LaunchWatch.SHARED_UPCOMING_URL)
                : null;
            if (wantWidget) {
                try { refreshNextLaunch(ctx, launches); } catch (Exception ignored) {}
            }
            if (wantReminders) {
                try { LaunchWatch.checkAll(ctx, launches); } catch (Exception ignored) {}
            }
            // Always reached, since both consumers swallow their exceptions. Passing false asks
            // for no retry, so the next attempt is simply the next periodic run.
            jobFinished(params, false);
        }).start();
        return true; // still running off-thread
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; } // reschedule if the OS kills us mid-fetch

    /** Fetches the launch list and refreshes the Next Launch widget, if any widget is placed. */
    static void refreshNextLaunch(Context ctx) {
        if (!NextLaunchWidget.hasWidgets(ctx)) return;
        refreshNextLaunch(ctx, LaunchWatch.fetchJson(LaunchWatch.SHARED_UPCOMING_URL));
    }

    // Stores the fetched upcoming list for the widgets and points the Next Launch widget at the first launch
    // that is still in the future; otherwise it just re-renders what it already has.
    static void refreshNextLaunch(Context ctx, org.json.JSONObject data) {
        if (!NextLaunchWidget.hasWidgets(ctx)) return;
        org.json.JSONArray list = data != null ? data.optJSONArray("results") : null;
        if (list == null) { NextLaunchWidget.render(ctx); return; }
        long now = System.currentTimeMillis();
        // A response without _fetchedAt counts as fetched just now, so it always passes the age
        // check.
        long fetchedAt = data.optLong("_fetchedAt", now);
        // A fetch older than 20 minutes, or older than the widget's stored site timestamp, is not used.
        if (now - fetchedAt > LaunchWatch.STALE_MS || fetchedAt < NextLaunchWidget.siteAt(ctx)) {
            // For example, a fetch from 25 minutes ago is 1,500,000 ms old, which exceeds the
            // 1,200,000 ms limit and is skipped.
            NextLaunchWidget.render(ctx);
            return;
        }
        // Snapshot this fetch's upcoming list (id, name, image, T-0 in millis) for the list widget.
        org.json.JSONArray candidates = new org.json.JSONArray();
        for (int i = 0; i < list.length(); i++) {
            org.json.JSONObject l = list.optJSONObject(i);
            if (l == null) continue;
            try {
                // An entry that fails to serialize is dropped, and the rest are kept.
                candidates.put(new org.json.JSONObject()
                    .put("id", l.optString("id", ""))
                    .put("name", l.optString("name", ""))
                    .put("image", l.optString("image", ""))
                    .put("t0", LaunchWatch.parseIso(l.optString("net", ""))));
            } catch (org.json.JSONException ignored) {}
        }
        // Stored before the pin decision, so the list widget updates even when the Next Launch
        // widget keeps its pinned launch.
        NextLaunchWidget.setLaunchLibraryList(ctx, candidates, fetchedAt);
        NextLaunchWidget.listImage(ctx);
        String pinnedId = NextLaunchWidget.currentId(ctx);
        long pinnedT0 = NextLaunchWidget.currentT0(ctx);
        // A current launch that is still upcoming but not listed as upcoming in this fetch is kept as it is.
        if (!pinnedId.isEmpty() && pinnedT0 > now) {
            boolean found = false;
            for (int i = 0; i < list.length(); i++) {
                org.json.JSONObject l = list.optJSONObject(i);
                if (l == null) continue;
                if (pinnedId.equals(l.optString("id")) && LaunchWatch.parseIso(l.optString("net", "")) > now) { found = true; break; }
            }
            // The pinned launch stays in place, and the widget only re-renders.
            if (!found) { NextLaunchWidget.render(ctx); return; }
        }
        // Picks the first future entry in list order, not the smallest t0.
        for (int i = 0; i < list.length(); i++) {
            org.json.JSONObject l = list.optJSONObject(i);
            if (l == null) continue;
            long t0 = LaunchWatch.parseIso(l.optString("net", ""));
            if (t0 <= now) continue;
            NextLaunchWidget.setNext(ctx, l.optString("id", ""), l.optString("name", ""), t0, l.optString("image", ""), null, false);
            return;
        }
        NextLaunchWidget.render(ctx);
    }
}

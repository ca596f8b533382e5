/*
 * Renders the small launch widget from values cached in SharedPreferences. For each placed
 * instance it draws an eyebrow label, the mission name and either a countdown or an in-flight
 * status line into one bitmap, and uses a native Chronometer for the live T+ clock. Lifecycle
 * callbacks hand full rendering to NextLaunchWidget.render and scheduling to LaunchWatchJob.
 * onEnabled also refreshes the cache on a worker thread while goAsync keeps the broadcast open.
 */
package com.pelrezo.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * Small launch widget: the text and countdown are drawn onto a bitmap and shown in an ImageView;
 * only the rocket image and the live T+ timer are native framework views. Rendering works from
 * SharedPreferences, and the cache refill on enable runs through goAsync().
 */
public class SmallLaunchWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        NextLaunchWidget.render(context);
        LaunchWatchJob.schedule(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle opts) {
        NextLaunchWidget.render(context);
    }

    @Override
    public void onEnabled(Context context) {
        LaunchWatchJob.schedule(context);
        // Refill the cache off the broadcast-receiver main thread.
        final BroadcastReceiver.PendingResult pr = goAsync();
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            // Exceptions from the refresh are dropped, and finish runs in finally so the pending
            // broadcast result is always completed, even when the refresh throws.
            try { LaunchWatchJob.refreshNextLaunch(app); } catch (Exception ignored) {}
            finally { pr.finish(); }
        }).start();
    }

    /**
     * Returns false without touching preferences when no small widget is placed; otherwise it
     * builds and pushes RemoteViews for every instance and returns true.
     */
    static boolean render(Context context, AppWidgetManager mgr) {
        ComponentName self = new ComponentName(context, SmallLaunchWidget.class);
        int[] ids = mgr.getAppWidgetIds(self);
        if (ids.length == 0) return false;

        SharedPreferences p = NextLaunchWidget.prefs(context);
        JSONObject site = NextLaunchWidget.siteOf(p);
        JSONObject labels = site.optJSONObject("labels");
        if (labels == null) labels = new JSONObject();
        NextLaunchWidget.Style style = new NextLaunchWidget.Style(site.optString("mode", "night"));
        boolean rtl = site.optBoolean("rtl", false);

        String id = p.getString("id", "");
        String name = p.getString("name", "");
        if (name.isEmpty()) name = context.getString(R.string.app_name);
        long t0 = p.getLong("t0", 0L);
        long now = System.currentTimeMillis();
        // t0 is the launch time in epoch milliseconds, and 0 means unknown. For example, with a
        // 600000 ms flight window and now = t0 + 120000, countdown is false, inFlight is true, and
        // the status is asked for at 120.0 seconds.
        boolean countdown = t0 > 0 && now < t0;
        boolean inFlight = t0 > 0 && !countdown && now < t0 + NextLaunchWidget.flightMs(p, site);
        // This value is negative during the countdown, but it is only read when inFlight is true.
        long elapsedMs = now - t0;

        String statusLine = inFlight
                ? NextLaunchWidget.flightStatus(site, id, labels, elapsedMs / 1000.0)[0] : null;
        String eyebrow = inFlight
                ? labels.optString("current", "Current launch") : labels.optString("next", "Next launch");
        Bitmap image = NextLaunchWidget.loadImage(context);  // decode once, share across instances

        for (int wid : ids) {
            RemoteViews rv = new RemoteViews(context.getPackageName(),
                    rtl ? R.layout.widget_small_rtl : R.layout.widget_small_ltr);
            if (image != null) rv.setImageViewBitmap(R.id.widget_image, image);
            // Size the text bitmap to the widget's current size.
            int[] dp = NextLaunchWidget.sizeDp(context, mgr, wid, 120, 120);
            rv.setImageViewBitmap(R.id.widget_text, draw(context, dp[0], dp[1], rtl, style,
                    eyebrow, name, countdown ? t0 - now : -1, NextLaunchWidget.onHold(site, id), statusLine));
            rv.setContentDescription(R.id.widget_text, eyebrow + ": " + name
                    + (statusLine != null ? ". " + statusLine : ""));
            if (inFlight) {
                // Chronometer renders MM:SS under an hour and H:MM:SS after that. These prefixes
                // pad both to HH:MM:SS, so 125 s becomes T+00:02:05, 2 h becomes T+02:00:00, and
                // 11 h becomes T+11:00:00.
                String fmt = elapsedMs < 3600000L ? "T+00:%s" : elapsedMs < 36000000L ? "T+0%s" : "T+%s";
                // Backdating the base by elapsedMs makes the clock start at the time since launch
                // and tick on its own between updates.
                rv.setChronometer(R.id.widget_tplus, SystemClock.elapsedRealtime() - elapsedMs, fmt, true);
                rv.setTextColor(R.id.widget_tplus, style.muted);
                rv.setViewVisibility(R.id.widget_tplus, View.VISIBLE);
            } else {
                // Outside flight, the clock is stopped with no format and hidden, so a view left
                // over from an earlier flight stops ticking.
                rv.setChronometer(R.id.widget_tplus, SystemClock.elapsedRealtime(), null, false);
                rv.setViewVisibility(R.id.widget_tplus, View.GONE);
            }
            rv.setOnClickPendingIntent(android.R.id.background, NextLaunchWidget.openApp(context, 2, null, null));
            mgr.updateAppWidget(wid, rv);
        }
        return true;
    }

    /**
     * Draws in three steps. The eyebrow is pinned to the top, the status line or countdown is
     * pinned to the bottom, and the name is placed last in the gap between them.
     */
    private static Bitmap draw(Context c, int wdp, int hdp, boolean rtl, NextLaunchWidget.Style style,
                               String eyebrow, String main, long cdownMs, boolean onHold,
                               String statusLine) {
        float s = NextLaunchWidget.scale(c, wdp, hdp);
        float ts = NextLaunchWidget.textScale(c, s);
        // The bitmap is sized in pixels by scaling the dp size with s.
        int w = Math.round(wdp * s), h = Math.round(hdp * s);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        float margin = 12 * s;
        // Clamped to at least 1 so that layouts still get a positive width on very narrow widgets.
        int lw = Math.max(1, Math.round(w - margin * 2));

        // eyebrow
        TextPaint ep = NextLaunchWidget.paint(NextLaunchWidget.font(c, style.boldOther), 11 * ts, style.accent, style.labelSpacing);
        StaticLayout eyeLay = NextLaunchWidget.layout(
                NextLaunchWidget.mixed(eyebrow, NextLaunchWidget.font(c, style.boldLatin), style.cover,
                        NextLaunchWidget.font(c, style.boldOther)), ep, lw, 1, rtl);
        NextLaunchWidget.draw(cv, eyeLay, margin, margin);
        float top = margin + eyeLay.getHeight();

        // status pill / countdown, anchored to the bottom
        float bottomTop;
        if (statusLine != null) {
            TextPaint mp = NextLaunchWidget.paint(NextLaunchWidget.font(c, style.boldOther), 13 * ts, style.status, -0.02f);
            CharSequence statusText = NextLaunchWidget.mixed(statusLine, NextLaunchWidget.font(c, style.boldLatin),
                    style.cover, NextLaunchWidget.font(c, style.boldOther));
            NextLaunchWidget.fitToWidth(statusText, mp, lw);
            StaticLayout ml = NextLaunchWidget.layout(statusText, mp, lw, 1, rtl);
            // Below the status line, 18*s plus 2*s is kept clear above the bottom margin.
            bottomTop = h - margin - 18 * s - 2 * s - ml.getHeight();
            NextLaunchWidget.draw(cv, ml, margin, bottomTop);
        } else {
            TextPaint cp = NextLaunchWidget.paint(NextLaunchWidget.font(c, style.counter), 17 * ts,
                    NextLaunchWidget.countdownColor(style, cdownMs, onHold), 0f);
            // The dash covers both -1 and a countdown that has already reached zero.
            CharSequence cd = cdownMs > 0 ? NextLaunchWidget.counterText(cdownMs, Math.round(13 * ts), style.units) : "—";
            // single line: shrink the text until it fits the available width
            float cw = Layout.getDesiredWidth(cd, cp);
            if (cw > lw) {
                // Example: with a desired width of 200 and lw of 160, f is 0.8. The main size and
                // the 13*ts unit size both shrink by 0.8, and the text is re-measured so that cnw
                // matches.
                float f = lw / cw;
                cp.setTextSize(cp.getTextSize() * f);
                if (cdownMs > 0) cd = NextLaunchWidget.counterText(cdownMs, Math.round(13 * ts * f), style.units);
                cw = Layout.getDesiredWidth(cd, cp);
            }
            // Lay out at exactly the measured width, pinned to the left margin in LTR and the
            // right margin in RTL.
            int cnw = (int) Math.ceil(cw) + 1;
            // The layout is always built left-to-right at its own width, and RTL is handled by the
            // x offset where it is drawn.
            StaticLayout cl = NextLaunchWidget.layout(cd, cp, cnw, 1, false);
            bottomTop = h - margin - cl.getHeight();
            NextLaunchWidget.draw(cv, cl, (rtl ? w - margin - cnw : margin), bottomTop);
        }

        // mission name fills the gap, clamped to two lines
        CharSequence ns = NextLaunchWidget.mixed(main, NextLaunchWidget.font(c, style.nameLatin), style.cover,
                NextLaunchWidget.font(c, style.nameOther));
        TextPaint np = NextLaunchWidget.paint(NextLaunchWidget.font(c, style.nameOther), 14 * ts, Color.WHITE, 0f);
        StaticLayout nl = NextLaunchWidget.layout(ns, np, lw, 2, rtl);
        // The space for the name is the gap between the eyebrow plus a 4*s gap and the bottom
        // block minus 3*s.
        float avail = bottomTop - 3 * s - (top + 4 * s);
        // If two lines don't fit, the name is laid out again as one line.
        if (nl.getHeight() > avail) nl = NextLaunchWidget.layout(ns, np, lw, 1, rtl);
        // The name is bottom-aligned 3*s above the bottom block, so a short name sits next to the
        // counter rather than under the eyebrow.
        NextLaunchWidget.draw(cv, nl, margin, bottomTop - 3 * s - nl.getHeight());
        return bmp;
    }
}

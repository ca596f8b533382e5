/*
 * Keeps one stored "next launch" in SharedPreferences and draws it into the large home-screen
 * widget, and also calls the small and list widget renderers. Data comes in through setNext and
 * setLaunchLibraryList, which store the launch id, name, t-0, image URL and the site JSON. render
 * reads only that stored state, draws a countdown or a flight view for each placed widget, and
 * sets one alarm for the next visible change. That alarm returns as ACTION_REFRESH to onReceive,
 * which redraws. Once t-0 plus the flight length has passed, onReceive instead runs advance on a
 * background thread to move on to another launch. Text is split into runs by font coverage tables,
 * so each display font only draws code points it covers.
 */
package com.pelrezo.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home-screen next-launch widget. The labels, the launch name and the
 * countdown are drawn into one bitmap with the app's fonts; a
 * contentDescription carries the same text for accessibility.
 */
public class NextLaunchWidget extends AppWidgetProvider {

    /**
     * Action of every alarm PendingIntent built here; onReceive acts only on this action after the
     * base class has handled the standard widget broadcasts.
     */
    static final String ACTION_REFRESH = "com.pelrezo.app.WIDGET_REFRESH";

    /**
     * Preferences file holding the keys id, name, t0, image, imageFor, listImageFor, site, siteAt,
     * ll and llAt; every reader treats a t0 of 0 as no launch.
     */
    private static final String PREFS = "next_launch_widget";
    /**
     * Lives in filesDir and is rewritten only when the image URL differs from the one recorded
     * under imageFor.
     */
    private static final String IMAGE_FILE = "widget_launch.jpg";
    /**
     * Blurred copy of the first upcoming launch's image, read through loadImage(context,
     * fileName).
     */
    static final String LIST_IMAGE_FILE = "widget_list.jpg";
    /**
     * Decoding keeps the width at or above this, then scales down to exactly this width, so stored
     * images are never wider.
     */
    private static final int IMAGE_MAX_WIDTH = 720;
    /**
     * 24 × 60 × 60 × 1000 ms, used for the day part of the counter and the amber threshold.
     */
    private static final long DAY_MS = 86_400_000L;
    /** Past t-0 + this, the flight counts as over unless the site gives its own length. */
    static final long DEFAULT_FLIGHT_MS = 4_500_000L;
    /** The live pill shows from this long before t-0. */
    static final long LIVE_BEFORE_MS = 3_600_000L;
    /** Seconds after t-0 that read "LIFTOFF" when no timeline row applies. */
    private static final int LIFTOFF_SEC = 180;
    /** Text bitmaps are scaled down above this many pixels. */
    private static final int MAX_TEXT_PIXELS = 700_000;
    /** Code point ranges (inclusive pairs) each display font covers; the rest falls back. */
    static final int[] ORBITRON = {
            32, 93, 95, 126, 160, 163, 168, 168, 175, 176, 180, 180, 182, 182, 184, 184,
            191, 207, 209, 215, 217, 221, 223, 239, 241, 247, 249, 253, 255, 255,
            305, 305, 338, 339, 352, 353, 376, 376, 381, 382,
            8211, 8212, 8216, 8217, 8220, 8221, 8226, 8226, 8230, 8230,
            8364, 8364, 8722, 8722};
    /**
     * Same inclusive-pair format as ORBITRON; the pairs must stay in ascending order because
     * covers() returns false as soon as a range starts above the code point.
     */
    static final int[] ZEN_DOTS = {
            32, 126, 160, 255, 305, 305, 338, 339, 372, 376, 7808, 7813, 7838, 7838, 7922,
            7923, 8211, 8212, 8216, 8218, 8220, 8222, 8226, 8226, 8230, 8230, 8249, 8250,
            8364, 8364, 8482, 8482, 8722, 8722};
    /**
     * Coverage table for the moon theme's display font.
     */
    static final int[] AUDIOWIDE = {
            32, 126, 160, 382, 402, 402, 508, 511, 7808, 7813, 7922, 7923, 8211, 8212, 8216,
            8218, 8220, 8222, 8224, 8226, 8230, 8230, 8240, 8240, 8249, 8250,
            8364, 8364, 8482, 8482, 8722, 8722};
    /**
     * Used for the explain text and the live pill in every theme, not only in one Style.
     */
    static final int[] SPACE_GROTESK = {
            32, 126, 160, 384, 399, 399, 402, 402, 416, 417, 431, 432, 452, 476, 486, 487,
            490, 491, 506, 539, 554, 557, 560, 563, 7688, 7929, 8208, 8208, 8210, 8213,
            8216, 8218, 8220, 8222, 8224, 8226, 8230, 8230, 8240, 8240, 8242, 8243,
            8249, 8250, 8364, 8364, 8482, 8482, 8592, 8601, 8722, 8722};
    /**
     * Cache keyed by font resource id. It is locked on itself because render also runs on
     * background threads through advance. Failed loads are cached as DEFAULT_BOLD, so they are not
     * retried.
     */
    private static final SparseArray<Typeface> FONTS = new SparseArray<>();

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Redraws every size from stored data, not only the ids passed in, because render looks up
        // the placed ids itself.
        render(context);
        LaunchWatchJob.schedule(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int widgetId, Bundle options) {
        // The bitmaps are sized from the widget options, so a resize needs a full redraw.
        render(context);
    }

    @Override
    public void onEnabled(Context context) {
        LaunchWatchJob.schedule(context);
        // goAsync keeps the broadcast alive while the thread fetches. pending.finish() sits in
        // finally so it runs even when the refresh throws, and any exception is dropped.
        final BroadcastReceiver.PendingResult pending = goAsync();
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                LaunchWatchJob.refreshNextLaunch(app);
            } catch (Exception ignored) {
            } finally {
                pending.finish();
            }
        }).start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must run first so the standard update, options and enable broadcasts still reach
        // onUpdate and the other callbacks.
        super.onReceive(context, intent);
        if (!ACTION_REFRESH.equals(intent.getAction())) return;
        // flightOver is true once now ≥ t0 + flightMs; before that the stored launch is still
        // shown, as a countdown or a flight.
        if (flightOver(context)) {
            // Switching to the next launch may need the network: off the main thread.
            final BroadcastReceiver.PendingResult pending = goAsync();
            final Context app = context.getApplicationContext();
            new Thread(() -> {
                try {
                    advance(app);
                } catch (Exception ignored) {
                } finally {
                    pending.finish();
                }
            }).start();
        } else {
            // Countdown or flight still running: redraw from stored data on the calling thread,
            // with no network needed.
            render(context);
        }
    }

    /** Any of the widget sizes is placed on the home screen. */
    static boolean hasWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A null manager counts as no widgets; otherwise the placed ids of all three widget
        // classes are summed.
        return manager != null && count(context, manager, NextLaunchWidget.class)
                + count(context, manager, SmallLaunchWidget.class)
                + count(context, manager, LaunchListWidget.class) > 0;
    }

    static int count(Context context, AppWidgetManager manager,
                              Class<?> cls) {
        // Number of placed instances of one provider class.
        return manager.getAppWidgetIds(new ComponentName(context, cls)).length;
    }

    /** Stores the Launch Library's upcoming list and when it was fetched. */
    static void setLaunchLibraryList(Context context, JSONArray upcoming,
                                            long at) {
        // llAt is compared with siteAt in upcoming() to decide whose t0 wins. Entries here carry
        // t0 as epoch milliseconds, read with optLong, while site entries carry it as a string
        // passed to parseIso.
        prefs(context).edit().putString("ll", upcoming.toString())
                .putLong("llAt", at).apply();
    }

    /** When the stored site data was last written — 0 if never. */
    static long siteAt(Context context) {
        return prefs(context).getLong("siteAt", 0);
    }

    static String currentId(Context context) {
        // Empty string when no launch has been stored yet.
        return prefs(context).getString("id", "");
    }

    static long currentT0(Context context) {
        // 0 when no launch has been stored yet.
        return prefs(context).getLong("t0", 0);
    }

    /**
     * Upcoming launches for the list: ids, names and images from the site
     * list, t-0 from the Launch Library list when that is newer. Only future
     * launches, sorted by t-0.
     */
    static List<JSONObject> upcoming(Context context) {
        SharedPreferences prefs = prefs(context);
        // Keyed by id, so a repeated id in the site list overwrites the earlier entry's values but
        // keeps its first position; the order is re-sorted below anyway.
        LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<>();
        JSONObject site = siteOf(prefs);
        JSONArray siteList = site.optJSONArray("upcoming");
        try {
            if (siteList != null) {
                for (int i = 0; i < siteList.length(); i++) {
                    JSONObject u = siteList.optJSONObject(i);
                    // Entries without an id are skipped; they could not be matched against the
                    // Launch Library list.
                    if (u == null || u.optString("id").isEmpty()) continue;
                    byId.put(u.optString("id"), new JSONObject()
                            .put("id", u.optString("id"))
                            .put("name", u.optString("name"))
                            .put("image", u.optString("image"))
                            .put("t0", LaunchWatch.parseIso(u.optString("t0", ""))));
                }
            }
            // The Launch Library list only corrects t0 for ids the site already lists. Ids that
            // appear only there are ignored.
            JSONArray llList = new JSONArray(prefs.getString("ll", "[]"));
            // Strictly newer: when both were written in the same millisecond, the site's t0 stays.
            boolean llNewer = prefs.getLong("llAt", 0) > prefs.getLong("siteAt", 0);
            for (int i = 0; i < llList.length(); i++) {
                JSONObject u = llList.optJSONObject(i);
                if (u == null || u.optString("id").isEmpty()) continue;
                JSONObject merged = byId.get(u.optString("id"));
                // A missing or zero t0 in the Launch Library entry never overwrites the site's
                // value.
                if (merged != null && llNewer && u.optLong("t0") > 0)
                    merged.put("t0", u.optLong("t0"));
            }
        } catch (JSONException ignored) {
        }
        long now = System.currentTimeMillis();
        List<JSONObject> out = new ArrayList<>();
        // Only launches strictly in the future are kept, so a launch at exactly now is dropped.
        for (JSONObject v : byId.values())
            if (v.optLong("t0") > now) out.add(v);
        // Collections.sort is stable, so launches with equal t0 keep the site list order.
        Collections.sort(out, (a, b) -> Long.compare(a.optLong("t0"), b.optLong("t0")));
        return out;
    }

    /**
     * Update the stored next launch. Unless the data comes from the stored
     * timeline, a different launch is ignored while the current one is
     * still inside its flight window.
     */
    static void setNext(Context context, String id, String name, long t0,
                        String imageUrl, JSONObject site, boolean timelineDerived) {
        // An invalid id or t0 is ignored entirely: nothing is stored and nothing is redrawn.
        if (id == null || id.isEmpty() || t0 <= 0) return;
        SharedPreferences prefs = prefs(context);
        // advance passes true. It has already taken the name and image from the stored site list,
        // so both the flight guard and the site lookup are skipped.
        if (!timelineDerived) {
            long curT0 = prefs.getLong("t0", 0);
            long now = System.currentTimeMillis();
            // Example: stored t0 at 10:00 with the default 4_500_000 ms gives a window up to
            // 11:15. Until then a call for another id only redraws, and the site passed in is not
            // stored.
            if (!id.equals(prefs.getString("id", "")) && curT0 > 0
                    && now >= curT0 && now < curT0 + flightMs(prefs, siteOf(prefs))) {
                // The current flight is still running: keep showing it.
                render(context);
                return;
            }
            // The entry is looked up by id in the site given with this call, or in the stored site
            // when none is given.
            JSONObject siteData = siteLaunch(site != null ? site : siteOf(prefs), id);
            if (siteData != null) {
                // The site's name and image win when it lists this launch: the site handed in with
                // this call, else the stored one.
                name = siteData.optString("name", name);
                String si = siteData.optString("image", "");
                imageUrl = si.isEmpty() ? imageUrl : si;
            } else {
                // The " Block 5" suffix is stripped only from names that did not come from the
                // site.
                name = name.replace(" Block 5", "");
            }
        }
        // All fields go into one editor, so readers never see a new id paired with an old t0.
        // apply() updates the in-memory values at once, so the reads below already see them.
        SharedPreferences.Editor edit = prefs.edit()
                .putString("id", id)
                .putString("name", name)
                .putLong("t0", t0)
                .putString("image", imageUrl == null ? "" : imageUrl);
        // siteAt is stamped only when a site is passed, and upcoming() compares it with llAt.
        if (site != null)
            edit.putString("site", site.toString()).putLong("siteAt", System.currentTimeMillis());
        edit.apply();
        // Downloads only when the URL changed since the last successful download. imageFor is
        // written only on success, so a failed download is retried on the next call. downloadImage
        // does blocking network I/O on the calling thread.
        if (imageUrl != null && !imageUrl.isEmpty()
                && !imageUrl.equals(prefs.getString("imageFor", ""))) {
            if (downloadImage(context, imageUrl, IMAGE_FILE, false))
                prefs.edit().putString("imageFor", imageUrl).apply();
        }
        // listImage may call render itself when it stores a new list image, so a widget can be
        // drawn twice in one call.
        listImage(context);
        render(context);
        // Uses the just-stored id and site, so the backup alarms follow the new launch's flight
        // length.
        scheduleBackups(context, t0, flightMs(prefs, siteOf(prefs)));
    }

    /** The flight is over: switch to the next future launch from the stored
     * site list, otherwise fetch fresh data. */
    private static void advance(Context context) {
        SharedPreferences prefs = prefs(context);
        // Only the stored site list is scanned. It is taken in list order, skipping the current
        // id, and the first entry with a future t0 wins.
        JSONArray upcoming = siteOf(prefs).optJSONArray("upcoming");
        long now = System.currentTimeMillis();
        String curId = prefs.getString("id", "");
        if (upcoming != null) {
            for (int i = 0; i < upcoming.length(); i++) {
                JSONObject u = upcoming.optJSONObject(i);
                if (u == null || curId.equals(u.optString("id"))) continue;
                long t0 = LaunchWatch.parseIso(u.optString("t0", ""));
                if (t0 > now) {
                    setNext(context, u.optString("id", ""), u.optString("name", ""), t0,
                            u.optString("image", ""), null, true);
                    return; // setNext renders and reschedules
                }
            }
        }
        // No successor stored: fetch fresh data, then redraw if still over.
        LaunchWatchJob.refreshNextLaunch(context);
        if (flightOver(context)) render(context);
    }

    private static boolean flightOver(Context context) {
        SharedPreferences prefs = prefs(context);
        long t0 = prefs.getLong("t0", 0);
        // A t0 of 0 means no launch, so nothing is over. The window ends at t0 plus flightMs.
        return t0 > 0
                && System.currentTimeMillis() >= t0 + flightMs(prefs, siteOf(prefs));
    }

    /** Flight length: the site's own value for the stored launch, else the default. */
    static long flightMs(SharedPreferences prefs, JSONObject site) {
        // The site's own flightMs counts only when the site describes the stored launch. Example:
        // a missing or zero value, or another id, gives 4_500_000 ms (75 min).
        boolean ours = prefs.getString("id", "").equals(site.optString("id"));
        long siteMs = ours ? site.optLong("flightMs", 0) : 0;
        return siteMs > 0 ? siteMs : DEFAULT_FLIGHT_MS;
    }

    /** Redraw every size that is placed from stored data, and schedule the next redraw. */
    static void render(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        // All three sizes are drawn before the alarm is chosen. Each result says whether that size
        // is placed, and only placed sizes ask for ticks.
        boolean big = renderBig(context, manager);
        boolean small = SmallLaunchWidget.render(context, manager);
        boolean list = LaunchListWidget.render(context, manager);
        SharedPreferences prefs = prefs(context);
        JSONObject site = siteOf(prefs);
        String id = prefs.getString("id", "");
        long t0 = prefs.getLong("t0", 0);
        long now = System.currentTimeMillis();
        long flightMs = flightMs(prefs, site);
        // Just past the next minute boundary, for the countdown text.
        long minute = (now / 60_000 + 1) * 60_000 + 500;
        long next = Long.MAX_VALUE;
        if (big || small) {
            // Before liftoff the tick is the earlier of the next minute and t0 + 300 ms, so the
            // flight view appears right after t-0.
            if (t0 > 0 && now < t0) next = Math.min(minute, t0 + 300);
            else if (t0 > 0 && now < t0 + flightMs) {
                // 300 ms past the next flight state change.
                next = t0 + nextFlightChangeSec(site, id, (now - t0) / 1000.0, flightMs)
                        * 1000 + 300;
            }
        }
        // The list widget ticks each minute while it has future launches, whatever the big and
        // small views need.
        if (list && !upcoming(context).isEmpty()) next = Math.min(next, minute);
        // Long.MAX_VALUE means nothing is due, and 0 makes scheduleTick cancel the pending alarm.
        scheduleTick(context, next == Long.MAX_VALUE ? 0 : next);
    }

    private static boolean renderBig(Context context, AppWidgetManager manager) {
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, NextLaunchWidget.class));
        // Returns false with no placed big widgets, so render schedules no countdown ticks for it.
        if (ids.length == 0) return false;
        SharedPreferences prefs = prefs(context);
        JSONObject site = siteOf(prefs);
        JSONObject labels = site.optJSONObject("labels");
        // With no labels object, every optString below falls back to its English default.
        if (labels == null) labels = new JSONObject();
        // Any mode other than mars or moon, including none, gives the night style.
        Style st = new Style(site.optString("mode", "night"));
        boolean rtl = site.optBoolean("rtl", false);
        String id = prefs.getString("id", "");
        String name = prefs.getString("name", "");
        // An empty stored name shows the app name instead.
        if (name.isEmpty()) name = context.getString(R.string.app_name);
        long t0 = prefs.getLong("t0", 0);
        long now = System.currentTimeMillis();
        long flightMs = flightMs(prefs, site);
        // Three phases: upcoming while now < t0, flight while t0 ≤ now < t0 + flightMs, otherwise
        // ended. A t0 of 0 makes both false.
        boolean upcoming = t0 > 0 && now < t0;
        boolean flight = t0 > 0 && !upcoming && now < t0 + flightMs;
        long mET = now - t0;
        // Null unless in flight.
        String[] state = flight ? flightStatus(site, id, labels, mET / 1000.0) : null;
        // Decoded once and shared by every placed instance.
        Bitmap image = loadImage(context);
        PendingIntent openApp = openApp(context, 0, null, null);
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        float density = context.getResources().getDisplayMetrics().density;
        // Live data counts only when the site describes the stored launch.
        JSONObject live = id.equals(site.optString("id")) ? site.optJSONObject("live") : null;
        // Example: t0 at 15:00 shows the pill from 14:00, or earlier when live.early is set, and
        // throughout the flight, since then now ≥ t0.
        boolean liveShown = (upcoming || flight) && (now >= t0 - LIVE_BEFORE_MS
                || live != null && live.optBoolean("early"));
        String livePillLabel = live != null ? live.optString("label", "Watch live") : "Watch live";
        Bitmap livePill = liveShown ? drawLivePill(context, livePillLabel, rtl)
                : null;
        // Request code 1 differs from openApp's 0. Both intents target MainActivity and extras
        // don't count in PendingIntent matching, so the same code would make FLAG_UPDATE_CURRENT
        // overwrite one with the other.
        PendingIntent openLive = PendingIntent.getActivity(context, 1,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("watch_live", id)
                        .putExtra("from_widget", true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (int widgetId : ids) {
            // The whole layout is picked by the site's rtl flag, not by the device locale.
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    rtl ? R.layout.widget_rtl : R.layout.widget_ltr);
            if (image != null) views.setImageViewBitmap(R.id.widget_image, image);
            Bundle options = manager.getAppWidgetOptions(widgetId);
            // Landscape reads the max width and min height, portrait the min width and max height,
            // as sizeDp does. 0 means the launcher reported nothing, which gives the 250 × 110 dp
            // fallback.
            int dpW = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
                    : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int dpH = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                    : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
            // The pill's size in dp, so the drawing can reserve room beside the label row. The
            // draw routines write the pill's top-left corner, in dp, into livePos.
            float[] clearance = null;
            if (livePill != null)
                clearance = new float[]{livePill.getWidth() / density,
                        livePill.getHeight() / density};
            float[] livePos = new float[2];
            Bitmap text = flight ? drawFlight(context, dpW > 0 ? dpW : 250,
                    dpH > 0 ? dpH : 110, rtl, st,
                    labels.optString("current", "Current launch"), name,
                    labels.optString("status", "STATUS"), state[0], state[1],
                    clearance, livePos)
                    : drawCountdown(context, dpW > 0 ? dpW : 250,
                    dpH > 0 ? dpH : 110, rtl, st,
                    site.optString("title", "SPACEX LAUNCH TRACKER"),
                    labels.optString("next", "Next launch"), name,
                    upcoming ? t0 - now : -1, onHold(site, id),
                    clearance, livePos);
            views.setImageViewBitmap(R.id.widget_text, text);
            if (livePill != null) {
                views.setImageViewBitmap(R.id.widget_live, livePill);
                views.setContentDescription(R.id.widget_live, livePillLabel);
                // livePos is in dp, independent of the bitmap's reduced scale(), so it is
                // converted with the real density to place the pill's wrapper.
                views.setViewPadding(R.id.widget_live_wrap,
                        Math.round(livePos[0] * density),
                        Math.round(livePos[1] * density), 0, 0);
                views.setOnClickPendingIntent(R.id.widget_live, openLive);
                views.setViewVisibility(R.id.widget_live, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_live, View.GONE);
            }
            // The text exists only as a bitmap, so this description carries the same words for
            // accessibility.
            views.setContentDescription(R.id.widget_text,
                    flight
                            ? labels.optString("current", "Current launch") + ": " + name + ". "
                            + state[0]
                            : labels.optString("next", "Next launch") + ": " + name);
            if (flight) {
                // Self-updating T+ clock, padded to hh:mm:ss.
                long mm = mET / 60_000;
                // The chronometer replaces %s with MM:SS under an hour and H:MM:SS after that.
                // Example: 75 min gives "1:15:00", shown as "T+01:15:00". nextFlightChangeSec adds
                // ticks at 3600 and 36000 s for these format changes.
                String fmt = mm < 60 ? "T+00:%s" : mm < 600 ? "T+0%s" : "T+%s";
                views.setChronometer(R.id.widget_tplus,
                        SystemClock.elapsedRealtime() - mET, fmt, true);
                views.setTextColor(R.id.widget_tplus, st.muted);
                views.setViewVisibility(R.id.widget_tplus, View.VISIBLE);
            } else {
                // Stopped with no format before hiding, so a hidden clock does not keep running.
                views.setChronometer(R.id.widget_tplus, SystemClock.elapsedRealtime(), null, false);
                views.setViewVisibility(R.id.widget_tplus, View.GONE);
            }
            // The whole widget background opens the app, and the live pill has its own target.
            views.setOnClickPendingIntent(android.R.id.background, openApp);
            manager.updateAppWidget(widgetId, views);
        }
        return true;
    }

    /** Widget size in dp for the current orientation, with fallbacks. */
    static int[] sizeDp(Context context, AppWidgetManager manager, int widgetId,
                                int fallbackW, int fallbackH) {
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        Bundle options = manager.getAppWidgetOptions(widgetId);
        int w = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
                : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int h = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        // Each dimension falls back on its own when the launcher reported 0.
        return new int[]{w > 0 ? w : fallbackW, h > 0 ? h : fallbackH};
    }

    /** Tap target that opens the app, with an optional extra. */
    static PendingIntent openApp(Context context, int requestCode,
                                        String extraKey, String extraValue) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("from_widget", true);
        if (extraKey != null) intent.putExtra(extraKey, extraValue);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so different extras need different request codes.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Flight state at T+ seconds: title and explanation of the last timeline
     * row reached, else LIFTOFF or MISSION IN PROGRESS. The last row lapses
     * "tail" seconds after its time.
     */
    static String[] flightStatus(JSONObject site, String id, JSONObject labels,
                                 double tET) {
        // The timeline is used only when the site describes the stored launch; otherwise only the
        // built-in labels apply.
        JSONArray timeline = id.equals(site.optString("id"))
                ? site.optJSONArray("timeline") : null;
        if (timeline != null && timeline.length() > 0) {
            JSONObject current = null;
            int currentAt = -1;
            for (int i = 0; i < timeline.length(); i++) {
                JSONObject row = timeline.optJSONObject(i);
                if (row == null) continue;
                // Rows must be in ascending "t" order: the scan stops at the first row still in
                // the future. A row without "t" counts as 0. Example: rows at 0, 60 and 150 with
                // tET 100 select the row at 60.
                if (row.optDouble("t", 0) > tET) break;
                current = row;
                currentAt = i;
            }
            // Only the last row lapses. Example: last row at 500 s with the default tail of 60 is
            // shown up to tET 560, then the built-in labels take over.
            if (current != null && currentAt == timeline.length() - 1
                    && tET - current.optDouble("t", 0) > site.optDouble("tail", 60))
                current = null;
            if (current != null) {
                return new String[]{current.optString("title", ""),
                        current.optString("explain", "")};
            }
        }
        // The first 180 s with no applicable row read LIFTOFF, and anything later reads MISSION IN
        // PROGRESS.
        if (tET < LIFTOFF_SEC) {
            return new String[]{labels.optString("liftoff", "LIFTOFF"), ""};
        }
        return new String[]{labels.optString("inProgress", "MISSION IN PROGRESS"), ""};
    }

    /**
     * Seconds from t-0 to the next moment the flight state can change: the
     * next timeline row, the last row's lapse, the built-in label and T+
     * format steps, and at the latest the flight's end. Rounded up.
     */
    static long nextFlightChangeSec(JSONObject site, String id, double tET,
                                            long flightMs) {
        // The flight's end, in seconds after t-0, is the latest possible change.
        double next = flightMs / 1000.0;
        JSONArray timeline = id.equals(site.optString("id"))
                ? site.optJSONArray("timeline") : null;
        double tail = site.optDouble("tail", 60);
        if (timeline != null) {
            for (int i = 0; i < timeline.length(); i++) {
                JSONObject row = timeline.optJSONObject(i);
                if (row == null) continue;
                double t = row.optDouble("t", 0);
                // Every row later than tET is considered, not only the one after the current row,
                // so the earliest later time is found even when rows are out of order.
                if (t > tET) next = Math.min(next, t);
                // The last row lapses after its tail (see flightStatus()).
                if (i == timeline.length() - 1 && t + tail + 1 > tET)
                    next = Math.min(next, t + tail + 1);
            }
        }
        // 180 s is the LIFTOFF to MISSION IN PROGRESS switch. 3600 and 36000 s are where renderBig
        // changes the T+ format at 60 and 600 minutes.
        for (double label : new double[]{LIFTOFF_SEC, 3600, 36000})
            if (label > tET) next = Math.min(next, label);
        // Rounded up so the tick lands at or after the change, never just before it.
        return (long) Math.ceil(next);
    }

    /** Pixels per dp: the density, lowered so the bitmap stays under MAX_TEXT_PIXELS. */
    static float scale(Context context, int widthDp, int heightDp) {
        float dp = context.getResources().getDisplayMetrics().density;
        // Example: 400 × 300 dp at density 3 is 1_080_000 px, over the limit, so dp becomes
        // √(700000 / 120000) ≈ 2.415. 250 × 110 dp at density 3 is 247_500 px and keeps 3.
        int pixels = widthDp * heightDp;
        if (pixels * dp * dp > MAX_TEXT_PIXELS)
            dp = (float) Math.sqrt((double) MAX_TEXT_PIXELS / pixels);
        return dp;
    }

    /** Applies the system font scale, clamped to 0.85–1.3. */
    static float textScale(Context context, float scale) {
        // Example: fontScale 2.0 is clamped to 1.3, and 0.5 to 0.85.
        return scale * Math.min(1.3f, Math.max(0.85f, context.getResources().getConfiguration().fontScale));
    }

    /**
     * Draws the countdown view: the title at the top-start, and the label row, name and counter
     * stacked up from the bottom. When livePill holds the pill's dp size, room is left beside the
     * label, and the pill's top-left in dp is written into livePillAt. A null livePill draws no
     * pill and leaves livePillAt untouched.
     */
    private static Bitmap drawCountdown(Context context, int dpW, int dpH, boolean rtl,
                                        Style st, String title, String nextLabel, String name,
                                        long msToT0, boolean hold,
                                        float[] livePill, float[] livePillAt) {
        float dp = scale(context, dpW, dpH);
        float sp = textScale(context, dp);
        int canvasW = Math.round(dpW * dp), canvasH = Math.round(dpH * dp);
        Bitmap bitmap = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float pad = 16 * dp, top = 14 * dp;
        float textW = canvasW - 2 * pad;
        // Kept at least 1 px so a layout can still be built on very small widgets.
        int textWi = Math.max(1, Math.round(textW));
        float pillW = livePill != null ? livePill[0] * dp : 0;
        float pillH = livePill != null ? livePill[1] * dp : 0;
        CharSequence titleText = mixed(title, font(context, st.boldLatin), st.cover,
                font(context, st.boldOther));
        TextPaint titlePaint = paint(font(context, st.boldOther), 14 * sp,
                st.title, -0.025f);
        float w = Layout.getDesiredWidth(titleText, titlePaint);
        // The title takes at most 45 % of the width.
        float titleMax = canvasW * 0.45f - pad;
        if (w > titleMax) titlePaint.setTextSize(titlePaint.getTextSize() * titleMax / w);
        // The title is one line laid out left-to-right and drawn at the left pad, even in RTL
        // widgets.
        StaticLayout titleLayout = layout(titleText, titlePaint, textWi, 1, false);
        draw(canvas, titleLayout, pad, top);
        // Counter at the bottom end, label and name stack from the bottom.
        float titleBottom = top + titleLayout.getHeight();
        TextPaint counterPaint = paint(font(context, st.counter), 17 * sp,
                countdownColor(st, msToT0, hold), 0);
        // Any msToT0 ≤ 0, such as the -1 passed after t-0, draws an em dash.
        CharSequence counterText = msToT0 > 0 ? counterText(msToT0, Math.round(13 * sp), st.units)
                : "\u2014";
        // Rounded up plus 1 px so the single-line counter is never ellipsized.
        int counterW = (int) Math.ceil(Layout.getDesiredWidth(counterText, counterPaint)) + 1;
        StaticLayout counterLayout = layout(counterText, counterPaint, counterW, 1, false);
        // The name gets the width left beside the counter, minus a 12 dp gap.
        int nameW = Math.max(1, Math.round(textW - counterW - 12 * dp));
        CharSequence nameText = mixed(name, font(context, st.nameLatin), st.cover,
                font(context, st.nameOther));
        TextPaint namePaint = paint(font(context, st.nameOther), 17 * sp, Color.WHITE, 0);
        // The label leaves room for the live pill beside it.
        int labelMax = Math.max(1, Math.round(textWi - (pillW > 0 ? pillW + 8 * dp : 0)));
        StaticLayout labelLayout = layout(mixed(nextLabel, font(context, st.boldLatin), st.cover,
                font(context, st.boldOther)),
                paint(font(context, st.boldOther), 13 * sp, st.accent, st.labelSpacing),
                labelMax, 1, rtl);
        // The label row is as tall as the taller of the label and the pill, so both can be centred
        // in it.
        float labelBand = Math.max(labelLayout.getHeight(), pillH);
        // Two-line name only if its stack keeps at least 4 dp to the title.
        StaticLayout nameLayout = layout(nameText, namePaint, nameW, 2, rtl);
        float bottom = canvasH - top;
        if (bottom - nameLayout.getHeight() - 3 * dp - labelBand < titleBottom + 4 * dp)
            nameLayout = layout(nameText, namePaint, nameW, 1, rtl);
        float nameY = bottom - nameLayout.getHeight();
        // Counter and name's last line share one baseline.
        float counterBottom = nameY + nameLayout.getLineBaseline(nameLayout.getLineCount() - 1);
        // RTL mirrors positions: the name goes to the right edge and the counter to the left.
        draw(canvas, nameLayout, rtl ? canvasW - pad - nameW : pad, nameY);
        draw(canvas, counterLayout, rtl ? pad : canvasW - pad - counterW,
                counterBottom - counterLayout.getLineBaseline(0));
        float labelTop = nameY - 3 * dp - labelBand;
        draw(canvas, labelLayout, rtl ? canvasW - pad - labelMax : pad,
                labelTop + (labelBand - labelLayout.getHeight()) / 2);
        if (pillW > 0) {
            // The pill sits at the row's end: the right edge in LTR, the left edge in RTL.
            livePillAt[0] = (rtl ? pad : canvasW - pad - pillW) / dp;
            livePillAt[1] = (labelTop + (labelBand - pillH) / 2) / dp;
        }
        return bitmap;
    }

    /**
     * Draws the flight view. The current label runs across the top and the name sits below it. The
     * status label and pill, the status title and the explain lines stack up from the bottom.
     * Lines are dropped until the bottom stack clears the name, and the pill's top-left is written
     * into livePillAt in dp as in drawCountdown.
     */
    private static Bitmap drawFlight(Context context, int dpW, int dpH, boolean rtl,
                                     Style st, String currentLabel, String name,
                                     String statusLabel, String statusTitle, String explain,
                                     float[] livePill, float[] livePillAt) {
        float dp = scale(context, dpW, dpH);
        float sp = textScale(context, dp);
        int canvasW = Math.round(dpW * dp), canvasH = Math.round(dpH * dp);
        Bitmap bitmap = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float pad = 16 * dp, top = 14 * dp;
        int textWi = Math.max(1, Math.round(canvasW - 2 * pad));
        float pillW = livePill != null ? livePill[0] * dp : 0;
        float pillH = livePill != null ? livePill[1] * dp : 0;
        // The top row leaves 96 dp free at its end.
        int topRowW = Math.max(1, Math.round(textWi - 96 * dp));
        TextPaint statusLabelPaint = paint(font(context, st.boldOther), 11 * sp,
                st.accent, st.labelSpacing);
        TextPaint currentPaint = paint(font(context, st.boldOther), 13 * sp,
                st.accent, st.labelSpacing);
        StaticLayout currentLayout = layout(mixed(currentLabel, font(context, st.boldLatin),
                st.cover, font(context, st.boldOther)), currentPaint, topRowW, 1, rtl);
        // Name, title and explain are drawn at the left pad at full text width. Their RTL
        // alignment comes from the layout's text direction, not from the x position.
        draw(canvas, currentLayout, rtl ? canvasW - pad - topRowW : pad, top);
        float nameTop = top + currentLayout.getHeight() + 3 * dp;
        CharSequence nameText = mixed(name, font(context, st.nameLatin), st.cover,
                font(context, st.nameOther));
        TextPaint namePaint = paint(font(context, st.nameOther), 17 * sp, Color.WHITE, 0);
        CharSequence titleText = mixed(statusTitle, font(context, st.boldLatin), st.cover,
                font(context, st.boldOther));
        TextPaint titlePaint = paint(font(context, st.boldOther), 17 * sp, st.status, -0.02f);
        // The status title is shrunk to fit one line rather than ellipsized.
        fitToWidth(titleText, titlePaint, textWi);
        CharSequence labelText = mixed(statusLabel, font(context, st.boldLatin), st.cover,
                font(context, st.boldOther));
        // The explain text uses the same two fonts in every theme, with SPACE_GROTESK as its
        // coverage table.
        CharSequence explainText = mixed(explain, font(context, R.font.space_grotesk_regular),
                SPACE_GROTESK, font(context, R.font.rubik_regular));
        TextPaint explainPaint = paint(font(context, R.font.rubik_regular), 12 * sp,
                st.muted, 0);
        // The status label leaves room for the live pill beside it.
        int labelW = Math.max(1, Math.round(textWi - (pillW > 0 ? pillW + 8 * dp : 0)));
        // Shrink the explain lines first, then the name, until the bottom
        // stack keeps 6 dp to the name; one name line and no explain is drawn anyway.
        for (int nameLines = 2; nameLines >= 1; nameLines--) {
            StaticLayout nameLayout = layout(nameText, namePaint, textWi, nameLines, rtl);
            float nameBottom = nameTop + nameLayout.getHeight();
            // Empty explain text starts at 0 lines, so only the name can shrink.
            int explainLines = explain.isEmpty() ? 0 : 2;
            while (explainLines >= 0) {
                StaticLayout labelLayout = layout(labelText, statusLabelPaint, labelW, 1, rtl);
                float labelBand = Math.max(labelLayout.getHeight(), pillH);
                StaticLayout titleLayout = layout(titleText, titlePaint, textWi, 1, rtl);
                StaticLayout explainLayout = explainLines > 0
                        ? layout(explainText, explainPaint, textWi, explainLines, rtl) : null;
                float gap = 2 * dp;
                float labelRow = labelBand + gap;
                // The bottom stack's top is measured up from the bottom margin: label row plus
                // gap, title, and explain plus gap when present.
                float labelTop = canvasH - top - (labelRow + titleLayout.getHeight()
                        + (explainLayout != null ? gap + explainLayout.getHeight() : 0));
                // Order tried, as (name lines, explain lines): (2,2), (2,1), (2,0), (1,2), (1,1),
                // then (1,0), which is drawn even if it overlaps.
                if (labelTop < nameBottom + 6 * dp && (nameLines != 1 || explainLines != 0)) {
                    explainLines--;
                    continue;
                }
                draw(canvas, nameLayout, pad, nameTop);
                draw(canvas, labelLayout, rtl ? canvasW - pad - labelW : pad,
                        labelTop + (labelBand - labelLayout.getHeight()) / 2);
                if (pillW > 0) {
                    livePillAt[0] = (rtl ? pad : canvasW - pad - pillW) / dp;
                    livePillAt[1] = (labelTop + (labelBand - pillH) / 2) / dp;
                }
                float titleTop = labelTop + labelRow;
                draw(canvas, titleLayout, pad, titleTop);
                if (explainLayout != null)
                    draw(canvas, explainLayout, pad, titleTop + titleLayout.getHeight() + gap);
                return bitmap;
            }
        }
        return bitmap;
    }

    /** The "Watch live" button: red rounded pill with a white play triangle. */
    private static Bitmap drawLivePill(Context context, String text, boolean rtl) {
        // Uses the real density rather than scale(), since the pill is its own image view and not
        // part of the text bitmap.
        float dp = context.getResources().getDisplayMetrics().density;
        float sp = textScale(context, dp);
        TextPaint textPaint = paint(font(context, R.font.rubik_semibold), 11 * sp,
                Color.WHITE, 0);
        CharSequence t = mixed(text, font(context, R.font.space_grotesk_semibold),
                SPACE_GROTESK, font(context, R.font.rubik_semibold));
        // Rounded up plus 1 px so the one-line label is never ellipsized.
        int textW = (int) Math.ceil(Layout.getDesiredWidth(t, textPaint)) + 1;
        StaticLayout textLayout = layout(t, textPaint, textW, 1, rtl);
        // At least 22 dp high, or the text height plus 8 dp.
        float h = Math.max(22 * dp, textLayout.getHeight() + 8 * dp);
        float pad = 9 * dp, dot = 7 * dp, gap = 5 * dp;
        float bleed = pad + dot + gap;
        // Width is the text plus pad, triangle and gap on the icon side, plus pad on the far side.
        int w = Math.round(textW + bleed + pad), height = Math.round(h);
        Bitmap bitmap = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Inset by half a dp so the 1 dp outline drawn over the fill stays inside the bitmap.
        RectF rect = new RectF(0.5f * dp, 0.5f * dp, w - 0.5f * dp, height - 0.5f * dp);
        paint.setColor(0xFFDC2626);
        // A radius of half the height gives fully round ends.
        canvas.drawRoundRect(rect, height / 2f, height / 2f, paint);
        // Lighter red outline.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        paint.setColor(0xFFEF4444);
        canvas.drawRoundRect(rect, height / 2f, height / 2f, paint);
        // In RTL the triangle moves to the right end and the text to the left.
        float dotX = rtl ? w - pad - dot : pad, textX = rtl ? pad : pad + dot + gap;
        Path arrow = new Path();
        arrow.moveTo(dotX, height / 2f - 0.55f * dot);
        arrow.lineTo(dotX + dot, height / 2f);
        arrow.lineTo(dotX, height / 2f + 0.55f * dot);
        arrow.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawPath(arrow, paint);
        draw(canvas, textLayout, textX, (height - textLayout.getHeight()) / 2f);
        return bitmap;
    }

    /** Amber on hold or within a day, red within the last hour. */
    static int countdownColor(Style st, long msToT0, boolean hold) {
        if (hold) return 0xFFF59E0B;
        // Example: 30 min left gives red, 5 h gives amber, 2 days gives the theme's digit color.
        // hold wins over all of them, and -1 gives the theme color.
        if (msToT0 > 0 && msToT0 < 3_600_000) return 0xFFEF4444;
        if (msToT0 > 0 && msToT0 < DAY_MS) return 0xFFF59E0B;
        return st.digits;
    }

    /** The site's hold flag — only honored when the site describes the stored launch. */
    static boolean onHold(JSONObject site, String id) {
        // A null id or a site describing another launch is never on hold.
        return id != null && id.equals(site.optString("id")) && site.optBoolean("hold", false);
    }

    /** Shrinks the text size so the text fits maxW px, with a 2 % margin. */
    static void fitToWidth(CharSequence text, TextPaint paint, float maxW) {
        float w = Layout.getDesiredWidth(text, paint);
        // w > 0 avoids dividing by zero on empty text. Example: w 500 and maxW 400 at 17 px give
        // 17 × 0.8 × 0.98 ≈ 13.3 px.
        if (w > maxW && w > 0)
            paint.setTextSize(paint.getTextSize() * maxW / w * 0.98f);
    }

    /** "14d 7h 23m", with the units in their own size and color. */
    static CharSequence counterText(long ms, int unitPx, int unitColor) {
        // Truncated, not rounded. Example: 90_061_000 ms gives 1 d, a remainder of 3_661_000
        // giving 1 h, and 61_000 ms giving 1 m, so "1d 1h 1m". Zero parts still show, as in "0d 0h
        // 5m".
        long d = ms / DAY_MS, h = (ms % DAY_MS) / 3_600_000, m = (ms % 3_600_000) / 60_000;
        SpannableStringBuilder out = new SpannableStringBuilder();
        long[] values = {d, h, m};
        String[] units = {"d", "h", "m"};
        for (int i = 0; i < 3; i++) {
            if (i > 0) out.append(' ');
            out.append(String.valueOf(values[i]));
            int unitStart = out.length();
            out.append(units[i]);
            // Both spans cover only the unit letter, so the digits keep the paint's size and
            // color.
            out.setSpan(new AbsoluteSizeSpan(unitPx), unitStart, out.length(),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new ForegroundColorSpan(unitColor), unitStart, out.length(),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }

    /** Runs of code points the cover ranges include get the latin typeface, the rest the other. */
    static CharSequence mixed(String text, Typeface latin, int[] cover, Typeface other) {
        SpannableStringBuilder out = new SpannableStringBuilder(text);
        int i = 0;
        while (i < text.length()) {
            // Advances by code points, so a surrogate pair is never split across two fonts. Each
            // run is the longest stretch with the same coverage result, and empty text gets no
            // spans.
            boolean inLatin = covers(cover, text.codePointAt(i));
            int j = i;
            while (j < text.length() && covers(cover, text.codePointAt(j)) == inLatin)
                j += Character.charCount(text.codePointAt(j));
            out.setSpan(new FontSpan(inLatin ? latin : other), i, j,
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            i = j;
        }
        return out;
    }

    private static boolean covers(int[] ranges, int codePoint) {
        for (int i = 0; i < ranges.length; i += 2) {
            // Works because the pairs ascend: once a range starts above the code point, no later
            // range can contain it.
            if (codePoint < ranges[i]) return false;
            if (codePoint <= ranges[i + 1]) return true;
        }
        return false;
    }

    /** Anti-aliased text paint with subpixel text positioning. */
    static TextPaint paint(Typeface typeface, float sizePx, int color, float letterSpacingEm) {
        // The letter spacing is in ems, so it scales with the text size.
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTypeface(typeface);
        p.setTextSize(sizePx);
        p.setColor(color);
        p.setLetterSpacing(letterSpacingEm);
        return p;
    }

    /** Ellipsized layout with an explicit LTR or RTL text direction. */
    static StaticLayout layout(CharSequence text, TextPaint paint, int widthPx,
                                       int maxLines, boolean rtl) {
        // Width is clamped to at least 1 px. includePad is off so getHeight() is the tight text
        // height the stacking maths relies on. Text past maxLines is cut with an ellipsis at the
        // end.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, widthPx))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(rtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR)
                .setIncludePad(false)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
    }

    static void draw(Canvas canvas, StaticLayout layout, float x, float y) {
        // save, translate and restore draw the layout at (x, y) without shifting later draws on
        // the same canvas.
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    static Typeface font(Context context, int resId) {
        // Locked because render and its drawing run both on the main thread and on the threads
        // started in onEnabled and onReceive.
        synchronized (FONTS) {
            Typeface tf = FONTS.get(resId);
            if (tf == null) {
                try {
                    tf = ResourcesCompat.getFont(context, resId);
                } catch (Exception ignored) {
                }
                // A missing or failing font resource falls back to DEFAULT_BOLD, and that fallback
                // is cached too.
                if (tf == null) tf = Typeface.DEFAULT_BOLD;
                FONTS.put(resId, tf);
            }
            return tf;
        }
    }

    static JSONObject siteOf(SharedPreferences prefs) {
        try {
            // A missing or malformed site gives an empty object, so callers never get null and
            // every opt* call returns its default.
            return new JSONObject(prefs.getString("site", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONObject siteLaunch(JSONObject site, String id) {
        JSONArray upcoming = site.optJSONArray("upcoming");
        if (upcoming == null) return null;
        for (int i = 0; i < upcoming.length(); i++) {
            JSONObject u = upcoming.optJSONObject(i);
            // The first entry with the id is returned, or null when the list or the id is absent.
            if (u != null && id.equals(u.optString("id"))) return u;
        }
        return null;
    }

    /** The next refresh alarm; exact when allowed. 0 cancels it. */
    static void scheduleTick(Context context, long triggerAtMs) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // One fixed request code, so each call replaces the previous tick, and a cancel only
        // removes the tick, not the backups.
        PendingIntent pi = PendingIntent.getBroadcast(context, 7710,
                new Intent(context, NextLaunchWidget.class).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (triggerAtMs <= 0) {
            am.cancel(pi);
            return;
        }
        // Below Android 12 exact alarms need no permission; from 12 on, canScheduleExactAlarms
        // decides. RTC alarms don't wake the device and fire once it is awake.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            try {
                am.setExact(AlarmManager.RTC, triggerAtMs, pi);
                return;
            } catch (SecurityException ignored) {
            }
        } else {
            try {
                am.set(AlarmManager.RTC, triggerAtMs, pi);
                return;
            } catch (SecurityException ignored) {
            }
        }
        // Reached when the exact or inexact call threw SecurityException, as a last attempt with
        // an inexact alarm.
        am.set(AlarmManager.RTC, triggerAtMs, pi);
    }

    /** Backup alarms at t-0 + 1 s and at flight end + 1 s; past ones are cancelled. */
    private static void scheduleBackups(Context context, long t0, long flightMs) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long now = System.currentTimeMillis();
        // Example: t0 ten minutes ahead with the default flight gives alarms at t0 + 1 s and t0 +
        // 75 min + 1 s.
        long[] times = {t0 + 1000, t0 + flightMs + 1000};
        for (int i = 0; i < times.length; i++) {
            // Codes 7700 and 7701 differ from each other and from the tick's 7710, so the backups
            // survive scheduleTick replacing or cancelling its alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context, 7700 + i,
                    new Intent(context, NextLaunchWidget.class).setAction(ACTION_REFRESH),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (times[i] > now) am.set(AlarmManager.RTC, times[i], pi);
            else am.cancel(pi);
        }
    }

    /** Downloads the blurred image of the first upcoming launch for the list widget. */
    static void listImage(Context context) {
        SharedPreferences prefs = prefs(context);
        List<JSONObject> all = upcoming(context);
        String url = all.isEmpty() ? "" : all.get(0).optString("image", "");
        // The key stored in listImageFor is this prefix plus the URL, so a stored value without
        // the prefix never matches and triggers a download.
        String key = "v2|" + url;
        if (!url.isEmpty() && !key.equals(prefs.getString("listImageFor", ""))) {
            if (downloadImage(context, url, LIST_IMAGE_FILE, true)) {
                prefs.edit().putString("listImageFor", key).apply();
                // Redrawn only after a new image is stored; with no change or a failed download
                // nothing is redrawn.
                render(context);
            }
        }
    }

    /**
     * Downloads an image (at most 20 MB) into filesDir as JPEG, scaled down
     * to IMAGE_MAX_WIDTH px wide. With smooth, the image is blurred by
     * scaling it down and back up.
     */
    private static boolean downloadImage(Context context, String url, String fileName,
                                         boolean smooth) {
        // The download goes to a temporary file that is deleted in finally whatever happens. The
        // target in filesDir is opened only after decoding succeeds.
        File tmp = new File(context.getCacheDir(), fileName + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(true);
            // Any status other than 200 fails the download.
            if (connection.getResponseCode() != 200) return false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384];
                long total = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    // 20 << 20 is 20_971_520 bytes. Past that the method returns false, and
                    // finally deletes the partial file.
                    if (total > (20 << 20)) return false;
                    out.write(buf, 0, n);
                }
            }
            // Read the size first, then decode with a power-of-two sample size.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(tmp.getPath(), bounds);
            // An undecodable file reports no positive width and fails here.
            if (bounds.outWidth <= 0) return false;
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            // Example: width 4000 gives sample sizes 2, then 4 (4000 / 8 = 500 is below 720), so
            // the decode is about 1000 px wide. A width of 1000 stays at sample size 1.
            while (bounds.outWidth / (decode.inSampleSize * 2) >= IMAGE_MAX_WIDTH)
                decode.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeFile(tmp.getPath(), decode);
            if (bitmap == null) return false;
            if (bitmap.getWidth() > IMAGE_MAX_WIDTH) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, IMAGE_MAX_WIDTH,
                        Math.max(1, Math.round(bitmap.getHeight() * (IMAGE_MAX_WIDTH / (float) bitmap.getWidth()))), true);
                // createScaledBitmap may return the same instance when nothing changes, so the
                // source is recycled only when a new bitmap was made.
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            }
            if (smooth) {
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                // Blur by resampling. Example: 720 × 432 goes to 360 × 216, then 180 × 108, then
                // 360 × 216, and back to 720 × 432, recycling each step.
                Bitmap half = Bitmap.createScaledBitmap(bitmap, Math.max(1, w / 2), Math.max(1, h / 2), true);
                Bitmap quarter = Bitmap.createScaledBitmap(half, Math.max(1, w / 4), Math.max(1, h / 4), true);
                half.recycle();
                Bitmap halfAgain = Bitmap.createScaledBitmap(quarter, Math.max(1, w / 2), Math.max(1, h / 2), true);
                quarter.recycle();
                Bitmap restored = Bitmap.createScaledBitmap(halfAgain, w, h, true);
                halfAgain.recycle();
                bitmap.recycle();
                bitmap = restored;
            }
            try (OutputStream out = new FileOutputStream(
                    new File(context.getFilesDir(), fileName))) {
                // Written as JPEG at quality 85 over any earlier file of the same name.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            bitmap.recycle();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
            tmp.delete();
        }
    }

    static Bitmap loadImage(Context context) {
        return loadImage(context, IMAGE_FILE);
    }

    static Bitmap loadImage(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        // null when nothing has been downloaded yet or the file can't be decoded.
        if (!file.exists()) return null;
        try {
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            return null;
        }
    }

    static SharedPreferences prefs(Context context) {
        // One private preferences file shared by every static helper here.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Fonts and colors of the night, mars and moon themes. */
    static final class Style {
        /**
         * Font resource ids. The Latin fonts draw code points in cover, and the Other fonts draw
         * everything else.
         */
        final int nameLatin, boldLatin, counter, nameOther, boldOther;
        final int[] cover;
        final float labelSpacing;
        /**
         * ARGB colors for the label accent, counter digits, counter units, status title, muted
         * text and title.
         */
        final int accent, digits, units, status, muted, title;

        Style(String mode) {
            if ("mars".equals(mode)) {
                nameLatin = R.font.zen_dots;
                boldLatin = R.font.zen_dots;
                counter = R.font.zen_dots;
                nameOther = R.font.rubik_regular;
                boldOther = R.font.rubik_regular;
                cover = ZEN_DOTS;
                labelSpacing = 0.10f;
                accent = 0xFFFF8C5A;
                digits = 0xFFFF6B35;
                units = 0xFFC4A080;
                status = 0xFFF9AE8D;
                muted = 0xFFC4A080;
                title = 0xFFF8EFE6;
            } else if ("moon".equals(mode)) {
                nameLatin = R.font.audiowide;
                boldLatin = R.font.audiowide;
                counter = R.font.audiowide;
                nameOther = R.font.rubik_regular;
                boldOther = R.font.rubik_regular;
                cover = AUDIOWIDE;
                labelSpacing = 0.10f;
                accent = 0xFF6ABFFB;
                digits = 0xFF3FA9F5;
                units = 0xFF8FA3BC;
                status = 0xFF3FA9F5;
                muted = 0xFF8FA3BC;
                title = 0xFFEEF3FA;
            } else {
                nameLatin = R.font.orbitron_semibold;
                boldLatin = R.font.orbitron_bold;
                counter = R.font.orbitron_bold;
                nameOther = R.font.rubik_semibold;
                boldOther = R.font.rubik_bold;
                cover = ORBITRON;
                labelSpacing = 0.04f;
                accent = 0xFF34D399;
                digits = 0xFF34D399;
                units = 0xFFD4D4D8;
                status = 0xFF34D399;
                muted = 0xFFA1A1AA;
                title = 0xFFFFFFFF;
            }
        }
    }

    /** Sets one typeface on a text run. */
    private static final class FontSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        FontSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Setting the typeface in both measuring and drawing makes getDesiredWidth match the
            // drawn text. Size and color are left alone, so the AbsoluteSizeSpan and
            // ForegroundColorSpan of counterText still apply.
            paint.setTypeface(typeface);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }
}

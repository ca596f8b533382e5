package com.pelrezo.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * The launch list widget.
 *
 * The header and every row are drawn into bitmaps, so fonts and RTL render the same on every
 * launcher. The rows come from LaunchListService; the panel background is a baked image.
 */
public class LaunchListWidget extends AppWidgetProvider {
    /** Header bitmap height, dp. */
    static final int HEADER_DP = 36;
    /** One row's height, dp. */
    static final int ROW_DP = 52;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Repaints from whatever is already stored. The background job is scheduled again on every
        // update.
        NextLaunchWidget.render(context);
        LaunchWatchJob.schedule(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle newOptions) {
        // Resizing is a re-layout, not a data change: rebuild the bitmaps for the new width.
        NextLaunchWidget.render(context);
    }

    @Override
    public void onEnabled(Context context) {
        LaunchWatchJob.schedule(context);
        // The first widget refreshes immediately — off-thread, and under a PendingResult so the
        // process isn't killed mid-fetch.
        final BroadcastReceiver.PendingResult pending = goAsync();
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try { LaunchWatchJob.refreshNextLaunch(app); }
            catch (Exception e) { /* no network: widgets keep showing whatever's cached */ }
            finally { pending.finish(); }
        }).start();
    }

    /** Repaints every list widget; returns false when none is placed. */
    static boolean render(Context context, AppWidgetManager mgr) {
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, LaunchListWidget.class));
        // With no list widget placed, nothing is drawn or bound.
        if (ids.length == 0) return false;

        JSONObject site = NextLaunchWidget.siteOf(NextLaunchWidget.prefs(context));
        JSONObject labels = site.optJSONObject("labels");
        // With no labels object, every label falls back to its English default.
        if (labels == null) labels = new JSONObject();
        NextLaunchWidget.Style style = new NextLaunchWidget.Style(site.optString("mode", "night"));
        boolean rtl = site.optBoolean("rtl", false);
        String upcoming = labels.optString("upcoming", "Upcoming launches");
        float density = context.getResources().getDisplayMetrics().density;

        Bitmap bg = NextLaunchWidget.loadImage(context, NextLaunchWidget.LIST_IMAGE_FILE);

        // A row tap opens that launch's page. The fill-in intent carries the id, so the template is
        // a bare PendingIntent to MainActivity — set once, not per row.
        Intent app = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("from_widget", true);
        // On API 31+ the template must be mutable, or the system drops the row's fill-in
        // "open_launch" extra.
        PendingIntent rowTemplate = PendingIntent.getActivity(context, 100, app,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list);
            if (bg != null) views.setImageViewBitmap(R.id.widget_list_bg, bg);

            // Header content is bound to the panel's width — re-render per widget.
            int width = NextLaunchWidget.sizeDp(context, mgr, id, 250, 200)[0];
            views.setImageViewBitmap(R.id.widget_header,
                    drawHeader(context, width, density, rtl, style, upcoming, site.optString("title", "SPACEX LAUNCH TRACKER")));
            views.setContentDescription(R.id.widget_header, upcoming);

            // Header = “see all”: opens the app at Upcoming.
            views.setOnClickPendingIntent(R.id.widget_header, NextLaunchWidget.openApp(context, 3, null, null));

            // RemoteViews dedupes adapters by Intent.filterEquals, which ignores extras; a per-widget
            // data URI keeps each widget's binding (and its widget id) separate.
            Intent svc = new Intent(context, LaunchListService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // toUri embeds the extras, so the widget id makes every widget's URI different.
            svc.setData(android.net.Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.widget_list, svc);
            views.setEmptyView(R.id.widget_list, R.id.widget_list_empty);
            views.setPendingIntentTemplate(R.id.widget_list, rowTemplate);

            mgr.updateAppWidget(id, views);
        }
        // Sent after all updates, so each widget's factory runs onDataSetChanged and redraws its
        // rows at the new width and style.
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        return true;
    }

    /** Two-unit countdown ("12h 44m", or "2d 5h" past a day) with smaller, colored units. */
    private static CharSequence shortCounter(long ms, int unitPx, int unitColor) {
        // Units truncate, not round. 45,840,000 ms gives d=0, h=12, m=44, so "12h 44m".
        // 190,800,000 ms gives "2d 5h". 59 s gives "0h 0m".
        long d = ms / 86_400_000L, h = ms / 3_600_000L % 24, m = ms / 60_000L % 60;
        SpannableStringBuilder b = new SpannableStringBuilder();
        long[] values = d > 0 ? new long[]{d, h} : new long[]{h, m};
        String[] units = d > 0 ? new String[]{"d", "h"} : new String[]{"h", "m"};
        for (int i = 0; i < 2; i++) {
            if (i > 0) b.append(' ');
            b.append(String.valueOf(values[i]));
            // s marks where the unit letter starts, so the size and colour spans cover only the
            // unit and not the number.
            int s = b.length();
            b.append(units[i]);
            b.setSpan(new AbsoluteSizeSpan(unitPx), s, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.setSpan(new ForegroundColorSpan(unitColor), s, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return b;
    }

    // BCP-47 tag → Locale. Empty tag → the device locale.
    static java.util.Locale localeOf(String lang) {
        if (lang == null || lang.isEmpty()) return java.util.Locale.getDefault();
        // The legacy Hebrew code "iw" is mapped to "he".
        if (lang.toLowerCase(java.util.Locale.ROOT).startsWith("iw")) lang = "he";
        return java.util.Locale.forLanguageTag(lang);
    }

    // Day, short month and time in the locale's best pattern; a fixed US pattern if that fails.
    static String formatWhen(long launchAt, java.util.Locale locale) {
        try {
            // The "j" skeleton lets the locale choose 12- or 24-hour time.
            String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "dMMMjmm");
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern, locale);
            return f.format(new java.util.Date(launchAt));
        } catch (Exception e) {
            // The fallback always uses 24-hour time with English month names, whatever locale was
            // asked for.
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("d MMM HH:mm", java.util.Locale.US);
            return f.format(new java.util.Date(launchAt));
        }
    }

    private static Bitmap drawHeader(Context context, int widthDp, float density, boolean rtl,
                                     NextLaunchWidget.Style style, String upcoming, String title) {
        float tx = NextLaunchWidget.textScale(context, density);
        // At 250dp and density 2.75 this gives 688 × 99 px.
        int w = Math.round(widthDp * density), h = Math.round(HEADER_DP * density);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float pad = 16 * density;

        Typeface latin = NextLaunchWidget.font(context, style.boldLatin);
        Typeface bold = NextLaunchWidget.font(context, style.boldOther);

        float gap = 12 * density;
        // Never below 1 px, so the layouts still build on a very narrow widget.
        int usable = Math.max(1, Math.round(w - pad * 2));

        CharSequence labelText = NextLaunchWidget.mixed(upcoming, latin, style.cover, bold);
        TextPaint labelPaint = NextLaunchWidget.paint(bold, 13 * tx, style.accent, style.labelSpacing);
        // The label gets at most 55% of the row, but sizes to its own text, never to fill that
        // allowance.
        int labelMax = Math.max(1, Math.min(
                Math.round(usable * 0.55f),
                (int) Math.ceil(android.text.Layout.getDesiredWidth(labelText, labelPaint)) + 1));
        StaticLayout label = NextLaunchWidget.layout(labelText, labelPaint, labelMax, 1, rtl);
        // The label's bottom sits 4dp above the bitmap's bottom. The title is drawn on this same
        // baseline.
        float baseline = h - 4 * density - label.getHeight() + label.getLineBaseline(0);
        NextLaunchWidget.draw(canvas, label, rtl ? w - pad - labelMax : pad, baseline - label.getLineBaseline(0));

        // The title sits on the opposite edge, on one line, shrunk to whatever's left of the panel.
        float titleSpace = usable - labelMax - gap;
        // The title is left out entirely when 20dp or less remains.
        if (titleSpace > 20 * density) {
            CharSequence fit = NextLaunchWidget.mixed(title, latin, style.cover, bold);
            TextPaint titlePaint = NextLaunchWidget.paint(bold, 12 * tx, style.title, -0.025f);
            float tw = android.text.Layout.getDesiredWidth(fit, titlePaint);
            if (tw > titleSpace) {
                // Shrinks by the ratio of space to width. 300 px of text in 250 px scales the size
                // by about 0.83, and the width is then measured again.
                titlePaint.setTextSize(titlePaint.getTextSize() * (titleSpace / tw));
                tw = android.text.Layout.getDesiredWidth(fit, titlePaint);
            }
            int tlen = (int) Math.ceil(tw) + 1;
            StaticLayout tl = NextLaunchWidget.layout(fit, titlePaint, tlen, 1, false);
            // The title is always laid out LTR; RTL only moves it to the left edge.
            NextLaunchWidget.draw(canvas, tl, rtl ? pad : w - pad - tlen, baseline - tl.getLineBaseline(0));
        }
        return bitmap;
    }

    /** One row: name over date on one side, counter on the other (mirrored in RTL). */
    static Bitmap drawRow(Context context, int widthDp, float density, boolean rtl, NextLaunchWidget.Style style,
                          String name, String when, long remaining, boolean hold, boolean divider) {
        float tx = NextLaunchWidget.textScale(context, density);
        int w = Math.round(widthDp * density), h = Math.round(ROW_DP * density);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float pad = 16 * density;

        // Counter first — its width decides how much room the texts get.
        TextPaint counterPaint = NextLaunchWidget.paint(NextLaunchWidget.font(context, style.counter),
                15 * tx, NextLaunchWidget.countdownColor(style, remaining, hold), 0);
        // A past or unknown time (remaining ≤ 0, or -1 from the caller) draws no counter and gives
        // the texts the full width.
        CharSequence counter = remaining > 0 ? shortCounter(remaining, Math.round(11 * tx), style.units) : "";
        int cw = remaining > 0 ? (int) Math.ceil(android.text.Layout.getDesiredWidth(counter, counterPaint)) + 1 : 0;

        // The texts lose the counter's width plus a 10dp gap, with a floor of 1 px.
        int textW = Math.max(1, Math.round(w - pad * 2 - (cw > 0 ? cw + 10 * density : 0)));
        TextPaint namePaint = NextLaunchWidget.paint(NextLaunchWidget.font(context, style.nameOther), 13 * tx, Color.WHITE, 0);
        StaticLayout nameLayout = NextLaunchWidget.layout(
                NextLaunchWidget.mixed(name, NextLaunchWidget.font(context, style.nameLatin),
                        style.cover, NextLaunchWidget.font(context, style.nameOther)), namePaint, textW, 1, rtl);

        TextPaint datePaint = NextLaunchWidget.paint(NextLaunchWidget.font(context, R.font.rubik_regular), 11 * tx, style.muted, 0);
        StaticLayout dateLayout = NextLaunchWidget.layout(
                NextLaunchWidget.mixed(when, NextLaunchWidget.font(context, R.font.space_grotesk_regular), NextLaunchWidget.SPACE_GROTESK,
                        NextLaunchWidget.font(context, R.font.rubik_regular)), datePaint, textW, 1, rtl);

        // Name and date are centred vertically as one block.
        float x = rtl ? w - pad - textW : pad;
        // 2dp separates name and date. Without a date the name is centred alone.
        float blockH = nameLayout.getHeight() + 2 * density + (when.isEmpty() ? 0 : dateLayout.getHeight());
        float y = (h - blockH) / 2;
        NextLaunchWidget.draw(canvas, nameLayout, x, y);
        if (!when.isEmpty()) NextLaunchWidget.draw(canvas, dateLayout, x, y + nameLayout.getHeight() + 2 * density);

        if (cw > 0) {
            StaticLayout counterLayout = NextLaunchWidget.layout(counter, counterPaint, cw, 1, false);
            // The counter is always LTR, so "12h 44m" keeps its order in RTL; only its side flips.
            NextLaunchWidget.draw(canvas, counterLayout, rtl ? pad : w - pad - cw, (h - counterLayout.getHeight()) / 2);
        }

        if (divider) {
            Paint line = new Paint();
            line.setColor(0x1FFFFFFF); // about 12% white
            // At least 1 px wide, so the line stays visible at low density.
            line.setStrokeWidth(Math.max(1, 0.75f * density));
            // Drawn at h - 1 so the stroke stays inside the bitmap.
            canvas.drawLine(pad, h - 1, w - pad, h - 1, line);
        }
        return bitmap;
    }
}

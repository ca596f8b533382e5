/*
 * Supplies the rows of the launch list widget: one factory per widget id, which on each data
 * refresh reloads the site settings and upcoming launches from NextLaunchWidget and stores them as
 * a snapshot. The host calls onDataSetChanged before getCount and getViewAt, so those two read
 * that snapshot. Each launch becomes one bitmap drawn by LaunchListWidget.drawRow at this widget's
 * current width, and a tap carries the launch id as a fill-in extra.
 */
package com.pelrezo.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Feeds LaunchListWidget with one bitmap row per launch: name, date, and a countdown.
 */
public class LaunchListService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Without the widget-id extra the factory gets id 0, and width lookups then use that id.
        return new Rows(getApplicationContext(), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    private static final class Rows implements RemoteViewsFactory {
        private final Context context;
        private final int widgetId;
        /**
         * Empty defaults make getCount return 0 until the first onDataSetChanged.
         */
        private JSONObject site = new JSONObject();
        private List<JSONObject> launches = new ArrayList<>();

        Rows(Context context, int widgetId) {
            this.context = context;
            this.widgetId = widgetId;
        }

        @Override public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            site = NextLaunchWidget.siteOf(NextLaunchWidget.prefs(context));
            launches = NextLaunchWidget.upcoming(context);
        }

        @Override public void onDestroy() {}

        @Override public int getCount() { return launches.size(); }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_list_row);
            // If the list shrank between getCount and this call, an out-of-range position gets a
            // blank row instead of an exception.
            if (position < 0 || position >= launches.size()) return row;
            JSONObject launch = launches.get(position);

            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int width = NextLaunchWidget.sizeDp(context, mgr, widgetId, 250, 200)[0];
            float density = context.getResources().getDisplayMetrics().density;

            NextLaunchWidget.Style style = new NextLaunchWidget.Style(site.optString("mode", "night"));
            boolean rtl = site.optBoolean("rtl", false);
            java.util.Locale locale = LaunchListWidget.localeOf(site.optString("lang", ""));
            String name = launch.optString("name");
            long launchAt = launch.optLong("t0");
            long now = System.currentTimeMillis();

            // A missing or zero t0 gives an empty date, so the content description is just the
            // name.
            String when = launchAt > 0 ? LaunchListWidget.formatWhen(launchAt, locale) : "";
            // The countdown is baked into the bitmap; it only changes when the rows are re-rendered.
            long remaining = launchAt > now ? launchAt - now : -1;
            // Only rows before the last draw a divider: with 3 launches, positions 0 and 1 get one
            // and position 2 does not.
            row.setImageViewBitmap(R.id.widget_row, LaunchListWidget.drawRow(context, width, density, rtl, style,
                    name, when, remaining, NextLaunchWidget.onHold(site, launch.optString("id")),
                    position < launches.size() - 1));
            row.setContentDescription(R.id.widget_row, name + (when.isEmpty() ? "" : ", " + when));

            // Fill-in intent: anchored to the launch id rather than the position, which can point at
            // a different launch once the list has been refreshed.
            row.setOnClickFillInIntent(R.id.widget_row,
                    new Intent().putExtra("open_launch", launch.optString("id")));
            return row;
        }

        /**
         * Returning null leaves the loading placeholder to the host.
         */
        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        @Override public long getItemId(int position) {
            // Hashing the launch id keeps an item's id the same across refreshes, as hasStableIds
            // promises; a position past the end falls back to itself.
            return position < launches.size() ? launches.get(position).optString("id").hashCode() : position;
        }
        @Override public boolean hasStableIds() { return true; }
    }
}

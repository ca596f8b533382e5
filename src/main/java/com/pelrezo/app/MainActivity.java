package com.pelrezo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the app's site. Widget taps open it at a launch ("open_launch") or at a launch's live
 * view ("watch_live"); the page hands its data to the widgets, the watch and the reminders
 * through the "Android" JavaScript interface.
 */
public class MainActivity extends Activity {
    /** The app's site. */
    static final String SITE_URL = "https://launch-site.example/";

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(getApplicationContext()), "Android");
        setContentView(web);
        // Without this permission the watch and reminder notices don't show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        web.loadUrl(urlFor(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        web.loadUrl(urlFor(intent));
    }

    /** The page an intent asks for: a launch's live view, a launch, or the start page. */
    static String urlFor(Intent intent) {
        String live = intent.getStringExtra("watch_live");
        if (live != null && !live.isEmpty()) return SITE_URL + "launch/" + Uri.encode(live) + "/live";
        String launch = intent.getStringExtra("open_launch");
        if (launch != null && !launch.isEmpty()) return SITE_URL + "launch/" + Uri.encode(launch);
        return SITE_URL;
    }

    /** What the page calls. Its methods run on the WebView's own thread, off the main one. */
    static final class Bridge {
        private final Context context;

        Bridge(Context context) {
            this.context = context;
        }

        /** The page's next launch (t0 in ISO) and the site data the widgets read. */
        @JavascriptInterface
        public void setNext(String id, String name, String t0, String image, String site,
                            boolean timelineDerived) {
            NextLaunchWidget.setNext(context, id, name, LaunchWatch.parseIso(t0), image,
                    json(site), timelineDerived);
        }

        /** A launch the user saved, with its row {net, name, status, texts, locale}. */
        @JavascriptInterface
        public void watch(String id, String row) {
            JSONObject r = json(row);
            if (id != null && !id.isEmpty() && r != null) LaunchWatch.watch(context, id, r);
        }

        @JavascriptInterface
        public void unwatch(String id) {
            LaunchWatch.unwatch(context, id);
        }

        /** A timed reminder for a launch, at an ISO time. */
        @JavascriptInterface
        public void remind(String launchId, String at, String title, String text) {
            long t = LaunchWatch.parseIso(at);
            if (launchId != null && !launchId.isEmpty() && t > 0)
                ReminderStore.add(context, launchId, t, title, text);
        }

        private static JSONObject json(String s) {
            try {
                return s == null || s.isEmpty() ? null : new JSONObject(s);
            } catch (JSONException e) {
                return null;
            }
        }
    }
}

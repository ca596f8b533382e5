/*
 * Drives MainActivity under Robolectric and checks two things. First, the intents it is given: an
 * open_launch extra at start and a later watch_live intent, each checked against the URL its
 * WebView loads. Second, the page's JavaScript interface, registered as "Android": setNext, watch,
 * unwatch and remind are called on it directly and their effects are read back from
 * NextLaunchWidget's preferences, LaunchWatch's watch list and the shadow AlarmManager.
 */
package com.pelrezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Read once per test instance, so t0 and the site's launch times share one base and the hour
     * offsets between them stay exact.
     */
    private final long now = System.currentTimeMillis();

    @Test
    public void opensTheSiteWhereTheWidgetAsksAndHandsThePageDataOn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Launcher.app(), MainActivity.class).putExtra("open_launch", "k1")).setup();
        // The WebView is taken as the first child of the content frame, so this holds only while
        // the activity puts the WebView there first.
        WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(MainActivity.SITE_URL + "launch/k1", shadowOf(web).getLastLoadedUrl());
        controller.newIntent(new Intent().putExtra("watch_live", "k1"));
        assertEquals(MainActivity.SITE_URL + "launch/k1/live", shadowOf(web).getLastLoadedUrl());

        MainActivity.Bridge page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
        String t0 = Launcher.iso(now + 3_600_000);
        String site = WidgetsTest.site("k1", "k1", "Demo Orbit", now + 3_600_000, "k2", "Relay", now + 7_200_000)
                .put("title", "SITE TITLE").toString();
        // A call with an empty id is expected to leave the stored current id empty, even though a
        // time and a site are handed in.
        page.setNext("", "Nothing", t0, "", site, false);
        assertEquals("", NextLaunchWidget.currentId(Launcher.app()));
        page.setNext("k1", "Demo Orbit", t0, "", site, false);
        assertEquals(LaunchWatch.parseIso(t0), NextLaunchWidget.currentT0(Launcher.app()));
        assertEquals("SITE TITLE", NextLaunchWidget.siteOf(NextLaunchWidget.prefs(Launcher.app())).getString("title"));
        // The two entries are the site's upcoming list: k1 one hour ahead and k2 two hours ahead.
        assertEquals(2, NextLaunchWidget.upcoming(Launcher.app()).size());

        page.watch("k2", "{\"net\": \"" + t0 + "\", \"name\": \"Relay\"}");
        assertFalse(LaunchWatch.isEmpty(Launcher.app()));
        page.unwatch("k2");
        assertTrue(LaunchWatch.isEmpty(Launcher.app()));
        // The alarm is compared with parseIso(t0) rather than now + 3_600_000, so the check holds
        // whatever precision Launcher.iso keeps in its text.
        page.remind("k1", t0, "Demo Orbit", "Now");
        assertEquals(LaunchWatch.parseIso(t0), shadowOf(Launcher.app().getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().triggerAtTime);
    }
}

package com.pelrezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.LaunchStub;

/** Does for the app what Android, the home-screen launcher and the network do, in the tests and in AppRun. */
final class Launcher {
    /** The app's hosts: the feed's (which also serves the images) and the launch API's. */
    private static final Set<String> HOSTS = Set.of(URI.create(LaunchWatch.SHARED_UPCOMING_URL).getHost(),
            URI.create(LaunchWatch.LAUNCH_URL).getHost());

    private Launcher() {}

    /** Routes the app's hosts to the stand-in at 127.0.0.1:port, once per JVM; any other host is unreachable. */
    static void route(int port) {
        System.setProperty("stub.port", String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!HOSTS.contains(url.getHost())) throw new IOException("no network for " + url.getHost());
                    return new URL("http", "127.0.0.1", Integer.getInteger("stub.port"), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadyRouted) {
            // The factory reads the port on every connection.
        }
    }

    /** Starts the stand-in on a free port with that launches file and the placeholder images, and routes to it. */
    static HttpServer serve(Path launches) throws IOException {
        HttpServer server = LaunchStub.start(launches, 0, Path.of("stubs/images").toAbsolutePath());
        route(server.getAddress().getPort());
        return server;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Places a widget as a launcher does: binds the id, then the system's ENABLED (first of its kind) and UPDATE. */
    static int place(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        ComponentName component = new ComponentName(app(), provider);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(id, component);
        if (manager.getAppWidgetIds(component).length == 1)
            deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }

    /** Delivers an explicit broadcast as the system does: to a new receiver, waiting for its goAsync() work. */
    static void deliver(Intent intent) throws Exception {
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                .getDeclaredConstructor().newInstance();
        BroadcastReceiver.PendingResult result = new BroadcastReceiver.PendingResult(0, null, null,
                BroadcastReceiver.PendingResult.TYPE_COMPONENT, false, false, null, 0, 0);
        receiver.setPendingResult(result);
        receiver.onReceive(app(), intent);
        if (receiver.getPendingResult() == null) shadowOf(result).getFuture().get(30, TimeUnit.SECONDS);
        idle();
    }

    /** Fires the alarm that holds that PendingIntent's broadcast. */
    static void fire(android.app.PendingIntent operation) throws Exception {
        deliver(shadowOf(operation).getSavedIntent());
    }

    /** Runs the scheduled LaunchWatchJob as JobScheduler does, and waits until it reports it finished. */
    static void runJob() throws Exception {
        JobInfo job = app().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        LaunchWatchJob service = Robolectric.setupService(LaunchWatchJob.class);
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        long deadline = System.currentTimeMillis() + 30_000;
        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        idle();
    }

    /** An ISO time ending in Z, as the site and the feed give them. */
    static String iso(long ms) {
        return java.time.Instant.ofEpochMilli(ms).toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A placed widget's view as the launcher shows it, at that size in dp. */
    static Bitmap draw(int widgetId, int widthDp, int heightDp) {
        return draw(shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId), widthDp, heightDp);
    }

    static Bitmap draw(View view, int widthDp, int heightDp) {
        float density = app().getResources().getDisplayMetrics().density;
        int w = Math.round(widthDp * density), h = Math.round(heightDp * density);
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}

package com.moe.songs1;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app under Robolectric: it starts the LAUNCHER activity, creates each
 * service once, hands it the intents that the app starts it with and hands bindService the real
 * binder, and runs the loopers. Also serves songs over HTTP on this machine.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private HttpServer server;
    private int startId;

    AppHost() {
        // Android points java.io.tmpdir at the app's cache folder when it starts the app.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // The device's decoder: every file plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Static state of the app outlives a test in Robolectric's class loader.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(Audioplayer_1603733572_42752e7337_PlaylistManager.class, "currentPlaylist", null);
    }

    /**
     * Serves "*.html" as a page, a path with "missing" as 404 and the rest as audio, on a free port;
     * gives the base URL. A path with "cut" ends after 19 bytes, as when the connection drops.
     */
    String serveSongs() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
            boolean found = !path.contains("missing");
            byte[] body = found ? ("song " + path).repeat(2000).getBytes() : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, path.contains("cut") ? 19 : body.length);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Starts the app from the manifest's LAUNCHER intent. */
    Activity launch() throws Exception {
        PackageManager pm = app.getPackageManager();
        for (ServiceInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Intent intent = new Intent().setClassName(app, info.name);
            IBinder binder = service(Class.forName(info.name).asSubclass(Service.class)).onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
                bindIntents.add(intent);
            }
        }
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        pump();
        return activity;
    }

    /** Runs the loopers once and hands each started service its intents. */
    void pump() throws Exception {
        shadowOf(getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bindService's intent among the started ones.
            Intent started = intent;
            if (bindIntents.stream().anyMatch(bound -> bound.filterEquals(started))) {
                continue;
            }
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .onStartCommand(intent, 0, ++startId);
        }
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Pumps until the condition holds, for ten seconds at most. */
    boolean until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    static List<String> titles(Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}

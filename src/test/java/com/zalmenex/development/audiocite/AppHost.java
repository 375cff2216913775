package com.zalmenex.development.audiocite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmenex.development.audiocite.playback.MediaPlaybackService;
import com.zalmenex.development.audiocite.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import catalog.CatalogServer;

/**
 * What the device and Android do for the app: the catalog stand-in on this machine, the network,
 * the media player, the bound playback service, and the main looper run until a screen shows.
 */
public final class AppHost {
    public static CatalogServer Primary;
    public static CatalogServer Secondary;
    public static ServiceController<MediaPlaybackService> PlaybackService;

    private AppHost() {
    }

    public static synchronized void startCatalog() throws IOException {
        if (Primary == null) {
            Primary = CatalogServer.start(Paths.get("stubs/catalog"), CatalogServer.PRIMARY_PORT);
            Secondary = CatalogServer.start(Paths.get("stubs/catalog"), CatalogServer.SECONDARY_PORT);
        }
    }

    /**
     * Starts MainActivity as Android would, on Wi-Fi, with the playback service bound.
     */
    public static ActivityController<MainActivity> launch() throws IOException {
        startCatalog();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        bindPlaybackService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void bindPlaybackService() {
        Context app = RuntimeEnvironment.getApplication();
        PlaybackService = Robolectric.buildService(MediaPlaybackService.class).create();
        IBinder binder = PlaybackService.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), binder);
    }

    /**
     * TYPE_WIFI, TYPE_MOBILE, or -1 for no network.
     */
    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Runs the main looper, and lets background work go on, until the condition holds.
     */
    public static void idleUntil(String what, Callable<Boolean> condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (System.nanoTime() < end) {
            idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        }
        fail("Timed out waiting for " + what);
    }

    public static List<TextView> findTexts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    public static boolean shows(Activity activity, String text) {
        for (TextView view : findTexts(activity.getWindow().getDecorView(), text)) {
            if (view.isShown()) {
                return true;
            }
        }
        return false;
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text, found);
            }
        }
    }
}

/*
 * Static helpers that set up and drive the app under Robolectric. launch runs its steps in order:
 * the two catalog servers, Wi-Fi, a fixed media length, a freshly bound playback service and then
 * MainActivity, idled once. The playback service, the download service and the start id live in
 * static fields shared across runs; bindPlaybackService tears the old service and the in-memory
 * playback state down before making a new one. routeMediaSessions wraps the session manager in
 * proxies so controller commands reach the session callback. The view helpers poll through
 * idleUntil, which advances the main looper and sleeps so background threads can finish.
 */
package com.zalmenex.development.audiocite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmenex.development.audiocite.playback.BookMediaPlayer;
import com.zalmenex.development.audiocite.playback.BookMediaPlayerQueue;
import com.zalmenex.development.audiocite.playback.MediaPlaybackService;
import com.zalmenex.development.audiocite.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import catalog.CatalogServer;

/**
 * What the device and Android do for the app: the catalog stand-in on this machine, the network,
 * the media player, the bound playback service, and the main looper run until a screen shows.
 */
public final class AppHost {
    /**
     * Started once and kept for the whole run; both serve the same stubs/catalog directory, one on
     * PRIMARY_PORT and one on SECONDARY_PORT.
     */
    public static CatalogServer Primary;
    public static CatalogServer Secondary;
    /**
     * The current playback service; bindPlaybackService destroys it before building the next one.
     */
    public static ServiceController<MediaPlaybackService> PlaybackService;
    /**
     * Null while no download service exists; launch clears it and startServices creates it.
     */
    public static ServiceController<DownloadService> Downloads;
    /**
     * Length in ms that the media player reports for every source: 600000 ms is ten minutes.
     */
    public static final int CHAPTER_MILLIS = 600000;
    /**
     * Last start id given to a download service; it is never reset, so the first command ever gets
     * 1.
     */
    private static int StartId;

    private AppHost() {
    }

    public static synchronized void startCatalog() throws IOException {
        // Only Primary is checked because both are set together; later calls reuse the running
        // servers.
        if (Primary == null) {
            Primary = CatalogServer.start(Paths.get("stubs/catalog"), CatalogServer.PRIMARY_PORT);
            Secondary = CatalogServer.start(Paths.get("stubs/catalog"), CatalogServer.SECONDARY_PORT);
        }
    }

    /**
     * Starts MainActivity as Android would, on Wi-Fi, with the playback service bound.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        startCatalog();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Every data source reports CHAPTER_MILLIS as its duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(CHAPTER_MILLIS, 0);
            }
        });
        // Bound before the activity is built, so the activity's bindService is answered with this
        // service's binder.
        bindPlaybackService();
        // Forgets any download service from an earlier launch, so the next startServices creates a
        // new one.
        Downloads = null;
        // setup takes the activity through create, start, post-create, resume and visible; idle
        // then runs 20 ms of the main-looper work this queued.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Starts the services the app asked for, as Android would: a download service that stopped
     * itself as of its last start command is destroyed and a new one created.
     */
    public static void startServices() {
        Intent intent;
        // Each intent is removed as it is read, so the loop drains the queue; intents for other
        // services are dropped unhandled.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                // Android ends a service on stopSelf(id) only when id is its latest start id.
                // After starts 1 and 2, stopSelf(1) keeps the service alive; stopSelf(2) ends it,
                // and the next intent gets a new service.
                if (Downloads != null && shadowOf(Downloads.get()).isStoppedBySelf()
                        && shadowOf(Downloads.get()).getStopSelfId() == StartId) {
                    Downloads.destroy();
                    Downloads = null;
                }
                if (Downloads == null) {
                    Downloads = Robolectric.buildService(DownloadService.class, intent).create();
                }
                Downloads.withIntent(intent).startCommand(0, ++StartId);
            }
        }
    }

    public static void bindPlaybackService() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Routed before the service is created, so any session the new service opens goes through
        // SessionRouter.
        routeMediaSessions(app);
        if (PlaybackService != null) {
            // The app's process ends: the service is destroyed, its timer thread ends, and the
            // queue and the listening positions in memory are gone; the next start reads storage.
            Field timer = MediaPlaybackService.class.getDeclaredField("_scheduledExecutor");
            timer.setAccessible(true);
            // The executor is read before destroy; up to five seconds are then allowed for it to
            // terminate, and the outcome of the wait is not checked.
            ExecutorService ticks = (ExecutorService) timer.get(PlaybackService.get());
            PlaybackService.destroy();
            if (ticks != null) {
                ticks.awaitTermination(5, TimeUnit.SECONDS);
            }
            BookMediaPlayerQueue.getInstance().clear();
            Field positions = BookListeningPositions.class.getDeclaredField("_bookPositions");
            positions.setAccessible(true);
            ((Map<?, ?>) positions.get(BookListeningPositions.getInstance())).clear();
        }
        // A new controller every time; create runs onCreate, and onBind gets the media browser
        // action as a connecting browser would send it.
        PlaybackService = Robolectric.buildService(MediaPlaybackService.class);
        PlaybackService.create();
        IBinder binder = PlaybackService.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
        // From here on, any bindService call for this component receives this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), binder);
    }

    /**
     * Android's session service hands a controller's transport commands (play, pause,
     * playFromMediaId, next...) to the session's callback; Robolectric's drops them. This puts the
     * system's part back: each new session's controller forwards "x(package, args)" to the
     * callback's "onX(package, pid, uid, args)", and everything else to Robolectric's stand-in.
     */
    private static void routeMediaSessions(Context app) throws Exception {
        MediaSessionManager manager = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
        Field serviceField = MediaSessionManager.class.getDeclaredField("mService");
        serviceField.setAccessible(true);
        // MediaSessionManager's private binder interface is replaced with a proxy that implements
        // ISessionManager and forwards to the original.
        final Object service = serviceField.get(manager);
        // Already routed: returning keeps repeated binds from nesting routers. isProxyClass is
        // checked first because getInvocationHandler throws for a non-proxy.
        if (Proxy.isProxyClass(service.getClass()) && Proxy.getInvocationHandler(service) instanceof SessionRouter) {
            return;
        }
        final Class<?> sessionManagerType = Class.forName("android.media.session.ISessionManager");
        serviceField.set(manager, Proxy.newProxyInstance(sessionManagerType.getClassLoader(),
                new Class<?>[] { sessionManagerType }, new SessionRouter(service)));
    }

    /**
     * Robolectric's controllers keep their own metadata: the service's session controller is
     * given what the session publishes.
     */
    private static void publishMetadata(MediaMetadata metadata) throws Exception {
        // The session comes from the service's private field; its compat controller yields the
        // framework MediaController whose shadow holds the metadata.
        Field session = MediaPlaybackService.class.getDeclaredField("_mediaSession");
        session.setAccessible(true);
        MediaController controller = (MediaController) ((MediaSessionCompat) session.get(PlaybackService.get()))
                .getController().getMediaController();
        shadowOf(controller).setMetadata(metadata);
    }

    /**
     * One handler type at three levels: around the session manager with no callback, around each
     * session with its callback, and around each controller of such a session with the controller
     * flag set.
     */
    private static final class SessionRouter implements InvocationHandler {
        private final Object _target;
        private final Object _callback;
        private final boolean _isController;

        SessionRouter(Object target) {
            this(target, null, false);
        }

        private SessionRouter(Object target, Object callback, boolean isController) {
            _target = target;
            _callback = callback;
            _isController = isController;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Controller calls whose first argument is a String package name are offered to the
            // callback. Example: playFromMediaId(pkg, id, extras) has 3 arguments, so
            // onPlayFromMediaId with 5 parameters is looked up and called as (pkg, pid, uid, id,
            // extras); sendCommand maps to onCommand.
            if (_isController && args != null && args.length > 0 && args[0] instanceof String) {
                String name = method.getName().equals("sendCommand") ? "onCommand"
                        : "on" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1);
                for (Method target : _callback.getClass().getMethods()) {
                    // Matched by name and parameter count only; the first fit wins, and if none
                    // fits the call falls through to the target.
                    if (target.getName().equals(name) && target.getParameterCount() == args.length + 2) {
                        Object[] forwarded = new Object[args.length + 2];
                        forwarded[0] = args[0];
                        forwarded[1] = android.os.Process.myPid();
                        forwarded[2] = android.os.Process.myUid();
                        System.arraycopy(args, 1, forwarded, 3, args.length - 1);
                        return target.invoke(_callback, forwarded);
                    }
                }
            }
            // A session's setMetadata is copied to the controller shadow and still passed on to
            // the session.
            if (!_isController && method.getName().equals("setMetadata")) {
                publishMetadata((MediaMetadata) args[0]);
            }
            Object result = method.invoke(_target, args);
            // The callback is the createSession argument whose class name contains CallbackStub;
            // if several match, the last wins; if none does, the session is wrapped without one
            // and its controllers come back unwrapped.
            if (method.getName().equals("createSession")) {
                Object callback = null;
                for (Object arg : args) {
                    if (arg != null && arg.getClass().getName().contains("CallbackStub")) {
                        callback = arg;
                    }
                }
                return wrap(result, new SessionRouter(result, callback, false));
            }
            if (method.getName().equals("getController") && _callback != null) {
                return wrap(result, new SessionRouter(result, _callback, true));
            }
            return result;
        }

        /**
         * Only the first interface the target's class declares is proxied, so the proxy answers to
         * that interface alone.
         */
        private static Object wrap(Object target, InvocationHandler handler) {
            Class<?> type = target.getClass().getInterfaces()[0];
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
        }
    }

    /**
     * TYPE_WIFI, TYPE_MOBILE, or -1 for no network.
     */
    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, so Util.isOnline returns false; any other
        // type gives connected, available info with subtype 0.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * Draws a frame of the activity, as the display would: animations that settle while drawing,
     * such as the player panel's slide, move on.
     */
    /**
     * The device's player behind BookMediaPlayer.
     */
    public static MediaPlayer player() throws Exception {
        // Reads the BookMediaPlayer singleton's private player through reflection.
        Field player = BookMediaPlayer.class.getDeclaredField("_mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(BookMediaPlayer.getInstance());
    }

    public static void drawFrame(Activity activity) {
        // The 1x1 bitmap only supplies a canvas for the draw pass; what is drawn is thrown away.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    public static ShadowLooper shadowMainLooper() {
        return shadowOf(Looper.getMainLooper());
    }

    public static void idle() {
        // Advances the main looper's clock by 20 ms and runs the tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Runs the main looper, and lets background work go on, until the condition holds.
     */
    public static void idleUntil(String what, Callable<Boolean> condition) {
        // A 20 s real-time deadline; each round runs 20 ms of main-looper time and then sleeps 20
        // ms of real time, so executor threads such as AsyncWorkerTask's can progress.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (System.nanoTime() < end) {
            idle();
            try {
                // Only Boolean.TRUE ends the wait, while false or null keeps polling; an exception
                // from the condition, or an interrupt during the sleep, becomes an AssertionError
                // at once.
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

    /**
     * As Android hands a new intent to the single-top activity: paused, onNewIntent, resumed.
     */
    public static void deliver(ActivityController<MainActivity> controller, Intent intent) {
        // Idled afterwards so the work that onNewIntent posted gets to run.
        controller.pause().newIntent(intent).resume();
        idle();
    }

    /**
     * The toolbar's menu, which the activity fills.
     */
    public static Menu menu(MainActivity activity) {
        // Idled first so queued menu work runs before the items are read.
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    public static List<TextView> findTexts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    public static boolean shows(Activity activity, String text) {
        for (TextView view : findTexts(activity.getWindow().getDecorView(), text)) {
            // isShown needs the view and all its ancestors to be visible, so text on a hidden page
            // does not count.
            if (view.isShown()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The list of books that the screen shows, once it holds at least one card or its empty text.
     */
    public static RecyclerView bookList(Activity activity) {
        return bookList(activity.getWindow().getDecorView());
    }

    public static RecyclerView bookList(final View root) {
        idleUntil("a book list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = root.findViewById(R.id.books_view);
                View empty = root.findViewById(R.id.books_view_empty_view);
                return list != null && (list.getChildCount() > 0 || empty.getVisibility() == View.VISIBLE);
            }
        });
        return root.findViewById(R.id.books_view);
    }

    /**
     * Selects the main screen's tab whose list has that source ("featured", "mybooks") and gives
     * the tab's view.
     */
    public static View tab(final MainActivity activity, int position, final String source) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(position);
        // A one-element array, because the anonymous Callable can only assign through a final
        // reference.
        final View[] page = new View[1];
        idleUntil("the tab " + source, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                for (Fragment fragment : main.getChildFragmentManager().getFragments()) {
                    // Tabs are told apart by their "source" argument; fragments without arguments
                    // are skipped, and if several match, the last one's view is taken.
                    if (fragment.getArguments() != null && source.equals(fragment.getArguments().getString("source"))) {
                        page[0] = fragment.getView();
                    }
                }
                return page[0] != null;
            }
        });
        return page[0];
    }

    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only laid-out cards are children of the list, so titles scrolled off the screen are not
        // listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.book_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Taps the card of the book with that title and waits for its details page.
     */
    public static View openBook(final MainActivity activity, RecyclerView list, final String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.book_title);
            // The first laid-out card with exactly that title is clicked through its book_view;
            // when none is laid out, the AssertionError below is raised.
            if (view != null && title.contentEquals(view.getText())) {
                list.getChildAt(i).findViewById(R.id.book_view).performClick();
                return detailsPage(activity, title);
            }
        }
        throw new AssertionError("No card for " + title);
    }

    /**
     * The details pager's current page, once it shows that title.
     */
    public static View detailsPage(final MainActivity activity, final String title) {
        final View[] page = new View[1];
        idleUntil("the details of " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewPager pager = activity.findViewById(R.id.book_view_pager);
                if (pager == null) {
                    return false;
                }
                Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
                    // The page is picked by its "pos" argument matching the pager's current item;
                    // waiting goes on until that page shows the title, so a page still showing
                    // another book is not returned.
                    if (fragment.getArguments().getInt("pos") == pager.getCurrentItem() && fragment.getView() != null) {
                        TextView shown = fragment.getView().findViewById(R.id.book_view_title);
                        page[0] = fragment.getView();
                        return title.contentEquals(shown.getText());
                    }
                }
                return false;
            }
        });
        return page[0];
    }

    /**
     * Depth-first with the root included; contentEquals compares characters only, so styled text
     * with the same letters matches.
     */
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

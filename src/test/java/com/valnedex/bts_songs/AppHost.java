package com.valnedex.bts_songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The test side's Android host. Robolectric records the services an app starts and binds without
 * running them; this host runs them as the system does: it creates each service once, hands its
 * binder to bindService, and delivers every started intent (an IntentService's on the caller's
 * thread, so that a test sees its work done when pump() returns).
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * This counts up across every non-IntentService start, so each onStartCommand gets a new id,
     * as the system would give it.
     */
    private int startId;

    /**
     * The actions of the app's bind intents. Robolectric finds a binder by the bind intent's
     * action and component; an intent it does not know gets the binder registered last.
     */
    private static final String[] BIND_ACTIONS = {null, "com.valnedex.bts_songs.audio.action.START",
            "com.valnedex.bts_songs.audio.action.PLAY", "com.valnedex.bts_songs.AudioCache.action.START"};

    /** Makes bindService hand out these services' binders. */
    AppHost(Class<?>... boundServices) throws Exception {
        for (Class<?> type : boundServices) {
            // The service is created before it is bound, so binding and started intents reach the
            // same instance.
            Service service = service(type);
            Intent intent = new Intent(app, type);
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
            // Each known action is registered for this component, so a bind intent with one of
            // them gets this binder and not whichever binder was registered last.
            for (String action : BIND_ACTIONS) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action, null, app, type), new ComponentName(app, type), binder);
            }
        }
    }

    /** The host for the app's screens: the playback and cache services can be bound. */
    static AppHost forScreens() throws Exception {
        return new AppHost(AudioService.class, AudioCacheService.class);
    }

    Activity start(Intent intent) throws Exception {
        // The intent must name its component; an implicit intent has none and fails here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume; pump() then runs any
        // services it started.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        pump();
        return activity;
    }

    /** The running instance of a service of the app, created on first use. */
    Service service(Class<?> type) {
        Service service = running.get(type);
        if (service == null) {
            Class<? extends Service> serviceType = type.asSubclass(Service.class);
            // create() runs onCreate once, and later calls reuse this instance, as the system
            // keeps one per service class.
            service = Robolectric.buildService(serviceType).create().get();
            running.put(type, service);
        }
        return service;
    }

    /** Long-presses a row of a screen and chooses its context-menu entry with this title. */
    void chooseRowMenuItem(Activity screen, View row, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every entry with the title is chosen, not only the first. A title that matches
            // nothing chooses nothing and fails no assertion.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        pump();
    }

    /** Leaves a screen paused on a track, where it must stop blinking its time, and returns. */
    void leaveWhilePausedAndReturn(ActivityController<? extends Activity> controller) throws Exception {
        controller.pause().stop();
        // The time must stay visible through two 500 ms ticks while the screen is stopped; a blink
        // still running would hide it on one of them.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, controller.get().findViewById(R.id.time_current).getVisibility());
        }
        controller.restart().resume();
        pump();
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    void pump() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        // The cap of 200 rounds ends the loop if services keep starting each other, instead of
        // hanging the test. Reaching the cap is silent.
        for (int round = 0; round < 200; round++) {
            // Idling first lets messages posted by the last service run and start more services
            // before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowApp.getNextStartedService();
            if (next == null) {
                return;
            }
            Service service = service(Class.forName(next.getComponent().getClassName()));
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is reached by reflection. Calling it here
                // runs the work on this thread and not on the service's worker thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, next);
            } else {
                // Flags 0 mean a plain first delivery.
                service.onStartCommand(next, 0, ++startId);
            }
        }
    }
}

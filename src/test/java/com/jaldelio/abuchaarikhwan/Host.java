package com.jaldelio.abuchaarikhwan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The part of the device that Robolectric leaves to the test: it binds the screens to real
 * AudioService and AudioCacheService instances, runs each started service the way the system
 * would (an IntentService's work on the caller's thread, a CANCEL through onStartCommand), and gives the media player's decoder a
 * 30 s track for every source.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    private final Map<Class<?>, Service> started = new HashMap<>();
    private final Intent audioIntent, cacheIntent;

    Host() {
        // Every source reports 30000 ms and prepares with no delay, so tests need not register
        // media per URI.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        audioIntent = new Intent("com.jaldelio.abuchaarikhwan.audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, audioIntent).create().get();
        // The binder is tied to this exact intent, so only bindService with a matching intent
        // reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioIntent,
                new ComponentName(app, AudioService.class), audio.onBind(audioIntent));
        cacheIntent = new Intent(app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, cacheIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
        // Seeded, so started intents for these two services reach the bound instances instead of
        // new ones.
        started.put(AudioService.class, audio);
        started.put(AudioCacheService.class, cache);
    }

    /** Runs the main thread's due work and every service started meanwhile, until all is done. */
    void run() {
        idle();
        // Idles after each delivery, so work it posted runs before the next intent. The loop ends
        // when no started intent is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // Robolectric lists a bind among the started services.
            if (!intent.filterEquals(audioIntent) && !intent.filterEquals(cacheIntent)) deliver(intent);
        }
    }

    /** The service that the intent starts, created the first time. */
    Service serviceFor(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = started.get(cls);
            if (service == null) {
                // Only created; deliver hands over each intent.
                service = (Service) Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                started.put(cls, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the intent to its service; an IntentService does the work on the caller's thread. */
    void deliver(Intent intent) {
        Service service = serviceFor(intent);
        // A CANCEL goes through onStartCommand, so it can reach work in progress. Other intents
        // run onHandleIntent on the calling thread, through reflection because the method is
        // protected. getDeclaredMethod finds it only if the service class itself declares it.
        if (service instanceof IntentService && (intent.getAction() == null || !intent.getAction().endsWith(".CANCEL"))) {
            try {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        } else {
            // The start id is always 1.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Another app on the device, which holds none of this app's permissions. */
    static Context otherApp() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "other.app";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "other.app";
        Application app = RuntimeEnvironment.getApplication();
        // Installing the package lets createPackageContext return a context for it.
        shadowOf(app.getPackageManager()).installPackage(info);
        return app.createPackageContext("other.app", 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main thread, running services as they are started. */
    void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    /** Waits, up to ten seconds, for work on other threads to bring the condition about. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10 s deadline. The condition is checked before each sleep, with run() between checks
        // so started services keep going.
        long end = System.currentTimeMillis() + 10000;
        for (run(); !condition.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}

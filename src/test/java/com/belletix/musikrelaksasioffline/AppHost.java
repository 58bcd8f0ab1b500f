package com.belletix.musikrelaksasioffline;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, as Android would do it for the app: one running AudioService and
 * AudioCacheService that bindService connects to, started services run, and MediaPlayer told that every
 * data source holds a short track.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audio;
    public final AudioCacheService cache;

    public AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.belletix.musikrelaksasioffline.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.belletix.musikrelaksasioffline.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs every started service until none is left, then lets the main thread settle. */
    public void settle() throws Exception {
        for (int round = 0; round < 50; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            run(intent);
        }
    }

    /** Delivers one started-service intent to its service, waiting for an IntentService's worker. */
    public void run(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (cls == AudioService.class) {
            audio.onStartCommand(intent, 0, 1);
        } else if (cls == AudioCacheService.class) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                Field f = IntentService.class.getDeclaredField("mServiceLooper");
                f.setAccessible(true);
                shadowOf((Looper) f.get(service)).idle();
            }
        }
        idle();
    }

    /** Stops both services, so that their receivers do not outlive the test. */
    public void close() {
        cache.onDestroy();
        audio.onDestroy();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }
}

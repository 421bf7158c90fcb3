package com.tallevex.tippy;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.tallevex.tippy.model.DataManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.api.VolleyHelper;
import backend.BackendServer;

/**
 * What Android does around the app and Robolectric leaves out: the process start (the manifest's content providers,
 * which initialise Firebase, Facebook and the process lifecycle, are created before anything runs), a backend
 * (the stand-in, started once) and waiting for background work.
 */
public final class Host {

    private static BackendServer backend;

    private Host() {
    }

    /** Starts the app's process: fresh app-wide state, the content providers, the backend setting. */
    public static BackendServer start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        reset(DataManager.class, "_instance");
        reset(VolleyHelper.class, "instance");
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        if (backend == null) {
            backend = BackendServer.start(Integer.getInteger("port", 0));
        }
        VolleyHelper.backendUrl = backend.baseUrl();
        return backend;
    }

    /** Runs the main looper until the condition holds (background requests answer meanwhile), for up to 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}

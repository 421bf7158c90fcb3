package com.tallevex.tippy;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import com.tallevex.tippy.model.DataManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.api.VolleyHelper;
import backend.BackendServer;

/**
 * What Android does around the app and Robolectric leaves out: the process start (the manifest's content providers,
 * which initialise Firebase, Facebook and the process lifecycle, are created before anything runs), a backend
 * (the stand-in, started once), waiting for background work and Firebase's push token.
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

    /** Firebase's servers can't be had: their token is put in firebase-iid's own token store, so getToken() answers it. */
    public static void handInFcmToken(String token) throws Exception {
        FirebaseInstanceId iid = FirebaseInstanceId.getInstance();
        SharedPreferences store = null;
        for (Field f : FirebaseInstanceId.class.getDeclaredFields()) {
            for (Field g : Modifier.isStatic(f.getModifiers()) ? f.getType().getDeclaredFields() : new Field[0]) {
                if (g.getType() == SharedPreferences.class) {
                    f.setAccessible(true);
                    g.setAccessible(true);
                    store = (SharedPreferences) g.get(f.get(iid));
                }
            }
        }
        String sender = FirebaseApp.getInstance().getOptions().getGcmSenderId();
        int versionCode = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode;
        store.edit().putString("|T|" + sender + "|*", new JSONObject().put("token", token)
                .put("appVersion", String.valueOf(versionCode)).put("timestamp", System.currentTimeMillis()).toString()).commit();
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}

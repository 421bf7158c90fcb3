package app.api;

import android.annotation.SuppressLint;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app-wide request queue.
 */
public class VolleyHelper  {
    public static VolleyHelper instance;
    public RequestQueue requestQueue;

    /**
     * The backend setting: scheme, host and optional port (e.g. "http://localhost:8080") that
     * replace those of every backend URL; null (the default, unless the system property
     * "tippy.backend" is set) keeps the URLs as written.
     */
    public static String backendUrl = System.getProperty("tippy.backend");

    /**
     * Keeps the context it is given; getRequestQueue takes the application context from it.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    public VolleyHelper(Context context) {
        appContext = context;
        // appContext must be set before this call, because the queue is built from it.
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so that concurrent first calls create one instance; later context arguments are
     * ignored.
     */
    public static synchronized VolleyHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyHelper(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        // The queue is built once and reused by every later call.
        if (requestQueue == null) {
            // Instantiate the RequestQueue; every request URL passes through rewrite().
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext(), new HurlStack(VolleyHelper::rewrite));
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Points a backend URL (path /app/...) at backendUrl, keeping its path and query; other URLs,
     * and every URL while backendUrl is null, stay as written.
     */
    public static String rewrite(String url) {
        return backendUrl == null || url == null ? url : url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]+(?=/app/)", backendUrl);
    }
}

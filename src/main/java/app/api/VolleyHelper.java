package app.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.HashMap;

/**
 * Holds the app-wide request queue.
 */
public class VolleyHelper  {
    public static VolleyHelper instance;
    public c.b.c.k_2 requestQueue;

    /**
     * Keeps the context it is given; getRequestQueue takes the application context from it.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    public VolleyHelper(Context context) {
        appContext = context;
        // appContext must be set before this call, because the queue is built from it.
        requestQueue = getRequestQueue();

        // Image loading state: bitmap cache, request maps and a main-thread handler
        new LruCache<>(20);
        new HashMap<>();
        new HashMap<>();
        new Handler(Looper.getMainLooper());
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

    public c.b.c.k_2 getRequestQueue() {
        // The queue is built once and reused by every later call.
        if (requestQueue == null) {
            Context applicationContext = appContext.getApplicationContext();

            // Instantiate the RequestQueue.
            c.b.c.p.b network = new c.b.c.p.b(new c.b.c.p.f_2());
            Context cacheContext = applicationContext.getApplicationContext();
            c.b.c.p.m cacheDir = new c.b.c.p.m(cacheContext);
            c.b.c.k_2 queue = new c.b.c.k_2(new c.b.c.p.d_2(cacheDir), network);

            // Stop any running dispatchers
            c.b.c.c_2 cacheDispatcher = queue.a;
            if (cacheDispatcher != null) {
                cacheDispatcher.c_4 = true;
                cacheDispatcher.interrupt();
            }
            c.b.c.h_2[] networkDispatchers = queue.a_11;
            // i starts at 0 and is reused by the start loop below.
            int i = 0;
            for (c.b.c.h_2 dispatcher : networkDispatchers) {
                if (dispatcher != null) {
                    dispatcher.b = true;
                    dispatcher.interrupt();
                }
            }

            // Start the cache dispatcher and the network dispatchers
            (queue.a = new c.b.c.c_2(queue.a_7, queue.b, queue.a_9, queue.a_12)).start();
            // One dispatcher is started for each array slot, so the array length sets the thread
            // count.
            for (; i < queue.a_11.length; i++) {
                c.b.c.h_2 dispatcher = new c.b.c.h_2(queue.b, queue.a_10, queue.a_9, queue.a_12);
                queue.a_11[i] = dispatcher;
                dispatcher.start();
            }
            requestQueue = queue;
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(c.b.c.j_2<T> req) {
        c.b.c.k_2 queue = getRequestQueue();
        // The request gets its queue and sequence number before it is dispatched.
        req.a_5 = queue;
        synchronized (queue.a_6) {
            queue.a_6.add(req);
        }
        // Sequence numbers increase with every request added.
        req.a_6 = queue.a_5.incrementAndGet();
        req.b("add-to-queue");
        queue.a(req, 0);
        // Requests that skip the cache go straight to the network queue
        if (!req.b) {
            queue.b.add(req);
        } else {
            queue.a_7.add(req);
        }
    }
}

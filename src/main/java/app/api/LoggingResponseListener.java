package app.api;

import com.android.volley.Response;

/**
 * A shared do-nothing listener for string replies. The single INSTANCE can be passed wherever a
 * reply needs no handling.
 */
public final class LoggingResponseListener implements Response.Listener<String> {
    public static final LoggingResponseListener INSTANCE = new LoggingResponseListener();

    @Override
    public final void onResponse(String str) {
        // The response is ignored
    }
}

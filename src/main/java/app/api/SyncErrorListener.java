package app.api;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports failure as operation 3; status is 0 without a network response.
 */
public class SyncErrorListener implements c.b.c.l.a {
    public final ResultCallback callback;

    public SyncErrorListener(ResultCallback _callback) {
        callback = _callback;
    }

    @Override
    public void a(VolleyError error) {
        c.b.c.i_2 networkResponse = null;
        if (error.a != null) {
            networkResponse = error.a;
            callback.onResult(
                3, false, networkResponse.a, "");
        } else {
            callback.onResult(3, false, 0, "");
        }
        error.printStackTrace();
    }
}

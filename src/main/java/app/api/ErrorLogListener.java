package app.api;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports failure as operation 4; unlike the other error listeners, it prints no stack trace.
 */
public final class ErrorLogListener implements c.b.c.l.a {
    public final ResultCallback callback;

    public ErrorLogListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override // c.b.c.l.a
    public final void a(VolleyError volleyError) {
        c.b.c.i_2 response;
        ResultCallback callBack = this.callback;
        String message = "Error in retrieving data:" + volleyError;
        if (volleyError.a != null) {
            response = volleyError.a;
            callBack.onResult(4, false, response.a, "");
        } else {
            callBack.onResult(4, false, 0, "");
        }
    }
}

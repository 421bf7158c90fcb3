package app.api;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports failure as operation 2, the code JwtLoginListener uses for its outcome.
 */
public final class ErrorReportListener implements c.b.c.l.a {
    public final ResultCallback callback;

    public ErrorReportListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void a(VolleyError volleyError) {
        c.b.c.i_2 response;
        ResultCallback callBack = this.callback;
        String message = "Error in retrieving data:" + volleyError;
        // Status falls back to 0 when no network response came back.
        if (volleyError.a != null) {
            response = volleyError.a;
            callBack.onResult(2, false, response.a, "");
        } else {
            callBack.onResult(2, false, 0, "");
        }
        volleyError.printStackTrace();
    }
}

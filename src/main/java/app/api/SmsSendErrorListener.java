package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.callback.ResultCallback;

public final class SmsSendErrorListener implements Response.ErrorListener {

    public final ResultCallback callback;

    public SmsSendErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        int code = 0;
        if (error.networkResponse != null)
            code = error.networkResponse.statusCode;

        // Result 20 is shared with SmsSendListener success; status is 0 when there is no
        // HTTP response.
        callback.onResult(20, false, code, "");

        error.printStackTrace();
    }
}

package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.callback.ResultCallback;

public final class PrivacyCheckErrorListener implements Response.ErrorListener {

    public final ResultCallback callback;

    public PrivacyCheckErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(final VolleyError error) {
        // Result 23 pairs with PrivacyCheckListener success; status is 0 when the error has no HTTP
        // response.
        int code = 0;
        if (error.networkResponse != null)
            code = error.networkResponse.statusCode;

        callback.onResult(23, false, code, "");

        error.printStackTrace();
    }
}

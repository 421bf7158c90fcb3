/*
 * Reads a failed firmware-check request. An HTTP 404 means no newer firmware exists, so it goes to
 * onCheckFailed with the up-to-date message. Any other error, including a null error or one
 * without a response, goes to onFailure.
 */
package app.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallevex.tippy.R;

import fota.RestoreCheckHandler;

public final class FirmwareCheckErrorListener implements Response.ErrorListener {
    public final RestoreCheckHandler.RestoreCheckCallback listener;
    public final Context context;

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        // With a null listener the error is dropped and nothing is reported.
        if (this.listener != null)
            if ((volleyError == null) || (volleyError.networkResponse == null) || (volleyError.networkResponse.statusCode != 404)) {
                this.listener.onFailure();
            } else {
                this.listener.onCheckFailed(this.context.getResources().getString(R.string.firmware_check_up_to_date));
            }
    }

    public FirmwareCheckErrorListener(RestoreCheckHandler.RestoreCheckCallback callback, Context context) {
        this.listener = callback;
        this.context = context;
    }

}

/*
 * Handles the reply to adding a device. It copies the server's integer "id" into the Tippy as a
 * string idB810, then logs a TIPPY_ADDED event, appends the Tippy to DataManager's in-memory list
 * and saves it locally. Finally it reports result 9 to the callback.
 */
package app.api;

import android.app.Activity;

import app.callback.ResultCallback;
import app.util.EventLogger;
import com.android.volley.Response;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Event;
import com.tallevex.tippy.model.Tippy;

import org.json.JSONException;
import org.json.JSONObject;

public final class TippyAddListener implements Response.Listener<JSONObject> {

    public final Activity activity;
    public final Tippy tippy;
    public final ResultCallback callback;

    public TippyAddListener(Tippy tippy, Activity activity, ResultCallback callback) {
        this.tippy = tippy;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject response) {
        String msg = "response update: " + response;

        try {
            // getInt throws JSONException when "id" is missing or not a number; the catch then
            // reports failure with status 0 and nothing is logged or saved.
            tippy.setIdB810(String.valueOf(response.getInt("id")));

            // When the in-memory list is null, the Tippy is neither logged, added nor saved, yet
            // result 9 is still reported as successful.
            if (DataManager.getinstance().getTippyDataSet() != null) {
                EventLogger.logEvent(
                        activity,
                        Event.TIPPY_ADDED,
                        tippy.getSerial_number(),
                        "", 0L,
                        "",
                        true);

                // The Tippy goes into the in-memory list before save(), so both hold the same
                // object with the new idB810.
                DataManager.getinstance().getTippyDataSet().add(tippy);
                tippy.save();
            }

            // Success reports status 201 (HttpCodes.CREATED) regardless of the HTTP code actually
            // returned.
            callback.onResult(9, true, HttpCodes.CREATED, "");
        } catch (JSONException jex) {
            String errorMsg = "jex " + jex;

            callback.onResult(9, false, 0, "");
        }
    }
}

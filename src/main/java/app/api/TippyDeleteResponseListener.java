/*
 * On a successful removal reply, it looks up the Tippy in the local Sugar database by its local
 * id. If the Tippy is found, it logs a TIPPY_REMOVED event and deletes that stored row. It always
 * reports result 11 with success true and status 200, whether or not a local row existed.
 */
package app.api;

import android.app.Activity;

import app.callback.ResultCallback;
import app.util.EventLogger;
import com.android.volley.Response;
import com.tallevex.tippy.model.Event;
import com.tallevex.tippy.model.Tippy;
import com.orm.SugarRecord;

import org.json.JSONObject;

public final class TippyDeleteResponseListener implements Response.Listener<JSONObject> {

    public final Activity activity;
    public final Tippy tippy;
    public final ResultCallback callback;

    public TippyDeleteResponseListener(Tippy tippy, Activity activity, ResultCallback callback) {
        this.tippy = tippy;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        String msg = "response update: " + response;

        // getId() is the local database id, not the server idB810; a Tippy that was never saved
        // locally finds nothing here.
        Tippy tippyStored = SugarRecord.findById(Tippy.class, tippy.getId());

        // With no stored row, no event is logged and nothing is deleted, but success is still
        // reported below.
        if (tippyStored != null) {
            // The event uses the serial number of the Tippy passed in, which matches the stored
            // row found by the same id.
            EventLogger.logEvent(
                    activity,
                    Event.TIPPY_REMOVED,
                    tippy.getSerial_number(),
                    "", 0L,
                    "",
                    true);

            tippyStored.delete();
        }

        callback.onResult(11, true, 200, "");
    }
}

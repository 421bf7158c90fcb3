/*
 * Handles a successful device update, and every path reports operation 10 as a success with status
 * 200. The list entry is replaced and the database row rewritten only in one case: the device's
 * serial number is known to DataManager and the same object is in its data set.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;

import org.json.JSONObject;

public final class TippyUpdateListener implements Response.Listener<JSONObject> {
    public final Tippy tippy;
    public final ResultCallback callback;

    public TippyUpdateListener(Tippy tippy, ResultCallback callback) {
        this.tippy = tippy;
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject jSONObject) {
        Tippy tippy = this.tippy;
        ResultCallback callBack = this.callback;
        String message = "response update: " + jSONObject;
        // A null serial number and a serial number DataManager does not know both fall through to
        // the plain success report at the end.
        if (tippy.getSerial_number() != null && DataManager.getinstance().getTippyWithSerialNumber(tippy.getSerial_number()) != null) {
            if (DataManager.getinstance().getTippyDataSet().contains(tippy)) {
                // contains and indexOf use Tippy.equals, so set puts this instance at the position
                // of the equal element.
                DataManager.getinstance().getTippyDataSet().set(DataManager.getinstance().getTippyDataSet().indexOf(tippy), tippy);
                // The row is deleted before it is saved, so the stored record is written again
                // from this object's current fields.
                tippy.delete();
                tippy.save();
                callBack.onResult(
                        10, true, 200, "");
                return;
            }
            callBack.onResult(
                    10, true, 200, "");
            return;
        }
        callBack.onResult(
                10, true, 200, "");
    }
}

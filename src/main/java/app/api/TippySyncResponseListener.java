package app.api;

import app.callback.ResultCallback;
import com.android.volley.Response;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.model.Tippy_Dao;
import com.google.gson.Gson;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class TippySyncResponseListener implements Response.Listener<JSONArray> {
    public final ResultCallback callback;

    public TippySyncResponseListener(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Every "id" key in the reply text, nested ones included, is renamed to "idB810" before
     * parsing, so the server id lands in idB810 rather than the local record id.
     */
    @Override
    public final void onResponse(final JSONArray response) {
        String responseMsg = "callback sendGetTippysHttpRequest " + response;

        // get the new copy of the DB and transform the string so that the ids get properly converted
        final ArrayList<Tippy> datasetTippysInCloud = new Gson().fromJson(response.toString()
                        .replace("\"id\"", "\"idB810\""),
                new TippyListTypeToken().getType());

        // get the list of tippys in the backup DB
        final List<Tippy> datasetTippysInLocal = Tippy_Dao.getTippy();

        String cacheMsg = "TEST_DATASET dataset Cache: " + datasetTippysInCloud;

        // Each cloud tippy takes runtime fields from the in-memory entry and persisted fields from
        // the stored row with the same serial number; unmatched ones keep cloud values.
        for (Tippy tippyInCloud: datasetTippysInCloud) {
            // copy the fields from the current  instance of the tippy
            for (Tippy tippyInMemory: DataManager.getinstance().getTippyDataSet()) {
                if (tippyInCloud.getSerial_number().equals(tippyInMemory.getSerial_number())) {
                    tippyInCloud.setBatteryLevel(tippyInMemory.getBatteryLevel());
                    tippyInCloud.setBtGatt(tippyInMemory.getBtGatt());

                    tippyInMemory.getBatteryLevel();
                }
            }
            // A null or empty stored list skips this merge, so firmware version and broken state
            // come from the cloud.
            if (datasetTippysInLocal != null && !datasetTippysInLocal.isEmpty()) {
                // copy the persisted fields
                for (Tippy tippy : datasetTippysInLocal) {
                    if (tippyInCloud.getSerial_number().equals(tippy.getSerial_number())) {

                        tippyInCloud.setCurrentFwVersion(tippy.getCurrentFwVersion());

                        tippyInCloud.setBroken(tippy.isBroken());
                        tippyInCloud.setBrokenMacAddress(tippy.getBrokenMacAddress());

                        tippyInCloud.getSerial_number();
                        tippy.isBroken();

                    }
                }
            }
        }

        // now erase the backup DB and save the merged one on it
        SugarRecord.deleteAll(Tippy.class);

        // The in-memory set points at the merged list before the rows are written back.
        DataManager.getinstance().setTippyDataSet(datasetTippysInCloud);
        for (Tippy tippy : datasetTippysInCloud)
            tippy.save();

        String msg = "TEST_DATASET Tippys dataset Sugar: " + SugarRecord.listAll(Tippy.class);

        // Success is reported after an empty cloud array too, which leaves the local table empty.
        callback.onResult(8, true, 200, "");
    }
}

package app.api;

import android.content.Context;

import fota.FotaManager;
import fota.RestoreCheckCallback;

import com.tallevex.tippy.R;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Parses a firmware check response and reports an available update.
 */
public final class FirmwareCheckListener implements c.b.c.l.b<String>  {
    public final Context context;
    public final RestoreCheckCallback callback;

    public FirmwareCheckListener(
            Context _context, RestoreCheckCallback _callback) {
        this.context = _context;
        this.callback = _callback;
    }

    @Override // c.b.c.l.b
    public final void a(String str) {
        Context context = this.context;
        RestoreCheckCallback restoreCheckCallback = this.callback;
        // Throws NullPointerException without a restore handler, even when the callback is null.
        Objects.requireNonNull(FotaManager.restoreHandler);
        // With a null callback the response is ignored.
        if (restoreCheckCallback != null) {
            // Bad JSON, or a missing version or url key, goes to onCheckFailed.
            try {
                JSONObject json = new JSONObject(str);
                String firmwareVersion = json.getString("version");
                String string = json.getString("url");
                // The version fills the placeholder in the localized update text.
                String firmwareMessage = String.format(
                        context.getResources().getString(R.string.firmware_check_update_available),
                        firmwareVersion);
                restoreCheckCallback.onCheckPassed(firmwareMessage, string);
            } catch (Exception e) {
                e.printStackTrace();
                restoreCheckCallback.onCheckFailed();
            }
        }
    }
}

/*
 * Turns a firmware-check reply into a restore-check result. The body is parsed as JSON, and its
 * version is formatted into the localized update message. That message and the url go to
 * onCheckPassed, and any exception raised while parsing or formatting goes to onFailure instead.
 */
package app.api;

import com.android.volley.Response;

import android.content.Context;

import fota.FotaManager;
import fota.RestoreCheckHandler;

import com.tallevex.tippy.R;

import java.util.Objects;

import org.json.JSONObject;

public final class FirmwareCheckListener implements Response.Listener<String>  {
    public final Context context;
    public final RestoreCheckHandler.RestoreCheckCallback callback;

    public FirmwareCheckListener(
            Context _context, RestoreCheckHandler.RestoreCheckCallback _callback) {
        this.context = _context;
        this.callback = _callback;
    }

    @Override
    public final void onResponse(String str) {
        Context context = this.context;
        RestoreCheckHandler.RestoreCheckCallback restoreCheckCallback = this.callback;
        // Throws NullPointerException when FotaManager's restoreHandler is unset, before the
        // callback is checked, so this happens even when the callback is null.
        Objects.requireNonNull(FotaManager.instance.restoreHandler);
        // With a null callback the reply is dropped without being parsed.
        if (restoreCheckCallback != null) {
            // Bad JSON, or a missing version or url key, goes to onFailure.
            try {
                JSONObject json = new JSONObject(str);
                String firmwareVersion = json.getString("version");
                String string = json.getString("url");
                // The string resource is used as a format pattern, with the version as its only
                // argument.
                String firmwareMessage = String.format(
                        context.getResources().getString(R.string.firmware_check_update_available),
                        firmwareVersion);
                restoreCheckCallback.onCheckPassed(firmwareMessage, string);
            } catch (Exception e) {
                e.printStackTrace();
                restoreCheckCallback.onFailure();
            }
        }
    }
}

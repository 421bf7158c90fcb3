/*
 * Tells the firmware download handler that its request failed. The VolleyError is never inspected,
 * so every kind of failure ends in the same onFailure call.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fota.FotaArchive;
import fota.FotaDownloadHandler;

public final class FirmwareDownloadErrorListener implements Response.ErrorListener {
    public final FotaArchive.ArchiveCallback firmwareCallback;

    public FirmwareDownloadErrorListener(FotaArchive.ArchiveCallback firmwareCallback) {
        this.firmwareCallback = firmwareCallback;
    }

    /**
     * A null callback means the failure is ignored.
     */
    @Override
    public final void onErrorResponse(final VolleyError error) {
        // The callback is cast to FotaDownloadHandler, so any other ArchiveCallback implementation
        // throws ClassCastException here.
        if (firmwareCallback != null) {
            ((FotaDownloadHandler) firmwareCallback).onFailure();
        }
    }
}

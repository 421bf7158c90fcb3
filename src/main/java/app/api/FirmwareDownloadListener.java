/*
 * Receives the downloaded firmware as raw bytes. It hands them, with the archive callback, to a
 * FirmwareWriteTask run by AsyncTask.execute, so the file write stays off the thread Volley
 * delivers responses on, which is the main thread by default.
 */
package app.api;

import android.os.AsyncTask;

import com.android.volley.Response;

import fota.FotaArchive;

public final class FirmwareDownloadListener implements Response.Listener<byte[]> {
    public final FotaArchive.ArchiveCallback firmwareCallback;

    public FirmwareDownloadListener(FotaArchive.ArchiveCallback firmwareCallback) {
        this.firmwareCallback = firmwareCallback;
    }

    @Override
    public final void onResponse(final byte[] response) {
        // Write the firmware file on a background thread
        AsyncTask.execute(new FirmwareWriteTask(response, firmwareCallback));
    }
}

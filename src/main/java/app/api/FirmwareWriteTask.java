/*
 * Writes the downloaded firmware bytes to firmware.zip in the directory of
 * FotaManager.instance.archive, creating that directory when needed. It then reports success or
 * failure to the callback, judged only by whether the file exists afterwards. The callback is cast
 * to FotaDownloadHandler, so a non-null callback of any other type throws ClassCastException.
 */
package app.api;

import fota.FotaArchive;
import fota.FotaDownloadHandler;
import fota.FotaManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class FirmwareWriteTask implements Runnable {

    public final byte[] data;
    public final FotaArchive.ArchiveCallback callback;

    public FirmwareWriteTask(byte[] data, FotaArchive.ArchiveCallback callback) {
        this.data = data;
        this.callback = callback;
    }

    @Override
    public final void run() {
        FotaArchive archive = FotaManager.instance.archive;

        File archiveDir = new File(archive.archiveDir);
        // The result of mkdirs is ignored; if it fails, opening the stream throws, the catch runs
        // and the callback gets onFailure.
        if (!archiveDir.exists()) archiveDir.mkdirs();
        // The fixed name means each download overwrites the previous firmware.zip in the same
        // directory.
        File firmwareFile = new File(archive.archiveDir, "firmware.zip");

        // A write error removes the file, partly written or older, so the outcome decided
        // afterwards by whether the file exists is a failure.
        try (OutputStream str = new FileOutputStream(firmwareFile)) {
            str.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            firmwareFile.delete();
        } finally {
            // With a null callback the file is still written, but nobody is told the outcome.
            if (null != callback) {
                // isFile guards against a directory that happens to be named firmware.zip being
                // taken as a successful download.
                if (firmwareFile.exists() && firmwareFile.isFile()) {
                    ((FotaDownloadHandler) callback).onDownloadSuccess(firmwareFile);
                } else {
                    ((FotaDownloadHandler) callback).onFailure();
                }
            }
        }
    }
}

/*
 * Resolves each file to a scannable path, using the scoped resolver on API 29 and later and the
 * legacy one otherwise. It then passes the paths that resolved to the media scanner with
 * ScanCallbacks.
 */
package app.media

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build

import java.io.File

class MediaScanTask(
    @JvmField val files: List<File>,
    @JvmField val context: Context,
    @JvmField val mimeType: String
) : Runnable {
    override fun run() {
        val paths = files.map {
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    MediaUriResolver.resolveScopedPath(context, it, mimeType)
                } else {
                    MediaUriResolver.resolveLegacyPath(it, mimeType)
                }
            } catch (e: Throwable) {
                // A failing file is logged and mapped to null, so the other files are still
                // scanned.
                e.printStackTrace()
                it.name
                null
            }

        }

        // With null MIME types, the scanner infers each file's type itself.
        MediaScannerConnection.scanFile(
            this.context,
            paths.filterNotNull().toTypedArray(),
            null,
            ScanCallbacks
        )
    }
}

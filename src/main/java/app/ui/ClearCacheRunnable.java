/*
 * Shows the settings screen's progress view, then deletes the archive directory held by the shared
 * FotaManager archive. The directory path is split into parent path and name for deleteRecursive.
 * SyncSessionsClickListener hands it to runOnUiThread.
 */
package app.ui;

import android.view.View;

import com.tallevex.tippy.ui.SettingsActivity;

import fota.FotaArchive;
import fota.FotaManager;

import java.io.File;

public final class ClearCacheRunnable implements Runnable {

    public final SettingsActivity activity;

    public ClearCacheRunnable(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.logoutProgress.setVisibility(View.VISIBLE);
        FotaArchive archive = FotaManager.instance.archive;
        File directory = new File(archive.archiveDir);
        // only an existing directory is handed over
        if (directory.exists() && directory.isDirectory()) {
            archive.deleteRecursive(directory.getParent(), directory.getName());
        }
    }
}

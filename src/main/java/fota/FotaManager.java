/*
 * Groups the firmware update helpers in one object. Building it creates the cache archive folder,
 * an empty DFU controller holder and a restore check handler. FotaStepCallback is the shared
 * failure hook that step callbacks extend.
 */
package fota;

import android.content.Context;

public class FotaManager {
    public static FotaManager instance;

    public RestoreCheckHandler restoreHandler;
    public FotaArchive archive;
    public DfuControllerHolder dfuController;

    /**
     * Built once at application start (MyApplication.onCreate) as FotaManager.instance.
     */
    public FotaManager(Context context) {
        archive = new FotaArchive(context.getCacheDir());
        dfuController = new DfuControllerHolder();
        restoreHandler = new RestoreCheckHandler();
    }

    public interface FotaStepCallback {
        void onFailure();
    }
}

package fota;

public class FotaManager {
    public static FotaManager instance;

    public RestoreCheckHandler restoreHandler;
    public FotaArchive archive;
    public DfuControllerHolder dfuController;

    /**
     * Shared failure callback extended by the archive and restore-check callbacks.
     */
    public interface FotaStepCallback {
        void onFailure();
    }
}

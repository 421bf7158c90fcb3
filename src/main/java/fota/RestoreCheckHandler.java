/*
 * Holds the restore check callback: a passed check gives a version and URL, and a failed check
 * gives a message.
 */
package fota;

public class RestoreCheckHandler {

    public interface RestoreCheckCallback extends FotaManager.FotaStepCallback {
        void onCheckPassed(String version, String url);
        void onCheckFailed(String message);
    }
}

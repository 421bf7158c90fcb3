package app.callback;

// Used for processing callbacks
public interface ResultCallback {
    /**
     * operation tags the request kind; status is 0 when no response arrived.
     */
    void onResult(int operation, boolean success, int status, String result);
}

/*
 * A stateless error listener shared through INSTANCE. It only prints the Volley error's stack
 * trace and reports nothing to any callback.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class LogErrorListener implements Response.ErrorListener {

    public static final LogErrorListener INSTANCE = new LogErrorListener();

    @Override
    public final void onErrorResponse(final VolleyError error) {
        error.toString();

        error.printStackTrace();
    }
}

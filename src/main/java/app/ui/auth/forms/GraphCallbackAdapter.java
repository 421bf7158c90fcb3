package app.ui.auth.forms;

import com.tallevex.tippy.ui.auth.AuthActivity;
import com.facebook.GraphRequest;

/**
 * Holds the graph callback so runnables such as AuthFailureRunnable can reach its activity.
 */
public class GraphCallbackAdapter implements GraphRequest.d_2 {

    public final AuthActivity.GraphCallback owner;

    public GraphCallbackAdapter(AuthActivity.GraphCallback owner) {
        this.owner = owner;
    }
}

/*
 * Completion listener for a task on the sign-in screen that ignores the result. It keeps the
 * AuthActivity reference but never reads it.
 */
package app.ui.auth.forms;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tallevex.tippy.ui.auth.AuthActivity;

public final class AuthCompleteListener implements OnCompleteListener {

    public final AuthActivity activity;

    public AuthCompleteListener(AuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task task) {
        // nothing to do on completion
    }
}

package app.ui.auth.forms;

import com.tallevex.tippy.ui.auth.AuthActivity;

/**
 * Completion hook that performs no action, whatever the task outcome.
 */
public final class AuthCompleteListener implements c.f.a.c.m.c_2 {

    public final AuthActivity activity;

    public AuthCompleteListener(AuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(c.f.a.c.m.g_2 task) {
        // nothing to do on completion
    }
}

/*
 * GraphCallbackAdapter runs this on the UI thread when the Graph reply has no e-mail. It hides the
 * sign-in loading overlay and shows a short toast saying no valid e-mail was obtained.
 */
package app.ui.auth.forms;

import android.view.View;
import android.widget.Toast;

import com.tallevex.tippy.R;

public final class AuthFailureRunnable implements Runnable {

    public final GraphCallbackAdapter wrapper;

    public AuthFailureRunnable(GraphCallbackAdapter wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        wrapper.owner.activity.loadingLayout.setVisibility(View.GONE);
        Toast.makeText(wrapper.owner.activity.activity,wrapper.owner.activity.getResources().getString(R.string.cannot_get_valid_mail),Toast.LENGTH_SHORT).show();
    }
}

/*
 * When run, closes the SmsAlarmDialog that MainActivity holds under its class's simple name, if
 * one is attached.
 */
package app.ui;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.ui.dialog.SmsAlarmDialog;

import com.tallevex.tippy.ui.MainActivity;

public final class DismissFragmentRunnable implements Runnable {
    public final MainActivity activity;
    public final FragmentManager fragmentManager;

    public DismissFragmentRunnable(MainActivity mainActivity, FragmentManager fragmentManager) {
        this.activity = mainActivity;
        this.fragmentManager = fragmentManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Activity mainActivity = this.activity;
        FragmentManager manager = this.fragmentManager;
        // Nothing is done while the activity is finishing.
        if (!mainActivity.isFinishing()) {
            DialogFragment dialog = (SmsAlarmDialog) manager.findFragmentByTag(SmsAlarmDialog.class.getSimpleName());
            // findFragmentByTag gives null when no such dialog is attached, and then the run ends
            // quietly.
            if (dialog != null) {
                try {
                    // dismissAllowingStateLoss lets the dismissal go through even after state is
                    // saved. An IllegalStateException is swallowed so that a late run cannot crash
                    // the app.
                    dialog.dismissAllowingStateLoss();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }
}

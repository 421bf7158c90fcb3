/*
 * Counts checked privacy boxes in the activity's shared counter and enables accept only when the
 * count equals the number of options. One counter serves every box, so it must start in step with
 * the boxes' checked state. For example, with three options, checking all three enables accept,
 * and unchecking one disables it again.
 */
package app.ui.auth.forms;

import android.widget.CompoundButton;

import com.tallevex.tippy.ui.auth.PrivacyActivity;

public final class PrivacyCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final PrivacyActivity activity;
    public final String[] options;

    public PrivacyCheckChangeListener(PrivacyActivity activity, String[] options) {
        this.activity = activity;
        this.options = options;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            activity.counter++;
        } else {
            activity.counter--;
        }
        if (activity.counter == options.length) {
            activity.setAcceptEnabled(true);
        } else {
            activity.setAcceptEnabled(false);
        }
    }
}

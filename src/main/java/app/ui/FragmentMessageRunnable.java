package app.ui;

import androidx.fragment.app.Fragment;

import com.tallevex.tippy.ui.MainActivity;

public final class FragmentMessageRunnable implements Runnable {
    public final MainActivity activity;
    public final String message;

    public FragmentMessageRunnable(MainActivity mainActivity, String text) {
        this.activity = mainActivity;
        this.message = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        String text = this.message;
        Fragment fragment = mainActivity.alarmFragment;
        // Without an alarm fragment, or when it is not added, the message is dropped.
        if (fragment != null && fragment.isAdded()) {
            mainActivity.alarmFragment.showStatus(text);
        }
    }
}

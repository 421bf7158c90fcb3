package app.ui;

import com.tallevex.tippy.ui.MainActivity;

/**
 * Keeps a reference to a MainActivity and defines no methods of its own.
 */
public final class MainActivityDialogCallback implements c.d.a.c_2.a.b {
    public final MainActivity activity;

    public MainActivityDialogCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}

package app.ui;

import com.tallevex.tippy.ui.MainActivity;

public final class PrimaryDialogDismissListener implements c.d.a.c_2.a.c_3 {
    public static final PrimaryDialogDismissListener INSTANCE = new PrimaryDialogDismissListener();

    /**
     * The value and state arguments are ignored; every call dismisses the dialog.
     */
    @Override // c.d.a.c_2.a.c_3
    public final void a(c.d.a.c_2 dialog, float value, boolean state) {
        String tag = MainActivity.TAG;
        dialog.dismiss();
    }
}

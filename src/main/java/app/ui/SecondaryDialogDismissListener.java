package app.ui;

import com.tallevex.tippy.ui.MainActivity;

public final class SecondaryDialogDismissListener implements c.d.a.c_2.a.d_2 {
    public static final SecondaryDialogDismissListener INSTANCE = new SecondaryDialogDismissListener();

    @Override // c.d.a.c_2.a.d_2
    public final void a(c.d.a.c_2 dialog, float value, boolean state) {
        String tag = MainActivity.TAG;
        dialog.dismiss();
    }
}

package app.ui.permission;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import c.f.a.d.x.o;
import c.f.a.d.x.p;

import com.tallevex.tippy.R;
import com.tallevex.tippy.ui.base.BaseAwareActivity;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public final class ServiceUnavailableListener implements DialogInterface.OnClickListener {

    private final BaseAwareActivity activity;

    public  ServiceUnavailableListener(BaseAwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed first, so it is closed even when the snackbar check returns
        // early.
        dialog.dismiss();

        // Do nothing if the previous snackbar is still shown or queued
        BaseTransientBottomBar currentSnackbar = activity.snackbar;
        // With no earlier snackbar, the check is skipped and a new one is always built.
        if (currentSnackbar != null) {
            p snackbarManager = p.b();
            p.b callback = currentSnackbar.a_9;
            boolean shownOrQueued;
            synchronized (snackbarManager.a_6) {
                shownOrQueued = snackbarManager.c(callback);
            }
            if (shownOrQueued) {
                return;
            }
        }

        View view = activity.findViewById(android.R.id.content);
        String message = activity.getResources().getString(R.string.service_not_available);
        // -2 is Snackbar.LENGTH_INDEFINITE, so the bar stays until dismissed or replaced. It is
        // stored so the next click can check it.
        Snackbar snackbar = Snackbar.make(view, message, -2);
        activity.snackbar = snackbar;

        String actionText = activity.getResources().getString(R.string.enable);

        RequirementsClickListener requirementsClickListener = new RequirementsClickListener(activity);
        TextView actionView = ((SnackbarContentLayout) snackbar.a_13.getChildAt(0)).getActionView();
        // An empty enable string hides the action instead of showing a blank button.
        if (!TextUtils.isEmpty(actionText)) {
            snackbar.a = true;
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(actionText);
            actionView.setOnClickListener(new o(snackbar, requirementsClickListener));
        } else {
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
            snackbar.a = false;
        }

        // The colour is set after both branches, so it applies even when the action is hidden.
        int textColor = activity.getResources().getColor(R.color.pure_white);
        ((SnackbarContentLayout) snackbar.a_13.getChildAt(0)).getActionView().setTextColor(textColor);
        snackbar.k();
    }
}

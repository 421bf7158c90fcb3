package app.permissions;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.tallevex.tippy.R;
import com.tallevex.tippy.permissions.RequirementsActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class DialogSetupRunnable implements Runnable {
    public final RequirementsActivity activity;

    @Override
    public final void run() {
        // Resolves the alert dialog theme and background; no dialog is shown.
        int i = 0;
        // i stays 0 when the theme attribute is absent. A value of 0 skips the extra wrap below.
        TypedValue themeValue = c.f.a.d.a.B(this.activity.activity, R.attr.materialAlertDialogTheme);
        if (themeValue == null) {
            i = 0;
        } else {
            i = themeValue.data;
        }
        Context themedContext = c.f.a.d.z.a.a.a(this.activity.activity, null, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents);
        if (i != 0) {
            themedContext = new d.b.h.c_2(themedContext, i);
        }
        Context contextThemeWrapper = new ContextThemeWrapper(themedContext, d.b.c.g_2.d(themedContext, R.style.customCornersTheme));
        LayoutInflater layoutInflater = (LayoutInflater) contextThemeWrapper.getSystemService("layout_inflater");
        Resources.Theme theme = contextThemeWrapper.getTheme();
        int[] attrs = c.f.a.d.b.k;
        int[] textAppearanceAttrs = new int[0];
        c.f.a.d.r.k_2.a(contextThemeWrapper, null, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents);
        c.f.a.d.r.k_2.b(contextThemeWrapper, null, attrs, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents, textAppearanceAttrs);
        TypedArray obtainStyledAttributes = contextThemeWrapper.obtainStyledAttributes(null, attrs, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents);
        // Indices 2, 3, 1 and 0 pair with the start, top, end and bottom inset defaults. The dimen
        // resources apply only when the style leaves an index unset.
        int dimensionPixelSize = obtainStyledAttributes.getDimensionPixelSize(2, contextThemeWrapper.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_start));
        int dimensionPixelSize2 = obtainStyledAttributes.getDimensionPixelSize(3, contextThemeWrapper.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_top));
        int dimensionPixelSize3 = obtainStyledAttributes.getDimensionPixelSize(1, contextThemeWrapper.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_end));
        int dimensionPixelSize4 = obtainStyledAttributes.getDimensionPixelSize(0, contextThemeWrapper.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_bottom));
        // All four values must be read before recycle(). The TypedArray cannot be used afterwards.
        obtainStyledAttributes.recycle();
        // 1 is the right-to-left layout direction. Start and end are swapped so the insets map to
        // screen left and right.
        if (contextThemeWrapper.getResources().getConfiguration().getLayoutDirection() == 1) {
            int i2 = dimensionPixelSize3;
            dimensionPixelSize3 = dimensionPixelSize;
            dimensionPixelSize = i2;
        }
        new Rect(dimensionPixelSize, dimensionPixelSize2, dimensionPixelSize3, dimensionPixelSize4);
        int surfaceColor = c.f.a.d.a.D(contextThemeWrapper, R.attr.colorSurface, MaterialAlertDialogBuilder.class.getCanonicalName());
        c.f.a.d.w.g_2 background = new c.f.a.d.w.g_2(contextThemeWrapper, null, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents);
        background.a_16.a_12 = new c.f.a.d.o.a(contextThemeWrapper);
        background.w();
        background.p(ColorStateList.valueOf(surfaceColor));
        // dialogCornerRadius exists only from API 28. Type 5 is TypedValue.TYPE_DIMENSION, so only
        // a non-negative dimension changes background. Any other value leaves it as built.
        if (Build.VERSION.SDK_INT >= 28) {
            TypedValue typedValue = new TypedValue();
            theme.resolveAttribute(android.R.attr.dialogCornerRadius, typedValue, true);
            float dimension = typedValue.getDimension(contextThemeWrapper.getResources().getDisplayMetrics());
            if (typedValue.type == 5 && dimension >= 0.0f) {
                c.f.a.d.w.j_2 shapeModel = background.a_16.a_11.e(dimension);
                background.a_16.a_11 = shapeModel;
                background.invalidateSelf();
            }
        }
        this.activity.getResources().getString(R.string.permission_denied);
        contextThemeWrapper.getText(R.string.to_enable_go_to_settings);
        this.activity.getResources().getString(android.R.string.ok);
    }

    public DialogSetupRunnable(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

}

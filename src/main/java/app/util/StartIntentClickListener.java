/*
 * A dialog click listener that starts its stored intent from its stored activity, whichever button
 * or index the dialog passes in.
 */
package app.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialog button that starts the given intent from the given activity.
 */
public final class StartIntentClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Intent intent;

    public StartIntentClickListener(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.startActivity(this.intent);
    }
}

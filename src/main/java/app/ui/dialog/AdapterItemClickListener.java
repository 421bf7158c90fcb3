/*
 * Handles a click on one row of a telephone number list. It reads the row's adapter position,
 * takes the number at that index from the adapter's list, and passes it with the dialog's title to
 * the dialog's selection listener before dismissing the dialog. The adapter's item listener is
 * cast to TelephoneNumberDialog, so that listener must be the dialog itself, or the cast throws.
 */
package app.ui.dialog;

import android.view.View;

public final class AdapterItemClickListener implements View.OnClickListener {

    private final TelephoneNumberAdapter adapter;
    private final TelephoneNumberAdapter.TelephoneViewHolder itemHolder;

    public AdapterItemClickListener(TelephoneNumberAdapter adapter, TelephoneNumberAdapter.TelephoneViewHolder itemHolder) {
        this.adapter = adapter;
        this.itemHolder = itemHolder;
    }

    @Override
    public final void onClick(View v) {
        TelephoneNumberAdapter adapter = this.adapter;
        TelephoneNumberAdapter.TelephoneViewHolder itemHolder = this.itemHolder;

        int position = itemHolder.getAdapterPosition();

        TelephoneNumberAdapter.TelephoneItemListener listener = adapter.listener;
        String number = adapter.numbers.get(position);
        TelephoneNumberDialog dialog = (TelephoneNumberDialog) listener;
        TelephoneNumberDialog.TelephoneSelectionListener selectionListener = dialog.listener;
        // With no selection listener, the click is ignored and the dialog stays open.
        if (selectionListener != null) {
            selectionListener.onTelephoneSelected(number, dialog.title);
            dialog.dismiss();
        }
    }
}

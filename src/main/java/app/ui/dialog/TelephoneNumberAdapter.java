/*
 * Feeds a RecyclerView with phone-number rows. Each row shows the number and its 1-based position.
 * Every bound row gets an AdapterItemClickListener built from this adapter and the row's holder. A
 * null list is treated as empty.
 */
package app.ui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.tippy.R;

import java.util.List;
import java.util.Locale;

public class TelephoneNumberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept for row click handling. The interface declares no methods, so it works only as a type
     * marker here.
     */
    TelephoneItemListener listener;

    public interface TelephoneItemListener {
    }

    List<String> numbers;

    static class TelephoneViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        TextView indexText;
        TextView numberText;

        TelephoneViewHolder(final View itemView) {
            super(itemView);
        }
    }

    public TelephoneNumberAdapter(List<String> numbers, TelephoneItemListener listener) {
        this.numbers = numbers;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_telephone_item, parent, false);

        TelephoneViewHolder vh = new TelephoneViewHolder(layout);
        // The holder's fields are filled here after construction, so a holder is complete only
        // once onCreateViewHolder returns.
        vh.layout = layout;

        vh.numberText = layout.findViewById(R.id.telephoneCard_telephoneNumberContainer_number_text);
        // Removing the key listener stops the number text from accepting keyboard input.
        vh.numberText.setKeyListener(null);

        vh.indexText = layout.findViewById(R.id.telephoneCard_telephoneNumberContainer_number_index);

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        TelephoneViewHolder telephoneViewHolder = (TelephoneViewHolder) viewholder;

        // The row is bound from getAdapterPosition() rather than the position argument. It is
        // skipped when the holder has no adapter position or the list is null.
        if (telephoneViewHolder.getAdapterPosition() != RecyclerView.NO_POSITION && (numbers != null) &&
                (numbers.size() >= telephoneViewHolder.getAdapterPosition())) {

            String telephone = numbers.get(telephoneViewHolder.getAdapterPosition());

            telephoneViewHolder.numberText.setText(telephone);
            // The position is shown 1-based, so the first entry reads "1". Locale.ENGLISH keeps
            // the digits ASCII whatever the device locale is.
            telephoneViewHolder.indexText.setText(String.format(Locale.ENGLISH, "%d", telephoneViewHolder.getAdapterPosition() + 1));

            telephoneViewHolder.layout.setOnClickListener(new AdapterItemClickListener(this, telephoneViewHolder));
        }
    }

    @Override
    public int getItemCount() {
        return numbers != null ? numbers.size() : 0;
    }
}

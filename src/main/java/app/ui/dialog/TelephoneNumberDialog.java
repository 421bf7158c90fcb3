/*
 * Shows a titled list of phone numbers in a dialog. onCreate reads the number list and the title
 * from the fragment arguments. onCreateView then builds a vertical RecyclerView with dividers
 * around a TelephoneNumberAdapter and passes the dialog itself as the item listener. The host
 * activity must implement TelephoneSelectionListener.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.tippy.R;

import java.util.ArrayList;

public class TelephoneNumberDialog extends DialogFragment implements TelephoneNumberAdapter.TelephoneItemListener {

    TelephoneSelectionListener listener;
    RecyclerView numberList;
    private ArrayList<String> numbers;
    String title;
    Activity activity;

    /**
     * The fully qualified class name is exposed as a tag for finding or showing this dialog
     * through a FragmentManager.
     */
    public static String fragmentTag = TelephoneNumberDialog.class.getName();

    public TelephoneNumberDialog() {

    }

    public interface TelephoneSelectionListener {
        void onTelephoneSelected(String telephone, String tippyMac);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement TelephoneSelectionListener fails at attach time with a
        // RuntimeException.
        if(context instanceof TelephoneSelectionListener) {
            listener = (TelephoneSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached here because onCreateView uses it as the context for the layout
        // manager and the divider.
        activity = getActivity();
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Without arguments, numbers stays null and the adapter shows an empty list. Likewise
            // title stays null and the title view gets null text.
            numbers = bundle.getStringArrayList("telephone_arraylist_key");
        }

        bundle = getArguments();

        if (bundle != null) {
            title = bundle.getString("telephone_title_key");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_telephone_number, container, false);

        numberList = view.findViewById(R.id.dialog_telephone_recyclerview);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        numberList.setHasFixedSize(true);

        numberList.setNestedScrollingEnabled(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL,
                false);

        numberList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        numberList.addItemDecoration(dividerItemDecoration);

        // The adapter receives the list object itself, so it renders whatever the arguments bundle
        // returned.
        TelephoneNumberAdapter adapter = new TelephoneNumberAdapter(numbers, this);
        numberList.setAdapter(adapter);

        TextView titleView = view.findViewById(R.id.dialog_telephone_title);
        titleView.setText(title);

        return view;
    }




    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared on detach so the dialog does not hold the host activity
        // afterwards.
        listener = null;
    }
}

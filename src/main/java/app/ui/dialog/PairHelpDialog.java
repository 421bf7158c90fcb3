/*
 * Shows a help card whose title, subtitle, text and image are filled according to an integer type
 * read from the arguments, plus one button that dismisses the dialog. Type 1 fills all four parts,
 * type 2 only swaps the image, and any other value keeps the layout's own content.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tallevex.tippy.R;

/** Pair Help dialog. */
public class PairHelpDialog extends DialogFragment {

    /** Type of dialog. */
    public int type;

    /**
     * Empty constructor.
     */
    public PairHelpDialog() {
        // empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, type stays 0. A bundle without a "type" key also gives 0. In both
        // cases the default branch applies.
        Bundle args = getArguments();
        if (args != null) {
            type = args.getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pair_help_dialog, container, false);

        Button button = view.findViewById(R.id.buttonTutorialDialog);
        TextView title = view.findViewById(R.id.titleTutorialDialog);
        TextView subtitle = view.findViewById(R.id.subtitleTutorialDialog);
        TextView text = view.findViewById(R.id.textTutorialDialog);
        ImageView image = view.findViewById(R.id.imageTutorialDialog);

        switch(type) {
            case 1:
                title.setText(getResources().getString(R.string.activate_tippy_tutorial));
                image.setImageResource(R.drawable.tutorial_associazione_1);
                subtitle.setText(getResources().getString(R.string.approach_tippy_tutorial));
                // Joins the two strings with a single space between them.
                text.setText(String.format("%s %s",
                    getResources().getString(R.string.insert_sn_tippy_tutorial),
                    getResources().getString(R.string.search))
                );
              break;
            case 2:
                // Type 2 keeps the title, subtitle and text that the layout defines.
                image.setImageResource(R.drawable.tutorial_associazione_3);
                break;
            default:
          }

        button.setOnClickListener(new PairHelpDismissListener(this));

        return view;
    }
}

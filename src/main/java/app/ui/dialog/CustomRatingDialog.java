/*
 * Builds a rating follow-up dialog whose content depends on the rating read from the fragment
 * arguments. Ratings above 3 hide the feedback field and offer a store-page button and a dismiss
 * button. Any other rating shows the feedback field with a send button and a dismiss button. Each
 * button gets its own listener object that holds this dialog.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tallevex.tippy.R;

import java.util.Locale;

/** Rating Dialog. */
public class CustomRatingDialog extends DialogFragment {

  /** TAG. */
  public static final String TAG = CustomRatingDialog.class.getSimpleName();

  /** Rating. */
  public float rating = 0f;

  /** Constructor. */
  public CustomRatingDialog() {
    // empty constructor
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without arguments, rating stays 0, which leads to the feedback branch.
    if (this.getArguments() != null) {
      this.rating = this.getArguments().getFloat("RATING");
    }
  }

  @Override
  public View onCreateView(
    final LayoutInflater inflater,
    final ViewGroup container,
    final Bundle savedInstanceState
  ) {
    final View rootView = inflater.inflate(
        R.layout.custom_rating_dialog,
        container,
        false
      );

    TextView title = rootView.findViewById(
        R.id.custom_rating_dialog_title
      );
    TextView description = rootView.findViewById(
        R.id.custom_rating_dialog_description
      );
    EditText feedback = rootView.findViewById(
        R.id.custom_rating_dialog_title_edit
      );

    TextView actionPositive = rootView.findViewById(
        R.id.custom_rating_dialog_action_tv_positive
      );
    TextView actionNegative = rootView.findViewById(
        R.id.custom_rating_dialog_action_tv_negative
      );

    // The check is strict: 3.0 goes to the feedback branch and 3.5 to the positive one.
    if (this.rating > 3) {
      feedback.setVisibility(View.GONE);

      title.setTextSize(35);
      title.setText("😍");

      // Math.round(float) gives an int, so 3.5 becomes 4 and 4.4 becomes 4. The format string must
      // take an integer argument.
      description.setText(
        String.format(
          Locale.getDefault(),
          this.getString(R.string.rate_positive_description),
          Math.round(this.rating)
        )
      );

      actionPositive.setText(
        this.getString(R.string.rate_positive_action)
      );
      actionPositive.setOnClickListener(new RateOnStoreListener(this));

      actionNegative.setText(this.getString(R.string.dismiss));
      actionNegative.setOnClickListener(new RatingDismissListener(this));
    } else {
      feedback.setVisibility(View.VISIBLE);

      title.setText(this.getString(R.string.rate_negative_title));

      description.setText(
        this.getString(R.string.rate_negative_description)
      );

      actionPositive.setText(this.getString(R.string.send));
      // The listener keeps the EditText so it can read the typed text and set an error on it at
      // click time.
      actionPositive.setOnClickListener(
        new FeedbackSubmitListener(this, feedback)
      );

      actionNegative.setText(this.getString(R.string.dismiss));
      actionNegative.setOnClickListener(new RatingCancelListener(this));
    }

    return rootView;
  }
}

package app.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.api.FeedbackRequest;
import app.api.LogErrorListener;
import app.api.LoggingResponseListener;
import app.api.VolleyHelper;
import app.util.NetworkUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.tallevex.tippy.R;

public final class FeedbackSubmitListener implements View.OnClickListener {

    private final CustomRatingDialog dialog;
    private final EditText feedbackInput;

    public FeedbackSubmitListener(CustomRatingDialog dialog, EditText feedbackInput) {
        this.dialog = dialog;
        this.feedbackInput = feedbackInput;
    }

    @Override
    public final void onClick(View v) {
        CustomRatingDialog dialog = this.dialog;
        EditText input = this.feedbackInput;

        // Empty feedback only sets an error on the field. Whitespace-only text still passes this
        // check.
        if (!input.getText().toString().equals("")) {
            // When offline, a toast is shown, the dialog is not dismissed, and the typed text stays in the
            // field.
            if (NetworkUtils.isNetworkAvailable(dialog.getActivity())) {
                Context context = dialog.getActivity();
                String url = "https://app-backend.example/app/api/v2/feedback";
                String feedback = input.getText().toString();

                // The result goes only to the shared logging listeners. dismiss is called right after
                // queueing, without waiting for a response.
                Request<?> request = new FeedbackRequest(Request.Method.POST, url, LoggingResponseListener.INSTANCE,
                        LogErrorListener.INSTANCE, feedback);
                request.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0F));
                VolleyHelper.getInstance(context).addToRequestQueue(request);

                dialog.dismiss();
            } else {
                Toast.makeText(dialog.getActivity(), dialog.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        } else {
            input.setError(dialog.getString(R.string.required));
        }
    }
}

/*
 * Shows a non-cancelable alarm dialog that either counts down before an SMS is sent or shows the
 * stored result of the SMS request. onCreateView checks how long ago the alarm started, using
 * DataManager. Past 40 units it shows the stored status at once. Otherwise it runs a
 * CountDownTimer that fills a progress bar and then switches to an indeterminate "sending" state.
 * The host activity must implement SmsAlarmListener. The stop button reports a cancel while the
 * countdown runs, or a stop once a status is shown. Dismissing the dialog cancels any running
 * timer.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import shared.util.time.TimeUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SmsAlarmDialog extends DialogFragment {
    private SmsAlarmListener listener;
    ImageView stopButton;
    TextView statusText;
    ProgressBar progressBar;
    int progressCount = 0;
    private CountDownTimer countDownTimer;

    public SmsAlarmDialog() {

    }

    public interface SmsAlarmListener {
        void onSmsAlarmStopped();
        void onSmsAlarmCancelled();
    }

    /**
     * Swaps the countdown UI for a final status text and rewires the stop button so it reports a
     * stop instead of a cancel. It uses the views found in onCreateView, so it can only be called
     * after that method has run.
     */
    public void showStatus(String status) {
        progressBar.setVisibility(View.GONE);
        statusText.setText(status);
        stopButton.setVisibility(View.VISIBLE);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSmsAlarmStopped();
                }
                dismiss();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener comes from the host context, so attaching to a context that does not
        // implement SmsAlarmListener fails at once rather than at the first button press.
        if(context instanceof SmsAlarmListener) {
           listener = (SmsAlarmListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSmsAlarmDialogFragmentInteractionListener");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_alarm_dialog_sms, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With back and outside touches disabled, the stop button is the only way the user can
        // close the dialog.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        progressBar = view.findViewById(R.id.alarmDialog_progbar);
        stopButton = view.findViewById(R.id.alarmDialog_stopProgressBtn);
        statusText = view.findViewById(R.id.alarmDialog_content_info_fragment);

        // Elapsed time since the alarm started, in the unit shared by currentTimestamp() and getAlarmStartTime.
        // Above 40, no new countdown is started; the stored request status is shown instead.
        long alarmActiveTime = TimeUtils.currentTimestamp() - DataManager.getinstance().getAlarmStartTime();
        if(alarmActiveTime > 40L) {
            showStatus(DataManager.getinstance().getSmsRequestStatus());
        } else {
            // ready to send
            statusText.setText(getResources().getString(R.string.ready_to_send_sms));
            // The stored counter is in whole seconds, and each second is 10 steps on a 0..400 bar,
            // with 100 ms per step over 40 s. For example, a counter of 5 gives progress 50.
            progressCount = DataManager.getinstance().getAlarmProgressBarCounter() * 10;
            progressBar.setProgress(progressCount);
            progressBar.setMax(400);

            // The timer length is the 40 s window minus the seconds already elapsed, minus 2 s
            // more. For a counter of 5 that is 40000 - 5000 - 2000 = 33000 ms, about 330 ticks, so
            // the bar reaches roughly 50 + 330 = 380 of 400.
            countDownTimer = new CountDownTimer(40000 - DataManager.getinstance().getAlarmProgressBarCounter() * 1000 - 2000, 100L) {

                @Override
                public void onTick(long l) {
                    progressCount++;
                    progressBar.setProgress(progressCount);
                }

                @Override
                public void onFinish() {
                    progressCount++;

                    // getResources() throws IllegalStateException if the fragment is no longer
                    // attached when the timer ends, so the failure is logged to Crashlytics
                    // instead of crashing.
                    try {
                        progressBar.setProgress(progressCount / 2);
                        stopButton.setVisibility(View.GONE);
                        progressBar.setIndeterminate(true);
                        statusText.setText(getResources().getString(R.string.sending_sms));
                    } catch (IllegalStateException ex) {
                        FirebaseCrashlytics.getInstance().log("SmsAlarmDialog onFinish ise 1: " + ex);
                    }
                }
            };

            countDownTimer.start();

            // During the countdown the stop button reports a cancel. showStatus later replaces
            // this handler with one that reports a stop.
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSmsAlarmCancelled();
                    }
                    dismiss();
                }
            });
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the listener is null, so the null checks in the click handlers skip the
        // callback and only dismiss.
        listener = null;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The timer is null when onCreateView took the status branch, because no countdown was
        // created then.
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}

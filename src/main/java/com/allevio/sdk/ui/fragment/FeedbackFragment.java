/*
 * Shows a feedback form with an email field and the host app's icon, and reports to the hosting
 * HomeView activity. Send, or the keyboard's done action on the email field, validates both fields
 * and on success swaps the form for a thank-you panel with animations. Close hands the current
 * text of both fields to the activity without validating. A local broadcast received while the
 * fragment is resumed moves focus to the feedback field.
 */
package com.allevio.sdk.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.PatternsCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allevio.sdk.AuroraSdk;
import com.allevio.sdk.R;
import com.allevio.sdk.appinfo.AppInfo;
import com.allevio.sdk.ui.activity.impl.HomeView;

import java.util.regex.Pattern;

/**
 * This fragments displays fields to enter the feedback with mail id
 **/

public class FeedbackFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreate only when the host activity implements HomeView; otherwise it stays null,
     * and submitting and app-bar collapsing are skipped.
     */
    private HomeView listener;
    private EditText feedbackText;
    private EditText emailText;
    private View contentContainer;
    private View thanksContainer;

    /**
     * Moves focus to the feedback field when the matching local broadcast arrives; it is
     * registered only between onResume and onPause.
     */
    private BroadcastReceiver focusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (feedbackText != null) {
                feedbackText.requestFocus();
            }
        }
    };

    public FeedbackFragment() {
        new Handler();
    }

    /**
     * Passes the raw text, possibly empty, to the host; nothing happens without a HomeView host.
     */
    private void submitFeedback() {

        if (listener != null) {
            String feedback = feedbackText.getText().toString();
            String email = emailText.getText().toString();
            listener.onFeedbackSubmitted(feedback, email);
        }
    }

    private void validateAndSend() {

        // Both fields must be non-empty; a toast reports the first failing check and the form is
        // left unchanged.
        if (TextUtils.isEmpty(feedbackText.getText()) || TextUtils.isEmpty(emailText.getText())) {
            Toast.makeText(getActivity(), "Please fill up all the fields", Toast.LENGTH_SHORT).show();
            return;
        }

        final Pattern emailPattern = PatternsCompat.EMAIL_ADDRESS;
        // matches() requires the entire email text to fit the pattern, not just a part of it.
        if (!emailPattern.matcher(emailText.getText()).matches()) {
            Toast.makeText(getActivity(), "Please enter a valid mail id", Toast.LENGTH_SHORT).show();
            return;
        }

        // Validation ok
        ViewPropertyAnimator thanksAnim = thanksContainer.animate().alpha(1f).setDuration(200);
        if (listener != null) {
            listener.collapseAppBar();
        }
        // The thank-you panel fades to full opacity over 200 ms, started after the app bar
        // collapse has been requested.
        thanksAnim.start();

        // The form fades out over 400 ms after a 100 ms delay, ending at 500 ms, well after the
        // 200 ms thank-you fade; only then is the form removed from layout and the thank-you panel
        // made visible.
        contentContainer.animate()
                .alpha(0f)
                .setDuration(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        contentContainer.setVisibility(View.GONE);
                        thanksContainer.setVisibility(View.VISIBLE);
                    }
                })
                .setStartDelay(100)
                .start();
    }

    @Override
    public void onPause() {
        // Unregistered before the parent call, mirroring registration after it in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(focusReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered after super.onResume on the activity's local broadcast manager, so only
        // in-process broadcasts with this action reach it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(focusReceiver, new IntentFilter("com.allevio.aurorasdk.MAKE_FOCUS"));
    }

    @Override
    public void onClick(View v) {
        // Routes by view id: send validates and animates, close submits without validation, and
        // other views are ignored.
        if (v.getId() == R.id.feedback_send_button) {
            validateAndSend();
        } else if (v.getId() == R.id.feedback_close_button) {
            submitFeedback();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_back, container, false);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null && getActivity() instanceof HomeView) {
            listener = (HomeView) getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up here because onCreateView only inflates; validateAndSend,
        // submitFeedback and the focus receiver rely on these fields.
        feedbackText = (EditText) view.findViewById(R.id.feedback_text);
        emailText = (EditText) view.findViewById(R.id.feedback_email_text);
        contentContainer = view.findViewById(R.id.feedback_box_container);
        thanksContainer = view.findViewById(R.id.feedback_thanks_container);

        emailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the done action is consumed by returning true; any other action returns
                // false so the keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndSend();
                    return true;
                }
                return false;
            }
        });

        // getAppIcon returns null when no package name has been cached or the package is not
        // found, leaving the image view untouched.
        Drawable appIcon = AppInfo.getAppIcon(getActivity());
        if (appIcon != null) {
            ImageView icon = (ImageView) view.findViewById(R.id.app_icon_image);
            icon.setImageDrawable(appIcon);
        }

        Button sendButton = (Button) view.findViewById(R.id.feedback_send_button);
        sendButton.setOnClickListener(this);

        Button closeButton = (Button) view.findViewById(R.id.feedback_close_button);
        closeButton.setOnClickListener(this);

        // A non-empty API key value is pre-filled into the email field; null or empty leaves the
        // field as inflated.
        String apiKey = AuroraSdk.getInstance().getApiKey();
        if (!TextUtils.isEmpty(apiKey)) {
            emailText.setText(apiKey);
        }
    }
}

/*
 * Shows a star rating bar for the host app and, once the user picks a rating, slides it away to
 * reveal a follow-up panel whose text depends on that rating. Ratings above three invite a store
 * review, and lower ones lead to the feedback tab; the path taken is reported to the hosting
 * HomeView activity as a named user event. A second rating listener forwards each rating value to
 * the host and shows a caption from a string array.
 */
package com.allevio.sdk.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.allevio.sdk.R;
import com.allevio.sdk.appinfo.AppInfo;
import com.allevio.sdk.ui.activity.impl.HomeView;
import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * This fragment displays the app rating bar
 **/

public class RatingFragment extends Fragment implements RatingBar.OnRatingBarChangeListener,
        View.OnClickListener {

    /**
     * Host activity, set in onCreate only when it implements HomeView; null otherwise.
     */
    private HomeView listener;
    /**
     * Last rating set by the user; stays 0 until the first user change.
     */
    private float rating = 0;
    /**
     * Derived in updateInfoText and read by onClick, so button clicks follow the most recent user
     * rating; false before any rating.
     */
    private boolean isHighRating = false;
    private View ratingContainer;
    private View infoContainer;
    private MaterialRatingBar ratingBar;
    private TextView ratingBarInfoText;
    private TextView infoHeadText;
    private TextView infoSubText;
    private Button positiveButton;
    private Button negativeButton;


    private void updateInfoText() {

        int headRes;
        int subRes;
        int buttonRes;

        // Strictly above three counts as high: for example 4 qualifies and 3 does not.
        isHighRating = rating > 3;
        if (isHighRating) {
            headRes = R.string.rating_play_store_1_head_text;
            subRes = R.string.rating_play_store_1_sub_text;
            buttonRes = R.string.rating_positive_1_button;
            // The negative button shows only for high ratings, letting the user skip the store and
            // go to feedback instead.
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            headRes = R.string.rating_play_store_2_head_text;
            subRes = R.string.rating_play_store_2_sub_text;
            buttonRes = R.string.rating_positive_2_button;
            negativeButton.setVisibility(View.GONE);
        }

        infoHeadText.setText(headRes);
        infoSubText.setText(subRes);
        positiveButton.setText(buttonRes);
    }

    @Override
    public void onClick(View v) {

        final int id = v.getId();

        if (id == R.id.rating_info_positive_button) {
            if (isHighRating) {
                // launch playstore for rating
                listener.setUserEvent("EVENT_YES_RATE_ON_PLAY_STORE");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The store page is addressed by the package name cached by AppInfo.storeAppInfo;
                // if none is cached, the id parameter is empty.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + AppInfo.getPackageName(getActivity())));
                startActivity(intent);
                // The host activity is closed after handing off to the store.
                getActivity().finish();
            } else {
                // For low ratings the positive button leads to the feedback tab through the host.
                if (listener != null) {
                    listener.setUserEvent("EVENT_SEND_US_FEEDBACK");
                    listener.selectEnabledTab();
                }
            }
        } else if (id == R.id.rating_info_negative_button) {
            if (listener != null) {
                listener.setUserEvent("EVENT_NO_SEND_ONLY_FEEDBACK");
                listener.selectEnabledTab();
            }
        }
    }

    /**
     * Notification that the rating has changed. Clients can use the
     * fromUser parameter to distinguish user-initiated changes from those
     * that occurred programmatically. This will not be called continuously
     * while the user is dragging, only when the user finalize a rating by
     * lifting the touch.
     *
     * @param ratingBar The RatingBar whose rating has changed.
     * @param rating    The current rating. This will be in the range 0..numStars.
     * @param fromUser  True if the rating change was initiated by a user's
     *                  touch gesture or arrow key/horizontal trackball movement.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

        // Only user-made changes move the flow on; programmatic rating changes are ignored here.
        if (fromUser) {
            this.rating = rating;
            updateInfoText();
            // updateInfoText runs first so the panel text is ready; the container then slides left
            // by its full width over 400 ms after a 100 ms delay, and the info panel appears only
            // when the slide ends.
            ratingContainer.animate()
                    .translationX(-ratingContainer.getWidth())
                    .setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            infoContainer.setVisibility(View.VISIBLE);
                        }
                    })
                    .setStartDelay(100)
                    .start();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rating, container, false);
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

        // Captions indexed by the shifted star value in the listener below.
        final String[] ratingInfos = getResources().getStringArray(R.array.rating_star_text);

        ratingContainer = view.findViewById(R.id.rating_bar_container);
        infoContainer = view.findViewById(R.id.rating_info_container);

        ratingBar = (MaterialRatingBar) view.findViewById(R.id.app_rating_bar);
        ratingBarInfoText = (TextView) view.findViewById(R.id.rating_bar_info_text);

        infoHeadText = (TextView) view.findViewById(R.id.info_head_text);
        infoSubText = (TextView) view.findViewById(R.id.info_sub_text);

        positiveButton = (Button) view.findViewById(R.id.rating_info_positive_button);
        negativeButton = (Button) view.findViewById(R.id.rating_info_negative_button);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        ratingBar.setOnRatingBarChangeListener(this);
        // Set alongside the standard listener above; it forwards the unshifted rating to the host,
        // then updates the caption.
        ratingBar.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(MaterialRatingBar ratingBar, float rating) {

                if (listener != null) {
                    listener.onRatingChanged(rating);
                }

                // Shifts the rating down by one: 3 stars becomes 2 and selects ratingInfos[2],
                // while 1 star becomes 0 and, like a 0 rating, clears the caption.
                if (rating > 0) {
                    rating = rating - 1;
                }

                if (rating == 0) {
                    ratingBarInfoText.setText(null);
                } else {
                    // The cast truncates, so a shifted 2.5 selects index 2.
                    ratingBarInfoText.setText(ratingInfos[(int) rating]);
                }
            }
        });

        // A null icon leaves the image view untouched.
        Drawable appIcon = AppInfo.getAppIcon(getActivity());
        if (appIcon != null) {
            ImageView icon = (ImageView) view.findViewById(R.id.app_icon_image);
            icon.setImageDrawable(appIcon);
        }
    }
}

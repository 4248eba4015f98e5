/*
 * Hosts the SDK's rating and feedback pages as tabs and sends whatever the user entered once the
 * screen is finished. onCreate builds one tab per id from AuroraSdk's activity ids, mapping type
 * 0 to the rating page and type 1 to the feedback page. It also adjusts the app bar and soft
 * keyboard each time a page is selected. The pages report back through the HomeView callbacks,
 * which only store rating, description, email and user event in fields. onDestroy then turns those
 * fields into a FeedbackRequest and passes it to FeedbackSyncJob.schedule.
 */
package com.allevio.sdk.ui.activity.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.allevio.sdk.AuroraSdk;
import com.allevio.sdk.R;
import com.allevio.sdk.appinfo.AppInfo;
import com.allevio.sdk.jobs.FeedbackSyncJob;
import com.allevio.sdk.network.model.FeedbackRequest;
import com.allevio.sdk.ui.base.BaseActivity;
import com.allevio.sdk.ui.fragment.FeedbackFragment;
import com.allevio.sdk.ui.fragment.RatingFragment;
import com.allevio.sdk.util.Logger;

import java.util.Locale;

public class AuroraHomeActivity extends BaseActivity implements HomeView {

    /**
     * -1 means no rating was given; sendFeedback counts only values above 0 as a rating.
     */
    private float rating = -1f;
    private Intent focusIntent = new Intent("com.allevio.aurorasdk.MAKE_FOCUS");
    private ViewPager viewPager;
    private AppBarLayout appBarLayout;
    private String feedbackDescription;
    private String email;
    private String userEvent;
    /**
     * Set in onCreate after the page listener is registered. The listener reads it on every page
     * change to choose the app bar scroll flags.
     */
    private boolean isSmallScreen;

    {
        userEvent = "EVENT_NONE";
        isSmallScreen = false;
    }

    /**
     * Does nothing when no view has focus, because there is then no window token to pass.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void sendFeedback() {
        // Sends only if there is a positive rating, or both description and email are non-empty.
        // Example: rating -1 with a description but an empty email sends nothing; rating 3 alone
        // sends a request whose feedback and user name are null.
        if (rating > 0 || (!TextUtils.isEmpty(feedbackDescription) && !TextUtils.isEmpty(email))) { // We have some feedback
            Logger.info("Sending feedback...!");
            FeedbackRequest request = new FeedbackRequest();
            request.setUserName(email);
            request.setAppName(AppInfo.getPackageName(this));
            request.setOsType("Android");
            request.setDeviceType("Android");
            request.setFeedback(feedbackDescription);
            // With rating -1 on the description-and-email path, the request keeps its default rate
            // of 0.
            if (rating >= 0) {
                request.setRate(rating);
            }
            request.setAppVersion(AppInfo.getVersionName(this));
            request.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;
            // Example: a display 1080 wide and 1920 tall gives "1080px X 1920px", width first.
            request.setDeviceScreenResolution(String.format(Locale.ENGLISH, "%spx X %spx", width, height));
            request.setUserEvent(userEvent);
            FeedbackSyncJob.schedule(request);
        }
    }

    private void showKeyboard() {
        // Only an EditText that holds focus gets the keyboard; a call made before focus reaches a
        // text field has no effect.
        if (getCurrentFocus() != null && getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(getCurrentFocus(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_vector_24dp);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        TabLayout tabLayout = findViewById(R.id.home_tab_layout);
        viewPager = (ViewPager) findViewById(R.id.home_view_pager);
        appBarLayout = findViewById(R.id.app_bar_layout);
        tabLayout.setupWithViewPager(viewPager);
        // Tab order and count come from AuroraSdk's activity ids. onPageSelected and
        // selectEnabledTab read the same array again, so their indexes match the tab positions.
        HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager(), this, AuroraSdk.getInstance().getActivityIds());
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            // Runs on each tab change and builds fresh layout params every time. On small screens
            // the toolbar gets SCROLL plus ENTER_ALWAYS and the tabs get ENTER_ALWAYS alone. On
            // taller screens the bar is collapsed first, and toolbar and tabs share one params
            // object with ENTER_ALWAYS and ENTER_ALWAYS_COLLAPSED.
            @Override
            public void onPageSelected(int position) {
                int[] pages = AuroraSdk.getInstance().getActivityIds();
                AppBarLayout.LayoutParams lp;

                lp = new AppBarLayout.LayoutParams(
                        AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT);

                if (isSmallScreen) {
                    lp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                    toolbar.setLayoutParams(lp);

                    lp = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT);
                    lp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                    tabLayout.setLayoutParams(lp);
                } else {
                    appBarLayout.setExpanded(false, true);

                    lp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
                    toolbar.setLayoutParams(lp);

                    tabLayout.setLayoutParams(lp);
                }

                // page type 1 is the feedback page
                if (pages[position] != 1) {
                    // Any page other than the feedback page expands the app bar and hides the
                    // keyboard, overriding the collapse done above for tall screens.
                    appBarLayout.setExpanded(true, true);
                    hideKeyboard();
                } else {
                    LocalBroadcastManager.getInstance(AuroraHomeActivity.this).sendBroadcast(focusIntent);
                    // Collapsing and the keyboard request run 100 ms after selection; showKeyboard
                    // acts only if an EditText holds focus at that moment.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appBarLayout.setExpanded(false, true);
                            showKeyboard();
                        }
                    }, 100);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Example: a display 720 px tall counts as a small screen; one 1920 px tall does not.
        int height = displayMetrics.heightPixels;

        // screens up to 782px tall let the toolbar scroll away
        if (height <= 782) {
            isSmallScreen = true;
        }

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_aurora_home;
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, so stored input is scheduled whichever path finished the
        // activity: the up button, onFeedbackSubmitted or another. A recreation for a configuration
        // change is not finishing, so nothing is sent until the recreated screen finishes.
        if (isFinishing()) {
            sendFeedback();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button just finishes the activity; any stored input is still sent from onDestroy.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        hideKeyboard();
        super.onStop();
    }

    @Override
    public void onRatingChanged(float rating) {
        this.rating = rating;
        Logger.info("Rating : " + this.rating);
    }

    @Override
    public void collapseAppBar() {
        // Expands the app bar and hides the keyboard, the same as moving off the feedback page.
        appBarLayout.setExpanded(true, true);
        hideKeyboard();
    }

    @Override
    public void selectEnabledTab() {

        // Moves with a smooth scroll to the first tab of type 1; if there is no such tab, nothing
        // changes. Example: ids {0, 1} select position 1.
        int[] pages = AuroraSdk.getInstance().getActivityIds();
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == 1) {
                viewPager.setCurrentItem(i, true);
                break;
            }
        }
    }

    @Override
    public void onFeedbackSubmitted(String description, String email) {
        this.feedbackDescription = description;
        this.email = email;
        Logger.info("Feedback --> Desc : " + this.feedbackDescription + "  Email : " + this.email);
        // Finishing leads to onDestroy, which sends the description and email just stored.
        finish();
    }

    @Override
    public void setUserEvent(String event) {
        this.userEvent = event;
    }

    /**
     * Turns each position into a page through PageFactory, so its count, fragments and titles all
     * follow the ids array passed at construction.
     */
    private static class HomePagerAdapter extends FragmentPagerAdapter {


        private int[] pageTypes;
        private Context context;

        HomePagerAdapter(FragmentManager fm, Context context, int[] pages) {
            super(fm);
            this.context = context;
            this.pageTypes = pages;
        }

        @Override
        public int getCount() {
            return pageTypes.length;
        }

        @Override
        public Fragment getItem(int position) {
            // An unknown page type yields a null fragment here and a null title in getPageTitle.
            return PageFactory.createFragment(pageTypes[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return PageFactory.getPageTitle(context, pageTypes[position]);
        }
    }

    private static final class PageFactory {

        static String getPageTitle(Context context, int type) {
            int textId = -1;
            // Type 1 is the feedback page and type 0 the rating page; any other value leaves
            // textId at -1, so the title is null.
            switch (type) {
                case 1:
                    textId = R.string.feedback_text;
                    break;
                case 0:
                    textId = R.string.rating_text;
            }
            if (textId == -1) {
                return null;
            }
            return context.getString(textId);
        }

        static Fragment createFragment(int type) {
            switch (type) {
                case 1:
                    return new FeedbackFragment();
                case 0:
                    return new RatingFragment();
            }
            return null;
        }
    }
}

/*
 * Lets the SDK pages report a rating, submitted feedback and a user event, and ask the home screen
 * to change its app bar or tab.
 */
package com.allevio.sdk.ui.activity.impl;

/**
 * Callbacks handled by the home activity.
 */
public interface HomeView {
    void onRatingChanged(float rating);

    void collapseAppBar();

    void selectEnabledTab();

    void onFeedbackSubmitted(String description, String email);

    void setUserEvent(String event);
}

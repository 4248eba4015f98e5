/*
 * Shows a preference screen built from an XML resource and acts on taps on four of its entries.
 * Share opens the system chooser with a plain-text send intent. The daily reminder and time format
 * entries ask the hosting activity to show a new fragment. Feedback hands the activity to the
 * SDK's launchActivity. The host is captured in onCreate only when the activity implements
 * OnFragmentOpenListener, and click listeners are attached once the view exists.
 */
package com.allevio.task.ui.screens;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.allevio.sdk.AuroraSdk;
import com.allevio.tasks.R;

/**
 * This is class for About fragment.
 */

public class AboutFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener {

    /**
     * Implemented by the hosting activity to display a fragment this screen asks for. Without it,
     * the reminder and time format entries do nothing but still report the click as handled.
     */
    public interface OnFragmentOpenListener {
        void openFragment(Fragment f);
    }

    private OnFragmentOpenListener host;

    /**
     * A key missing from the XML resource is skipped, so dropping an entry from the resource does
     * not crash this method.
     */
    private void bindPreference(String key) {
        Preference p = findPreference(key);
        if (p != null)
            p.setOnPreferenceClickListener(this);
    }

    private void bindPreferences() {
        bindPreference(getString(R.string.pref_key_share));
        bindPreference(getString(R.string.pref_key_daily_reminder));
        bindPreference(getString(R.string.pref_key_feedback));
        bindPreference(getString(R.string.pref_key_time_format));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.about_screen_preference, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host stays null when the activity does not implement the interface, and the click
        // handler checks for that before each use.
        if (getActivity() != null && getActivity() instanceof OnFragmentOpenListener) {
            host = (OnFragmentOpenListener) getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDivider(new ColorDrawable(Color.TRANSPARENT));

        // Runs after onCreatePreferences has loaded the hierarchy, so findPreference can resolve
        // each key here.
        bindPreferences();
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Keys are compared with the same string resources used for binding, and the first match
        // wins. An unmatched key returns false, leaving the click to default handling.
        if (preference.getKey().equals(getString(R.string.pref_key_share))) {
            Intent intent = new Intent();


            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT,
                    "Check out Tasks App for your smartphone. Download it today from http://apps.example/tasks");
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.about__lbl__share)));
            return true;
        } else if (preference.getKey().equals(getString(R.string.pref_key_daily_reminder))) {

            if (host != null) {
                final DailyReminderFragment fragment = new DailyReminderFragment();
                host.openFragment(fragment);
            }
            return true;

        } else if (preference.getKey().equals(getString(R.string.pref_key_feedback))) {

            // getActivity is null once the fragment is detached, in which case the SDK call is
            // skipped but the click still counts as handled.
            if(getActivity() != null){
                AuroraSdk.getInstance().launchActivity(1, getActivity());
            }

            return true;
        } else if (preference.getKey().equals(getString(R.string.pref_key_time_format))) {


            if (host != null) {
                final TimeFormatFragment fragment = new TimeFormatFragment();
                host.openFragment(fragment);
            }
            return true;

        }
        return false;
    }
}

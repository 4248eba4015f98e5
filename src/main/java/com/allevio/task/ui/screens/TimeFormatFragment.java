/*
 * Shows a 12- or 24-hour choice as radio buttons and stores it in PrefsManager under "time_format"
 * as 12 or 24. The saved value is applied to the buttons before the group listener is attached, so
 * restoring the selection does not write it back.
 */
package com.allevio.task.ui.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

/**
 * This is class for time format settings
 */

public class TimeFormatFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_time_format_setting, container, false);
        return rootView;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than the 12-hour button is stored as 24.
        int format = 24;
        if (checkedId == R.id.radio_time_12_hours_format) {
            //12 hours format
            format = 12;
        }
        PrefsManager.getInstance().putInt("time_format", format);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RadioButton rb12 = view.findViewById(R.id.radio_time_12_hours_format);
        RadioButton rb24 = view.findViewById(R.id.radio_time_24_hours_format);
        // When nothing is saved the 12-hour button is selected, and any stored value other than 12
        // selects the 24-hour button.
        int format = PrefsManager.getInstance().getInt("time_format", 12);
        if(format == 12) {
            //12 hours format
            rb12.setChecked(true);
        } else {
            //24 hours format
            rb24.setChecked(true);
        }
        RadioGroup timeFormatGroup = view.findViewById(R.id.radio_time_format);
        timeFormatGroup.setOnCheckedChangeListener(this);
    }
}

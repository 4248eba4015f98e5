/*
 * Shows a time picker dialog that starts at the hour and minute passed to newInstance, in 24-hour
 * or 12-hour mode, and reports the chosen time to the hosting activity when that activity can
 * receive it.
 */
package com.allevio.task.ui.widget;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.allevio.task.ui.activity.BaseActivity;

public class TimePickerFragment extends BaseDialogFragment {


    private int hour;
    private int minute;
    private boolean is24Hours;
    private TimePickerDialog.OnTimeSetListener listener = null;

    public static TimePickerFragment newInstance(final int hour, final int minute, final boolean is24HoursMode) {
        final Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        args.putBoolean("is_24_hours", is24HoursMode);
        final TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hour = getArguments().getInt("hour");
            minute = getArguments().getInt("minute");
            // Missing keys fall back to 0 for hour and minute and to 12-hour mode.
            is24Hours = getArguments().getBoolean("is_24_hours", false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // As in the date picker, those Samsung devices get the Holo light dialog theme.
        if (isSamsungLollipopDevice()) {
            context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        }
        return new TimePickerDialog(context, listener, hour, minute, is24Hours);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A BaseActivity without the listener interface causes a caught cast failure, which leaves
        // listener null and the dialog reporting nothing.
        try {
            if (context instanceof BaseActivity) {
                listener = (TimePickerDialog.OnTimeSetListener) context;
            }
        } catch (final Exception e) {
            listener = null;
        }
    }
}

/*
 * Shows a date picker dialog that starts at the year, month and day passed to newInstance, and
 * reports the chosen date to the hosting activity when that activity can receive it.
 */
package com.allevio.task.ui.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.allevio.task.ui.activity.BaseActivity;

public class DatePickerFragment extends BaseDialogFragment {

    private int year;
    private int month;
    private int day;
    private DatePickerDialog.OnDateSetListener listener = null;

    /**
     * The values go into the arguments bundle so they survive the framework recreating the
     * fragment.
     */
    public static DatePickerFragment newInstance(final int year, final int month, final int day) {
        final Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        final DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            year = getArguments().getInt("year");
            month = getArguments().getInt("month");
            day = getArguments().getInt("day");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // On those Samsung devices the dialog is built with the Holo light dialog theme rather
        // than the activity's theme.
        if (isSamsungLollipopDevice()) {
            context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        }
        final DatePickerDialog datePickerDialog = new DatePickerDialog(context, listener, year, month, day);
        // Dates before the dialog's creation time, less one second, cannot be picked.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000L);
        return datePickerDialog;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A BaseActivity that does not implement the listener throws ClassCastException here,
        // which leaves the listener null so the dialog reports nothing.
        try {
            if (context instanceof BaseActivity) {
                listener = (DatePickerDialog.OnDateSetListener) context;
            }
        } catch (final Exception e) {
            listener = null;
        }
    }
}

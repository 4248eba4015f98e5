/*
 * Lets the user pick morning and evening reminder times with two sliders and turn daily reminders
 * on or off with a switch. Each choice is stored in PrefsManager, and DailyNotificationReceiver is
 * asked to reschedule. Slider progress becomes an index into a string array of times by dividing
 * by 20. Moving a slider only updates its label, while releasing it saves the index and
 * reschedules that alarm. The switch shows the inverse of the stored enabled flag, so checked
 * means reminders are off.
 */
package com.allevio.task.ui.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.allevio.task.receiver.DailyNotificationReceiver;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

/**
 * This class is for managing Daily remainder settings
 */

public class DailyReminderFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private SeekBar morningSlider;
    private SeekBar eveningSlider;

    /**
     * Stops a scrolling parent from taking over slider drags. On press the parent is told not to
     * intercept, and on release it may again. Every event is still passed to the slider and
     * reported as consumed.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);

                    break;
                case MotionEvent.ACTION_UP:
                    // Allow parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Handle seekbar touch events.
            v.onTouchEvent(event);

            return true;
        }
    };

    /**
     * Does nothing once detached. timeIndex is the saved array index and alarmType is the morning
     * or evening value chosen by the caller.
     */
    private void scheduleReminder(int timeIndex, int alarmType) {

        Context context = getActivity();
        if (context == null) {
            return;
        }
        DailyNotificationReceiver receiver = new DailyNotificationReceiver();
        receiver.rescheduleAlarm(getActivity(), alarmType, timeIndex);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Alarms are cancelled on every toggle and are scheduled again below only when reminders
        // end up enabled.
        DailyNotificationReceiver receiver = new DailyNotificationReceiver();
        receiver.cancelDailyAlarms(getActivity());

        // The stored flag is the inverse of the switch. For example, turning the switch on stores
        // false and disables both sliders.
        PrefsManager.getInstance().putBoolean("daily_notification_enabled", !isChecked);

        if (!isChecked) {
            // Notifications enabled: schedule the daily alarms again
            receiver.scheduleDailyAlarms(getActivity());
        }
        morningSlider.setEnabled(!isChecked);
        eveningSlider.setEnabled(!isChecked);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_daily_reminder_setting, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        morningSlider = view.findViewById(R.id.mrng_reminder_time_slider);
        eveningSlider = view.findViewById(R.id.eve_reminder_time_slider);
        TextView mrngTimeView = view.findViewById(R.id.mrng_reminder_time_text);
        TextView eveTimeView = view.findViewById(R.id.eve_reminder_time_text);
        SwitchCompat notificationSwitch = view.findViewById(R.id.daily_notification_enable_switch);

        final String[] morningTimes = getResources().getStringArray(R.array.daily_reminder_notification_mrng_time_array);
        final String[] eveningTimes = getResources().getStringArray(R.array.daily_reminder_notification_eve_time_array);

        morningSlider.setOnTouchListener(touchListener);
        eveningSlider.setOnTouchListener(touchListener);

        morningSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 45 gives 45 / 20 = 2, the third entry. If progress / 20 equals
                // the array length, e.g. 100 with five entries, the index is clamped to the last
                // one.
                int parts = seekBar.getProgress() / 20;
                if (parts == morningTimes.length) {
                    parts--;
                }
                mrngTimeView.setText(morningTimes[parts]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int parts = seekBar.getProgress() / 20;
                if (parts == morningTimes.length) {
                    parts--;
                }
                mrngTimeView.setText(morningTimes[parts]);
                // The index is saved rather than the raw progress, and onViewCreated restores the
                // slider as index × 20.
                PrefsManager.getInstance().putInt("notification_mrng_alarm_index", parts);
                // The morning alarm type works out to 765, as 60 × 12 + 45.
                scheduleReminder(parts, 60 * 12 + 45);
            }
        });
        eveningSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int parts = seekBar.getProgress() / 20;
                if (parts == eveningTimes.length) {
                    parts--;
                }

                eveTimeView.setText(eveningTimes[parts]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int parts = seekBar.getProgress() / 20;
                if (parts == eveningTimes.length) {
                    parts--;
                }
                eveTimeView.setText(eveningTimes[parts]);
                PrefsManager.getInstance()
                        .putInt("notification_eve_alarm_index", parts);
                // The evening counterpart of the morning alarm type passed above.
                scheduleReminder(parts, 848);

            }
        });

        //set slider position
        int mrngPos = PrefsManager.getInstance()
                .getInt("notification_mrng_alarm_index", 4);
        // When nothing is saved, the morning slider defaults to index 4 and the evening slider to
        // index 1.
        int evePos = PrefsManager.getInstance()
                .getInt("notification_eve_alarm_index", 1);

        // setProgress fires onProgressChanged, which fills both time labels from the saved
        // indexes. For example, the default morning index 4 gives progress 80.
        morningSlider.setProgress(mrngPos * 20);
        eveningSlider.setProgress(evePos * 20);

        boolean notificationEnabled = PrefsManager.getInstance().getBoolean("daily_notification_enabled", true);
        // The checked state is set before the listener is attached, so restoring it does not
        // cancel and reschedule alarms.
        notificationSwitch.setChecked(!notificationEnabled);
        notificationSwitch.setOnCheckedChangeListener(this);

        // The sliders follow the stored flag directly, so they are disabled whenever the switch is
        // checked.
        morningSlider.setEnabled(notificationEnabled);
        eveningSlider.setEnabled(notificationEnabled);

    }

}

/*
 * Schedules two repeating daily alarms, one in the morning and one in the evening, each firing on
 * the hour picked by a stored index into a fixed hour table. Each time an alarm fires, the work is
 * forwarded to DailyNotificationService while a wake lock is held. Both alarms use the same action
 * and are told apart by the "daily_alarm_type" extra (765 morning, 848 evening) and by request
 * codes 182 and 276. Cancelling and rescheduling rebuild a PendingIntent with the same action and
 * request code, which is how AlarmManager finds the existing alarm. The "alarm_started" preference
 * records whether scheduling or cancelling ran last.
 */
package com.allevio.task.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.allevio.task.service.DailyNotificationService;
import com.allevio.task.util.prefs.PrefsManager;

import java.util.Calendar;

public class DailyNotificationReceiver extends WakefulBroadcastReceiver {

   /**
    * Stored indices select from these tables, so an index must lie between 0 and 5; for example,
    * index 4 gives 9:00 and evening index 1 gives 18:00.
    */
   public static final int[] morningHours = {5, 6, 7, 8, 9, 10};
   public static final int[] eveningHours = {17, 18, 19, 20, 21, 22};
   /**
    * Each method fills this on first use, because the receiver instance calling cancel or
    * reschedule may not be the one that scheduled.
    */
   private AlarmManager alarmManager;
   private PendingIntent morningAlarmIntent;
   private PendingIntent eveningAlarmIntent;

   static {
      int defaultMorningHour = morningHours[4];
      int defaultEveningHour = eveningHours[1];
   }

   public void scheduleDailyAlarms(Context context) {
      // The setting defaults to enabled, so alarms are scheduled unless the user has explicitly
      // turned them off.
      if(!isNotificationEnabled()){
         return;
      }
      alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

      /**
       *  Morning alarm
       **/
      Intent mrngIntent = new Intent("com.allevio.task.DAILY_ALARM");
      int type = 765;
      mrngIntent.putExtra("daily_alarm_type", type);
      morningAlarmIntent = PendingIntent.getBroadcast(context, 182,
              mrngIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      Calendar mrngCalendar = Calendar.getInstance();
      mrngCalendar.setTimeInMillis(System.currentTimeMillis());
      // The default index 4 selects hour 9, matching the morning default; the evening default
      // index 1 selects hour 18.
      int mrngIndex = PrefsManager.getInstance().getInt("notification_mrng_alarm_index", 4);
      mrngCalendar.set(Calendar.HOUR_OF_DAY,morningHours[mrngIndex]);
      mrngCalendar.set(Calendar.MINUTE, 0);
      mrngCalendar.set(Calendar.SECOND, 0);
      mrngCalendar.set(Calendar.MILLISECOND, 0);
      // Example: at 10:30 with a morning hour of 9, today's 9:00 has already passed, so the first
      // alarm moves to 9:00 tomorrow and then repeats daily.
      startTomorrowIfPast(mrngCalendar);

      // RTC_WAKEUP wakes the device at the wall-clock time, and INTERVAL_DAY repeats the alarm
      // every 24 hours after the first trigger.
      alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mrngCalendar.getTimeInMillis(),
              AlarmManager.INTERVAL_DAY, morningAlarmIntent);

     /**
      *  Evening alarm
     **/
      Intent eveIntent = new Intent("com.allevio.task.DAILY_ALARM");
      type = 848;
      eveIntent.putExtra("daily_alarm_type", type);
      eveningAlarmIntent = PendingIntent.getBroadcast(context, 276,
              eveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      Calendar eveCalendar = Calendar.getInstance();
      eveCalendar.setTimeInMillis(System.currentTimeMillis());
      int eveIndex = PrefsManager.getInstance().getInt("notification_eve_alarm_index", 1);
      eveCalendar.set(Calendar.HOUR_OF_DAY,eveningHours[eveIndex]);
      eveCalendar.set(Calendar.MINUTE, 0);
      eveCalendar.set(Calendar.SECOND, 0);
      eveCalendar.set(Calendar.MILLISECOND, 0);
      startTomorrowIfPast(eveCalendar);

      alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, eveCalendar.getTimeInMillis(),
              AlarmManager.INTERVAL_DAY, eveningAlarmIntent);
      PrefsManager.getInstance().putBoolean("alarm_started", true);
   }

   public void cancelDailyAlarms(Context context) {
      if(alarmManager==null) {
         alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      }
      Intent mrngIntent = new Intent("com.allevio.task.DAILY_ALARM");
      int type = 765;
      mrngIntent.putExtra("daily_alarm_type", type);
      // PendingIntent matching ignores extras and compares the action and request code, so this
      // rebuilt intent matches the scheduled one. FLAG_CANCEL_CURRENT also invalidates the old
      // PendingIntent before AlarmManager.cancel removes the alarm.
      morningAlarmIntent = PendingIntent.getBroadcast(context, 182,
              mrngIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      alarmManager.cancel(morningAlarmIntent);
      Intent eveIntent = new Intent("com.allevio.task.DAILY_ALARM");
      type = 848;
      eveIntent.putExtra("daily_alarm_type", type);
      eveningAlarmIntent = PendingIntent.getBroadcast(context, 276,
              eveIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      alarmManager.cancel(eveningAlarmIntent);
      PrefsManager.getInstance().putBoolean("alarm_started", false);
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      if (intent != null) {
         Intent service = new Intent(context, DailyNotificationService.class);
         // The type falls back to -1 when the extra is absent, and the service ignores -1.
         int type = intent.getIntExtra("daily_alarm_type",-1);
         service.putExtra("daily_alarm_type",type);
         // The wake lock taken here is held until the service calls completeWakefulIntent on this
         // same intent.
         startWakefulService(context, service);
      }

   }

   private boolean isNotificationEnabled(){
      return PrefsManager.getInstance().getBoolean("daily_notification_enabled",true);
   }

   /**
    * Type 765 selects the morning table and request code; any other type is treated as evening.
    * The index is read from the chosen table.
    */
   public void rescheduleAlarm(Context context, int type, int index){
      if(!isNotificationEnabled()){
         return;
      }
      if(alarmManager==null) {
         alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      }
      // Cancelling first keeps at most one alarm per type, even though the PendingIntent below
      // would also match the old one.
      cancelAlarm(context,type);
      int hours;
      int reqCode;
      if(type==765){
         hours=morningHours[index];
         reqCode = 182;
      } else{
         hours=eveningHours[index];
         reqCode = 276;
      }
      Intent alarmIntent = new Intent("com.allevio.task.DAILY_ALARM");
      alarmIntent.putExtra("daily_alarm_type", type);
      PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, reqCode,
              alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      Calendar alarmCalendar = Calendar.getInstance();
      alarmCalendar.setTimeInMillis(System.currentTimeMillis());
      alarmCalendar.set(Calendar.HOUR_OF_DAY,hours);
      alarmCalendar.set(Calendar.MINUTE, 0);
      alarmCalendar.set(Calendar.SECOND, 0);
      alarmCalendar.set(Calendar.MILLISECOND, 0);
      startTomorrowIfPast(alarmCalendar);

      alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(),
              AlarmManager.INTERVAL_DAY, alarmPendingIntent);
   }

   /**
    * An hour already past today starts tomorrow, so the first alarm does not ring at once.
    */
   private static void startTomorrowIfPast(Calendar calendar) {
      // A time equal to now also counts as past and moves to the next day.
      if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
         calendar.add(Calendar.DAY_OF_MONTH, 1);
      }
   }

   public void cancelAlarm(Context context, int type){
      if(alarmManager==null) {
         alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      }
      Intent intent = new Intent("com.allevio.task.DAILY_ALARM");
      intent.putExtra("daily_alarm_type", type);
      // Any type other than 765 maps to the evening request code 276, mirroring rescheduleAlarm.
      int reqCode = (type==765)? 182 :276;
      PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, reqCode,
              intent, PendingIntent.FLAG_CANCEL_CURRENT);
      alarmManager.cancel(alarmPendingIntent);
   }
}

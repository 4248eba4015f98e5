/*
 * Shows a morning or evening greeting notification when a daily alarm fires. IntentService handles
 * intents one at a time on a worker thread. The alarm type is stored in a field, and
 * showNotification then picks a random message from the remote-config JSON string "greeting_msg",
 * using the key that matches the type. If no message can be obtained, nothing is shown, but the
 * wake lock taken by DailyNotificationReceiver is released in every case.
 */
package com.allevio.task.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.core.content.res.ResourcesCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.allevio.task.ui.activity.MainActivity;
import com.allevio.tasks.R;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyNotificationService extends IntentService {

   /**
    * Set from each handled intent before showNotification reads it; -1 means no type.
    */
   private int alarmType = -1;

   public DailyNotificationService() {
      super("DailyNotificationService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // -1 is the same fallback the receiver uses for a missing extra, so such intents show
      // nothing.
      int alarmtype = intent.getIntExtra("daily_alarm_type", -1);
      if (alarmtype != -1) {
         alarmType = alarmtype;
         showNotification();
      }

      // Release the wake lock held by the receiver.
      WakefulBroadcastReceiver.completeWakefulIntent(intent);
   }


   /**
    * Expects a JSON object holding an array of strings under "mrng_notifi_msg" and returns one
    * element at random; for three messages, nextInt(3) yields 0, 1 or 2. Returns null if the
    * config is not a valid JSON object, the key is absent, or the array is empty.
    */
   private String getMorningMessage() {
      String configStr = FirebaseRemoteConfig.getInstance().getString("greeting_msg");
      try {
         JSONObject greetingConfig = new JSONObject(configStr);
         JSONArray arr = greetingConfig.optJSONArray("mrng_notifi_msg");
         if (arr != null && arr.length() > 0) {
            int length = arr.length();
            Random r = new Random();
            int i = r.nextInt(length);
            return arr.optString(i);
         }
      } catch (JSONException ignore) {

      }
      return null;
   }

   /**
    * Same lookup as the morning message, but it reads the array under "evn_notifi_msg".
    */
   private String getEveningMessage() {
      String configStr = FirebaseRemoteConfig.getInstance().getString("greeting_msg");
      try {
         JSONObject greetingConfig = new JSONObject(configStr);
         JSONArray arr = greetingConfig.optJSONArray("evn_notifi_msg");
         if (arr != null && arr.length() > 0) {
            int length = arr.length();
            Random r = new Random();
            int i = r.nextInt(length);
            return arr.optString(i);
         }
      } catch (JSONException ignore) {

      }
      return null;
   }

   private void showNotification() {
      String message=null;
      String title=null;
      // Types other than 765 and 848 leave the message null, so no notification is built.
      if(alarmType ==765){
         message = getMorningMessage();
         title="Good Morning";
      }else if(alarmType ==848){
         message = getEveningMessage();
         title="Good Evening";
      }

      if(message != null) {
         NotificationManagerCompat manager = NotificationManagerCompat.from(this);
         Intent intent = new Intent(getApplicationContext(), MainActivity.class);
         // Request code 0 is fixed, so both greetings share a single PendingIntent that opens
         // MainActivity.
         PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
         NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
         builder.setContentTitle(title);
         builder.setSmallIcon(R.drawable.ic_task_notification_icon);
         Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon);
         builder.setLargeIcon(bitmap);
         builder.setContentText(message);

         builder.setColor(ResourcesCompat.getColor(getApplicationContext().getResources(), R.color.colorAccent, getApplicationContext().getTheme()));
         // BigTextStyle lets the expanded notification show the whole message instead of one
         // truncated line.
         NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
         bigTextStyle.bigText(message);
         builder.setStyle(bigTextStyle);
         builder.setContentIntent(contentIntent);
         builder.setAutoCancel(true);
         // The fixed id 100 means an evening greeting replaces a morning one that is still
         // showing.
         manager.notify(100, builder.build());
      }

   }
}

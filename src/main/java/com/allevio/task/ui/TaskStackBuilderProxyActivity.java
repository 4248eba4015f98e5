/*
 * Starts a prepared back stack of activities and then closes itself. withIntents stores the
 * intents as an array extra under the key that onCreate reads. createIntent returns an intent
 * targeting this class with FLAG_ACTIVITY_NEW_TASK set.
 */
package com.allevio.task.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;

public class TaskStackBuilderProxyActivity extends AppCompatActivity {
   public static Intent createIntent(Context context) {
      return new Intent(context, TaskStackBuilderProxyActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      Intent intent = getIntent();
      // Without the extra there is nothing to launch, so the activity closes at once.
      if (!intent.hasExtra("com.allevio.task.extra.INTENTS")) {
         finish();
         return;
      }

      Parcelable[] intents = intent.getParcelableArrayExtra("com.allevio.task.extra.INTENTS");
      for (Parcelable parcelable : intents) {
         // Order matters: the first intent ends up at the bottom of the stack, and the last is on
         // top and shown.
         stackBuilder.addNextIntent((Intent) parcelable);
      }
      stackBuilder.startActivities();
      // Finishing here keeps the proxy itself out of the back stack it just built.
      finish();
   }


   public static Intent withIntents(Intent... intents) {
      return new Intent()
              .putExtra("com.allevio.task.extra.INTENTS", intents);
   }
}

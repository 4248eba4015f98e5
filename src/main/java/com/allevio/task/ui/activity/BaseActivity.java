/*
 * Base screen that other activities extend. onCreate paints the status bar black on Lollipop and
 * later, inflates the layout chosen by getLayoutId, records the display size in pixels, fetches
 * the shared analytics instance and attaches a toolbar if the layout has one. Subclasses must call
 * super.onCreate before touching toolbar or analytics, because both are set there.
 */
package com.allevio.task.ui.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.allevio.task.analytics.TaskAnalytics;
import com.allevio.tasks.R;

public abstract class BaseActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    public int screenHeight;
    public int screenWidth;
    protected TaskAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds, so this flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        setContentView(getLayoutId());
        DisplayMetrics mDisplayMetrics=new DisplayMetrics();
        // Captured once per onCreate, so the values match the orientation the activity was created
        // in.
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        screenHeight=mDisplayMetrics.heightPixels;
        screenWidth=mDisplayMetrics.widthPixels;
        analytics = TaskAnalytics.getInstance(this);
        initToolbar();
    }

    private void initToolbar() {
        // Stays null when the layout has no view with this id, so subclasses must check it before
        // use.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    protected abstract int getLayoutId();
 }

/*
 * Common base for the SDK's screens: it applies the SDK-wide theme, inflates the layout a subclass
 * names and installs an optional toolbar as the action bar.
 */
package com.allevio.sdk.ui.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.allevio.sdk.AuroraSdk;
import com.allevio.sdk.R;

/**
 * Base activity that have few of the necessary activity related aspects
 * extendable for any sub activity
 **/

public abstract class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
    }

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it; AuroraSdk.initialize sets it to the SDK's default style.
        setTheme(AuroraSdk.getInstance().getTheme());
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        setupToolbar();
    }
}

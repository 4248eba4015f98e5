/*
 * Hosts a WebViewFragment under the shared toolbar with a back arrow that finishes the activity.
 * The toolbar text comes only from the "bundle_key_title" extra, shown in capitals, since the
 * default title is cleared. The fragment receives all of the launching intent's extras as its
 * arguments and is added only on first creation.
 */
package com.allevio.task.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.allevio.task.ui.screens.WebViewFragment;
import com.allevio.tasks.R;

public class WebViewActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.base_frame_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow_white_36dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Cleared on both the toolbar and the action bar so only the custom title view shows
            // text.
            toolbar.setTitle(null);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
        }

        String title = getIntent().getStringExtra("bundle_key_title");
        if (!TextUtils.isEmpty(title)) {
            TextView tv = (TextView) toolbar.findViewById(R.id.toolbar_title);
            tv.setText(title);
            tv.setAllCaps(true);
        }

        // A layout without content_frame leaves the screen with no fragment.
        if (findViewById(R.id.content_frame) != null) {
            if (savedInstanceState != null) {
                // After recreation the fragment manager restores the existing fragment, and adding
                // another would stack a duplicate.
                return;
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new WebViewFragment();
            // All extras are handed over, so the fragment reads its own keys from the same intent
            // used to start this activity.
            fragment.setArguments(getIntent().getExtras());
            ft.add(R.id.content_frame, fragment);
            ft.commit();
        }
    }

}

/*
 * Shows a four-page onboarding pager with back and next text buttons and a circle indicator.
 * Opening it sets is_app_intro_shown to true in preferences right away, before any page is seen.
 * currentPage tracks the selected page: button taps change it, and the page-change listener copies
 * the pager's selection back, so swipes and taps stay in step. Next on the last page finishes the
 * activity.
 */
package com.allevio.task.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.allevio.task.ui.widget.CirclePagerIndicator;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

public class AppIntroActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView backButton;
    private ViewPager pager;
    /**
     * Both counters stay -1 until onCreate sets them.
     */
    private int currentPage = -1;
    private int pageCount = -1;

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.next_text_view:
                // With 4 pages, next on page 3 (pageCount - 1) closes the intro; earlier pages
                // advance by one.
                if (pageCount - 1 == currentPage) {
                    finish();
                }
                else {
                    currentPage += 1;
                    pager.setCurrentItem(currentPage, true);
                }
                break;

            case R.id.back_text_view:
                // Back does nothing on the first page, so currentPage never drops below 0.
                if (currentPage == 0) {
                    return;
                }
                currentPage -= 1;
                pager.setCurrentItem(currentPage);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, hence the version guard. The window must draw
        // system bar backgrounds for the colour to apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        setContentView(R.layout.activity_app_intro);

        PrefsManager.getInstance().putBoolean("is_app_intro_shown", true);

        int[] pager_icons = new int[] {
                R.drawable.app_intro_1_create_task,
                R.drawable.app_intro_2_drag_task,
                R.drawable.app_intro_3_swipe_left,
                R.drawable.app_intro_4_swipe_right};

        pageCount = pager_icons.length;

        pager = (ViewPager) findViewById(R.id.app_intro_view_pager);
        CirclePagerIndicator pagerIndicator = (CirclePagerIndicator) findViewById(R.id.circle_pager_indicator);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // The back text is dimmed on page 0 and full white from page 1. Pages 2 and 3 keep
                // the colour set when page 1 was reached.
                if (position == 0) {
                    backButton.setTextColor(ContextCompat.getColor(AppIntroActivity.this, R.color.whitalpha80BG));
                }
                else if (position == 1) {
                    backButton.setTextColor(ContextCompat.getColor(AppIntroActivity.this, android.R.color.white));
                }
                // backButton is assigned further down in onCreate, and this listener relies on
                // that happening before any page change.
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        IntroPagerAdapter adapter = new IntroPagerAdapter(this, pager_icons);

        pager.setAdapter(adapter);

        pagerIndicator.setViewPager(pager);

        findViewById(R.id.next_text_view).setOnClickListener(this);
        backButton = (TextView) findViewById(R.id.back_text_view);
        backButton.setOnClickListener(this);

        // The starting state matches page 0: dimmed back text.
        backButton.setTextColor(ContextCompat.getColor(this, R.color.whitalpha80BG));
        currentPage = 0;
    }

    public static class IntroPagerAdapter extends PagerAdapter {

        private int[] imageIds;
        private Context context;

        IntroPagerAdapter(Context context, int[] pagerIcons) {
            this.context = context;
            imageIds = pagerIcons;
        }

        @Override
        public int getCount() {
            return imageIds.length;
        }

        /**
         * Each page inflates its own layout, shows the matching drawable and is added to the
         * container. The returned view is also the object isViewFromObject compares against.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = LayoutInflater.from(context).inflate(R.layout.simple_app_intro_item, container, false);

            ImageView image = (ImageView) v.findViewById(R.id.app_intro_image);

            image.setImageResource(imageIds[position]);

            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}

/*
 * Robolectric tests that drive the intro screen through its back and next labels and through
 * simulated finger drags on its ViewPager. Each test checks the current page, the indicator's
 * selected dot and the back label's colour. Every helper that acts on the screen then advances the
 * main looper by one second, so posted page scrolls settle before the next assertion. The first
 * test also starts MainActivity twice, to check that the intro is launched on the first start
 * only. tearDown calls AppStatics.reset after each test.
 */
package com.allevio.task.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.allevio.task.AppStatics;
import com.allevio.tasks.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppIntroActivityTest {

    /**
     * Colour the back label is expected to have on the first page, where there is no earlier page;
     * the tests expect opaque Color.WHITE on later pages.
     */
    private static final int DIMMED = 0xCCFFFFFF;

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    /**
     * Sets up a full MainActivity and returns the intent it launched, or null when it launched
     * none.
     */
    private static Intent startedByMainActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(main).getNextStartedActivity();
    }

    private static int selectedDot(AppIntroActivity intro) throws Exception {
        // getDeclaredField looks only at the indicator's exact runtime class, so a currentPage
        // declared in a superclass would throw NoSuchFieldException.
        Field currentPage = intro.findViewById(R.id.circle_pager_indicator).getClass().getDeclaredField("currentPage");
        currentPage.setAccessible(true);
        return currentPage.getInt(intro.findViewById(R.id.circle_pager_indicator));
    }

    private static void click(AppIntroActivity intro, int id) {
        // The one-second idle after the click lets a smooth page change finish before the caller
        // reads the pager.
        intro.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger drag across the pager, right to left for the next page, left to right for the previous. */
    private static void swipe(ViewPager pager, boolean toNext) {
        int width = pager.getWidth();
        // Example with width 1000: a forward drag starts at x=900 and steps by -200, so four moves
        // reach x=100; a backward drag runs from 100 to 900.
        float from = toNext ? width * 0.9f : width * 0.1f;
        float step = (toNext ? -width : width) * 0.2f;
        // Every event shares this down time, so the pager treats them as one gesture.
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 100, 0));
        for (int i = 1; i <= 4; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, from + i * step, 100, 0));
        }
        // The lift comes 50 ms after the touch at the last moved point, and the idle lets the page
        // settle.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, from + 4 * step, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void firstStartShowsIntroOnceAndNextWalksFourPagesThenFinishes() throws Exception {
        // On a first start MainActivity should launch the intro, and that intent is reused so the
        // intro receives what MainActivity sent.
        Intent intent = startedByMainActivity();
        assertEquals(AppIntroActivity.class.getName(), intent.getComponent().getClassName());
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class, intent).setup().get();
        ViewPager pager = intro.findViewById(R.id.app_intro_view_pager);

        // Back on page 0 must leave the pager where it is.
        click(intro, R.id.back_text_view);
        assertEquals(0, pager.getCurrentItem());
        // Three taps on next walk pages 1 to 3, and the dot must follow each step.
        for (int page = 1; page <= 3; page++) {
            click(intro, R.id.next_text_view);
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, selectedDot(intro));
        }
        assertFalse(intro.isFinishing());
        // On the last page next finishes the screen instead of moving on.
        click(intro, R.id.next_text_view);
        assertTrue(intro.isFinishing());

        // A second MainActivity start in the same test launches nothing, so the intro counts as
        // shown after the first run.
        assertNull(startedByMainActivity());
    }

    @Test
    public void swipesMoveTheDotAndBackColourAndTapsContinueFromTheSwipedPage() throws Exception {
        // Built without MainActivity's intent, so the screen opens on page 0.
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.app_intro_view_pager);
        TextView back = intro.findViewById(R.id.back_text_view);
        assertEquals(DIMMED, back.getCurrentTextColor());

        // A forward drag must move the page, the dot and the back colour together, just as a tap
        // on next does.
        swipe(pager, true);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, selectedDot(intro));
        assertEquals(Color.WHITE, back.getCurrentTextColor());

        // Next continues from the page the drag reached, giving page 2.
        click(intro, R.id.next_text_view);
        assertEquals(2, selectedDot(intro));
        assertEquals(Color.WHITE, back.getCurrentTextColor());

        // Two backward drags return to page 0, where back is dimmed again and tapping it changes
        // nothing.
        swipe(pager, false);
        swipe(pager, false);
        assertEquals(0, selectedDot(intro));
        assertEquals(DIMMED, back.getCurrentTextColor());
        click(intro, R.id.back_text_view);
        assertEquals(0, pager.getCurrentItem());
    }
}

/*
 * A single test on a fixed 360dp by 640dp xxhdpi screen, so the tab layout is the same on every
 * run. It builds a demo main screen and taps tab 6, which starts past the strip's right edge. It
 * then checks that the pager shows page 6, that the tab is selected and lies wholly inside the
 * scrolled window, and that the left shade has appeared.
 */
package com.lanbera.sis_20.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The main screen's tab strip: a tapped tab opens its page and is scrolled into view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ColumnHorizontalScrollViewTest {

    @Test
    public void tappedTabShowsItsPageAndScrollsIntoView() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("demo", true)).setup().get();
        // Idling runs the posted layout work, so tab positions and widths are real before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnHorizontalScrollView strip = (ColumnHorizontalScrollView) main.findViewById(R.id.mColumnHorizontalScrollView);
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.mRadioGroup_content);
        ViewPager pager = (ViewPager) main.findViewById(R.id.mViewPager);
        View tab = tabs.getChildAt(6);
        // Precondition: the tab starts partly off screen, so a scroll is needed to show it.
        assertTrue(tab.getRight() > strip.getWidth());
        // At scroll 0 nothing lies to the left, and the left shade is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.shade_left).getVisibility());

        tab.performClick();
        // Two seconds of looper time let the smooth scroll finish before positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(6, pager.getCurrentItem());
        assertTrue(tab.isSelected());
        // The tab must lie between scrollX and scrollX plus the strip's width, the part now on
        // screen.
        assertTrue(tab.getLeft() >= strip.getScrollX());
        assertTrue(tab.getRight() <= strip.getScrollX() + strip.getWidth());
        assertEquals(View.VISIBLE, main.findViewById(R.id.shade_left).getVisibility());
    }
}

/*
 * Opens the function introduction from the About screen reached through settings row 12, then
 * steps its ViewPager through all five pages. After each page change it checks that only the
 * matching dot shows origin_2 while the other four show origin_1, and that every page view the
 * pager currently holds has a bitmap background.
 */
package com.lanbera.sis_20.ui;

import static com.lanbera.sis_20.ui.SettingsScreens.idle;
import static com.lanbera.sis_20.ui.SettingsScreens.menu;
import static com.lanbera.sis_20.ui.SettingsScreens.next;
import static com.lanbera.sis_20.ui.SettingsScreens.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings row 12, About, function introduction: five picture pages with dot indicators. */
@RunWith(RobolectricTestRunner.class)
public class FunctionIntroduceActivityTest {

    /**
     * Reads the resource the dot's drawable was created from, so dots are compared by resource id
     * rather than by pixels.
     */
    private static int dot(FunctionIntroduceActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fivePicturePagesWithTheDotOfTheShownPageLit() {
        // hList is static on MyApplication, so it is emptied to start the same way whatever ran
        // before in this JVM.
        MyApplication.hList.clear();
        SettingActivity settings = settings(SettingsScreens.demoMain().get()).get();
        AboutActivity about = menu(settings, 12, AboutActivity.class).get();
        about.findViewById(R.id.function_introduce).performClick();
        FunctionIntroduceActivity screen = next(about, FunctionIntroduceActivity.class).get();

        ViewPager pager = screen.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        int[] dots = {R.id.page0, R.id.page1, R.id.page2, R.id.page3, R.id.page4};
        for (int page = 0; page < 5; page++) {
            pager.setCurrentItem(page);
            // Lets the work queued by the page change run before the dots are read.
            idle();
            for (int i = 0; i < 5; i++) {
                // Example: on page 2, dots[2] must be origin_2 and dots 0, 1, 3 and 4 origin_1.
                assertEquals(i == page ? R.drawable.origin_2 : R.drawable.origin_1, dot(screen, dots[i]));
            }
            // Only pages the pager has built as children are checked; there can be fewer than
            // five.
            for (int i = 0; i < pager.getChildCount(); i++) {
                assertNotNull(((BitmapDrawable) pager.getChildAt(i).getBackground()).getBitmap());
            }
        }
    }
}

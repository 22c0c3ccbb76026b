package com.lanbera.sis_20;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Every layout inflates under the app's theme: a missing view class or a bad resource fails it. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(app);
        for (Field f : R.layout.class.getFields()) {
            View v = inflater.inflate(f.getInt(null), new FrameLayout(app), false);
            assertNotNull(f.getName(), v);
        }
    }
}

package com.calvano.sattimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    @After
    public void destroyActivities() {
        for (ActivityController<MainActivity> c : controllers) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    @Test
    public void startsFromLauncher() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calvano.sattimer");
        ActivityController<MainActivity> c = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch);
        controllers.add(c);
        MainActivity activity = c.setup().get();
        assertEquals("accurate time from satellites", activity.getActionBar().getSubtitle());
        assertFalse(activity.capture.isEnabled());
        assertEquals(View.GONE, activity.countdownTime.getVisibility());
    }
}

/*
 * Robolectric test of MainActivity with nobody signed in: after setup it must start LoginActivity
 * and be finishing.
 */
package cn.raltalin.skp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withNobodySignedInOpensLogin() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // getNextStartedActivity returns the first intent the activity started, so login must come
        // before any other start.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Finishing takes the main screen off the back stack, so back from login does not return
        // to it.
        assertTrue(controller.get().isFinishing());
    }
}

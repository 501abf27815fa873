/*
 * Checks the launch path with no signed-in user: setting up MainActivity must start LoginActivity
 * and finish itself.
 */
package com.velrero;

import android.content.Intent;

import com.velrero.ui.activities.MainActivity;
import com.velrero.ui.activities.register.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void withNobodySignedInOpensLogin() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows MainActivity ends itself rather than staying beneath the login screen.
        assertTrue(controller.get().isFinishing());
    }
}

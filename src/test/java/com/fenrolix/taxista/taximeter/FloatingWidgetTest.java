/*
 * Sets up a logged-in session with the widget setting on and overlay permission granted, then
 * sends the only activity to the background. It then builds the FloatingViewService whose start
 * was recorded and taps the service's view. The tap must start CVersion in a new task, and
 * bringing the activity back must make the service stop itself. With the setting off, a second
 * trip to the background must start no service.
 */
package com.fenrolix.taxista.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.activities.CVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating widget while the app is in the background, as ApplicationClass starts it. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWidgetTest {

    @Test
    public void inTheBackgroundTheWidgetShowsAndItsTapBringsTheAppBack() throws Exception {
        Application app = ApplicationClass.getInstance();
        SessionManager session = TestSession.fresh();
        // The widget setting, the login flag and the overlay permission are all set before
        // pause/stop, because a service start is expected from that transition.
        session.setWidget(true);
        ApplicationClass.isLoggedIn = true;
        ShadowSettings.setCanDrawOverlays(true);
        // setup() drives the activity to resumed, so the pause().stop() that follows is a real
        // foreground-to-background move.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.pause().stop();

        // Robolectric only records service starts, so the recorded intent is used below to create
        // and start the service by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingViewService.class.getName(), started.getComponent().getClassName());
        // Create and then startCommand (flags 0, startId 1) follow the order the system uses, so
        // the service's window views exist afterwards.
        FloatingViewService widget = Robolectric.buildService(FloatingViewService.class, started).create().startCommand(0, 1).get();
        View parent = null;
        // Every view the service added through the window manager is scanned, and the last one
        // holding relativeLayoutParent becomes the touch target.
        for (View shown : ((ShadowWindowManagerImpl) Shadow.extract(widget.getSystemService(WindowManager.class))).getViews()) {
            if (shown.findViewById(R.id.relativeLayoutParent) != null) parent = shown.findViewById(R.id.relativeLayoutParent);
        }
        long now = SystemClock.uptimeMillis();
        // Down and up share the coordinates (10,10) and are 50 ms apart, a gesture with no
        // movement between its two events.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(CVersion.class.getName(), back.getComponent().getClassName());
        // An activity started from a non-activity context such as a service needs
        // FLAG_ACTIVITY_NEW_TASK, so the bit is tested with a mask.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        screen.start();
        // Idling the main looper runs the work posted by the return to the foreground before the
        // check that the service stopped itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(widget).isStoppedBySelf());

        session.setWidget(false);
        screen.stop();
        // The earlier start was already taken off the queue by getNextStartedService, so null here
        // means this stop started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}

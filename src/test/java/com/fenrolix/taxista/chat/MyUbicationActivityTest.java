/*
 * Exercises MyUbicationActivity on its own. Each test grants fine location and feeds fixes through
 * Robolectric's ShadowLocationManager, idling the main looper so queued updates are delivered. One
 * test reads the map back through StandInMap, checking that the camera, the my-location layer and
 * the accuracy text follow the newest fix and that the button returns it with RESULT_OK. The other
 * checks that updates stop between onStop and onStart.
 */
package com.fenrolix.taxista.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.standin.gms.StandInMap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Share my location: the map follows the taxi's fixes and returns the last one to the chat. */
@RunWith(RobolectricTestRunner.class)
public class MyUbicationActivityTest {

    /**
     * Unlike the chat test's helper, these fixes carry no time.
     */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void followsTheFixesAndReturnsTheLastOne() {
        Application app = RuntimeEnvironment.getApplication();
        // The chat asks for the fine location permission before it opens the screen for a result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MyUbicationActivity screen = Robolectric.buildActivity(MyUbicationActivity.class,
                new Intent(app, MyUbicationActivity.class)).setup().get();

        LocationManager device = app.getSystemService(LocationManager.class);
        shadowOf(device).simulateLocation(fix(40.4168, -3.7038, 25));
        // The camera must follow this second fix, not the rougher first one.
        shadowOf(device).simulateLocation(fix(40.4200, -3.7000, 6));
        shadowOf(Looper.getMainLooper()).idle();

        GoogleMap map = StandInMap.in(screen).googleMap();
        assertTrue(map.isMyLocationEnabled());
        assertEquals(new LatLng(40.4200, -3.7000), map.getCameraPosition().target);
        assertEquals(18f, map.getCameraPosition().zoom, 0f);
        assertEquals(40.4200, map.getMyLocation().getLatitude(), 0);
        // The accuracy 6f is printed as " 6.0" at the end of the text.
        assertTrue(((TextView) screen.findViewById(R.id.textAcuracy)).getText().toString().endsWith(" 6.0"));

        screen.findViewById(R.id.buttonMyLocation).performClick();
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // 0 is only the default when the LONG extra is absent, so a missing extra would fail
        // against -3.7000.
        assertEquals(-3.7000, shadow.getResultIntent().getDoubleExtra("LONG", 0), 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aStoppedScreenFollowsNoFixesUntilItStartsAgain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MyUbicationActivity> controller = Robolectric.buildActivity(MyUbicationActivity.class,
                new Intent(app, MyUbicationActivity.class)).setup();
        TextView accuracy = controller.get().findViewById(R.id.textAcuracy);
        // Whatever the text shows before any fix must survive a fix that arrives while the screen
        // is stopped.
        String shown = accuracy.getText().toString();
        LocationManager device = app.getSystemService(LocationManager.class);

        controller.pause().stop();
        shadowOf(device).simulateLocation(fix(40.4200, -3.7000, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, accuracy.getText().toString());

        // After start and resume the screen listens again, so the fix with accuracy 4 shows as "
        // 4.0".
        controller.start().resume();
        shadowOf(device).simulateLocation(fix(40.4300, -3.6900, 4));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(accuracy.getText().toString().endsWith(" 4.0"));
    }
}

// Stand-in for the device's Google Play services (not on Robolectric's device): the served
// GoogleApiAvailability asks the package manager for the Play services app, which is missing
// here. This device has them, so the check answers SUCCESS.
package com.fenrolix.taxista.standin.gms;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

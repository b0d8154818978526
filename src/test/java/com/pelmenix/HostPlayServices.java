package com.pelmenix;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's Play services, as on the devices the app runs on: present and up to date. The
 * library's own check looks for the Play services package, which Robolectric's device lacks.
 * Set for every test and the start in robolectric.properties.
 */
@Implements(GoogleApiAvailability.class)
public class HostPlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

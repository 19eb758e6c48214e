// Stand-in for Play services' GooglePlayServicesUtil (play-services-base, whose services
// can't run here): the stand-ins for maps and location are always there, so the check
// reports SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A plain dialog that names the status code. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services no está disponible (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

// Stand-in for the Facebook Android SDK (its sign-in service can't be reached here): keeps
// the app id, which the sign-in screen is told.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile String applicationId;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    /** Nothing needs starting in the stand-in. */
    public static void sdkInitialize(Context context) {
    }
}

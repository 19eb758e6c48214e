// Stand-in for Play services' ConnectionResult (play-services-base, whose services can't run
// here): the status code the app compares with.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}

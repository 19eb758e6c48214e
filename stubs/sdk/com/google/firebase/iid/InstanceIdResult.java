// Stand-in for Firebase Instance ID's InstanceIdResult (firebase-iid; Firebase's servers
// can't be reached here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}

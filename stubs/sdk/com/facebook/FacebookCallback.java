// Stand-in for the Facebook Android SDK (its sign-in service can't be reached here): the
// outcome of a sign-in.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

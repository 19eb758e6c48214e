// Stand-in for the Facebook Android SDK (its sign-in service can't be reached here).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

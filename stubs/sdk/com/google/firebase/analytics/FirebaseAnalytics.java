// Stand-in for Firebase Analytics (firebase-analytics; Firebase's servers can't be reached
// here): each event is written to the Android log under the tag "FirebaseAnalytics", as
// "<name> {key=value, ...}" with the keys sorted.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/**
 * Logs each event as given, unlike Firebase Analytics, which drops events whose names break its
 * naming rules; Param and Event carry only some of the library's constants.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name).append(" {");
        if (params != null) {
            String sep = "";
            for (String key : new TreeSet<String>(params.keySet())) {
                line.append(sep).append(key).append('=').append(params.get(key));
                sep = ", ";
            }
        }
        Log.i(TAG, line.append('}').toString());
    }

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_VARIANT = "item_variant";
        public static final String ITEM_BRAND = "item_brand";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String PRICE = "price";
        public static final String QUANTITY = "quantity";
        public static final String COUPON = "coupon";

        private Param() {
        }
    }

    public static final class Event {
        public static final String VIEW_ITEM = "view_item";
        public static final String BEGIN_CHECKOUT = "begin_checkout";
        public static final String PRESENT_OFFER = "present_offer";

        private Event() {
        }
    }
}

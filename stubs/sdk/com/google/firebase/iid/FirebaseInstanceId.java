// Stand-in for Firebase Instance ID (firebase-iid; Firebase's servers can't be reached here).
// The registration token is made on this device the first time it is asked for, kept in
// SharedPreferences and given again after that, so it lasts as long as the install. The Task
// is the real play-services-tasks one: its listeners run on the main thread.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.stand-in";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final SecureRandom random = new SecureRandom();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Fails (IllegalStateException) only when there is no application to keep the token in. */
    public Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<InstanceIdResult>();
        Context app = application();
        if (app == null) {
            source.setException(new IllegalStateException("no application context"));
            return source.getTask();
        }
        final String token = token(app);
        source.setResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
        return source.getTask();
    }

    private synchronized String token(Context app) {
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = randomText(8) + ":" + randomText(96);
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private String randomText(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The running application. The real SDK learns it from a content provider that its own
     * manifest adds; this stand-in asks the framework instead.
     */
    private static Context application() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception e) {
            return null;
        }
    }
}

// Stand-in for the Facebook Android SDK (its sign-in screen and service can't be had here).
// logInWithReadPermissions opens the sign-in screen for a result with request code 64206
// and then waits. Whoever stands in for that screen (a person, or a Robolectric test) answers
// through the activity's onActivityResult, which the app hands to CallbackManager:
//   RESULT_OK with extras "access_token" (required), "id", "first_name", "middle_name",
//   "last_name", "email"            -> onSuccess (the token carries that account)
//   RESULT_OK with extra "error"     -> onError(FacebookException(error))
//   RESULT_OK without "access_token" -> onError
//   RESULT_CANCELED                  -> onCancel
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** The request code the sign-in screen is opened with. */
    public static final int REQUEST_CODE = 64206;
    /** The action of the Intent that opens the sign-in screen. */
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";

    private static final String[] ACCOUNT_FIELDS = {"id", "first_name", "middle_name", "last_name", "email"};
    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Opens the sign-in screen: an Intent with ACTION_LOGIN and extras "app_id" and
     * "permissions" (ArrayList of String), started for result with REQUEST_CODE.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("app_id", FacebookSdk.getApplicationId());
        intent.putStringArrayListExtra("permissions",
                new ArrayList<String>(permissions == null ? new ArrayList<String>() : permissions));
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.w("LoginManager", "no sign-in screen on this device; waiting for an activity result", e);
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                deliver(resultCode, data, callback);
            }
        });
    }

    private static void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onError(new FacebookException("unexpected sign-in result " + resultCode));
            return;
        }
        String error = data.getStringExtra("error");
        String token = data.getStringExtra("access_token");
        if (error != null) {
            callback.onError(new FacebookException(error));
            return;
        }
        if (token == null) {
            callback.onError(new FacebookException("sign-in result without access_token"));
            return;
        }
        JSONObject account = new JSONObject();
        try {
            for (String field : ACCOUNT_FIELDS) {
                String value = data.getStringExtra(field);
                if (value != null) {
                    account.put(field, value);
                }
            }
        } catch (JSONException e) {
            callback.onError(new FacebookException(e.getMessage()));
            return;
        }
        callback.onSuccess(new LoginResult(new AccessToken(token, account)));
    }
}

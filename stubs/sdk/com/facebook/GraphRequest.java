// Stand-in for the Facebook Android SDK (its Graph API can't be reached here): the "me"
// request, answered on the main thread from the account that came with the access token,
// with the fields named in the "fields" parameter (all of the account's fields without it).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Builds the answer when executeAsync is called and posts it to the main looper; a missing token
 * or account gives an empty object.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /**
     * Returns nothing and uses no network, unlike the SDK, which sends the request and returns a
     * GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final JSONObject answer = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(answer, new GraphResponse());
                }
            }
        });
    }

    private JSONObject answer() {
        JSONObject account = accessToken == null ? null : accessToken.getAccount();
        JSONObject answer = new JSONObject();
        if (account == null) {
            return answer;
        }
        try {
            String fields = parameters.getString("fields");
            if (fields == null) {
                for (Iterator<String> keys = account.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    answer.put(key, account.get(key));
                }
            } else {
                for (String field : fields.split(",")) {
                    String key = field.trim();
                    if (account.has(key)) {
                        answer.put(key, account.get(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return answer;
    }
}

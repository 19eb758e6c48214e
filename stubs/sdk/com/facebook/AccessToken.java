// Stand-in for the Facebook Android SDK (its sign-in service can't be reached here): the
// token a sign-in gave, with the account it belongs to (what GraphRequest.newMeRequest
// answers from).
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private final String token;
    private final JSONObject account;

    /** account: the signed-in person's fields (id, first_name, middle_name, last_name, email). */
    public AccessToken(String token, JSONObject account) {
        this.token = token;
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    JSONObject getAccount() {
        return account;
    }
}

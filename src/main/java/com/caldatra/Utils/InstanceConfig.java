package com.caldatra.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app instance's own settings, kept in a private preference file like Session: the instance
 * uuid and the metadata sent as headers by both Retrofit clients, and the phone's uuid used as
 * analytics id. Java so that callers may use both getUUID()/setMetadata() and .uuid/.metadata.
 * init() must run before any other member.
 */
public class InstanceConfig {
    private static final String PREFERENCES_NAME = "KelderApp-InstanceConfig";
    private static final String EXISTS = "exists";
    private static final String UUID = "uuid";
    private static final String METADATA = "metadata";
    private static final String PHONE_UUID = "phoneUUID";

    private SharedPreferences preferences;

    public void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isExists() {
        return preferences.getBoolean(EXISTS, false);
    }

    public void create() {
        preferences.edit()
                .putBoolean(EXISTS, true)
                .putString(UUID, "")
                .putString(METADATA, "")
                .putString(PHONE_UUID, "")
                .commit();
    }

    public String getUUID() {
        return preferences.getString(UUID, "");
    }

    public void setUUID(String received) {
        preferences.edit().putString(UUID, received).commit();
    }

    public String getMetadata() {
        return preferences.getString(METADATA, "");
    }

    public void setMetadata(String received) {
        preferences.edit().putString(METADATA, received).commit();
    }

    public String getPhoneUUID() {
        return preferences.getString(PHONE_UUID, "");
    }

    public void setPhoneUUID(String received) {
        preferences.edit().putString(PHONE_UUID, received).commit();
    }
}

// Stand-in for the Intercom Android SDK (io.intercom.android:intercom-sdk-base): the support-chat
// client. The chat service is out of reach here, so the client only keeps who the current user is
// and writes each call to the Android log.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

public final class Intercom {

    private static final String TAG = "Intercom";
    private static Intercom client;

    private String userId;

    private Intercom() {
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
        Log.d(TAG, "initialize " + appId);
    }

    public static synchronized Intercom client() {
        if (client == null) client = new Intercom();
        return client;
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Map<String, ?> metaData) {
        Log.d(TAG, "event " + eventName + (metaData != null ? " " + metaData : "") + " by " + userId);
    }

    public void registerUnidentifiedUser() {
        userId = null;
        Log.d(TAG, "unidentified user");
    }

    public void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
        Log.d(TAG, "identified user " + registration);
    }

    public void updateUser(UserAttributes userAttributes) {
        Log.d(TAG, "user " + userId + " " + userAttributes);
    }

    public void logout() {
        userId = null;
        Log.d(TAG, "logout");
    }
}

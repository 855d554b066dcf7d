package org.calbenex.nowhere.tweet2gif;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.UUID;

/**
 * Single app-wide front for analytics events, the remote debug log and the remote config.
 * Remote debug lines are sent only for an hour after enableRemoteDebugTemporarily(); the start of
 * that window is kept in the "remote_debug_millis" setting, the user id in "user_id".
 */
public class FirebaseWrapper {

    private static final long REMOTE_DEBUG_LENGTH_MILLIS = 3600000; // 1 hour
    private static FirebaseWrapper instance;
    private final Context app;
    private final SharedPreferences settings;
    private final FirebaseAnalytics analytics;

    public static FirebaseWrapper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new application object (e.g. a new test run) gets a new wrapper.
        if (instance == null || instance.app != app) {
            instance = new FirebaseWrapper(app);
        }
        return instance;
    }

    private FirebaseWrapper(Context app) {
        this.app = app;
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        analytics = FirebaseAnalytics.getInstance(app);
    }

    public void logEvent(String event) {
        analytics.logEvent(event, null);
    }

    public void logEvent(String event, String name, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(name, value);
        analytics.logEvent(event, bundle);
    }

    public void logEvent(String event, String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(name, value);
        analytics.logEvent(event, bundle);
    }

    public void debugRemote(String str) {
        ((Tweet2gif) app).debug(str);
        if (System.currentTimeMillis() - settings.getLong("remote_debug_millis", 0) < REMOTE_DEBUG_LENGTH_MILLIS) {
            FirebaseCrashlytics.getInstance().log(str);
        }
    }

    public void enableRemoteDebugTemporarily() {
        settings.edit().putLong("remote_debug_millis", System.currentTimeMillis()).commit();
    }

    /** The newest version named by the remote config, "" when it names none. */
    public String getNewestVersionToPush() {
        return FirebaseRemoteConfig.getInstance().getString("newest_version");
    }

    public String getUserId() {
        String id = settings.getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            settings.edit().putString("user_id", id).commit();
        }
        return id;
    }
}

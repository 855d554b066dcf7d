// Plain stand-in for Firebase Crashlytics, used as the remote debug log (the Firebase SDK is not
// served here): each line is written to the Android log under the tag "FirebaseRemoteLog".
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i("FirebaseRemoteLog", String.valueOf(message));
    }
}

// Plain stand-in for Firebase Remote Config (the Firebase SDK is not served here): values come
// from the java.util.Properties file named by the system property "firebase.remoteconfig.file",
// read on each lookup; no property or no file means no values.
package com.google.firebase.remoteconfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** The value for key, "" when there is none. */
    public String getString(String key) {
        Properties values = new Properties();
        String path = System.getProperty("firebase.remoteconfig.file");
        if (path != null) {
            try (FileInputStream in = new FileInputStream(path)) {
                values.load(in);
            } catch (IOException e) {
                // no file: no values
            }
        }
        return values.getProperty(key, "").trim();
    }
}

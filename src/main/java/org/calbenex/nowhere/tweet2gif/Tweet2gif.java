/*
 * Application object that builds the shared services once at start-up and keeps most user settings
 * behind small accessors over the default SharedPreferences. onCreate must assign settings before
 * creating MediaStorageManager, whose constructor reads them through getSettings. It also seeds
 * the history size on first run, turns on StrictMode checks in debug builds and starts the ads SDK
 * for the free build. Timestamps stored in preferences drive three timed features: a temporary
 * "auto" unlock, the app-rater prompt and the one-day pause on update notices.
 */
package org.calbenex.nowhere.tweet2gif;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.calbenex.nowhere.tweet2gif.historydata.HistoryRepository;
import org.calbenex.nowhere.tweet2gif.ui.other.AppRaterActivity;

public class Tweet2gif extends Application {

    public enum Default_Quality {
        HIGHEST,
        LOWEST,
        ALWAYS_ASK
    }

    public enum Action {
        NONE,
        DOWNLOAD_MP4,
        DOWNLOAD_GIF,
        DOWNLOAD_AUTO,
    }

    private String lastURL = "";
    private String lastError = "";
    /**
     * Set when onCreate seeds the history size, that is on a first run; callers clear it with
     * setJustInstalled.
     */
    private boolean justInstalled;

    /**
     * Default preferences, null until onCreate runs; package-private, unlike the other fields.
     */
    SharedPreferences settings;
    private MediaStorageManager storage;
    private FirebaseWrapper firebase;
    private AppExecutors mAppExecutors;
    /**
     * Versions the user chose not to hear about again; loaded at the end of onCreate and replaced
     * by a copy whenever one is added.
     */
    private Set<String> ignore_versions;


    @Override
    public void onCreate() {
        super.onCreate();

        // Create executor
        mAppExecutors = new AppExecutors();

        // Settings
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Services
        firebase = FirebaseWrapper.getInstance(this);
        // Must follow the settings assignment, because the storage manager's constructor reads
        // preferences through getSettings.
        storage = MediaStorageManager.getInstance(this);

        // Default preferences
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences.Editor editor = settings.edit();
        // Fewer than two characters, including the empty default, counts as unset; "10" is kept,
        // while "" is replaced and marks a first install. commit writes synchronously before
        // start-up continues.
        if (settings.getString("pref_history_items", "").length() < 2) {
            if (isPaidVersion()) {
                editor.putString("pref_history_items", "100");
            } else {
                editor.putString("pref_history_items", "10");
            }
            justInstalled = true;
        }
        editor.commit();

        // Logs every stored preference, then enables StrictMode detection of exposed file URIs
        // and, from O, of content URIs shared without a permission grant.
        if (isDebugEnabled()) {
            for (Map.Entry<String, ?> item : settings.getAll().entrySet()) {
                debug("preference: " + item.getKey() + "=" + item.getValue().toString());
            }
            // StrictMode VM policy for URI exposure checks
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            // The build() results here are discarded; the settings stay on the builder, and the
            // final build applies them.
            builder.detectFileUriExposure().build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.detectContentUriWithoutPermission().build();
            }
            StrictMode.setVmPolicy(builder.build());
        }

        // Initialize ads SDK
        if (!isPaidVersion()) {
            MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        }

        // The set returned by getStringSet must not be modified, which is why addIgnoredVersion
        // copies it before adding.
        ignore_versions = settings.getStringSet("pref_ignore_versions", new HashSet<>());
    }

    public boolean isJustInstalled() {
        return justInstalled;
    }

    public void setJustInstalled(boolean value) {
        justInstalled = value;
    }

    public FirebaseWrapper getFirebase() {
        return this.firebase;
    }

    public MediaStorageManager getStorage() {
        return this.storage;
    }

    public AppExecutors getAppExecutors() {
        return mAppExecutors;
    }

    public boolean isAutoTemporarilyEnabled() {
        long last = settings.getLong("auto_ad_watched_millis", 0);
        // 432,000,000 ms is 5 × 86,400,000, and debug builds shorten the window to 30 s. A
        // timestamp of 0, meaning never set, gives a difference far larger than either window, so
        // the result is false.
        long promoLengthMillis = 432000000; // 5 days
        if (isDebugEnabled()) promoLengthMillis = 30000;
        return (System.currentTimeMillis() - last) < promoLengthMillis;
    }

    /**
     * Records the current time as the start of that window; commit writes synchronously.
     */
    public void enableAutoTemporarily() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("auto_ad_watched_millis", System.currentTimeMillis());
        editor.commit();
    }

    public void debug(String str) {
        if (isDebugEnabled()) {
            if (str == null) {
                str = "null";
            }
            Log.d("Tweet2Gif", str);
        }
    }

    public boolean isDebugEnabled() {
        // The flag comes from a string resource, so it is fixed for each build rather than being a
        // user setting.
        return getString(R.string.DEBUG_MODE).equals("true");
    }

    public boolean isHistoryEnabled() {
        return true;
    }

    public void addIgnoredVersion(String target_version) {
        ignore_versions = new HashSet<>(ignore_versions);
        ignore_versions.add(target_version);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet("pref_ignore_versions", ignore_versions);
        editor.apply();
    }

    public void dontBotherUpdate() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("dont_bother_millis", System.currentTimeMillis());
        editor.apply();
    }

    public Default_Quality getDefaultQuality() {
        String qualityStr = settings.getString("pref_default_download_quality", "lowest");
        try {
            // For example "always_ask" becomes ALWAYS_ASK; any text that matches no constant gives
            // LOWEST.
            return Default_Quality.valueOf(qualityStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return Default_Quality.LOWEST;
        }
    }

    public boolean isFastGifEnabled() {
        return settings.getBoolean("pref_fast_gif", false);
    }

    public boolean isDarkTheme() {
        return settings.getBoolean("pref_dark_theme", false);
    }

    public boolean isPaidVersion() {
        return false;
    }

    public boolean isTuneFpsEnabled() {
        return settings.getBoolean("pref_tune_fps", false);
    }

    public String getTuneFps() {
        return settings.getString("pref_tune_fps_number", "25");
    }

    public HistoryRepository getHistoryRepository() {
        return HistoryRepository.getInstance(this);
    }

    public int getHistoryLimit() {
        try {
            // A non-numeric stored value falls back to 10.
            return Integer.parseInt(settings.getString("pref_history_items", "10"));
        } catch (Exception ex) {}
        return 10;
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // For example, manufacturer "acme" with model "acme X1" gives "Acme X1", and model "X1"
        // also gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return Tools.capitalize(model);
        } else {
            return Tools.capitalize(manufacturer) + " " + model;
        }
    }

    public String getLastURL() {
        return lastURL;
    }

    public void setLastURL(String url) {
        lastURL = url;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String error) {
        lastError = error;
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    /**
     * Counts successful operations and remembers the time of the first one; once both thresholds
     * hold, the rating screen starts on every further success until dontshowagain is set.
     */
    public void app_succeeded() {
        // APP RATER
        SharedPreferences prefs = getSharedPreferences("apprater", MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("success_count", 0) + 1;
        editor.putLong("success_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Show bother dialog after 10 success downloads AND 1 week of use
        if (launch_count >= 10 && System.currentTimeMillis() >= date_firstLaunch + (7 * 24 * 60 * 60 * 1000)) {
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which fits in an int.
            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
            // context, not from an activity.
            Intent intent = new Intent(this, AppRaterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        // The counter and first-launch time are saved asynchronously through apply, after the
        // screen has been started.
        editor.apply();
    }

    public String getApplicationID() {
        return "org.calbenex.nowhere.tweet2gif";
    }

    public String getVersion() {
        return "3.4.3";
    }

    /**
     * Returns true only when the pushed version is not ignored, is newer than the installed one,
     * and the last "don't bother" time is more than a day old.
     */
    public boolean isNewVersionAvailable() {

        String newVersionToPush = firebase.getNewestVersionToPush();

        if (ignore_versions.contains(newVersionToPush)) {
            return false;
        }

        // For example, installed "3.4.3" against pushed "3.5.0": the second parts 4 and 5 differ,
        // so the result is -1 and the day check follows.
        if (Tools.versionCompare(getVersion(), newVersionToPush) < 0) {
            /*
             * Latest firebase saved version seems to be newer than the current installed version
             * Let's check if we need (or want) to bother the user...
             */
            debug("New version to push available!!");

            // One day is 86,400,000 ms before now; a dont_bother_millis of 0, meaning never set,
            // is always earlier, so the notice is allowed.
            long lastBother = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
            return (lastBother > settings.getLong("dont_bother_millis", 0));
        }
        return false;
    }
}

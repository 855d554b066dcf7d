/*
 * Drives the settings screen under Robolectric: each test builds SettingsActivity, finds its
 * preference fragment, clicks or changes entries and then checks the summaries, the saved theme or
 * the intents started afterwards. A started screen shows up only after host.pump(), so every check
 * on one follows a pump.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import org.calbenex.nowhere.tweet2gif.AppTest;
import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the entries to the storage location screen. */
public class SettingsJobsTest extends AppTest {

    private SettingsActivity activity;

    /**
     * Runs the activity through its whole lifecycle so that the fragment in R.id.fragment_settings
     * exists before it is looked up.
     */
    private SettingsActivity.SettingsFragment open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
    }

    /**
     * Throws NullPointerException if the key is not a preference on this screen or the preference
     * has no summary.
     */
    private static String summary(SettingsActivity.SettingsFragment f, String key) {
        return f.findPreference(key).getSummary().toString();
    }

    @Test
    public void summariesShowValuesAndDarkThemeRestartsScreens() {
        SettingsActivity.SettingsFragment f = open();
        assertTrue(summary(f, "pref_default_download_quality").endsWith("[Lowest]"));
        assertTrue(summary(f, "pref_history_items").endsWith("[10]"));
        ((ListPreference) f.findPreference("pref_default_download_quality")).setValue("highest");
        assertTrue(summary(f, "pref_default_download_quality").endsWith("[Highest]"));

        ((CheckBoxPreference) f.findPreference("pref_dark_theme")).setChecked(true);
        // Turning the dark theme on ends the screen so that it can come back with the new theme.
        assertTrue(activity.isFinishing());
        host.pump();
        // filterEquals ignores extras, so this checks that the new start repeats the settings
        // screen's own action, component and categories.
        assertTrue(lastStarted().filterEquals(activity.getIntent()));
        Activity again = lastShown();
        assertTrue(again instanceof SettingsActivity);
        assertEquals(R.style.AppCompatThemeDark, (int) shadowOf(again).callGetThemeResId());
        MainActivity main = host.launch(null);
        // A MainActivity opened afterwards is dark as well, so the choice is stored and not only
        // applied to the settings screen.
        assertEquals(R.style.AppCompatThemeDark, (int) shadowOf(main).callGetThemeResId());
    }

    @Test
    public void checkStoragePermissionsToastsWhenGranted() {
        SettingsActivity.SettingsFragment f = open();
        f.findPreference("pref_check_storage_permissions").performClick();
        // While the storage permissions are not granted, the click shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        f.findPreference("pref_check_storage_permissions").performClick();
        assertEquals(app.getString(R.string.permissions_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendDebuggingInfoMailsDeviceVersionIdAndLastFailure() throws Exception {
        // A download of text that holds no link fails, which leaves behind the last URL and error
        // that the mail must report.
        press(host.launch(null), "no link here", R.id.but_download_mp4);
        open().findPreference("pref_debugging_info").performClick();
        host.pump();
        Intent chooser = lastStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        for (String part : new String[] {"Device: " + app.getDeviceName(), "3.4.3", "ID: " + app.getFirebase().getUserId(),
                "Last URL: no link here", "Last Error: No valid url received"}) {
            // The part is the failure message, so a failing run names the piece that is missing
            // from the body.
            assertTrue(part, body.contains(part));
        }
    }

    @Test
    public void storageEntriesOpenDirectorySelector() {
        open().findPreference("pref_base_directory_uri").performClick();
        host.pump();
        assertEquals(1, count(DirectorySelectorActivity.class));
        // StorageChangedActivity is built directly rather than started by the app. Its change
        // button must close it and open a second selector, which brings the count to two.
        StorageChangedActivity changed = Robolectric.buildActivity(StorageChangedActivity.class).setup().get();
        changed.findViewById(R.id.but_change_dir).performClick();
        assertTrue(changed.isFinishing());
        host.pump();
        assertEquals(2, count(DirectorySelectorActivity.class));
    }
}

/*
 * Shows the app's settings screen and switches to the dark theme before the layout is built when
 * that option is on. Its SettingsFragment loads the preference list from XML and wires three
 * clickable entries: opening the directory chooser, checking storage permission, and composing a
 * support e-mail with device and app details. While the fragment is resumed, it listens for
 * preference changes and rewrites the bracketed part of text summaries with current values. It
 * also restarts the activity when the dark theme option changes so the new theme applies.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Map;

import org.calbenex.nowhere.tweet2gif.MediaStorageManager;
import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;

public class SettingsActivity extends AppCompatActivity {
    Toolbar top_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tweet2gif tweet2gif = (Tweet2gif)getApplication();
        // Applied before super.onCreate so the chosen theme is in place when the layout is
        // inflated.
        if(tweet2gif.isDarkTheme()) {
            setTheme(R.style.AppCompatThemeDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        top_bar = findViewById(R.id.my_toolbar);
        setSupportActionBar(top_bar);
    }

    /**
     * Registered as a change listener only between onResume and onPause.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        Tweet2gif tweet2gif;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // nothing to do
        }

         @Override
         public void onCreate(Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);

             tweet2gif = (Tweet2gif)getActivity().getApplication();
             tweet2gif.getFirebase().debugRemote("Create SettingsActivity");

             // adds all preferences
             addPreferencesFromResource(R.xml.preferences);

             // for directory chooser
             Preference directorychooser = findPreference("pref_base_directory_uri");
             directorychooser.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                 @Override
                 public boolean onPreferenceClick(Preference preference) {
                     // start directorychooser
                     Intent directory_chooser = new Intent(getActivity(), DirectorySelectorActivity.class);
                     startActivity(directory_chooser);
                     // Returning false leaves the click unconsumed, so any default handling of the
                     // preference still runs after the chooser is started.
                     return false;
                 }
             });

             // for check storage permission.
             Preference storage_permissions = findPreference("pref_check_storage_permissions");
             storage_permissions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                 @Override
                 public boolean onPreferenceClick(Preference preference) {
                     // Read the storage object, asks for permissions as necessary
                     tweet2gif.getStorage();
                     // The toast appears only when the check reports success.
                     boolean result = MediaStorageManager.verifyStoragePermissions(getActivity());
                     if(result) {
                         Toast.makeText(getActivity(), getText(R.string.permissions_ok), Toast.LENGTH_SHORT).show();
                     }
                     return false;
                 }
             });

             // for sending debugging info by e-mail
             Preference debugging_info = findPreference("pref_debugging_info");
             debugging_info.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                 @Override
                 public boolean onPreferenceClick(Preference preference) {
                     String emailBody =
                             "\nDevice: " + tweet2gif.getDeviceName()
                             + "\nPackage: " + tweet2gif.getApplicationID()
                             + "\nAndroid Version: " + android.os.Build.VERSION.SDK_INT
                             + "\nApp Version: " + tweet2gif.getVersion()
                             + "\nID: " + tweet2gif.getFirebase().getUserId()
                             + "\nLast URL: " + tweet2gif.getLastURL()
                             + "\nLast Error: " + tweet2gif.getLastError()
                             + "\n\nPlease describe what happened:\n";

                     Intent send_email = new Intent(Intent.ACTION_SEND);
                     // The rfc822 type limits the chooser to apps that handle e-mail messages; if
                     // none can, the catch below shows a toast instead.
                     send_email.setType("message/rfc822");
                     send_email.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mailhost.example"});
                     send_email.putExtra(Intent.EXTRA_SUBJECT, "[Tweet2Gif] Help please...");
                     send_email.putExtra(Intent.EXTRA_TEXT, emailBody);

                     try {
                         startActivity(Intent.createChooser(send_email, "E-Mail..."));
                     } catch (ActivityNotFoundException ex) {
                         Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                     }

                     return false;
                 }
             });
         }

        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String inputkey) {
            // update all the summaries
            tweet2gif.getFirebase().debugRemote("changed preference key: " + inputkey);
            setAllSummaries(sharedPreferences);

            // Finishing and restarting with the same intent recreates the activity, so its
            // onCreate reads the new theme value.
            if(inputkey.equals("pref_dark_theme")) {
                tweet2gif.debug("going dark...");
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent); //Start the same Activity
            }
        }

        // updates summaries with values for the respective strings
        public void setAllSummaries(SharedPreferences prefs) {
            // for each string value
            for (Map.Entry<String,?> entry : prefs.getAll().entrySet()) {
                Object v = entry.getValue();
                if(!(v instanceof Boolean) && v instanceof String) {
                    Preference p = findPreference(entry.getKey());
                    if(p != null && p.getSummary() != null) {
                        // DIFFERENT WAY OF SETTING STORAGE SUMMARY THAN OTHERS
                        if(p.getKey().equals("pref_base_directory_uri")) {
                            MediaStorageManager storage = tweet2gif.getStorage();
                            p.setSummary(storage.getPrintableStorageName());
                        } else {
                            // Everything from the first '[' to the end is replaced by the
                            // bracketed value. For example, a summary "Format [gif]" with stored
                            // value "mp4" becomes "Format [mp4]". A summary without '[' stays
                            // unchanged.
                            p.setSummary(p.getSummary().toString().replaceAll("\\[.*", "[" + translateIfTranslatable(prefs.getString(entry.getKey(), "")) + "]"));
                        }
                    } else {
                        tweet2gif.debug("no-string key: " + entry);
                    }
                }
            }
        }

        // if string currently exists as registered string in the current context, returns that translated string.
        private String translateIfTranslatable(String text) {
            try {
                String packageName = getActivity().getPackageName();
                int resId = getResources().getIdentifier(text, "string", packageName);
                if (resId == 0) {
                    return text;
                } else {
                    return getString(resId);
                }
            } catch(Exception e) {
                return text;
            }
        }

        // loading all of the values
        @Override
        public void onResume() {
            super.onResume();
            SharedPreferences sharedPref = getPreferenceManager().getSharedPreferences();
            sharedPref.registerOnSharedPreferenceChangeListener(this);
            // Summaries are refreshed on every resume so that values changed elsewhere, such as by
            // the directory chooser, show on return.
            setAllSummaries(sharedPref);
        }

        // stop listening for changes
        @Override
        public void onPause()  {
            SharedPreferences sharedPref = getPreferenceManager().getSharedPreferences();
            // Unregistered here to match the registration in onResume, so no changes are delivered
            // while the screen is paused.
            sharedPref.unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }
    }
}

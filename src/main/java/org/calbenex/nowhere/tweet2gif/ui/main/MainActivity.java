/*
 * Hosts the app's main screen: it applies the dark or light theme, shows a one-time instructions
 * screen or a storage-location notice, and handles the toolbar menu. onCreate records the theme in
 * wasDark, and onStart compares it with the current setting, restarting the activity when they
 * differ before any ad or popup work runs. onStart also shows a popup carried as extras on the
 * launching intent, then strips those extras so the popup appears only once. The menu handler
 * opens other screens or market links, confirms history deletion, or kills the app's process.
 */
package org.calbenex.nowhere.tweet2gif.ui.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;
import java.util.Random;

import org.calbenex.nowhere.tweet2gif.AdBannerManager;
import org.calbenex.nowhere.tweet2gif.MediaStorageManager;
import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.ui.other.HelpActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.InstructionsActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.RegressionTestingActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.SettingsActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.StorageChangedActivity;

public class MainActivity extends AppCompatActivity {

    /**
     * Supplied to setSupportActionBar so the menu inflated in onCreateOptionsMenu appears in it.
     */
    Toolbar top_bar;
    /**
     * Application object cast in onCreate; every later call reads settings, storage, history and
     * debug helpers through it, so onCreate must run first.
     */
    Tweet2gif tweet2gif;
    /**
     * Theme in effect when this instance was created; onStart restarts the activity when the
     * current setting no longer matches it.
     */
    private boolean wasDark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        tweet2gif = (Tweet2gif)getApplication();
        // set app theme
        if (tweet2gif.isDarkTheme()) {
            // setTheme has to come before super.onCreate and setContentView, or the inflated views
            // keep the default theme.
            setTheme(R.style.AppCompatThemeDark);
        }


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        wasDark = tweet2gif.isDarkTheme();

        // use the toolbar as action bar
        top_bar = findViewById(R.id.my_toolbar);
        setSupportActionBar(top_bar);

        // Runs on every creation, including the restart triggered from onStart.
        tweet2gif.getFirebase().debugRemote("Create MainActivity");

        // On the first launch the instructions screen opens and the flag is cleared so it opens
        // only once; the storage check below is skipped that time.
        if (tweet2gif.isJustInstalled()){
            Intent instructionsIntent = new Intent(this,InstructionsActivity.class);
            startActivity(instructionsIntent);
            tweet2gif.setJustInstalled(false);
        } else {
            // Check if storage location has changed away from DCIM
            SharedPreferences sharedPref = tweet2gif.getSettings();
            // Falls back to "DCIM" when the key is absent, so a missing preference never triggers
            // the notice.
            String media_base_dir = sharedPref.getString("pref_base_directory", "DCIM");
            // A value such as "DCIM/Tweet2gif" passes; "Pictures/Tweet2gif" does not, so the key
            // is removed and later reads get the default again.
            if (!media_base_dir.contains("DCIM")) {
                // Clear pref_base_directory and prompt user about change in storage location
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove("pref_base_directory");
                editor.apply();
                startActivity(new Intent(this, StorageChangedActivity.class));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = getIntent();

        // if theme has changed then recreate since theme changes only take effect for
        // new activities
        if (tweet2gif.isDarkTheme() != wasDark){
            finish();
            // Restarts with the same intent object, so any popup extras still on it reach the new
            // instance.
            startActivity(intent);
            // the new instance loads the ads and shows the popup
            return;
        }


        // Makes the framework rebuild the options menu, calling onCreateOptionsMenu again, each
        // time the activity becomes visible.
        invalidateOptionsMenu();

        // display banner ad if not paid version
        if (!tweet2gif.isPaidVersion()) {
            ViewGroup container_view = findViewById(R.id.ad_view);
            Random random = new Random();
            // nextInt(100) returns 0 to 99, so is_live is false only when the roll is 0, about one
            // start in a hundred.
            int roll_prob = random.nextInt(100);
            boolean is_live = (roll_prob!=0);
            new AdBannerManager(this, container_view, tweet2gif.isDebugEnabled(), is_live);
        }

        // show cloud notifications
        if (intent.hasExtra("popup_message") && intent.hasExtra("popup_title")){
            tweet2gif.debug("new cloud message!");
            String popup_message = intent.getStringExtra("popup_message");
            String popup_title = intent.getStringExtra("popup_title");
            // getStringExtra gives null when the extra is missing or was sent as a boolean, and
            // parseBoolean turns null into false; it returns true only for "true", ignoring case.
            String offer_play_store_str = intent.getStringExtra("offer_play_store");
            boolean offer_play_store = Boolean.parseBoolean(offer_play_store_str);
            // offer to redirect to play store if update is requested

            if (popup_title.toLowerCase().contains("update") && !offer_play_store){
                offer_play_store = intent.getBooleanExtra("offer_play_store",false);
            }
            this.showPopupMessage(this, popup_title + "\n" + popup_message,offer_play_store);
            // shown once, not again on the next start
            intent.removeExtra("popup_message");
            // Removing both keys makes the hasExtra check fail on later onStart calls, such as
            // returning from Settings.
            intent.removeExtra("popup_title");
        }

        // make sure storage permissions are granted
        tweet2gif.getStorage();
        // Runs on every onStart, so permissions are checked again each time the screen returns.
        MediaStorageManager.verifyStoragePermissions(MainActivity.this);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_rate_update) {
            try {
                // Opens this app's own market page; when no activity handles the market: scheme
                // the exception is swallowed and the item still counts as handled.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + tweet2gif.getApplicationID())));
            } catch (ActivityNotFoundException e) {

            }
            return true;
        }

        if (id == R.id.action_go_pro) {
            try {
                // Same pattern as above, but targets the package name read from the
                // package_pro_version string resource.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getResources().getString(R.string.package_pro_version))));
            } catch (ActivityNotFoundException e) {

            }
            return true;
        }

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        if (id == R.id.action_help) {
            startActivity(new Intent(this, HelpActivity.class));
            return true;
        }

        if (id == R.id.action_exit) {

            // Kill entire process
            tweet2gif.getFirebase().debugRemote("Exit App!");
            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            // Matches only the process whose name equals the package name, so processes named with
            // a ":suffix" are not killed; if none matches, nothing happens and true is returned.
            List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
            for (int i = 0; i < pids.size(); i++) {
                ActivityManager.RunningAppProcessInfo info = pids.get(i);
                if (info.processName.equals(getPackageName())) {
                    android.os.Process.killProcess(info.pid);
                    break;
                }
            }
            return true;
        }

        if (id == R.id.action_regression_testing) {
            startActivity(new Intent(this, RegressionTestingActivity.class));
            return true;
        }
        if (id == R.id.action_instructions) {
            startActivity(new Intent(this, InstructionsActivity.class));
            return true;
        }

        // Deletion happens only in the positive-button callback; the null negative listener just
        // closes the dialog.
        if (id == R.id.action_history_delete_all) {
            // make sure user wants to delete all history
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(this.getString(R.string.history_delete_all_confirm))
                    .setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // delete all history
                            tweet2gif.getHistoryRepository().deleteAllHistory();
                            // display toast
                            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.history_all_deleted), Toast.LENGTH_SHORT).show();
                        }

                    })
                    .setNegativeButton(this.getString(R.string.no), null)
                    .show();
        }
        // Reached by unhandled ids and by the delete-all branch, which has no early return.
        return super.onOptionsItemSelected(item);
    }

    /**
     * show dialog for popup message with default dismiss button
     * @param mContext context to build the dialog in
     * @param message text to display
     * @param offer_play_store whether to add a button opening the Play Store
     */
    private void showPopupMessage(Context mContext, String message, boolean offer_play_store){
        // Kept final so both button listeners can dismiss the dialog they belong to.
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Tweet2gif");
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so the spacing looks smaller on denser screens;
        // setTextSize(20) below is in scaled pixels.
        layout.setPadding(16, 16, 16, 16);

        TextView tv = new TextView(mContext);
        tv.setText(message);
        tv.setPadding(16, 16, 16, 16);
        tv.setTextSize(20);
        layout.addView(tv);
        // Button order is fixed: message text, then the optional market button, then the dismiss
        // button.
        if (offer_play_store){
            Button play_store_btn = new Button(mContext);
            play_store_btn.setText("Play Store");
            play_store_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + tweet2gif.getApplicationID())));
                    } catch (ActivityNotFoundException e) {

                    }
                    // Dismisses the dialog whether or not a market app was found.
                    dialog.dismiss();
                }
            });
            layout.addView(play_store_btn);
        }
        Button dismiss_btn=new Button(mContext);
        dismiss_btn.setText(mContext.getText(R.string.dismiss));
        dismiss_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        layout.addView(dismiss_btn);
        dialog.setContentView(layout);
        dialog.show();
    }


}

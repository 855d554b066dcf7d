/*
 * Applies the app's theme, logs the screen, and wires three buttons whose handlers all end the
 * activity. Rate and No thanks both go through dontShowAgain(), so the opt-out is recorded whether
 * or not a store app opened.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;

/**
 * Dialog asking to rate the app. Rate and No thanks stop the prompt for good ("dontshowagain" in
 * the "apprater" preferences); Later just closes.
 */
public class AppRaterActivity extends Activity {

    Tweet2gif tweet2gif;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        tweet2gif = (Tweet2gif)getApplication();
        // setTheme only takes effect before super.onCreate and setContentView. After them, the
        // layout would already be inflated with the default dialog theme.
        if(tweet2gif.isDarkTheme()) {
            setTheme(R.style.AppDialogThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_rater);
        // This line always reaches the app's local debug log. It reaches the crash reporter's log
        // only within an hour of enableRemoteDebugTemporarily().
        tweet2gif.getFirebase().debugRemote("Create AppRaterActivity");

        findViewById(R.id.but_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The market: link needs an app that handles it. Without one, the exception is
                // swallowed and the prompt is still turned off below.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + tweet2gif.getApplicationID())));
                } catch (ActivityNotFoundException e) {
                    // no store app
                }
                dontShowAgain();
            }
        });
        findViewById(R.id.but_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(); // asked again on a later success
            }
        });
        findViewById(R.id.but_no_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dontShowAgain();
            }
        });
    }

    private void dontShowAgain() {
        // apply() writes in the background, so finish() does not wait for the disk.
        getSharedPreferences("apprater", MODE_PRIVATE).edit().putBoolean("dontshowagain", true).apply();
        finish();
    }
}

/*
 * Shows the help layout with the dark AppCompat theme when the app asks for it. The theme is
 * chosen before super.onCreate, and the screen's creation goes to the remote debug log.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import android.app.Activity;
import android.os.Bundle;

import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;

/**
 * Shows the help text.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tweet2gif tweet2gif = (Tweet2gif)getApplication();
        if(tweet2gif.isDarkTheme()) {
            setTheme(R.style.AppCompatThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        tweet2gif.getFirebase().debugRemote("Create HelpActivity");
    }
}

/*
 * Shows the how-to layout as a dialog, dark-themed when the app asks for it. It logs its creation
 * to the remote debug log and closes from its single button.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;

/**
 * Dialog with the short how-to, shown on the first launch and from the menu.
 */
public class InstructionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tweet2gif tweet2gif = (Tweet2gif)getApplication();
        if(tweet2gif.isDarkTheme()) {
            setTheme(R.style.AppDialogThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
        tweet2gif.getFirebase().debugRemote("Create InstructionsActivity");

        // Finishing only removes this dialog, leaving the activity that opened it underneath.
        findViewById(R.id.but_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(); // exit
            }
        });
    }
}

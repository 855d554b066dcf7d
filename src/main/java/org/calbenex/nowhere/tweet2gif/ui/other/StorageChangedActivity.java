/*
 * Dialog with two buttons: one simply closes it, and the other opens DirectorySelectorActivity and
 * then closes this screen. Because this screen is finished, going back from the chooser does not
 * return here. The dark theme is applied before super.onCreate when it is enabled.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;

public class StorageChangedActivity extends Activity {

    // Called when activity is launched
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // create theme
        if(((Tweet2gif)getApplication()).isDarkTheme()) {
            setTheme(R.style.AppDialogThemeDark);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_storage_changed);

        Button dismiss = findViewById(R.id.but_dismiss);
        Button change_dir = findViewById(R.id.but_change_dir);

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(); // exit
            }
        });
        change_dir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start directorychooser
                Intent directory_chooser = new Intent(StorageChangedActivity.this, DirectorySelectorActivity.class);
                startActivity(directory_chooser);
                // finish runs after startActivity, so the chooser is already starting when this
                // screen goes away.
                finish(); // exit
            }
        });
    }
}

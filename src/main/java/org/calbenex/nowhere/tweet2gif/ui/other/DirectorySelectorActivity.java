/*
 * Applies the theme, shows the current storage name, and offers two choices. Shared media switches
 * storage at once and closes. Picking a folder launches the system tree picker, and this dialog
 * only closes when onActivityResult gets a usable folder.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;

/**
 * Dialog choosing where downloads go: the system's shared media, or a folder picked through the
 * document tree picker.
 */
public class DirectorySelectorActivity extends Activity {

    /**
     * Request code sent with the picker intent; onActivityResult ignores any result that does not
     * carry it back.
     */
    private static final int PICK_FOLDER = 1;
    Tweet2gif tweet2gif;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        tweet2gif = (Tweet2gif)getApplication();
        if(tweet2gif.isDarkTheme()) {
            setTheme(R.style.AppDialogThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory_selector);
        tweet2gif.getFirebase().debugRemote("Create DirectorySelectorActivity");

        TextView current = findViewById(R.id.txt_current_dir);
        // The storage's printable name fills the placeholder of the dirsel_current string.
        current.setText(getString(R.string.dirsel_current, tweet2gif.getStorage().getPrintableStorageName()));

        findViewById(R.id.but_shared_media).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tweet2gif.getFirebase().debugRemote("  storage set to shared media");
                tweet2gif.getStorage().setDefaultSharedStorage();
                finish();
            }
        });
        findViewById(R.id.but_pick_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
            }
        });
    }

    /**
     * A picked tree keeps its read/write permission across restarts and becomes the storage; a
     * cancelled picker leaves everything as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancel or a result with no URI all return without finish(), so
        // the dialog stays open for another choice.
        if (requestCode != PICK_FOLDER || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        tweet2gif.getFirebase().debugRemote("  storage folder picked: " + uri);
        // The grant is made persistable before the URI is stored, so the read and write access the
        // storage needs is still there after a restart.
        getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        tweet2gif.getStorage().setDefaultDedicatedStorage(uri);
        finish();
    }
}

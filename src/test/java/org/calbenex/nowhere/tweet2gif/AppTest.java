package org.calbenex.nowhere.tweet2gif;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.calbenex.nowhere.tweet2gif.host.AndroidHost;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app under Robolectric with the same system's part and stand-ins as the start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected AndroidHost host;
    protected Tweet2gif app;

    @Before
    public void startHost() {
        host = new AndroidHost();
        app = (Tweet2gif) host.app;
    }

    @After
    public void endProcess() throws ReflectiveOperationException {
        AndroidHost.endProcess();
        System.clearProperty("firebase.remoteconfig.file");
    }

    /** Makes the remote config name that newest version. */
    protected static void remoteVersion(String version) throws IOException {
        File f = File.createTempFile("remote-config", ".properties");
        f.deleteOnExit();
        Files.write(f.toPath(), ("newest_version=" + version).getBytes());
        System.setProperty("firebase.remoteconfig.file", f.getPath());
    }

    /** Types text into the link field and presses the button, without running the system. */
    protected void click(MainActivity main, String text, int buttonId) {
        ((EditText) main.findViewById(R.id.txt_url)).setText(text);
        main.findViewById(buttonId).performClick();
    }

    /** Types text into the link field, presses the button and runs the system until it is done. */
    protected void press(MainActivity main, String text, int buttonId) throws InterruptedException {
        click(main, text, buttonId);
        host.runUntilIdle(120000);
        host.settle();
    }

    /** Sends a download to the service the way the regression screen does, and runs it. */
    protected void download(String url, Tweet2gif.Action action) throws InterruptedException {
        app.startService(new Intent(app, DownloadService.class).putExtra("url", url).putExtra("action", action.ordinal()));
        host.runUntilIdle(120000);
        host.settle();
    }

    /** The last activity intent that the app or the service started. */
    protected Intent lastStarted() {
        return host.startedActivities.get(host.startedActivities.size() - 1);
    }

    /** The last activity that the host has shown. */
    protected Activity lastShown() {
        return host.shown.get(host.shown.size() - 1);
    }

    /** Picks the item with that id from the main screen's menu, and runs the system. */
    protected void select(MainActivity main, int id) {
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu().findItem(id));
        host.pump();
    }

    /** How many activities of the class the host has shown. */
    protected long count(Class<?> c) {
        return host.shown.stream().filter(c::isInstance).count();
    }

    /** The first bytes of a saved file, e.g. "GIF8" for a GIF. */
    protected String head(Uri uri, int n) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] b = new byte[n];
            return new String(b, 0, in.read(b), "ISO-8859-1");
        }
    }
}

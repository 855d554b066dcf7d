package org.calbenex.nowhere.tweet2gif;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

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

    /** How many activities of the class the host has shown. */
    protected long count(Class<?> c) {
        return host.shown.stream().filter(c::isInstance).count();
    }

    protected static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The first bytes of a saved file, e.g. "GIF8" for a GIF. */
    protected String head(Uri uri, int n) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] b = new byte[n];
            return new String(b, 0, in.read(b), "ISO-8859-1");
        }
    }
}

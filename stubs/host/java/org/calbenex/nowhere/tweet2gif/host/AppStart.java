/*
 * Runs the app once and asserts nothing. It optionally picks a folder, launches the app and
 * downloads start.url, then prints the status, notifications and history rows and saves a 480×800
 * picture of the screen.
 */
package org.calbenex.nowhere.tweet2gif.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: boots the app as Android would (the Tweet2gif application and MainActivity from the
 * launcher entry) with the stand-ins running, types -Dstart.url into the link field, presses
 * -Dstart.button (mp4 or gif), runs the download, prints what the screen shows and writes a
 * picture of the main screen to target/start-screen.png. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        String folder = System.getProperty("start.folder", "");
        if (!folder.isEmpty()) {
            host.pickFolder(host.launchSelector(), new File(folder));
        }
        MainActivity main = host.launch(null);
        String url = System.getProperty("start.url", "");
        String button = System.getProperty("start.button", "mp4");
        if (!url.isEmpty()) {
            ((EditText) main.findViewById(R.id.txt_url)).setText(url);
            main.findViewById(button.equalsIgnoreCase("gif") ? R.id.but_download_gif : R.id.but_download_mp4).performClick();
            // Waits up to five minutes of real time for the download to end.
            host.runUntilIdle(300000);
            host.settle();
        }
        System.out.println("== Tweet2gif ==");
        System.out.println("Intro:  " + AndroidHost.text(main, R.id.txt_intro).trim());
        System.out.println("Status: " + AndroidHost.text(main, R.id.txt_status));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.print("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                // Open's data is the saved file, Retry's the link
                Uri data = shadowOf(a.actionIntent).getSavedIntent().getData();
                System.out.print(" [" + a.title + (data == null ? "" : ": " + data) + "]");
            }
            System.out.println();
        }
        ListView history = main.findViewById(R.id.listHistory);
        for (int i = 0; history.getAdapter() != null && i < history.getAdapter().getCount(); i++) {
            System.out.println("History: " + texts(history.getAdapter().getView(i, null, history)));
        }
        View screen = main.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}

/*
 * Each test launches MainActivity on the host and either clicks a button without running the
 * system, when only the synchronous checks matter, or presses it and runs until idle; it then
 * checks the status text, notification 2, the history list, analytics and remote-log lines, and
 * the app's last URL and error.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.calbenex.nowhere.tweet2gif.host.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.calbenex.nowhere.tweet2gif.historydata.HistoryEntity;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 7, 8 and 20: cancelled and failed downloads, and what they leave behind. */
public class DownloadErrorJobsTest extends AppTest {

    /**
     * A stub link with no video, so the service fails on it.
     */
    static final String NO_VIDEO = "https://twitter.com/stub_text/status/1402000000000000005";

    /**
     * True when any line logged under that tag contains the part.
     */
    static boolean logged(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(part));
    }

    @Test
    public void noLinkOrNoNetworkStartsNoService() {
        MainActivity main = host.launch(null);
        // Text with no link starts no service and only sets the status.
        click(main, "nothing to see here", R.id.but_download_mp4);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.no_valid_url_received), text(main, R.id.txt_status));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network as the active one makes the GIF press stop before any
        // service starts.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        click(main, NO_VIDEO, R.id.but_download_gif);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.no_network_connection), text(main, R.id.txt_status));
        // The last error is stored as this literal text.
        assertEquals("No network connection", app.getLastError());
    }

    @Test
    public void linkWithoutVideoOffersRetry() throws Exception {
        MainActivity main = host.launch(null);
        // The link sits inside other text: the history row and the retry intent get the bare link,
        // while getLastURL keeps everything typed.
        press(main, "look: " + NO_VIDEO, R.id.but_download_mp4);
        String error = app.getString(R.string.error_link_does_not_contain_known_video);
        String status = text(main, R.id.txt_status);
        assertTrue(status, status.contains(error));
        // This is a Twitter link, so the not-Twitter variant of the error is left out.
        assertFalse(status.contains(app.getString(R.string.error_link_does_not_contain_known_video_not_twitter)));
        assertTrue(host.notificationText(2).contains(error));
        Notification.Action[] actions = host.notification(2).actions;
        assertEquals(1, actions.length);
        assertEquals("Retry", actions[0].title.toString());
        // The Retry action resends the bare link to MainActivity as ACTION_SEND text.
        Intent retry = shadowOf(actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SEND, retry.getAction());
        assertEquals(NO_VIDEO, retry.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), retry.getComponent().getClassName());
        // The failure is stored as the newest history row, with the error text in place of a file
        // name.
        HistoryEntity row = (HistoryEntity) ((ListView) main.findViewById(R.id.listHistory)).getAdapter().getItem(0);
        assertFalse(row.isSuccess());
        assertEquals(error, row.getFilename());
        assertEquals(NO_VIDEO, row.getOriginalUrl());
        assertEquals("look: " + NO_VIDEO, app.getLastURL());
        assertEquals(error, app.getLastError());
        // Opening MainActivity with the retry intent fills the link field.
        assertEquals(NO_VIDEO, text(host.launch(retry), R.id.txt_url));
    }

    @Test
    public void unreachableHostFailsAndTurnsOnRemoteDebug() throws Exception {
        MainActivity main = host.launch(null);
        // This first click, made before any failure, also leaves nothing in the remote log, as
        // checked below.
        click(main, "no link", R.id.but_download_mp4);
        press(main, "https://nohost.example/x", R.id.but_download_mp4);
        assertTrue(text(main, R.id.txt_status).contains(app.getString(R.string.error_link_does_not_contain_known_video_not_twitter)));
        assertTrue(logged("FirebaseAnalytics", "RESULT_FAILURE"));
        assertTrue(logged("FirebaseAnalytics", "ERROR_tweetId_not_found"));
        // Nothing was sent remotely up to the failure itself; the failure starts the remote-debug
        // window, so the next click's request line is sent.
        assertTrue(ShadowLog.getLogsForTag("FirebaseRemoteLog").isEmpty());
        click(main, "still no link", R.id.but_download_mp4);
        assertTrue(logged("FirebaseRemoteLog", "requesting URL: still no link"));
    }

    @Test
    public void cancelEndsKilledByUser() throws Exception {
        MainActivity main = host.launch(null);
        Button gif = main.findViewById(R.id.but_download_gif);
        Button mp4 = main.findViewById(R.id.but_download_mp4);
        // click, not press, so the download keeps running while the loop below pumps the system.
        click(main, "https://twitter.com/stub_videos/status/1402000000000000007", R.id.but_download_gif);
        ProgressBar bar = main.findViewById(R.id.progressBar);
        // cancels once the video is in (progress 40): ffmpeg's GIF passes are running
        for (long end = System.currentTimeMillis() + 20000; bar.getProgress() < 40 && System.currentTimeMillis() < end; ) {
            host.pump();
        }
        // While a download runs, the GIF button turns into Cancel and the MP4 button is disabled.
        assertEquals(app.getString(R.string.cancel), gif.getText().toString());
        assertFalse(mp4.isEnabled());
        // Pressing the same button now cancels.
        gif.performClick();
        host.runUntilIdle(60000);
        String killed = app.getString(R.string.killed_by_user);
        assertTrue(text(main, R.id.txt_status).contains(killed));
        assertTrue(host.notificationText(2).contains(killed));
        assertEquals(app.getString(R.string.download_gif), gif.getText().toString());
        assertEquals(app.getString(R.string.download_mp4), mp4.getText().toString());
        assertTrue(gif.isEnabled() && mp4.isEnabled());
        // Both buttons return to their labels and are enabled, and share stays disabled after the
        // cancelled download.
        assertFalse(main.findViewById(R.id.but_share).isEnabled());
    }
}

/*
 * Drives whole download jobs through the host: each test launches MainActivity, submits a link or
 * a keyword, and waits for the job to finish. It then checks the status text, the finished
 * notification, the saved file's first bytes and the history list. The saved helper reads the
 * file's Uri from notification 2, so every content check needs that notification to have been
 * posted first. Tests that wait for another screen or for the regression log poll with wall-clock
 * deadlines and pump the host between checks, so a stuck job fails by timeout instead of hanging.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.calbenex.nowhere.tweet2gif.host.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calbenex.nowhere.tweet2gif.historydata.HistoryEntity;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.RegressionTestingActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.SelectResolutionActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2-6, 10, 13 and 18: downloads that end in a saved file. */
public class DownloadJobsTest extends AppTest {

    static final String TWEET = "https://twitter.com/stub_videos/status/";

    /** The saved file, from the finished notification's Open action. */
    Uri saved() {
        // Notification 2 is the finished-download notification and action 0 is Open. Robolectric's
        // shadow of its PendingIntent gives back the wrapped Intent, whose data is the saved
        // file's Uri.
        return shadowOf(host.notification(2).actions[0].actionIntent).getSavedIntent().getData();
    }

    /**
     * The link sits inside other text and carries a query suffix, yet the file is named
     * 643069534773968897.mp4, so only the status id reaches the name. The "ftyp" check works
     * because an MP4 file begins with its ftyp box, whose type sits in bytes 4 to 7.
     */
    @Test
    public void tweetToMp4JoinsPlaylistAndSaves() throws Exception {
        MainActivity main = host.launch(null);
        press(main, "look https://twitter.com/astro_kjell/status/643069534773968897?s=09", R.id.but_download_mp4);
        assertEquals("Downloaded: 643069534773968897.mp4", text(main, R.id.txt_status));
        assertEquals("Downloaded: 643069534773968897.mp4", host.notificationText(2));
        Notification.Action[] actions = host.notification(2).actions;
        assertEquals("Open", actions[0].title.toString());
        assertEquals("Share", actions[1].title.toString());
        assertTrue(saved().toString().startsWith("content://media/"));
        assertTrue(head(saved(), 8).contains("ftyp"));
        assertTrue(main.findViewById(R.id.but_share).isEnabled());
        ListView history = main.findViewById(R.id.listHistory);
        HistoryEntity row = (HistoryEntity) history.getAdapter().getItem(0);
        assertTrue(row.isSuccess());
        assertEquals("643069534773968897.mp4", row.getFilename());
    }

    /**
     * This tweet offers two sizes, so a picker screen must appear. Tapping row 1 picks 640x360,
     * and the saved size is compared with the stub file at that size's path, so picking the wrong
     * size shows up as a different length.
     */
    @Test
    public void chooseResolutionFetchesTappedSize() throws Exception {
        MainActivity main = host.launch(null);
        click(main, TWEET + "1402000000000000001", R.id.but_download_mp4);
        SelectResolutionActivity select = null;
        // Polls for up to 8 s. Each pass pumps the host and scans every shown activity, keeping
        // the last SelectResolutionActivity it finds.
        for (long end = System.currentTimeMillis() + 8000; select == null && System.currentTimeMillis() < end; ) {
            host.pump();
            for (Activity a : host.shown) {
                select = a instanceof SelectResolutionActivity ? (SelectResolutionActivity) a : select;
            }
            // The short sleep gives background threads time to progress between pumps.
            Thread.sleep(50);
        }
        assertNotNull(select);
        ListView list = select.findViewById(R.id.listView_choices);
        assertEquals("- 320 x 180", list.getAdapter().getItem(0));
        assertEquals("- 640 x 360", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        host.runUntilIdle(60000);
        File high = new File("target/stub-media/video.twimg.com/ext_tw_video/1402000000000000001/pu/vid/640x360/r2.mp4");
        assertEquals(high.length(), MediaStorageManager.getFileSizeFromUri(saved(), app));

        // a rotation before the tap: only the tap's result comes, no timeout of the old screen
        List<Integer> results = new ArrayList<>();
        // A null Handler makes results arrive on whatever thread sends them. The list records each
        // reported index, so a duplicate report from the pre-rotation instance would show up as a
        // second entry.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // A missing key reads as 0, which would also fail the later check against [1].
                results.add(resultData.getInt("SelectResolutionResult"));
            }
        };
        // The same option strings the real flow offered above, so index 1 again means 640x360.
        Intent options = new Intent(app, SelectResolutionActivity.class).putExtra("SelectResolutionReceiver", receiver)
                .putStringArrayListExtra("ResolutionOptions", new ArrayList<>(Arrays.asList("- 320 x 180", "- 640 x 360")));
        ActivityController<SelectResolutionActivity> picker =
                Robolectric.buildActivity(SelectResolutionActivity.class, options).setup();
        picker.recreate();
        shadowOf((ListView) picker.get().findViewById(R.id.listView_choices)).performItemClick(1);
        // Advancing 11 s of main-looper time lets every delayed callback of both picker instances
        // run before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Arrays.asList(1), results);
    }

    /**
     * The saved bytes start with GIF8, the GIF signature. The status starts with the normal
     * downloaded line and also contains the too-big warning, so it is matched with startsWith and
     * contains instead of equality.
     */
    @Test
    public void tweetToGifWarnsWhenOverOneMegabyte() throws Exception {
        MainActivity main = host.launch(null);
        press(main, TWEET + "1402000000000000007", R.id.but_download_gif);
        assertEquals("GIF8", head(saved(), 4));
        String status = text(main, R.id.txt_status);
        assertTrue(status.startsWith("Downloaded: 1402000000000000007.gif"));
        assertTrue(status.contains(app.getString(R.string.warning_output_gif_too_big)));
    }

    /**
     * A direct media link pressed with the GIF button still yields bo.mp4 with MP4 bytes, so the
     * file takes the URL's last path segment and no GIF is made.
     */
    @Test
    public void directLinkKeepsItsNameWithoutConversion() throws Exception {
        MainActivity main = host.launch(null);
        press(main, "https://video.twimg.com/ext_tw_video/1402000000000000003/pu/vid/480x270/bo.mp4", R.id.but_download_gif);
        assertEquals("Downloaded: bo.mp4", text(main, R.id.txt_status));
        assertTrue(head(saved(), 8).contains("ftyp"));
    }

    /**
     * The random keyword may land on any of four search tweets, so the test accepts each of them.
     * The id is the part of the name before the first dot. Two ids are GIF tweets and must give
     * .gif files starting with GIF8; the other two must give .mp4.
     */
    @Test
    public void randomTakesASearchTweetInAutoMode() throws Exception {
        download("random", Tweet2gif.Action.DOWNLOAD_AUTO);
        String name = MediaStorageManager.getFileNameFromUri(saved(), app);
        String id = name.substring(0, name.indexOf('.'));
        assertTrue(name, Arrays.asList("856541310567817216", "1402000000000000004", "998976946909401088",
                "743242949660553218").contains(id));
        boolean gif = id.equals("856541310567817216") || id.equals("1402000000000000004");
        assertEquals(id + (gif ? ".gif" : ".mp4"), name);
        assertEquals(gif, head(saved(), 4).equals("GIF8"));
    }

    /**
     * A GIF link is fetched with the MP4 button. Share must then start a chooser that wraps
     * ACTION_SEND, with the saved Uri as the stream and image/gif as the type.
     */
    @Test
    public void shareOffersTheSavedFile() throws Exception {
        MainActivity main = host.launch(null);
        press(main, "https://www.gifsite.example/wp-content/uploads/2016/02/che-cosa-farai-a-san-valentino.gif", R.id.but_download_mp4);
        main.findViewById(R.id.but_share).performClick();
        host.pump();
        Intent chooser = lastStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(saved(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/gif", send.getType());
    }

    @Test
    public void storageLocationTakesFolderThenSharedMedia() throws Exception {
        MainActivity main = host.launch(null);
        File folder = Files.createTempDirectory("t2g").resolve("Picked").toFile();
        host.pickFolder(host.launchSelector(), folder);
        String link = "https://video.twimg.com/ext_tw_video/1402000000000000003/pu/vid/480x270/bo.mp4";
        press(main, link, R.id.but_download_mp4);
        assertTrue(new File(folder, "bo.mp4").length() > 0);
        assertTrue(text(main, R.id.txt_intro).contains("Picked"));
        host.launchSelector().findViewById(R.id.but_shared_media).performClick();
        press(main, link, R.id.but_download_mp4);
        assertTrue(saved().toString().startsWith("content://media/"));
        assertTrue(text(main, R.id.txt_intro).contains(app.getString(R.string.system_shared_media)));
    }

    @Test
    public void regressionScreenPassesAll() throws Exception {
        MainActivity main = host.launch(null);
        select(main, R.id.action_regression_testing);
        Activity screen = lastShown();
        assertTrue(screen instanceof RegressionTestingActivity);
        String log = "";
        int returns = 0;
        // split with limit -1 keeps trailing empty pieces, so the piece count is the number of
        // occurrences plus one. Three pieces therefore mean "EVERYTHING took" appeared twice, once
        // per run; the loop also gives up after 6 minutes.
        for (long end = System.currentTimeMillis() + 360000; log.split("EVERYTHING took", -1).length < 3 && System.currentTimeMillis() < end; ) {
            host.runUntilIdle(180000);
            Thread.sleep(50);
            log = ((TextView) screen.findViewById(R.id.txt_statusRegression)).getText().toString();
            // the user leaves the screen after the first test and comes back: the run goes on;
            // leaving and coming back after the run has ended runs the list again
            if (returns == 0 && log.contains("PASSED") || returns == 1 && log.contains("EVERYTHING took")) {
                Instrumentation system = InstrumentationRegistry.getInstrumentation();
                // Stop, restart and start through Instrumentation mimic leaving the screen and
                // coming back without destroying the activity, so the same TextView keeps the log.
                system.callActivityOnStop(screen);
                system.callActivityOnRestart(screen);
                system.callActivityOnStart(screen);
                returns++;
            }
        }
        // Counting pieces minus one gives the number of occurrences. The log is the assert
        // message, so a failure prints the whole run.
        assertEquals(log, 24, log.split("PASSED", -1).length - 1);
        // one receiver: each download's result is shown once
        assertEquals(log, 24, log.split("operation took", -1).length - 1);
        assertFalse(log, log.contains("FAILED"));
    }
}

/*
 * Each test works on the Tweet2gif object from AppTest's host: it commits settings so they are
 * stored before the app reads them, calls onCreate again to act as a new process, and checks the
 * app's getters, stored preferences, started activities and remote log.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.calbenex.nowhere.tweet2gif.host.AndroidHost;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Tweet2gif's settings rules, MediaStorageManager's choice of place and the service's choice of size. */
public class AppRulesTest extends AppTest {

    /**
     * Primary external volume collections that shared storage targets for images and for videos.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    private static final Uri VIDEOS = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    private SharedPreferences.Editor edit() {
        return app.getSettings().edit();
    }

    /** Android creates the app object again in a new process. */
    private void relaunchWithHistoryItems(String items) {
        // Clearing the flag first means the value read afterwards comes only from what onCreate
        // detects.
        app.setJustInstalled(false);
        edit().putString("pref_history_items", items).commit();
        app.onCreate();
    }

    @Test
    public void installDetectionAndSettingsParsing() {
        relaunchWithHistoryItems("5");
        // The first relaunch in a fresh test counts as just installed; the second one does not.
        assertTrue(app.isJustInstalled());
        // A stored 5 comes back as 10, while 25 below is kept as is.
        assertEquals(10, app.getHistoryLimit());
        relaunchWithHistoryItems("25");
        assertFalse(app.isJustInstalled());
        assertEquals(25, app.getHistoryLimit());
        // No onCreate here: getHistoryLimit reads the setting on each call, and text that is not a
        // number gives 10.
        edit().putString("pref_history_items", "abc").commit();
        assertEquals(10, app.getHistoryLimit());

        edit().putString("pref_default_download_quality", "always_ask").commit();
        assertEquals(Tweet2gif.Default_Quality.ALWAYS_ASK, app.getDefaultQuality());
        edit().putString("pref_default_download_quality", "junk").commit();
        assertEquals(Tweet2gif.Default_Quality.LOWEST, app.getDefaultQuality());
        Locale before = Locale.getDefault();
        // In Turkish, upper-casing "highest" gives a dotted capital I, so this passes only if the
        // name is parsed without the default locale's case rules.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            edit().putString("pref_default_download_quality", "highest").commit();
            assertEquals(Tweet2gif.Default_Quality.HIGHEST, app.getDefaultQuality());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void updateOfferQuietTimeAndIgnoredVersion() throws Exception {
        remoteVersion("3.5.0");
        // dontBotherUpdate hides the offer at once; moving its stored start 25 hours back
        // (90,000,000 ms) brings the offer back, so the quiet time is shorter than that.
        app.dontBotherUpdate();
        assertFalse(app.isNewVersionAvailable());
        edit().putLong("dont_bother_millis", System.currentTimeMillis() - 25 * 3600000L).commit();
        assertTrue(app.isNewVersionAvailable());
        app.addIgnoredVersion("3.5.0");
        // An ignored version stays ignored after onCreate runs again.
        app.onCreate();
        assertFalse(app.isNewVersionAvailable());
    }

    @Test
    public void ratingPromptWaitsAWeekAndStopsForGood() {
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        // Ten successes, with the first launch under a minute ago, start no activity, so the
        // prompt is not shown yet.
        for (int i = 0; i < 10; i++) {
            app.app_succeeded();
        }
        assertEquals(10, rater.getLong("success_count", 0));
        assertTrue(System.currentTimeMillis() - rater.getLong("date_firstlaunch", 0) < 60000);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Once dontshowagain is set, a further success is not even counted.
        rater.edit().putBoolean("dontshowagain", true).commit();
        app.app_succeeded();
        assertEquals(10, rater.getLong("success_count", 0));
    }

    @Test
    public void storagePlaceAndFallbacks() throws Exception {
        MediaStorageManager storage = app.getStorage();
        assertEquals(IMAGES, storage.getTargetStorageUri("a.gif"));
        assertEquals(IMAGES, storage.getTargetStorageUri("a.GIF"));
        assertEquals(VIDEOS, storage.getTargetStorageUri("a.mp4"));
        Uri broken = Uri.parse("content://no.such.provider/tree/gone");
        // A tree URI whose provider does not exist is returned as set, without being checked.
        storage.setDefaultDedicatedStorage(broken);
        assertEquals(broken, storage.getTargetStorageUri("a.gif"));

        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), "clip-bytes".getBytes());
        // Saving with that broken folder still succeeds: the file lands in the videos collection
        // and the shared-media setting is switched on.
        Uri saved = storage.insert(file, "clip.mp4");
        assertTrue(saved.toString(), saved.toString().startsWith(VIDEOS + "/"));
        assertEquals("clip", head(saved, 4));
        assertTrue(app.getSettings().getBoolean("pref_base_directory_shared", false));
        file.delete();

        edit().putBoolean("pref_base_directory_shared", false).putString("pref_base_directory_uri", "").commit();
        AndroidHost.endProcess();
        // A new MediaStorageManager after the process ends, with the shared flag off and the
        // folder setting blanked, still targets the videos collection.
        assertEquals(VIDEOS, MediaStorageManager.getInstance(app).getTargetStorageUri("a.mp4"));
    }

    /** The size whose chunks the last download fetched, e.g. "320x180". */
    private String sizeFetched(String url, Tweet2gif.Action action) throws InterruptedException {
        download(url, action);
        String size = null;
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("FirebaseRemoteLog")) {
            if (line.msg.startsWith("  download_chunk(")) {
                // The last matching line wins; a line with ".../640x360/..." gives "640x360", and
                // one without a /WxH/ part comes back whole, because replaceAll then matches
                // nothing.
                size = line.msg.replaceAll(".*/(\\d+x\\d+)/.*", "$1");
            }
        }
        return size;
    }

    /** The worker threads of the DownloadService instances that are alive. */
    private static long serviceWorkers() {
        // IntentService names its worker thread IntentService[name], so this counts the live
        // service workers.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("IntentService[DownloadService]")).count();
    }

    @Test
    public void serviceChoosesTheSizeByActionAndQuality() throws Exception {
        long workers = serviceWorkers();
        // Remote log lines, which sizeFetched reads, are written only during the hour after this
        // call.
        app.getFirebase().enableRemoteDebugTemporarily();
        String bigFirst = "https://twitter.com/stub_videos/status/1402000000000000001";
        edit().putString("pref_default_download_quality", "always_ask").commit();
        // GIF ignores always_ask: it takes the smallest size and opens no resolution chooser.
        assertEquals("320x180", sizeFetched(bigFirst, Tweet2gif.Action.DOWNLOAD_GIF));
        assertFalse(host.startedActivities.toString().contains("SelectResolutionActivity"));
        edit().putString("pref_default_download_quality", "lowest").commit();
        // lowest picks 320x180 even on a link that lists its largest size first.
        assertEquals("320x180", sizeFetched(bigFirst, Tweet2gif.Action.DOWNLOAD_AUTO));
        edit().putString("pref_default_download_quality", "highest").commit();
        assertEquals("640x360", sizeFetched("https://twitter.com/stub_videos/status/1402000000000000002",
                Tweet2gif.Action.DOWNLOAD_AUTO));
        // links without /WxH/ give the first at once, even where MP4 would ask
        assertTrue(sizeFetched("https://twitter.com/stub_videos/status/1402000000000000011",
                Tweet2gif.Action.DOWNLOAD_MP4).contains("/tweet_video/StandInGif4.mp4, "));
        assertFalse(host.startedActivities.toString().contains("SelectResolutionActivity"));
        // each service that the host destroyed has ended its worker thread
        assertEquals(workers + 1, serviceWorkers());
    }
}

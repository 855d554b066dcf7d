/*
 * Exercises the main screen's own jobs through the host: first-launch defaults and one-time
 * screens, and filling the link field from a share or the clipboard. It also covers the history
 * list, the menu, the update, cloud-message and rating prompts, and the banner ad. Dialog helpers
 * find a view by its exact text anywhere under the decor view, press it and check that the dialog
 * closed. Activity counts accumulate across the steps of one test, so each expected number
 * includes the screens shown earlier in that test.
 */
package org.calbenex.nowhere.tweet2gif.ui.main;

import static org.calbenex.nowhere.tweet2gif.host.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;

import org.calbenex.nowhere.tweet2gif.AppTest;
import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.historydata.HistoryEntity;
import org.calbenex.nowhere.tweet2gif.host.AndroidHost;
import org.calbenex.nowhere.tweet2gif.ui.other.AppRaterActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.HelpActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.InstructionsActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.SettingsActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.StorageChangedActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the main screen, its menu and the prompts it opens. */
public class MainScreenJobsTest extends AppTest {

    private static final String LINK = "https://twitter.com/stub_videos/status/1402000000000000003";

    /** The installed app starts again in a new process. */
    private void restart() throws ReflectiveOperationException {
        AndroidHost.endProcess();
        app.onCreate();
    }

    private void assertMarket(String id) {
        // The most recently started intent must open the store page for the given package id.
        Intent i = lastStarted();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=" + id, i.getDataString());
    }

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that was already dismissed, so only a showing one
        // counts; null means no prompt is up.
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Depth-first search, checking the view before its children, for a TextView whose whole text
     * equals the given string. Buttons are TextViews, so this finds dialog buttons too. Returns
     * null when nothing matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses the dialog's button with that text; every button closes the dialog. */
    private void click(Dialog d, String text) {
        // A missing button makes find return null, so the test fails here with a
        // NullPointerException.
        find(d.getWindow().getDecorView(), text).performClick();
        // Pumping runs any posted dismissal work before isShowing is checked.
        host.pump();
        assertFalse(d.isShowing());
    }

    private MainActivity share(String text) {
        return host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    @Test
    public void firstLaunchSetsDefaultsAndShowsInstructionsOnce() throws Exception {
        MainActivity main = host.launch(null);
        assertEquals("10", app.getSettings().getString("pref_history_items", null));
        assertFalse(app.isPaidVersion());
        assertNotNull(((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_settings));
        for (int id : new int[] {R.id.txt_url, R.id.listHistory, R.id.ad_view}) {
            assertNotNull(main.findViewById(id));
        }
        assertEquals(1, count(InstructionsActivity.class));
        assertEquals(0, count(StorageChangedActivity.class));

        restart();
        app.getSettings().edit().putString("pref_base_directory", "/storage/emulated/0/Movies").commit();
        host.launch(null);
        assertEquals(1, count(InstructionsActivity.class));
        assertEquals(1, count(StorageChangedActivity.class));
        assertFalse(app.getSettings().contains("pref_base_directory"));
    }

    @Test
    public void sharedTextAndPasteFillTheLinkField() {
        // A shared text's link is pulled out of the sentence, the keyword random is kept as it is,
        // and text without a link sets the status instead.
        assertEquals(LINK, text(share("Look at this " + LINK + " now"), R.id.txt_url));
        assertEquals("random", text(share("random"), R.id.txt_url));
        assertEquals(app.getString(R.string.no_valid_url_received), text(share("no link at all"), R.id.txt_status));

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Paste stays disabled with no clip and with a Uri clip; only a plain-text clip enables
        // it.
        assertFalse(host.launch(null).findViewById(R.id.but_paste).isEnabled());
        clipboard.setPrimaryClip(ClipData.newRawUri("file", Uri.parse("content://media/1")));
        assertFalse(host.launch(null).findViewById(R.id.but_paste).isEnabled());
        clipboard.setPrimaryClip(ClipData.newPlainText("tweet", LINK));
        MainActivity main = host.launch(null);
        View paste = main.findViewById(R.id.but_paste);
        assertTrue(paste.isEnabled());
        paste.performClick();
        assertEquals(LINK, text(main, R.id.txt_url));
    }

    @Test
    public void historyShowsNewestRowsUpToTheLimitAndDeletesAll() throws Exception {
        MainActivity main = host.launch(null);
        for (int i = 1; i <= 12; i++) {
            app.getHistoryRepository().addHistoryItem(new HistoryEntity(LINK + i, i + ".mp4", null, null, null,
                    Calendar.getInstance(), true), app.getHistoryLimit());
        }
        host.settle();
        ListView list = main.findViewById(R.id.listHistory);
        assertEquals(10, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("12.mp4", ((TextView) row.findViewById(R.id.textHistoryName)).getText().toString());
        assertEquals(LINK + 12, ((TextView) row.findViewById(R.id.textHistoryUrl)).getText().toString());
        assertEquals("3.mp4", ((HistoryEntity) list.getAdapter().getItem(9)).getFilename());

        select(main, R.id.action_history_delete_all);
        // The positive button confirms deletion; the list then empties and a toast reports it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.history_all_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensStorePagesScreensAndExits() {
        MainActivity main = host.launch(null);
        select(main, R.id.action_rate_update);
        assertMarket(app.getPackageName());
        select(main, R.id.action_go_pro);
        assertMarket(app.getString(R.string.package_pro_version));
        select(main, R.id.action_help);
        assertTrue(((TextView) ((HelpActivity) lastShown()).findViewById(R.id.txt_help)).getText().length() > 0);
        select(main, R.id.action_instructions);
        assertEquals(2, count(InstructionsActivity.class));
        assertTrue(((TextView) lastShown().findViewById(R.id.txt_instructions)).getText().length() > 0);
        select(main, R.id.action_settings);
        assertTrue(lastShown() instanceof SettingsActivity);
        // Robolectric's ShadowProcess records the kill instead of ending the test's JVM.
        select(main, R.id.action_exit);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void updatePromptForNewerRemoteVersion() throws Exception {
        host.launch(null);
        assertNull(shownDialog());
        remoteVersion("3.4.3");
        host.launch(null);
        assertNull(shownDialog());

        remoteVersion("3.5.0");
        host.launch(null);
        click(shownDialog(), app.getString(R.string.update) + " Tweet2Gif");
        assertMarket(app.getPackageName());
        host.launch(null);
        click(shownDialog(), app.getString(R.string.remind_me_later));
        host.launch(null);
        assertNull(shownDialog());
        // a day later it asks again; ignoring the version silences it for good
        app.getSettings().edit().putLong("dont_bother_millis", System.currentTimeMillis() - 25 * 3600000L).commit();
        host.launch(null);
        click(shownDialog(), app.getString(R.string.i_dont_care));
        restart();
        host.launch(null);
        assertNull(shownDialog());
    }

    @Test
    public void cloudMessageShowsItsTextAndOffersTheStore() {
        String text = "Update available\nVersion 3.5.0 is out";
        Intent popup = new Intent().putExtra("popup_title", "Update available").putExtra("popup_message", "Version 3.5.0 is out");
        host.launch(new Intent(popup).putExtra("offer_play_store", "true"));
        Dialog d = shownDialog();
        assertNotNull(find(d.getWindow().getDecorView(), text));
        click(d, "Play Store");
        assertMarket(app.getPackageName());

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                popup.setClass(app, MainActivity.class)).setup();
        d = shownDialog();
        assertNotNull(find(d.getWindow().getDecorView(), text));
        assertNull(find(d.getWindow().getDecorView(), "Play Store"));
        // shown once: not again when the user comes back to the screen
        click(d, app.getString(R.string.dismiss));
        screen.pause().stop().restart().start().resume();
        assertNull(shownDialog());
    }

    @Test
    public void ratingPromptAfterTenSuccessesAndAWeek() throws Exception {
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 8 * 86400000L).commit();
        MainActivity main = host.launch(null);
        for (int i = 0; i < 9; i++) {
            app.app_succeeded();
        }
        host.pump();
        assertEquals(0, count(AppRaterActivity.class));
        // the 10th success is a real download
        press(main, "https://video.twimg.com/ext_tw_video/1402000000000000003/pu/vid/480x270/bo.mp4", R.id.but_download_mp4);
        assertEquals(1, count(AppRaterActivity.class));
        lastShown().findViewById(R.id.but_later).performClick();
        assertTrue(lastShown().isFinishing());
        assertFalse(rater.getBoolean("dontshowagain", false));

        app.app_succeeded();
        host.pump();
        assertEquals(2, count(AppRaterActivity.class));
        lastShown().findViewById(R.id.but_rate).performClick();
        host.pump();
        assertMarket(app.getPackageName());
        assertTrue(rater.getBoolean("dontshowagain", false));

        rater.edit().putBoolean("dontshowagain", false).commit();
        app.app_succeeded();
        host.pump();
        assertEquals(3, count(AppRaterActivity.class));
        lastShown().findViewById(R.id.but_no_thanks).performClick();
        assertTrue(rater.getBoolean("dontshowagain", false));
        app.app_succeeded();
        host.pump();
        assertEquals(3, count(AppRaterActivity.class));
    }

    @Test
    public void bannerAdInFreeVersion() {
        ViewGroup ad = host.launch(null).findViewById(R.id.ad_view);
        assertEquals(1, ad.getChildCount());
        assertTrue(ad.getChildAt(0) instanceof AdView);
        assertTrue(ShadowLog.getLogsForTag("MobileAds").stream().anyMatch(l -> l.msg.startsWith("initialize")));
    }
}

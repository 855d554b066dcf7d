/*
 * Runs a fixed list of download checks against DownloadService on a background thread and prints
 * PASSED or FAILED for each, with timings, into a scrolling status view. Each download_* call
 * sends one request and starts the per-download timer. The expect call that follows it blocks on a
 * semaphore until the broadcast receiver reports FINISHED or ERROR. The receiver records the
 * outcome and releases one permit, and expect then posts the verdict to the main thread. onDestroy
 * interrupts the thread, which makes the remaining steps return early.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.Semaphore;

import org.calbenex.nowhere.tweet2gif.DownloadService;
import org.calbenex.nowhere.tweet2gif.MediaStorageManager;
import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;

public class RegressionTestingActivity extends Activity {
    private Tweet2gif           tweet2gif;

    private TextView          txt_status;
    private ScrollView      regressionScrollView;
    private CheckBox        chkbox_auto;
    /**
     * Set by the receiver to the kind of download the service reports starting, and reset to NONE
     * by finish_download when a download ends.
     */
    private Tweet2gif.Action action;
    /**
     * Times one download, from just after its request is sent until finish_download prints it.
     */
    private Timer           local_timer;
    /**
     * Started once at the top of each run and printed after the last test.
     */
    private Timer           global_timer;

    /**
     * Starts with no permits, so each expect blocks until a FINISHED or ERROR broadcast releases
     * one. A result that arrives with no expect waiting stays counted and is taken by the next
     * one.
     */
    private Semaphore lock = new Semaphore(0);
    /**
     * Outcome of the most recent finished download. The receiver writes it just before releasing
     * the lock, and it is read on the main thread when expect prints its verdict.
     */
    private boolean last_succeeded = false;
    /**
     * The latest test run. A start after it has ended begins a fresh one, and onDestroy
     * interrupts it.
     */
    private Thread run;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_regression_testing);

        tweet2gif            = (Tweet2gif)getApplication();
        txt_status           = findViewById(R.id.txt_statusRegression);
        chkbox_auto          = findViewById(R.id.chkbox_auto);
        regressionScrollView = findViewById(R.id.regressionScrollView);
        action               = Tweet2gif.Action.NONE;
        local_timer          = new Timer();
        global_timer         = new Timer();

        // Calls storage setup and the permission check before onStart launches the first run.
        tweet2gif.getStorage();
        MediaStorageManager.verifyStoragePermissions(this);
    }

    // Called when the activity is starting, to register a receiver for messages from DownloadService
    @Override
    protected void onStart() {
        super.onStart();
        // The run goes on while the screen is stopped, so a start before it ends leaves it alone.
        if (run != null && run.isAlive()) {
            return;
        }

        // Register to receive messages
        IntentFilter filter = new IntentFilter("message_from_tweet2gif_service");
        // Registered on the first start and removed in onDestroy, which also ends the test run.
        if (run == null) {
            registerReceiver(mMessageReceiver, filter);
        }

        // The tests run on their own thread because expect blocks. Blocking the main thread would
        // also stall the receiver, which delivers the results that expect waits for on that
        // thread.
        run = new Thread(new Runnable() {
            @Override
            public void run() {
                global_timer.start();

                download_mp4("https://twitter.com/BreakingNews/status/998976946909401088");
                // Each test is one request followed by one expect; the numbers are only printed
                // labels and need not be consecutive.
                expect(1, true);

                download_gif("https://twitter.com/Ghostbusters/status/743242949660553218");
                expect(2, true);

                download_mp4("https://twitter.com/astro_kjell/status/643069534773968897?s=09");
                expect(5, true);

                download_mp4("https://twitter.com/sample_user/status/646367201612722177?s=09");
                expect(6, true);

                // DOWNLOAD MOBILE.TWITTER.COM url
                download_mp4("https://mobile.twitter.com/another_user/status/642545154184847360");
                expect(7, true);

                // TWITTER.COM LINK TO A VIDEO
                download_mp4("https://twitter.com/3ajel_News/status/646511598727663620/video/1");
                expect(8, true);

                download_mp4("https://twitter.com/Ghostbusters/status/740442627988815872");
                expect(10, true);

                download_mp4("https://twitter.com/LVPesCoD/status/746659225485611008?lang=es");
                expect(11, true);

                // mp4 download from no-twitter site
                download_mp4("https://www.gifsite.example/wp-content/uploads/2016/02/che-cosa-farai-a-san-valentino.gif");
                expect(13, true);

                // gif from tweet
                download_gif("https://twitter.com/nowthisnews/status/856541310567817216");
                expect(14, true);

                // download auto
                download_auto("random");
                expect(15, true);

                // download auto
                download_auto("random");
                expect(16, true);

                // Finish up
                RegressionTestingActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        txt_status.append("EVERYTHING took " + global_timer.print_ms() + "\n");
                        regressionScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        });
        run.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        unregisterReceiver(mMessageReceiver);
        // Interrupting makes a blocked lock.acquire throw. The flag that expect sets again then
        // makes every later download_* call and expect return at once.
        run.interrupt();
    }

    /**
     * Requests one download of url; when the auto box is ticked, the request is sent as an
     * automatic download instead of an MP4 one.
     */
    private void download_mp4(String url) {
        if (Thread.currentThread().isInterrupted()) {
            return; // the run has ended
        }
        tweet2gif.debug("Regression("+url+")");
        Intent intent = new Intent(RegressionTestingActivity.this, DownloadService.class);
        intent.putExtra("url", url);
        // The action travels as the enum's ordinal, so its value follows the declaration order of
        // Tweet2gif.Action.
        intent.putExtra("action", chkbox_auto.isChecked() ? Tweet2gif.Action.DOWNLOAD_AUTO.ordinal() : Tweet2gif.Action.DOWNLOAD_MP4.ordinal());
        intent.putExtra("disable_tracking", "yes");
        // if Android O or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Started after the request is sent, so the printed time covers the wait for the service's
        // result.
        local_timer.start();
    }

    /**
     * Like download_mp4, but always asks for a GIF whatever the auto box says.
     */
    private void download_gif(String url) {
        if (Thread.currentThread().isInterrupted()) {
            return; // the run has ended
        }
        tweet2gif.debug("Regression("+url+")");
        Intent intent = new Intent(RegressionTestingActivity.this, DownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("action", Tweet2gif.Action.DOWNLOAD_GIF.ordinal());
        intent.putExtra("disable_tracking", "yes");
        // if Android O or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        local_timer.start();
    }

    /**
     * Always asks for automatic detection; the url string reaches the service as given.
     */
    private void download_auto(String url) {
        if (Thread.currentThread().isInterrupted()) {
            return; // the run has ended
        }
        tweet2gif.debug("Regression("+url+")");
        Intent intent = new Intent(RegressionTestingActivity.this, DownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("action", Tweet2gif.Action.DOWNLOAD_AUTO.ordinal());
        intent.putExtra("disable_tracking", "yes");
        // if Android O or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        local_timer.start();
    }

    /**
     * Wall-clock stopwatch; each start overwrites the previous mark, so print_ms reports the time
     * since the latest start.
     */
    protected class Timer {
        private long time;

        public void start() {
            time = System.currentTimeMillis();
        }

        public String print_ms() {
            // For example, a mark at 1000 and a clock at 3500 give "2500 ms".
            return (System.currentTimeMillis() - time) + " ms";
        }
    }

    /**
     * Waits for the next download result, then reports PASSED when the outcome equals succeeded.
     * If the wait is interrupted, nothing is printed for this test or the ones after it.
     */
    private void expect(final int test_number, final boolean succeeded) {
        try {
            // Takes the permit that the receiver releases for this download's result.
            lock.acquire();
            RegressionTestingActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Runs on the main thread and reads the outcome the receiver stored before
                    // releasing the permit.
                    if (last_succeeded == succeeded) {
                        String htmltext = "<font color='green'>TEST " + test_number + " PASSED</font><br><br>";
                        Spanned finaltext = Html.fromHtml(htmltext);
                        txt_status.append(finaltext);
                    } else {
                        String htmltext = "<font color='red'>TEST " + test_number + " FAILED</font><br><br>";
                        Spanned finaltext = Html.fromHtml(htmltext);
                        txt_status.append(finaltext);
                    }
                    regressionScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });

        } catch (InterruptedException e) {
            // keeps the run's end for the downloads and waits that follow
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called by the receiver on the main thread when a download ends either way.
     */
    private void finish_download() {
        txt_status.append("operation took " + local_timer.print_ms() + "\n");
        action = Tweet2gif.Action.NONE;
        regressionScrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Receives the service's status broadcasts on the main thread. Start messages label the
     * download, PROGRESS adds a "+", and FINISHED or ERROR end it and wake expect.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadService.DownloadStatus msg = (DownloadService.DownloadStatus) intent.getSerializableExtra("message");
            switch(msg) {
                case DOWNLOADING_GIF:
                    action = Tweet2gif.Action.DOWNLOAD_GIF;
                    txt_status.append("Downloading GIF... ");
                    break;
                case DOWNLOADING_MP4:
                    txt_status.append("Downloading MP4... ");
                    action = Tweet2gif.Action.DOWNLOAD_MP4;
                    break;
                case DOWNLOADING_AUTO:
                    txt_status.append("Downloading AUTO... ");
                    action = Tweet2gif.Action.DOWNLOAD_AUTO;
                    break;
                case PROGRESS:
                    txt_status.append("+");
                    break;
                case FINISHED:
                    // new file
                    String filename = intent.getStringExtra("filename");
                    txt_status.append("Downloaded: " + filename + "\n");
                    finish_download();
                    // The outcome is stored before release so that the expect woken by this permit
                    // reads this download's result.
                    last_succeeded = true;
                    lock.release();
                    break;
                case ERROR:
                    // error
                    String error = intent.getStringExtra("error");
                    txt_status.append(error+"\n");
                    finish_download();
                    last_succeeded = false;
                    lock.release();
                    break;
                default:
                    break;
            }
        }
    };
}

/*
 * Handles download requests one at a time on the IntentService worker thread. Each request is
 * either a direct .gif or .mp4 link, or a tweet url passed through TwitterParser, ChunkDownloader
 * and up to two VideoConverter runs to produce an MP4 or a GIF, which is stored through the app's
 * storage. fitProgress maps each stage's progress into one 0–100 bar, shown in a foreground
 * notification and broadcast. StopReceiver runs on the main thread and shares the volatile stop
 * flag and the current* workers with the worker thread. notifyStart must run before the other
 * notify methods, which reuse its builder.
 */
package org.calbenex.nowhere.tweet2gif;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calbenex.nowhere.tweet2gif.downloader.ChunkDownloader;
import org.calbenex.nowhere.tweet2gif.downloader.TwitterParser;
import org.calbenex.nowhere.tweet2gif.downloader.UrlTools;
import org.calbenex.nowhere.tweet2gif.downloader.VideoConverter;
import org.calbenex.nowhere.tweet2gif.historydata.HistoryEntity;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.SelectResolutionActivity;

/**
 * One instance serves every intent queued while it lives. onCreate does the one-time setup: the
 * CPU benchmark, the stop receiver, the timers and UrlTools. onDestroy undoes the receiver
 * registration.
 */
public class DownloadService extends IntentService {
    /**
     * Set true when a request starts and set false only in onDestroy, so it stays true between
     * queued requests. It is volatile so a write on one thread is seen by readers on another.
     */
    public static volatile boolean isIntentServiceRunning;
    /**
     * Registered in onCreate and unregistered in onDestroy; both calls must use this same
     * instance.
     */
    StopReceiver stopReceiver;
    /**
     * Sent as a Serializable extra named "message" in every "message_from_tweet2gif_service"
     * broadcast. The DOWNLOADING_* values come from notifyStart, PROGRESS from notifyProgress,
     * CANCELLING from StopReceiver, FINISHED from notifySuccessUri and ERROR from notifyError.
     */
    public enum DownloadStatus {
        DOWNLOADING_MP4, DOWNLOADING_GIF, DOWNLOADING_AUTO, PROGRESS, CANCELLING, FINISHED, ERROR;
    }
    /**
     * Notification ids. The ongoing progress notification uses 1 and is the one bound by
     * startForeground. Results use 2, so leaving the foreground does not remove them.
     */
    private final int notificationDownload = 1;
    private final int notificationFinish = 2;
    private NotificationManagerCompat mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Result of benchmarkCPU, from 1 to 10, handed to every VideoConverter. It is larger when
     * fewer hash rounds fit in the benchmark window.
     */
    private int slowFactor = 1;
    /**
     * The url of the request being handled. It is a field because finishKilledByUser reports
     * against it. For a "random" request it holds the tweet url fetched in onHandleIntent.
     */
    private String original_url = "";
    /**
     * global_timer spans a whole request, starting in notifyStart. local_timer is restarted before
     * each stage and read into the time_* fields.
     */
    private Timer global_timer;
    private Timer local_timer;
    /**
     * Stage durations in milliseconds. They are zeroed at the start of each request, so a stage
     * that did not run shows 0 in the timing line of notifySuccessUri and notifyError.
     */
    private int time_url;
    private int time_download;
    private int time_concat;
    private int time_convert;
    private Tweet2gif.Action action;// whether we are going to download a video and then convert it to GIF
    /**
     * Optional hint taken from the intent and passed to TwitterParser.setSuggestedTweetId; it is
     * null when the extra is absent.
     */
    private String tweet_id;
    /**
     * Passed as the first argument to each VideoConverter.
     */
    String nativeLibraryDir;
    String datadir;
    File cachedir;
    /**
     * The Application object cast to Tweet2gif. It supplies settings, local and remote logging,
     * storage and history.
     */
    private Tweet2gif tweet2gif;
    // share these to cancel when the user wants to cancel downloading
    VideoConverter currentVideoConverter;     // only one ffmpeg alive per service instance, remember to kill
    TwitterParser currentTwitterParser;       // share to stop downloading chunks of videos
    ChunkDownloader currentChunkDownloader;
    private volatile boolean stop = false;           // user wants to stop the download
    /**
     * Created once in onCreate and reused by every request, unlike the other current* fields,
     * which are replaced per stage. downloadToFile goes through it, so a stop can reach a direct
     * download.
     */
    UrlTools currentUrlDownload;

    /**
     * The name given to IntentService names its worker thread.
     */
    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Cached before the benchmark and the receiver setup because both log through it.
        tweet2gif = (Tweet2gif) getApplication();
        tweet2gif.getFirebase().debugRemote("Create DownloadService");
        // Cleared here; onHandleIntent sets it again from each request.
        tweet_id = null;
        mNotifyManager = NotificationManagerCompat.from(this);
        // Runs on the main thread and busy-loops for about half a second. The resulting factor is
        // kept for the lifetime of this instance.
        slowFactor = benchmarkCPU();

        // post a measure of the detected slow factor of this device
        tweet2gif.getFirebase().logEvent("PERFORMANCE", "Slow_Factor", slowFactor);
        tweet2gif.getFirebase().debugRemote("  slow factor. " + tweet2gif.getDeviceName() + ": " + slowFactor);

        // be able to listen to the cancel button
        IntentFilter filter = new IntentFilter("stop");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        stopReceiver = new StopReceiver();
        registerReceiver(stopReceiver, filter);
        // The timers are created once here and started per request.
        global_timer = new Timer();
        local_timer = new Timer();
        cachedir = this.getApplicationContext().getCacheDir();
        datadir = this.getApplicationInfo().dataDir;
        nativeLibraryDir = this.getApplicationInfo().nativeLibraryDir;

        // The UrlTools hooks forward its debug text to the app's local and remote debug logs.
        currentUrlDownload = new UrlTools();
        currentUrlDownload.setHooks(new UrlTools.Hooks() {
            @Override
            public void debugRemoteHook(String txt) {
                tweet2gif.getFirebase().debugRemote(txt);
            }

            @Override
            public void debugHook(String txt) {
                tweet2gif.debug(txt);
            }
        });
    }

    /**
     * Starts the global timer and builds the builder that notifySuccessUri and notifyError later
     * modify. It then puts the service in the foreground with the progress notification and
     * broadcasts which kind of download began.
     */
    private void notifyStart(Tweet2gif.Action action){
        global_timer.start();
        tweet2gif = (Tweet2gif) getApplication();
        // run as a foreground service with an ongoing notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("tweet2gif.notif.channel3", "Tweet2gif notifications",
                    NotificationManager.IMPORTANCE_HIGH);

            // The channel is silent, with no lights or vibration, and visible on the lock screen.
            // Its HIGH importance is what allows heads-up display.
            mChannel.enableLights(false);
            mChannel.setSound(null,null);
            mChannel.setShowBadge(true);
            mChannel.enableVibration(false);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
        }
        // On releases before API 26 the builder ignores the channel id.
        mBuilder = new NotificationCompat.Builder(this, "tweet2gif.notif.channel3");

        mBuilder.setContentTitle("Tweet2gif")
                .setPriority(NotificationCompat.PRIORITY_HIGH) // needed for heads up
                .setOngoing(true)                              // not closeable
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setVibrate(null)
                .setSmallIcon(android.R.drawable.stat_sys_download);
        mBuilder.setContentText(this.getString(R.string.downloading));
        // A determinate bar with maximum 100, matching the 0–100 scale that fitProgress produces.
        mBuilder.setProgress(100, 0, false);
        // Displays the progress bar for the first time.
        startForeground(notificationDownload, mBuilder.build());
        // Any action other than DOWNLOAD_GIF or DOWNLOAD_MP4 is reported as DOWNLOADING_AUTO.
        Intent intent = new Intent("message_from_tweet2gif_service");
        if(action == Tweet2gif.Action.DOWNLOAD_GIF) intent.putExtra("message", DownloadStatus.DOWNLOADING_GIF);
        else if(action == Tweet2gif.Action.DOWNLOAD_MP4) intent.putExtra("message", DownloadStatus.DOWNLOADING_MP4);
        else intent.putExtra("message", DownloadStatus.DOWNLOADING_AUTO);
        this.sendBroadcast(intent);
    }

    @Override
    public void onDestroy(){
        // Cleared here rather than at the end of onHandleIntent, so it stays true while further
        // queued intents are handled.
        isIntentServiceRunning = false;
        // Pairs with registerReceiver in onCreate. After this, a stop broadcast no longer reaches
        // this instance.
        unregisterReceiver(stopReceiver);
        // quits the worker thread's looper
        super.onDestroy();
    }

    /**
     * n is on the global 0–100 scale, usually produced by fitProgress. Each call updates
     * notification 1 and broadcasts PROGRESS with n under "progress".
     */
    private void notifyProgress(int n){
        try {
            mBuilder.setProgress(100, n, false);
            mNotifyManager.notify(notificationDownload, mBuilder.build());
            Intent intent = new Intent("message_from_tweet2gif_service");
            intent.putExtra("message", DownloadStatus.PROGRESS);
            intent.putExtra("progress", n);
            this.sendBroadcast(intent);
        } catch (NullPointerException e) {
            // mBuilder may be null when the app is closed while downloading
        }
    }

    /**
     * Reports a stored result. It reads the name, size and MIME type back from the uri and clears
     * the last error. It posts a result notification with Open and Share buttons, broadcasts
     * FINISHED, asks the media scanner to index the uri, records history and leaves the
     * foreground.
     */
    private void notifySuccessUri(Uri uri, String original_url, boolean downloadAsGif) {
        String filename = MediaStorageManager.getFileNameFromUri(uri, tweet2gif);
        long filesize = MediaStorageManager.getFileSizeFromUri(uri, tweet2gif);
        String mime = MediaStorageManager.getMimeFromName(filename);
        tweet2gif.debug("Notify URI filename:" + filename + " filesize:" + filesize + " mime:" + mime);
        tweet2gif.getFirebase().logEvent("RESULT_SUCCESS");
        // Logs the total time and each stage time; stages skipped in this request show 0.
        tweet2gif.getFirebase().debugRemote("TIME everything=" + global_timer.getInt() +
                " url=" + time_url +" download=" + time_download + " concat=" + time_concat +
                " convert=" + time_convert);
        // Clears any error text left by an earlier request.
        tweet2gif.setLastError("");
        tweet2gif.getFirebase().debugRemote("Notify Success, uri=" + uri + " url=" + original_url);
        // ACTION_VIEW on the stored uri with its MIME type, used by the Open button.
        Intent openIntent = new Intent();
        openIntent.setAction(Intent.ACTION_VIEW);
        openIntent.setDataAndType(uri, mime);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // required to view a content provider uri
        // FLAG_CANCEL_CURRENT cancels a matching pending intent left from an earlier result before
        // creating this one.
        PendingIntent open = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // ACTION_SEND with the same uri as the stream. It is wrapped in a chooser titled with the
        // share label and the file name.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setDataAndType(uri, mime);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // required to view a content provider uri
        PendingIntent share = PendingIntent.getActivity(
                this,
                0,
                Intent.createChooser(intent, this.getResources().getText(R.string.share) + " " + filename),
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        // Reuses the builder from notifyStart and overrides its text, icon, progress and ongoing
        // state. The channel and title set there carry over.
        String short_message = this.getString(R.string.downloaded) + ": " + filename;
        mBuilder.setContentText(short_message);
        mBuilder.setTicker(short_message);
        mBuilder.setSmallIcon(R.mipmap.ic_done_black_24dp);
        mBuilder.setProgress(100, 100, false);
        mBuilder.setAutoCancel(true); // have it disappear once clicked
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH); // heads up
        mBuilder.setSound(null);
        mBuilder.setOngoing(false); // let the user remove it
        // empty content intent, clicking the notification itself opens nothing
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
        // Because the notification can be quite long, use bigText to show multiple lines
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(short_message)); // the text can be a bit longer in bigstyle

        // notifyStart creates a new builder for each request, so these buttons do not pile up
        // across requests.
        mBuilder.addAction(android.R.drawable.ic_media_play, this.getString(R.string.open), open);
        mBuilder.addAction(android.R.drawable.ic_menu_share, this.getString(R.string.share), share);
        // Posted under id 2, separate from the foreground id, so stopForeground(true) below leaves
        // it visible.
        mNotifyManager.notify(notificationFinish, mBuilder.build());

        // send also a broadcast so that the front-end (MainActivity) can show an animation of success
        Intent intent_broadcast = new Intent("message_from_tweet2gif_service");
        intent_broadcast.putExtra("message", DownloadStatus.FINISHED);
        intent_broadcast.putExtra("filename", filename);
        intent_broadcast.putExtra("uri", uri.toString());
        // warning if GIF is too big
        if (downloadAsGif && filesize > 1000000) {
            intent_broadcast.putExtra("warning", this.getText(R.string.warning_output_gif_too_big));
        }
        this.sendBroadcast(intent_broadcast);

        // notify the media store that a new file has been created
        Intent mediaStoreIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaStoreIntent.setData(uri);
        this.sendBroadcast(mediaStoreIntent);

        // Glide's submit(50,50).get() blocks until the thumbnail is loaded. That is allowed here
        // because this runs on the worker thread, not the main thread.
        if(tweet2gif.isHistoryEnabled()) {
            Bitmap bitmap = null;
            try {
                bitmap = Glide.with(this).
                        asBitmap().
                        load(uri).
                        submit(50,50).
                        get();
            } catch (Exception e) {
                // no thumbnail, fails silently
            }
            // The final argument is true here and false in notifyError, which marks entries as
            // successful or failed. The app's history limit setting is passed along with the item.
            HistoryEntity historyItem = new HistoryEntity(
                    original_url,
                    filename,
                    uri.getPath(),
                    uri,
                    bitmap,
                    Calendar.getInstance(),
                    true);
            tweet2gif.getHistoryRepository().addHistoryItem(historyItem, tweet2gif.getHistoryLimit());
        }

        // Removes the ongoing progress notification (id 1) and leaves the foreground; the result
        // notification stays.
        stopForeground(true);
    }

    /**
     * Failure counterpart of notifySuccessUri. It stores error_text as the app's last error and
     * posts a result notification with a Retry button. It broadcasts ERROR with the full message,
     * records a failed history entry and switches on temporary remote debugging.
     */
    private void notifyError(String original_url, CharSequence error_text) {
        tweet2gif.getFirebase().logEvent("RESULT_FAILURE");
        tweet2gif.getFirebase().debugRemote("TIME everything=" + global_timer.getInt() +
                " url=" + time_url +" download=" + time_download + " concat=" + time_concat +
                " convert=" + time_convert);
        tweet2gif.getFirebase().debugRemote("Notify Error, url=" + original_url + " error=" + error_text);
        tweet2gif.setLastError(error_text.toString());
        // Retype the url/text into the text field
        Intent retryIntent = new Intent(this, MainActivity.class);
        retryIntent.setAction(Intent.ACTION_SEND);
        retryIntent.setDataAndType(Uri.parse(original_url),"text/plain");
        retryIntent.putExtra(Intent.EXTRA_TEXT, original_url);
        retryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent retry = PendingIntent.getActivity(this, 0, retryIntent, 0);

        // The notification body and the broadcast carry the download_failed text plus the error
        // text. The ticker shows only the first part.
        String short_message = this.getString(R.string.download_failed) + ". " + error_text;
        mBuilder.setContentText(short_message);
        mBuilder.setTicker(this.getString(R.string.download_failed));
        mBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert);
        mBuilder.setAutoCancel(true); // have it disappear once clicked
        mBuilder.setOngoing(false); // let the user remove it
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH); // heads up
        // empty content intent, clicking the notification itself opens nothing
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
        // Because the notification can be quite long, use bigText to show multiple lines
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(short_message)); // the text can be a bit longer in bigstyle

        mBuilder.addAction(android.R.drawable.ic_dialog_alert, this.getString(R.string.retry), retry);
        mNotifyManager.notify(notificationFinish, mBuilder.build());

        // send also a broadcast so that other components (MainActivity) can react to it
        Intent intent_broadcast = new Intent("message_from_tweet2gif_service");
        intent_broadcast.putExtra("message", DownloadStatus.ERROR);
        intent_broadcast.putExtra("error", short_message);
        this.sendBroadcast(intent_broadcast);

        // add to history
        if(tweet2gif.isHistoryEnabled()) {
            // No file exists, so the filename slot holds the error text, the path is empty, and
            // the uri and thumbnail are null.
            HistoryEntity historyItem = new HistoryEntity(
                    original_url,
                    error_text.toString(),
                    "",
                    null,
                    null,
                    Calendar.getInstance(),
                    false);
            tweet2gif.getHistoryRepository().addHistoryItem(historyItem, tweet2gif.getHistoryLimit());
        }
        // enable full remote logging temporarily
        tweet2gif.debug("enabling remote debug temporarily");
        // Reached on every path that reports a failure through this method, including user stops
        // via finishKilledByUser.
        tweet2gif.getFirebase().enableRemoteDebugTemporarily();
        stopForeground(true);
    }

    /**
     * Picks one url from the candidates offered by TwitterParser. A single url is returned as is.
     * Otherwise each url must contain a /WIDTHxHEIGHT/ segment, and the list is sorted by width
     * ascending. The choice then comes from the action and settings, or else from the user through
     * SelectResolutionActivity. Runs on the worker thread and can block for about 10 s.
     */
    private String selectResolution(List<String> urls) {
        if (urls.size() == 1){
            return urls.get(0);
        } else {
            // Holds the index chosen in SelectResolutionActivity, starting at -1 for no choice.
            // Only result code 1 stores an index; any other code leaves the value as it was.
            @SuppressLint("ParcelCreator")
            class MyResultReceiver extends ResultReceiver {
                private int result;
                public MyResultReceiver(Handler handler) {
                    super(handler);
                    result = -1;
                }

                @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                    switch (resultCode) {
                        case 1:
                            result = resultData.getInt("SelectResolutionResult", -1);
                            break;
                    }
                }

                public int getResult() {
                    return result;
                }
            }
            // sorting drives the outer pass loop. nsorts shrinks the inner range by one each pass,
            // because the largest remaining width has moved to the end.
            boolean sorting = true;
            int nsorts = 1;

            // list of resolutions
            ArrayList<String> res = new ArrayList();
            for (String s: urls) {
                res.add(s);
            }

            // list of pairs, containing numbers. It will sort the list of pairs, but also apply
            // the same order to the list of resolutions
            ArrayList<Pair<Integer, Integer>> pairs = new ArrayList();
            // pairs.get(i) is the size parsed from res.get(i). Both lists are swapped together so
            // the indices keep matching.
            for (String s : res) {
                // Matches a path segment such as /1280x720/, giving width 1280 and height 720.
                // Only the first match in a url is used.
                Pattern re_pair = Pattern.compile("/([0-9]+)[xX]([0-9]+)/");
                Matcher m = re_pair.matcher(s);
                if (m.find()) {
                    int width = Integer.parseInt(m.group(1));
                    int height = Integer.parseInt(m.group(2));
                    pairs.add(new Pair(width,height));
                } else {
                    // if there's a format problem in the URL, always go for the first one in the list
                    return urls.get(0);
                }
            }
            // bubble sort by width
            while (sorting) {
                sorting = false;
                // For widths 640, 320, 1280 the first pass swaps the first two, giving 320, 640,
                // 1280, and sets sorting. The second pass only compares 320 and 640, swaps nothing
                // and ends the loop.
                for (int i = 0; i < pairs.size() - nsorts; i++) {
                    int width_i = pairs.get(i).first;
                    int width_ip1 = pairs.get(i + 1).first;
                    // Strict greater-than leaves urls of equal width in their original order.
                    if (width_i > width_ip1) {
                        Collections.swap(pairs, i, i + 1);
                        Collections.swap(res, i, i + 1);
                        sorting = true;
                    }
                }
                nsorts++;
            }

            // The rules are checked in order. An unpaid GIF download takes the smallest width, and
            // AUTO follows the default quality setting. Only otherwise is the user asked. For
            // example, DOWNLOAD_MP4 with two parsed sizes always prompts.
            if (action == Tweet2gif.Action.DOWNLOAD_GIF && !tweet2gif.isPaidVersion()) {
                // when downloading GIF and paid is disabled, select always the lowest resolution
                return res.get(0);
            } else if (action == Tweet2gif.Action.DOWNLOAD_AUTO && tweet2gif.getDefaultQuality() == Tweet2gif.Default_Quality.HIGHEST) {
                // if the quality is 'highest', always select the highest resolution
                return res.get(res.size()-1);
            } else if (action == Tweet2gif.Action.DOWNLOAD_AUTO && tweet2gif.getDefaultQuality() == Tweet2gif.Default_Quality.LOWEST) {
                // if the quality is 'lowest', always select the lowest resolution
                return res.get(0);
            } else if (pairs.size() < 2) {
                // if only 0 or 1 resolutions are found, go for the first one in the list
                return res.get(0);
            } else {
                // at this point, let the user decide which option to download

                // start the Activity to select resolution in front
                MyResultReceiver resReceiver = new MyResultReceiver(null);
                Intent intentSelectResolution = new Intent(this, SelectResolutionActivity.class);
                intentSelectResolution.putExtra("SelectResolutionReceiver", resReceiver);
                ArrayList<String> resolutions = new ArrayList<>();
                // Labels are built from the sorted pairs, so the label at position i corresponds
                // to res.get(i). That is how the returned index is used below.
                for (Pair p: pairs) {
                    resolutions.add("- " + p.first + " x " + p.second);
                }
                intentSelectResolution.putStringArrayListExtra("ResolutionOptions", resolutions);
                // For AUTO, the new task replaces any existing task of the app. setFlags first and
                // addFlags after keeps both flags, and CLEAR_TASK takes effect only together with
                // NEW_TASK.
                if (action == Tweet2gif.Action.DOWNLOAD_AUTO) {
                    intentSelectResolution.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                intentSelectResolution.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentSelectResolution);

                // poll the ResultReceiver for the user's selection
                int iter = 20;
                while(iter > 0) {
                    iter--;
                    try {
                        Thread.sleep(500); // 10s maximum
                        if (resReceiver.getResult() != -1) {
                            iter = 0;
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // With no choice after a timeout or interruption, index 0 is the smallest width.
                if (resReceiver.getResult() == -1) {
                    // the result receiver did not get the click result: download the lowest
                    // resolution rather than failing
                    return res.get(0);
                } else {
                    // give back the result
                    return res.get(resReceiver.getResult());
                }
            }
        }
    }

    /**
     * Goes through the shared currentUrlDownload so a stop broadcast can halt it. Its boolean
     * result decides, in onHandleIntent, whether the file is stored or a failure is reported.
     */
    private boolean downloadToFile(String url, File targetFile) throws IOException {
        return currentUrlDownload.downloadUrlToFile(url, targetFile, 3);
    }

    /**
     * Common ending for stops reported by a stage and for the stop checks in onHandleIntent. It
     * reports the killed_by_user text against the current original_url.
     */
    private void finishKilledByUser() {
        tweet2gif.getFirebase().logEvent("ERROR_interrupted_by_user");
        notifyError(original_url, this.getText(R.string.killed_by_user));
    }

    /*
    Fit the local progress of an step that belongs to an N-steps local progress to a global
    progress bar that has a defined regions of size N
     */
    private int fitProgress(int localProgress, int globalMin, int globalMax) {
        // Multiplying before dividing keeps integer precision. A local 50 in the 15–40 slice gives
        // 15 + 25*50/100 = 15 + 12 = 27, and a local 100 gives 40. The slices used are 0–15
        // parsing, 15–40 chunk download, 40–60 joining pieces and 60–80 GIF conversion.
        return  globalMin + (globalMax - globalMin)*localProgress/100;
    }

    /**
     * Hands the file to the app's storage under the given display name, then deletes the local
     * copy. If insert throws, the delete is skipped, the file stays on disk and the exception
     * reaches the caller.
     */
    private Uri moveResultToTargetDirectoryUri(File pathFile, String filename) throws IOException, SecurityException {
        Uri uri = tweet2gif.getStorage().insert(pathFile, filename);
        pathFile.delete(); // delete the original
        return uri;
    }

    /**
     * Handle the download request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Fields persist between queued intents, so the stop flag and the stage timings are reset
        // for each request. This also clears a stop that arrived between requests.
        stop = false;
        isIntentServiceRunning = true;

        time_url = 0;
        time_download = 0;
        time_concat = 0;
        time_convert = 0;

        // A request without a url string or without an action returns before notifyStart. No
        // notification or broadcast is produced for it.
        try {
            original_url = intent.getStringExtra("url");
        } catch (Exception e) {
            return;
        }
        if (original_url == null) {
            return;
        }
        if (!intent.hasExtra("action")) {
            return;
        }

        // at this point, all required extras are present
        tweet2gif.getFirebase().debugRemote("Service received intent, original_url=" + original_url);
        // The action arrives as an ordinal of Tweet2gif.Action, so senders and this lookup depend
        // on the enum's declaration order. An out-of-range value throws
        // ArrayIndexOutOfBoundsException here, outside the try below.
        action = Tweet2gif.Action.values()[intent.getIntExtra("action",0)];
        tweet2gif.getFirebase().debugRemote("  service received action=" + action.toString());
        tweet_id = intent.getStringExtra("tweet_id");
        if (tweet_id != null) {
            tweet2gif.getFirebase().debugRemote("  service received tweet_id=" + tweet_id);
        }

        // Both capitalisations fetch a tweet url before anything is shown. The parser is stored in
        // currentTwitterParser, so a stop can reach this fetch too.
        if (original_url.equals("random") || original_url.equals("Random")) {
            currentTwitterParser = new TwitterParser();
            // request a random tweet and return it in ``original_url``
            original_url = currentTwitterParser.getRandomTweetUrl();
        }

        // Called only after original_url is final, so the start broadcast and the global timer
        // belong to the actual request.
        notifyStart(action);
        try {
            // give some progress hints
            notifyProgress(1);
            // Links that already point at a .gif or .mp4 file skip parsing. The stored name is the
            // text after the last slash, so a url ending in /media/clip.mp4 is saved as clip.mp4.
            if (original_url.endsWith(".gif") || original_url.endsWith(".mp4")) {
                // direct download of a valid url
                String filename = original_url.substring(original_url.lastIndexOf("/") + 1);
                tweet2gif.getFirebase().debugRemote("  download_video_direct(" + original_url + ", " + filename + ")");
                // The temporary file goes to the default temp directory and is deleted once it is
                // stored, or when the download fails.
                File tempfile = File.createTempFile("videodirect", "tmp");
                if (downloadToFile(original_url, tempfile)) {
                    Uri uri = moveResultToTargetDirectoryUri(tempfile, filename);
                    // The size warning is considered only when the direct link ends in .gif.
                    notifySuccessUri(uri, original_url, original_url.endsWith(".gif"));
                } else {
                    // The temp file is removed on failure; on success, the move deletes it.
                    tempfile.delete();
                    tweet2gif.getFirebase().logEvent("ERROR_direct_download_failed");
                    notifyError(original_url, this.getText(R.string.error_download_failed));
                }
                return;
            }

            // A new parser replaces any parser left from the random lookup. Its hooks map parser
            // progress into 0–15 and route candidate lists to selectResolution.
            currentTwitterParser = new TwitterParser();
            currentTwitterParser.setSuggestedTweetId(tweet_id);
            currentTwitterParser.setHooks(new TwitterParser.Hooks() {
                @Override
                public void notifyProgressHook(int progress) {
                    notifyProgress(fitProgress(progress, 0, 15));
                }

                @Override
                public String selectResolutionHook(List<String> urls) {
                    return selectResolution(urls);
                }

                @Override
                public void debugHook(String txt) {
                    tweet2gif.debug(txt);
                }

                @Override
                public void debugRemoteHook(String txt) {
                    tweet2gif.getFirebase().debugRemote(txt);
                }

            });
            local_timer.start();
            // Blocks the worker thread until parsing ends. action must already be set, because
            // selectResolution reads it through the hook.
            boolean parsed = currentTwitterParser.runBlocking(original_url);
            tweet2gif.debug("twitterParser.run() took " + local_timer.print_ms());
            time_url = local_timer.getInt();
            if (!parsed) {
                // Each known parser code gets its own log event and user message. Codes 8 and 1
                // share a message, and code 5 goes through finishKilledByUser.
                switch (currentTwitterParser.getError()) {
                    case 8: // not a video
                        tweet2gif.getFirebase().logEvent("ERROR_tweet_but_not_video", "URL", original_url);
                        notifyError(original_url, this.getText(R.string.error_link_does_not_contain_known_video));
                        break;
                    case 7: // no tweet id
                        tweet2gif.getFirebase().logEvent("ERROR_tweetId_not_found", "URL", original_url);
                        notifyError(original_url, this.getText(R.string.error_link_does_not_contain_known_video_not_twitter));
                        break;
                    case 1: // unknown video type
                        tweet2gif.getFirebase().logEvent("ERROR_video_type_unknown");
                        tweet2gif.getFirebase().logEvent("UNKNOWN_VIDEO_TYPE", "URL", original_url);
                        notifyError(original_url, this.getText(R.string.error_link_does_not_contain_known_video));
                        break;
                    case 6: // inconsistency
                        tweet2gif.getFirebase().logEvent("ERROR_inconsistency_" + currentTwitterParser.getTrack());
                        notifyError(original_url, this.getText(R.string.error_twitter_video_url_cannot_be_parsed));
                        break;
                    case 3: // IO exception
                        tweet2gif.getFirebase().logEvent("ERROR_IO_exception_TwitterParser");
                        tweet2gif.getFirebase().logEvent("IO_EXCEPTION", "Message", currentTwitterParser.getErrorExtra());
                        notifyError(original_url, this.getText(R.string.error_io_exception) + ": " + currentTwitterParser.getErrorExtra());
                        break;
                    case 5: // killed by user
                        finishKilledByUser();
                        break;
                    default:
                        tweet2gif.getFirebase().logEvent("ERROR_unknown_TwitterParser");
                }
            } else { // TwitterParser has succeeded
                tweet2gif.getFirebase().logEvent("GOOD_TRACK_" + currentTwitterParser.getTrack());
                List<String> urls = currentTwitterParser.getTargetUrls();
                boolean tweet_is_a_gif = currentTwitterParser.isGif();
                tweet2gif.getFirebase().debugRemote("  tweet_is_a_gif= " + tweet_is_a_gif);
                boolean output_type_is_gif;
                // DOWNLOAD_MP4 always yields MP4. DOWNLOAD_AUTO yields GIF only when the parser
                // reports the tweet itself as a GIF.
                if (action == Tweet2gif.Action.DOWNLOAD_GIF || (action == Tweet2gif.Action.DOWNLOAD_AUTO && tweet_is_a_gif)) {
                    // DOWNLOAD_AUTO makes the final file to be a GIF when ``tweet_is_a_gif``
                    output_type_is_gif = true;
                } else {
                    output_type_is_gif = false;
                }

                if (urls.size() < 1) {
                    tweet2gif.getFirebase().logEvent("ERROR_empty_TwitterParser_must_not_happen");
                    notifyError(original_url, this.getText(R.string.error_twitter_video_url_cannot_be_parsed));
                    // hmm, this should never happen
                } else {
                    // The downloader's hooks map its progress into 15–40.
                    currentChunkDownloader = new ChunkDownloader();
                    currentChunkDownloader.setHooks(new ChunkDownloader.Hooks() {
                        @Override
                        public void notifyProgressHook(int progress) {
                            notifyProgress(fitProgress(progress, 15, 40));
                        }

                        @Override
                        public void debugRemoteHook(String txt) {
                            tweet2gif.getFirebase().debugRemote(txt);
                        }

                    });
                    local_timer.start();
                    // Blocks until the urls are downloaded to local files or a failure or stop
                    // ends the download.
                    boolean downloaded = currentChunkDownloader.runBlocking(urls);
                    tweet2gif.debug("chunkDownloader.run() took " + local_timer.print_ms());
                    time_download = local_timer.getInt();
                    if (!downloaded) {
                        switch (currentChunkDownloader.getError()) {
                            case 1: // cannot create files
                                tweet2gif.getFirebase().logEvent("ERROR_IO_exception_cannot_create_files");
                                tweet2gif.getFirebase().logEvent("IO_EXCEPTION", "Message", currentChunkDownloader.getErrorExtra());
                                notifyError(original_url, this.getText(R.string.error_io_exception) + ": " + currentChunkDownloader.getErrorExtra());
                                break;
                            case 2: // IO exception
                                tweet2gif.getFirebase().logEvent("ERROR_IO_exception_ChunkDownloader");
                                tweet2gif.getFirebase().logEvent("IO_EXCEPTION", "Message", currentChunkDownloader.getErrorExtra());
                                notifyError(original_url, this.getText(R.string.error_io_exception) + ": " + currentChunkDownloader.getErrorExtra());
                                break;
                            case 3: // killed by user
                                finishKilledByUser();
                                break;
                            default:
                                tweet2gif.getFirebase().logEvent("ERROR_unknown_ChunkDownloader");
                        }
                        // Runs after every failure case, including a user stop, so partial chunks
                        // do not remain on disk.
                        currentChunkDownloader.deleteAll(); // clean in case some chunks were in disk
                    } else { // chunkDownloader has succeeded
                        tweet2gif.getFirebase().logEvent("PERFORMANCE", "Downloaded_chunks_time_s", time_download);
                        File video = null; // video is either the video or the combined files
                        List<String> localFiles = currentChunkDownloader.getLocalFiles();
                        // Download complete. Let's check that at least one file was downloaded
                        if (localFiles.size() < 1) {
                            tweet2gif.getFirebase().logEvent("ERROR_empty_ChunkDownloader_must_not_happen");
                            notifyError(original_url, this.getText(R.string.error_twitter_video_url_cannot_be_parsed));
                            // hmm, this should never happen
                        } else {
                            // get down to business, checking the stop button as much as possible
                            if (stop) {
                                finishKilledByUser();
                                return;
                            }
                            // set names/extensions of the target files
                            String dst_video_filename = currentTwitterParser.getTweetId() + ".mp4";

                            // Several urls mean several downloaded pieces, which VideoConverter
                            // joins into one temporary file with progress in 40–60. A single url
                            // uses its downloaded file directly.
                            if (urls.size() > 1) {
                                File videos_concatenated = File.createTempFile("combined", ".mp4");
                                local_timer.start();
                                // Each VideoConverter gets the native library directory, the
                                // benchmark slow factor and the FPS tuning settings; getTuneFps is
                                // parsed as an integer. Storing it in currentVideoConverter lets
                                // StopReceiver reach it.
                                currentVideoConverter = new VideoConverter(
                                        nativeLibraryDir,
                                        slowFactor,
                                        tweet2gif.isTuneFpsEnabled(),
                                        Integer.parseInt(tweet2gif.getTuneFps()));
                                currentVideoConverter.setHooks(new VideoConverter.Hooks() {
                                    @Override
                                    public void notifyProgressHook(int progress) {
                                        notifyProgress(fitProgress(progress, 40, 60));
                                    }

                                    @Override
                                    public void debugRemoteHook(String txt) {
                                        tweet2gif.getFirebase().debugRemote(txt);
                                    }
                                });

                                boolean success;
                                // The two calls differ only in the last flag, which is true when
                                // the final output will be a GIF.
                                if (output_type_is_gif == true) {
                                    success = currentVideoConverter.combine_video_pieces(currentChunkDownloader.getLocalFiles(), videos_concatenated, true);
                                } else {
                                    success = currentVideoConverter.combine_video_pieces(currentChunkDownloader.getLocalFiles(), videos_concatenated, false);
                                }
                                tweet2gif.debug("combine_video_pieces took " + local_timer.print_ms());
                                time_concat = local_timer.getInt();
                                // don't need the pieces anymore, only the combined video
                                currentChunkDownloader.deleteAll();

                                // On failure, the error code selects the log events and the
                                // message. The return means nothing is stored.
                                if (!success) {
                                    CharSequence msg;
                                    switch (currentVideoConverter.getError()) {
                                        case 2: // IO exception
                                            tweet2gif.getFirebase().logEvent("ERROR_IO_exception_in_concatenate");
                                            tweet2gif.getFirebase().logEvent("IO_EXCEPTION", "Message", currentVideoConverter.getErrorExtra());
                                            msg = this.getText(R.string.error_io_exception);
                                            notifyError(original_url, msg + ": " + currentVideoConverter.getErrorExtra());
                                            break;
                                        case 1: // timeout
                                            tweet2gif.getFirebase().logEvent("ERROR_timeout_in_concatenate");
                                            tweet2gif.getFirebase().logEvent("PERFORMANCE", "concatenation_timeout", urls.size());
                                            tweet2gif.getFirebase().logEvent("FFMPEG_ERROR", "Message", currentVideoConverter.getErrorExtra());
                                            msg = this.getText(R.string.error_download_failed);
                                            notifyError(original_url, msg + ": " + currentVideoConverter.getErrorExtra());
                                            break;
                                        case 3: // killed by user
                                            finishKilledByUser();
                                            break;
                                        case 4: // output size 0
                                            tweet2gif.getFirebase().logEvent("ERROR_concatenation_size_0");
                                            tweet2gif.getFirebase().logEvent("FFMPEG_ERROR", "Message", currentVideoConverter.getErrorExtra());
                                            msg = this.getText(R.string.error_download_failed);
                                            notifyError(original_url, msg);
                                            break;
                                        default:
                                            tweet2gif.getFirebase().logEvent("ERROR_unknown_Concatenate");
                                    }
                                    return;
                                } else { // videos_concatenated exists
                                    // From here on, video refers to the joined temporary file.
                                    video = videos_concatenated;
                                }
                            } else {
                                // File.length() is 0 for an empty or missing file, so either case
                                // ends the request as a failed download.
                                video = new File(currentChunkDownloader.getLocalFiles().get(0));
                                if (video.length() <= 0) {
                                    tweet2gif.getFirebase().logEvent("ERROR_download_size_below_0");
                                    notifyError(original_url, this.getText(R.string.error_download_failed));
                                    return;
                                }
                            }
                            tweet2gif.getFirebase().logEvent("PERFORMANCE", "Downloaded_video_size", (int) video.length());
                            // Here either the picked video or the combined files are in ``video``. Let's either
                            // store it as mp4, or do the final conversion to GIF
                            // No extra work if the source is a .mp4 file and want a .mp4 file
                            if (output_type_is_gif == false) {
                                // For MP4 output the file is stored as is. An IOException from the
                                // copy is caught here to log its own event; a SecurityException
                                // still reaches the outer catch.
                                try {
                                    Uri uri = moveResultToTargetDirectoryUri(video, dst_video_filename);
                                    notifySuccessUri(uri, original_url, output_type_is_gif);
                                } catch (IOException e) {
                                    tweet2gif.getFirebase().logEvent("ERROR_IO_cannot_copy_to_target_dir");
                                    tweet2gif.getFirebase().logEvent("IO_EXCEPTION", "Message", e.toString());
                                    notifyError(original_url, this.getText(R.string.error_io_exception) + ": " + e.toString());
                                }
                            } else { // convert to GIF
                                // Checked again before conversion starts, since a stop during the
                                // earlier stages may only have set the flag.
                                if (stop) {
                                    finishKilledByUser();
                                    return;
                                }
                                local_timer.start();
                                tweet2gif.getFirebase().debugRemote("  convert_to_gif(" + video.getName() + ")");
                                File video_gif = File.createTempFile("tmpgif", ".gif");
                                String dst_gif_filename = currentTwitterParser.getTweetId() + ".gif";

                                // A new converter whose progress is mapped into 60–80.
                                // currentVideoConverter now points to it, so a stop reaches this
                                // conversion.
                                currentVideoConverter = new VideoConverter(
                                        nativeLibraryDir,
                                        slowFactor,
                                        tweet2gif.isTuneFpsEnabled(),
                                        Integer.parseInt(tweet2gif.getTuneFps()));
                                currentVideoConverter.setHooks(new VideoConverter.Hooks() {
                                    @Override
                                    public void notifyProgressHook(int progress) {
                                        notifyProgress(fitProgress(progress, 60, 80));
                                    }

                                    @Override
                                    public void debugRemoteHook(String txt) {
                                        tweet2gif.getFirebase().debugRemote(txt);
                                    }
                                });

                                // At most three attempts, ending early on success or when stop is
                                // set. A failure followed by a success leaves iterations at 2,
                                // which logs the retry event. The fast-GIF setting chooses the
                                // one-pass or two-pass conversion.
                                int iterations = 0;
                                boolean success = false;

                                while (success == false && iterations < 3 && !stop) {
                                    if (tweet2gif.isFastGifEnabled()) {
                                        success = currentVideoConverter.convert_to_gif_1pass(video, video_gif);
                                    } else {
                                        success = currentVideoConverter.convert_to_gif_2pass(video, video_gif);
                                    }
                                    iterations++;
                                }
                                if (success && iterations > 1) {
                                    tweet2gif.getFirebase().logEvent("CONVERT_TO_GIF worked in " + iterations + " retries");
                                }
                                tweet2gif.debug("convert_to_gif took " + local_timer.print_ms());
                                time_convert = local_timer.getInt();
                                // The size is read before the source is deleted, because
                                // File.length() returns 0 once the file is gone. It feeds the
                                // timeout event and the size warning below.
                                long video_length = video.length();
                                // The source video is deleted whether or not the conversion
                                // succeeded.
                                video.delete();
                                // A stop during conversion overrides its result, so even a
                                // finished GIF is not stored.
                                if (stop) {
                                    finishKilledByUser();
                                    return;
                                }
                                if (success) {
                                    Uri uri = moveResultToTargetDirectoryUri(video_gif, dst_gif_filename);
                                    notifySuccessUri(uri, original_url, output_type_is_gif);
                                } else {
                                    // msg stays empty for codes without a case, so the error then
                                    // shows only the download_failed text and any size warning.
                                    CharSequence msg = "";
                                    switch (currentVideoConverter.getError()) {
                                        case 2: // IO exception
                                            tweet2gif.getFirebase().logEvent("ERROR_IO_exception_gif_conversion");
                                            tweet2gif.getFirebase().logEvent("IO_EXCEPTION", "Message", currentVideoConverter.getErrorExtra());
                                            msg = this.getText(R.string.error_io_exception);
                                            break;
                                        case 1: // timeout
                                            tweet2gif.getFirebase().logEvent("ERROR_timeout_gif_conversion");
                                            tweet2gif.getFirebase().logEvent("PERFORMANCE", "Gif_conversion_timeout", (int) video_length);
                                            tweet2gif.getFirebase().logEvent("FFMPEG_ERROR", "Message", currentVideoConverter.getErrorExtra());
                                            msg = this.getText(R.string.error_converting_to_gif);
                                            break;
                                        case 3: // killed by user
                                            finishKilledByUser();
                                            return;
                                        case 4: // output size 0
                                            tweet2gif.getFirebase().logEvent("ERROR_gif_conversion_size_0");
                                            tweet2gif.getFirebase().logEvent("FFMPEG_ERROR", "Message", currentVideoConverter.getErrorExtra());
                                            msg = this.getText(R.string.error_converting_to_gif);
                                            break;
                                        default:
                                            tweet2gif.getFirebase().logEvent("ERROR_unknown_GIF_conversion");
                                            break;
                                    }
                                    // The warning depends on the source video size, not the GIF. A
                                    // source of 1,500,000 bytes adds the too-big line on a new
                                    // line after the message.
                                    if (video_length > 1000000) {
                                        msg = msg + "\n" + this.getText(R.string.warning_output_gif_too_big);
                                    }
                                    notifyError(original_url, msg);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            // Catches IOExceptions from temp file creation, direct download and storing results
            // anywhere above.
            tweet2gif.getFirebase().logEvent("ERROR_IO_exception_GlobalService");
            tweet2gif.getFirebase().logEvent("IO_EXCEPTION", "Message", e.toString());
            notifyError(original_url, this.getText(R.string.error_io_exception) + ": " + e.toString());
        }
        catch (SecurityException e) {
            // Storage insertion can throw SecurityException. It is reported with the permissions
            // message rather than the exception text.
            tweet2gif.getFirebase().logEvent("ERROR_SecurityException");
            tweet2gif.getFirebase().logEvent("SECURITY_EXCEPTION", "Message", e.toString());
            notifyError(original_url, this.getText(R.string.error_security_problem_permissions));
        }
    }

    /**
     * The unit of work timed by benchmarkCPU: one SHA-1 digest of the input's ASCII bytes,
     * followed by Base64 encoding.
     */
    public void computeSHAHash(String password)
    {
        MessageDigest mdSha1 = null;
        try {
            mdSha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            tweet2gif.debug("Benchmark Error initializing SHA1");
        }
        try {
            mdSha1.update(password.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
        }
        byte[] data = mdSha1.digest();
        StringBuffer hexString = new StringBuffer();
        hexString.append(Base64.encodeToString(data,0,data.length,Base64.DEFAULT));
        String str = hexString.toString();
    }
    /**
     * Benchmark the CPU by doing SHA1 computings during 500ms
     */
    private int benchmarkCPU() {
        // Counts the rounds of 50 hashes that fit in the window and turns the count into
        // ceil(150/count), capped at 10. For example, 300 rounds give 1, 40 rounds give ceil(3.75)
        // = 4, and 10 rounds give 15, which is capped to 10.
        long startTime, endTime, elapsed;
        startTime = System.nanoTime();
        endTime = startTime;
        elapsed = endTime - startTime;
        String shapwd = "el lobo feroz";
        int count = 0;
        // 500*1000000 is 500,000,000 nanoseconds and fits in an int. The body runs at least once
        // because elapsed starts at 0, so count is never 0 at the division.
        while (elapsed < 500*1000000) {
            count++;
            for (int i=0; i<50; i++) {
                // The index prefix makes each of the 50 inputs in a round different.
                computeSHAHash(i + shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd+shapwd);
            }
            endTime = System.nanoTime();
            elapsed = endTime - startTime;
        }
        int slow_factor = (int) Math.ceil(150.0/count);
        if (slow_factor > 10) {
            slow_factor = 10;
        }
        String message = "Device: " + tweet2gif.getDeviceName() + " Repetitions: " + count + "   Score: " + slow_factor;
        tweet2gif.debug(message);
        return slow_factor;
    }


    /**
     * A wall-clock stopwatch in milliseconds. Its readings are measured from the last start call,
     * so each stage must call start first.
     */
    protected class Timer {
        private long time;
        public void start() {
            time = System.currentTimeMillis();
        }
        public String print_ms() {
            return (System.currentTimeMillis() - time) + " ms";
        }
        public int getInt() {
            // The int cast holds durations up to about 24 days.
            return (int) (System.currentTimeMillis() - time);
        }
    }
    /**
     * Runs on the main thread when the "stop" broadcast arrives. It sets the flag checked between
     * stages, then tells each existing worker to stop. A null field means that stage has not run
     * yet in this instance. Workers from earlier stages are also told, since the fields keep their
     * last worker.
     */
    public class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            stop = true;
            if (currentChunkDownloader != null) {      // don't crash on null
                currentChunkDownloader.stop();
            }
            if (currentTwitterParser != null) {
                currentTwitterParser.stop();
            }
            if (currentUrlDownload != null) {
                currentUrlDownload.stop();
            }
            if (currentVideoConverter != null) {
                currentVideoConverter.stop();
            }
            // also immediately send a intent to notify the main activity
            Intent intent_cancelling = new Intent("message_from_tweet2gif_service");
            intent_cancelling.putExtra("message", DownloadStatus.CANCELLING);
            sendBroadcast(intent_cancelling);

            tweet2gif.getFirebase().debugRemote("Download stopped by the user, killing ffmpeg");
        }
    }
}

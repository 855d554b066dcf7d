/*
 * Runs the download screen. It takes a URL from a share intent, the paste button or the text
 * field, hands it to DownloadService, and shows the service's broadcasts in the status text,
 * progress bar and buttons. onActivityCreated binds the views, reads the launching intent, wires
 * the buttons and registers mMessageReceiver; onStart refreshes the storage caption and the paste
 * button each time the screen is shown. The action field is set only by the receiver and records
 * which download is running, so pressing that download's button again sends a stop broadcast
 * instead of starting another. When the service reports FINISHED or ERROR, wrap_up_download
 * restores both buttons and turns the bar red if progress stayed below 100.
 */
package org.calbenex.nowhere.tweet2gif.ui.main;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calbenex.nowhere.tweet2gif.DownloadService;
import org.calbenex.nowhere.tweet2gif.MediaStorageManager;
import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.downloader.UrlTools;

public class MainDownloadFragment extends Fragment {

    private Tweet2gif tweet2gif;
    /**
     * URL taken from the share intent's text, or the literal "random", and empty when nothing
     * usable was found; initiateDownload compares the request against it to decide whether
     * tweet_id still belongs to it.
     */
    private String url_orig;
    private EditText txt_url;
    private TextView txt_status;
    private TextView txt_intro;
    private Button but_download_mp4;
    private Button but_download_gif;
    private Button but_share;
    private ProgressBar progressBar;
    /**
     * Set together with last_downloaded_uri only when a FINISHED broadcast carries a "uri" extra;
     * the share button reads both.
     */
    private String last_downloaded_filename;
    private Uri last_downloaded_uri;
    /**
     * True only for an ACTION_SEND launch with type text/plain whose text yielded a URL or
     * "random".
     */
    private boolean valid;
    private String tweet_id; // Tweet ID received together with an external share
    /**
     * NONE while idle; the receiver switches it to the running download kind and wrap_up_download
     * resets it, and both download buttons test it to choose between cancel and start.
     */
    private Tweet2gif.Action action;
    private ImageButton but_paste;
    /**
     * Fetched in onStart and read later by the paste button's listener.
     */
    private ClipboardManager clipboard;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_main_download, container, false);
    }

    /**
     * Every view is looked up through the activity, so the fragment's layout must already be
     * attached to the activity's view hierarchy when this runs.
     */
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        super.onCreate(savedInstanceState);

        tweet2gif = (Tweet2gif) getActivity().getApplication();

        but_paste = getActivity().findViewById(R.id.but_paste);

        txt_intro = getActivity().findViewById(R.id.txt_intro);

        txt_url = getActivity().findViewById(R.id.txt_url);
        but_download_mp4 = getActivity().findViewById(R.id.but_download_mp4);
        but_download_gif = getActivity().findViewById(R.id.but_download_gif);
        but_share = getActivity().findViewById(R.id.but_share);
        txt_status = getActivity().findViewById(R.id.txt_status);
        progressBar = getActivity().findViewById(R.id.progressBar);
        // A max of 100 makes PROGRESS values plain percentages and gives wrap_up_download its
        // "below 100 means failed" test.
        progressBar.setMax(100);

        txt_status.setText(getText(R.string.ready));
        action = Tweet2gif.Action.NONE;

        // Check if this app was opened via "share" action in other app (google photos, etc)
        Intent intent = getActivity().getIntent();
        // Try printing out possible variables to Firebase Remote logs
        // (to help debugging)
        try {
            // Each non-null extra is logged with its class name; a NullPointerException anywhere
            // in this loop is swallowed so logging never blocks the intent parsing below.
            if(intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    if(value != null) {
                        tweet2gif.getFirebase().debugRemote(
                                String.format("Extra: %s %s (%s)", key, value.toString(), value.getClass().getName())
                        );
                    }
                }
            }
        } catch (NullPointerException npe) {
            // continue
        }

        String intent_action = intent.getAction();
        String type = intent.getType();
        // Type and text are normalised to "" so the equals and contains checks below need no null
        // tests.
        type = type == null ? "" : type;
        String extra_text = intent.getStringExtra(Intent.EXTRA_TEXT);
        extra_text = extra_text == null ? "" : extra_text;
        String[] ok_strings = new String[]{"random", "Random"};
        // Only the exact text "random" or "Random" skips URL extraction; for example "random
        // please" goes through extractUrls instead.
        if(Arrays.asList(ok_strings).contains(extra_text)) {
            url_orig = "random";
        } else {
            List<String> urls_found = UrlTools.extractUrls(extra_text);
            // Only the first URL is kept, so text holding two links downloads the first one; with
            // no links url_orig becomes "" and valid ends up false.
            url_orig = urls_found.size() > 0 ? urls_found.get(0) : "";
        }
        valid = (Intent.ACTION_SEND.equals(intent_action) && "text/plain".equals(type) && ! url_orig.equals(""));

        if (valid) {
            txt_url.setText(url_orig);
            tweet2gif.getFirebase().logEvent("USER_ACTION_Share_with_external");
            // Disabled so the shared URL is not overwritten, though onStart, which runs after
            // this, sets the paste button again from the clipboard state.
            but_paste.setEnabled(false);
            progressBar.setVisibility(View.INVISIBLE);
            tweet2gif.getFirebase().debugRemote("Added url from external app: " + txt_url.getText().toString());
            // The tweet ID travels with the shared URL and is forwarded only while the request
            // still matches url_orig; pasting clears it.
            tweet_id = intent.getStringExtra("tweet_id");
        } else {
            // A text/plain share with no usable URL reports that; any other launch keeps the
            // "ready" status.
            if ("text/plain".equals(type)) {
                txt_status.setText(getText(R.string.no_valid_url_received));
            }
        }

        // Share buttons
        but_share.setEnabled(false);
        // Share stays disabled until a FINISHED broadcast supplies a URI, and each new download
        // disables it again.
        but_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The MIME type is derived from the saved file's name and set as the intent's data
                // type next to the stream URI.
                String mtype = MediaStorageManager.getMimeFromName(last_downloaded_filename);
                Intent share = new Intent();

                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, last_downloaded_uri);
                share.setDataAndType(last_downloaded_uri, mtype);
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                String share_caption = "" + getResources().getText(R.string.share) + " " + last_downloaded_filename;
                // The chooser's title is the localized "share" label followed by the file name.
                startActivity(Intent.createChooser(share, share_caption));

                tweet2gif.debug("share enabled for " + last_downloaded_filename + " " + mtype);

            }
        });

        // Add callback for progress -- we are talking to background DownloadService
        IntentFilter filter = new IntentFilter("message_from_tweet2gif_service");
        // Registered before any download can be started so no status broadcast is missed;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to it, and onDestroy unregisters
        // it.
        ContextCompat.registerReceiver(getActivity(), mMessageReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Each button press either cancels or starts the download
        but_download_mp4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Equal only after the service has broadcast DOWNLOADING_MP4, so this press means
                // cancel; in any other state, including DOWNLOAD_AUTO, it starts an MP4 download.
                if (action == Tweet2gif.Action.DOWNLOAD_MP4) {
                    tweet2gif.debug("Cancelling on user request");
                    txt_status.setText(getText(R.string.cancelled));
                    tweet2gif.getFirebase().logEvent("USER_ACTION_Cancel_MP4");
                    // Sends the stop broadcast, then clears every notification this app posted; a
                    // NullPointerException from a missing activity or service is ignored.
                    forceStopDownload();
                    try{
                        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                    }catch(NullPointerException e){}
                } else {
                    // The argument true selects MP4, false selects GIF.
                    initiateDownload(true);
                }
            }
        });
        but_download_gif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Mirrors the MP4 button: cancel only while the service reports a GIF download,
                // otherwise start one.
                if (action == Tweet2gif.Action.DOWNLOAD_GIF) {
                    tweet2gif.debug("Cancelling on user request");
                    txt_status.setText(getText(R.string.cancelled));
                    tweet2gif.getFirebase().logEvent("USER_ACTION_Cancel_GIF");
                    forceStopDownload();
                    try{
                        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                    }catch(NullPointerException e){}
                } else {
                    initiateDownload(false);
                }
            }
        });
    }

    /**
     * Runs each time the fragment becomes visible, so the storage name and paste availability
     * reflect changes made while the user was away.
     */
    public void onStart() {

        super.onStart();

        txt_intro.setText(
                getText(R.string.download_to) + ": " +
                        tweet2gif.getStorage().getPrintableStorageName() + "\n"
        );

        // "paste" button and enable/disable it depending on the clipboard
        try {
            clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            but_paste.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Takes the first clip item's text; a missing clip or other failure throws
                        // and is ignored, leaving the field unchanged.
                        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                        txt_url.setText(item.getText());
                    } catch (Exception e) {
                        // pass
                    }
                    // Cleared even when the paste failed, so a pasted URL is never sent with the
                    // ID of an earlier share.
                    tweet_id = null; // if we are pasting instead of external share initiated, nullify
                }
            });

            // The button is enabled only when a primary clip exists and is described as plain
            // text; every other case, including any exception below, disables it.
            if (!clipboard.hasPrimaryClip()) {
                but_paste.setEnabled(false);
            } else if (!clipboard.getPrimaryClipDescription().hasMimeType((ClipDescription.MIMETYPE_TEXT_PLAIN))) {
                but_paste.setEnabled(false);
            } else {
                but_paste.setEnabled(true);
            }
        } catch (Exception e) {
            but_paste.setEnabled(false);
        }


        // Check whether we should show update info's
        if (tweet2gif.isNewVersionAvailable()) {
            // The update prompt can also appear after each finished or failed download, from
            // wrap_up_download.
            showUpdateDialog(getActivity(), tweet2gif.getFirebase().getNewestVersionToPush());
        }
    }

    @Override
    public void onDestroy() {
        // Unregister since the activity is about to be closed.
        getActivity().unregisterReceiver(mMessageReceiver);
        // Matches the registration in onActivityCreated; the activity is still attached here, so
        // getActivity is usable.
        super.onDestroy();
    }

    /**
     * Builds and sends the service request. It returns early with a status message when the field
     * holds no URL, and reports rather than sends when there is no network.
     */
    private void initiateDownload(boolean is_mp4) {
        // Main download activation

        String url_given = txt_url.getText().toString();
        String url_to_request;
        String[] randoms = new String[]{"random", "Random"};
        if (Arrays.asList(randoms).contains(url_given)) {
            url_to_request = "random";
        } else {
            // An empty result is handled below as "no valid URL"; a "random" entry bypasses
            // extraction and is sent as is.
            url_to_request = UrlTools.extractFirstUrl(url_given);
        }
        // Stores the raw field text, not the extracted URL, and clears the previous error before
        // this attempt.
        tweet2gif.setLastURL(url_given);
        tweet2gif.setLastError("");

        tweet2gif.getFirebase().debugRemote((is_mp4 ? "# DOWNLOAD MP4   " : "# DOWNLOAD GIF   ") + getDate());
        tweet2gif.getFirebase().debugRemote("  requesting URL: " + url_given);

        if (url_to_request.equals("")) {
            txt_status.setText(getText(R.string.no_valid_url_received));
            tweet2gif.setLastError("No valid url received");
            return;
        }

        // A NullPointerException from a missing connectivity service is swallowed, leaving the
        // status unchanged and starting nothing.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network counts as offline.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            if (isConnected) {
                tweet2gif.getFirebase().logEvent(is_mp4 ? "USER_ACTION_Download_MP4" : "USER_ACTION_Download_GIF");
                // Don't directly invoke Downloader; use DownloadService
                Intent downloadIntent = new Intent(getActivity(), DownloadService.class);
                downloadIntent.putExtra("url", url_to_request);
                // The action is sent as its enum ordinal, so the service must read it back with
                // the same enum ordering.
                downloadIntent.putExtra("action",
                        (is_mp4 ? Tweet2gif.Action.DOWNLOAD_MP4 : Tweet2gif.Action.DOWNLOAD_GIF).ordinal());
                // The ID is sent only if the URL was not edited: after a share of link A, typing
                // link B makes the strings differ and the ID is dropped.
                if (tweet_id != null && url_to_request.equals(url_orig)) {
                    downloadIntent.putExtra("tweet_id", tweet_id);
                }
                // From Android O on, a service started from the app must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().startForegroundService(downloadIntent);
                } else {
                    getActivity().startService(downloadIntent);
                }
            } else {
                txt_status.setText(getText(R.string.no_network_connection));
                tweet2gif.setLastError("No network connection");
            }
        } catch (NullPointerException npe) {
            // don't crash if network adapter isn't available
        }
    }

    /**
     * Called by the receiver after both FINISHED and ERROR, returning the screen to its idle
     * state.
     */
    private void wrap_up_download() {
        // Each time the downloading is ended somehow

        txt_intro.setText(
                getText(R.string.download_to) + ": " +
                        tweet2gif.getStorage().getPrintableStorageName() + "\n"
        );

        // Gif button available
        but_download_gif.setEnabled(true);
        // Both buttons are re-enabled and relabelled, undoing the "cancel" label and the disabling
        // of the other button done by the receiver.
        but_download_mp4.setEnabled(true);
        but_download_gif.setText(getResources().getText(R.string.download_gif));
        but_download_mp4.setText(getResources().getText(R.string.download_mp4));
        action = Tweet2gif.Action.NONE;

        // App successful/failure
        if (progressBar.getProgress() < 100) {
            // For example, an ERROR after PROGRESS 40 leaves the bar at 40 and tints it red;
            // FINISHED sets 100 first, so it takes the success branch. The next DOWNLOADING
            // broadcast clears the tint.
            progressBar.getProgressDrawable().setColorFilter(
                    Color.RED, PorterDuff.Mode.SRC_IN);
        } else {
            tweet2gif.app_succeeded();
        }

        // Check whether we should show update info's
        if (tweet2gif.isNewVersionAvailable()) {
            showUpdateDialog(getActivity(), tweet2gif.getFirebase().getNewestVersionToPush());
        }
    }

    /**
     * Builds a dialog in code with a text and three buttons: open the store listing, remind later,
     * or ignore target_version.
     */
    public void showUpdateDialog(final Context context, final String target_version) {
        // Check if need to update app via Google Play

        final Dialog dialog = new Dialog(context);

        String dialogTitle = context.getText(R.string.update) + " Tweet2Gif";
        dialog.setTitle(dialogTitle);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        // Text
        TextView tv = new TextView(context);
        tv.setText(context.getText(R.string.update_app_full_text));
        // The width is in pixels, not density-independent units.
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        // "Get an update" button -> go Google Play
        Button btn1 = new Button(context);
        btn1.setText(dialogTitle);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the store page for this app's ID; with no app able to handle market
                    // links the exception is ignored and the dialog still closes.
                    context.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" +
                                    tweet2gif.getApplicationID())
                    ));
                } catch (ActivityNotFoundException anfe) {
                    // not found
                }
                dialog.dismiss();
            }
        });
        ll.addView(btn1);

        // "Remind me later" button
        Button btn2 = new Button(context);
        btn2.setText(context.getText(R.string.remind_me_later));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Postpones the prompt; what "later" means is decided inside Tweet2gif.
                tweet2gif.dontBotherUpdate();
                dialog.dismiss();
            }
        });
        ll.addView(btn2);

        // "I don't care" button
        Button btn3 = new Button(context);
        btn3.setText(context.getText(R.string.i_dont_care));
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records this exact version as ignored, so only a different newer version can
                // prompt again.
                tweet2gif.addIgnoredVersion(target_version);
                dialog.dismiss();
            }
        });
        ll.addView(btn3);

        dialog.setContentView(ll);
        dialog.show();
    }

    /**
     * Turns the service's status broadcasts into UI changes; the status arrives as a serializable
     * "message" extra with other extras depending on the status.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get extra data included in the Intent
            DownloadService.DownloadStatus msg;
            try {
                // A missing extra or one of another type is ignored without touching the UI.
                msg = ((DownloadService.DownloadStatus) intent.getSerializableExtra("message"));
                if (msg == null) {
                    return;
                }
            } catch (ClassCastException ex) {
                // Not a DownloadService status message; ignore it.
                return;
            }
            // Statuses not listed here change nothing.
            switch (msg) {
                case DOWNLOADING_GIF:
                    // The GIF button becomes the cancel button and the MP4 button is disabled
                    // until wrap_up_download.
                    action = Tweet2gif.Action.DOWNLOAD_GIF;
                    txt_status.setText(getText(R.string.downloading_gif));
                    // disable mp4 button
                    but_download_mp4.setEnabled(false);
                    but_download_gif.setText(getResources().getText(R.string.cancel));
                    progressBar.setVisibility(View.VISIBLE);
                    // Removes the red tint a previous failure may have left.
                    progressBar.getProgressDrawable().clearColorFilter();
                    but_share.setEnabled(false); // don't share prev results
                    break;
                case DOWNLOADING_MP4:
                    txt_status.setText(getText(R.string.downloading_mp4));
                    action = Tweet2gif.Action.DOWNLOAD_MP4;
                    // disable GIF button
                    but_download_mp4.setText(getResources().getText(R.string.cancel));
                    but_download_gif.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.getProgressDrawable().clearColorFilter();
                    but_share.setEnabled(false); // don't share prev results
                    break;
                case DOWNLOADING_AUTO:
                    // Only the field changes; AUTO matches neither button's cancel check, so
                    // pressing either button now starts a new download.
                    action = Tweet2gif.Action.DOWNLOAD_AUTO;
                    break;
                case CANCELLING:
                    txt_status.setText(getText(R.string.cancelling));
                    break;
                case PROGRESS:
                    // A missing value gives -1; ProgressBar clamps it to its 0..100 range.
                    int percent_complete = intent.getIntExtra("progress", -1);
                    progressBar.setProgress(percent_complete);
                    break;
                case FINISHED:
                    String filename = intent.getStringExtra("filename");
                    String status = getText(R.string.downloaded) + ": " + filename;
                    txt_status.setText(status);
                    // A warning is appended with the help hint while the download still counts as
                    // finished.
                    if (intent.hasExtra("warning")) {
                        txt_status.append("\n" + intent.getStringExtra("warning") + "\n" + getText(R.string.check_help));
                    }

                    // TODO: make it possible to add external apps located on the top bar?
                    progressBar.setProgress(100);
                    // Without a URI the previous file's values stay, but share remains disabled
                    // from the DOWNLOADING step.
                    String uri_str = intent.getStringExtra("uri");
                    if (uri_str != null) {
                        last_downloaded_uri = Uri.parse(uri_str);
                        last_downloaded_filename = intent.getStringExtra("filename");
                        but_share.setEnabled(true);
                    }
                    wrap_up_download();
                    break;
                case ERROR:
                    String error = intent.getStringExtra("error") + "\n" + getText(R.string.check_help);
                    txt_status.setText(error);
                    // Linkify
                    Pattern pattern_url = Pattern.compile("http");
                    Matcher matcher_url = pattern_url.matcher(error);
                    // Links are added only when the text contains "http", turning any web
                    // addresses in the message into tappable links.
                    if(matcher_url.find()) {
                        Linkify.addLinks(txt_status, Linkify.WEB_URLS);
                    }
                    // End of Linkify
                    wrap_up_download();
                    break;
            }
        }
    };

    /**
     * Sends an implicit broadcast with action "stop". It resets no UI itself: the buttons keep
     * their cancel state until the receiver gets FINISHED or ERROR.
     */
    private void forceStopDownload() {
        // Stopping from button
        // TODO: try not to hard code too much name stuff between classes, but this is how you communicate
        // between activities, via broadcasting a specific Intent.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("stop");
        getActivity().sendBroadcast(broadcastIntent);
    }

    private String getDate() {
        // Getting current date/time for some purpose
        Calendar now = Calendar.getInstance();
        // Local time formatted as year-month-day and 24-hour clock, used only to stamp the remote
        // debug log.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(now.getTime());
    }
}

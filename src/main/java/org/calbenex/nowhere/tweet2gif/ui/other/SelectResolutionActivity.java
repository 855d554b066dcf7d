/*
 * Shows the resolution labels passed in the starting intent as a list, and reports the chosen row
 * index through the ResultReceiver also passed in that intent. finish is overridden so that every
 * close sends result code 1 with the index, whether it comes from a tap, the 10-second timeout or
 * the failure path. Index 0 is sent when no row was tapped.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;

public class SelectResolutionActivity extends Activity {

    ListView lv_content;
    /**
     * Row index to report; it stays 0 unless a row is tapped.
     */
    int result = 0;
    Handler handler;
    Runnable timeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Tweet2gif tweet2gif = (Tweet2gif)getApplication();

        // create theme
        if(tweet2gif.isDarkTheme()) {
            // setTheme runs before super.onCreate and setContentView so the dialog theme applies
            // to the inflated layout.
            setTheme(R.style.AppDialogTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_resolution);

        tweet2gif.getFirebase().debugRemote("Create SelectResolutionActivity");

        // read resolutions from Intent
        lv_content = findViewById(R.id.listView_choices);
        ArrayList<String> resolutions = getIntent().getStringArrayListExtra("ResolutionOptions");

        // create adapter to integrate choices
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, resolutions);

        // set adapter
        try {
            lv_content.setAdapter(adapter);
        } catch(NullPointerException e) {
            tweet2gif.getFirebase().debugRemote("NullPointerException setting lv_content in SelectResolutionActivity");
            // finish sends the current result, 0, to the receiver.
            finish();
        }

        handler = new Handler();
        timeout = new Runnable() {
            @Override
            public void run() {
                tweet2gif.getFirebase().debugRemote("  resolution timed out");
                finish();
            }
        };
        handler.postDelayed(timeout, 10000); // exit after 10 seconds

        lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                result = position;
                tweet2gif.getFirebase().debugRemote("  resolution clicked #" + position);
                // Removed before finish so the timeout cannot call finish a second time later.
                handler.removeCallbacks(timeout); // cancel timed-out request
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed by Back or a rotation sends no late timeout result.
        handler.removeCallbacks(timeout);
    }

    @Override
    public void finish() {
        // Prepare data intent
        ResultReceiver receiver = getIntent().getParcelableExtra("SelectResolutionReceiver");

        Bundle bundle = new Bundle();
        bundle.putInt("SelectResolutionResult", result);

        // Activity finished ok, return the data
        if(receiver != null) {
            receiver.send(1, bundle);
        }
        super.finish();
    }
}

/*
 * ArrayAdapter that ignores convertView and inflates a fresh row on every getView call, so no
 * thumbnail or red text from one entry can carry over to another; getItem reads from the item list
 * handed to the constructor.
 */
package org.calbenex.nowhere.tweet2gif.ui.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.historydata.HistoryEntity;

/**
 * One row per history entry: thumbnail, file name (error text in red for a failure), date, link.
 */
public class MainHistoryListAdapter extends ArrayAdapter<HistoryEntity> {

    private final Activity activity;
    /**
     * Minute precision on a 24-hour clock, read in the default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public MainHistoryListAdapter(List<HistoryEntity> items, Tweet2gif tweet2gif, Activity activity) {
        // The layout id passed here is not used for inflation, since getView inflates item_history
        // itself.
        super(activity, R.layout.item_history, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are few and always fresh, so each keeps the theme's text colour unless it failed.
        View row = activity.getLayoutInflater().inflate(R.layout.item_history, parent, false);
        HistoryEntity item = getItem(position);
        ImageView thumbnail = row.findViewById(R.id.imageHistoryThumbnail);
        if (item.getBitmap() != null) {
            thumbnail.setImageBitmap(item.getBitmap());
        } else {
            // Rows stored with a null bitmap get the placeholder image.
            thumbnail.setImageResource(R.drawable.history_no_thumbnail);
        }
        TextView name = row.findViewById(R.id.textHistoryName);
        name.setText(item.getFilename());
        if (!item.isSuccess()) {
            name.setTextColor(ContextCompat.getColor(activity, R.color.history_error));
        }
        ((TextView) row.findViewById(R.id.textHistoryDate)).setText(dateFormat.format(item.getDate().getTime()));
        ((TextView) row.findViewById(R.id.textHistoryUrl)).setText(item.getOriginalUrl());
        return row;
    }
}

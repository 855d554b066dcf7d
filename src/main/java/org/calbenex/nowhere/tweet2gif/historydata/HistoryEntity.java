/*
 * Room row type whose constructor parameters match the field names, so Room builds rows through
 * it; id is left out of the constructor and Room's generated code sets the field directly.
 */
package org.calbenex.nowhere.tweet2gif.historydata;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Calendar;

/**
 * One download in the history. A failed download keeps its error text in filename and has
 * success false.
 */
@Entity(tableName = "history")
public class HistoryEntity {

    /**
     * A new object keeps id 0, which autoGenerate treats as unset, so SQLite gives it the next id
     * and HistoryDao's newest-first order follows insert order.
     */
    @PrimaryKey(autoGenerate = true)
    long id;
    final String originalUrl;
    final String filename;
    final String path;
    final Uri uri;
    final Bitmap bitmap;
    final Calendar date;
    final boolean success;

    public HistoryEntity(String originalUrl, String filename, String path, Uri uri, Bitmap bitmap,
                         Calendar date, boolean success) {
        this.originalUrl = originalUrl;
        this.filename = filename;
        this.path = path;
        this.uri = uri;
        this.bitmap = bitmap;
        this.date = date;
        this.success = success;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public String getFilename() {
        return filename;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Calendar getDate() {
        return date;
    }

    public boolean isSuccess() {
        return success;
    }
}

/*
 * Room matches each from/to pair by type when reading and writing entity fields; every method
 * passes null through as null, so a missing value stays missing after a round trip.
 */
package org.calbenex.nowhere.tweet2gif.historydata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.room.TypeConverter;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

/**
 * Room column conversions: Uri as text, Bitmap as PNG bytes, Calendar as epoch millis.
 */
public class HistoryConverters {

    @TypeConverter
    public static String fromUri(Uri uri) {
        return uri == null ? null : uri.toString();
    }

    @TypeConverter
    public static Uri toUri(String str) {
        return str == null ? null : Uri.parse(str);
    }

    @TypeConverter
    public static byte[] fromBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @TypeConverter
    public static Bitmap toBitmap(byte[] bytes) {
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @TypeConverter
    public static Long fromCalendar(Calendar date) {
        return date == null ? null : date.getTimeInMillis();
    }

    @TypeConverter
    public static Calendar toCalendar(Long millis) {
        if (millis == null) return null;
        // Only the instant survives: the rebuilt Calendar takes the default time zone and locale,
        // whatever the stored one had.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        return date;
    }
}

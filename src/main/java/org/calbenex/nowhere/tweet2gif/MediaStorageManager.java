/*
 * Decides where finished media files are saved and copies them there: either the system's shared
 * media collections through MediaStore, or a document tree the user picked, reached through
 * DocumentFile. The choice is kept in two preferences. The constructor loads them and the setters
 * rewrite them, so the in-memory flags and the stored settings change together. insert asks
 * getTargetStorageUri for a destination, creates an entry there and streams the local file into
 * it; if the tree cannot be used, it switches to shared storage and keeps that choice. The static
 * helpers read cursor columns or MIME types for a URI and also feed the debug logging.
 */
package org.calbenex.nowhere.tweet2gif;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class MediaStorageManager {

    /**
     * Single shared instance; the Tweet2gif passed on the first getInstance call is the one kept
     * for the rest of the process.
     */
    private static MediaStorageManager instance;
    /**
     * True when saving to MediaStore collections; when false, dedicatedPermanentStorageUri must be
     * non-null, which the constructor and both setters keep.
     */
    private boolean defaultSharedStorage;
    /* Tree URI of the dedicated storage, null when using shared storage */
    private Uri dedicatedPermanentStorageUri;
    private final Tweet2gif app;

    /**
     * Both permissions are requested together by verifyStoragePermissions.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Creates the instance lazily without synchronization; later calls ignore their argument and
     * return the first instance.
     */
    public static MediaStorageManager getInstance(Tweet2gif app) {
        if (instance == null) {
            instance = new MediaStorageManager(app);
        }
        return instance;
    }

    private MediaStorageManager(Tweet2gif app) {
        this.app = app;
        // On first run no flag is stored yet, so shared storage is written as the default before
        // the flag is read back.
        if (!app.getSettings().contains("pref_base_directory_shared")) {
            setDefaultSharedStorage();
        }
        defaultSharedStorage = app.getSettings().getBoolean("pref_base_directory_shared", true);
        dedicatedPermanentStorageUri = null;
        if (!defaultSharedStorage) {
            try {
                // An empty stored string, which is the value written for shared mode, parses to an
                // empty URI, so it is treated as no dedicated folder and shared mode is used.
                dedicatedPermanentStorageUri = Uri.parse(app.getSettings().getString("pref_base_directory_uri", ""));
                if (dedicatedPermanentStorageUri.toString().equals("")) {
                    defaultSharedStorage = true;
                    dedicatedPermanentStorageUri = null;
                }
            } catch (Exception ex) {
                // Any parse failure also falls back to shared mode, but the stored preferences are
                // left as they were.
                defaultSharedStorage = true;
                dedicatedPermanentStorageUri = null;
            }
        }
    }

    /**
     * Memory and preferences are updated together so the next constructor run restores the same
     * choice.
     */
    public void setDefaultDedicatedStorage(Uri uri) {
        defaultSharedStorage = false;
        dedicatedPermanentStorageUri = uri;
        storePreferences();
    }

    public void setDefaultSharedStorage() {
        defaultSharedStorage = true;
        dedicatedPermanentStorageUri = null;
        storePreferences();
    }

    private void storePreferences() {
        SharedPreferences settings = app.getSettings();
        SharedPreferences.Editor editor = settings.edit();
        // Shared mode stores an empty URI string; dedicated mode needs a non-null URI here, or
        // toString would throw.
        editor.putString("pref_base_directory_uri", (defaultSharedStorage) ? "" : dedicatedPermanentStorageUri.toString());
        editor.putBoolean("pref_base_directory_shared", defaultSharedStorage);
        editor.apply();
    }

    public String getPrintableStorageName() {
        if (defaultSharedStorage) {
            return app.getResources().getString(R.string.system_shared_media);
        } else {
            // Shows the tree URI's path component, not a filesystem path.
            return dedicatedPermanentStorageUri.getPath();
        }
    }

    // Media storage URI collection depends on API Level
    // 29+ uses q specific URI collection
    public Uri getTargetStorageUri(String filename) {
        // Names ending in .gif, in any case, go to the images collection and all other names to
        // the video collection; for example "clip.GIF" lower-cases to "clip.gif" and picks images,
        // while "clip.mp4" picks video. In dedicated mode the filename is ignored and the tree URI
        // itself is returned.
        if (defaultSharedStorage) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (filename.toLowerCase().endsWith(".gif")) {
                    return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                }
                else {
                    return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                }
            } else {
                if (filename.toLowerCase().endsWith(".gif")) {
                    return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else {
                    return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
            }
        } else {
            return dedicatedPermanentStorageUri;
        }
    }

    /**
     * Logs the name, type, size, DocumentFile flags and every column of the first cursor row for
     * the URI; any exception ends the dump with a single log line and is not rethrown.
     */
    public void debugUri(Uri uri) {

        try {

            app.debug("DEBUG URI: " + uri.toString());
            app.debug("DEBUG URI ContentResolver name:" + getFileNameFromUri(uri, app) + " mime:"
                    + getMimeFromUri(uri, app) + " size:" + getFileSizeFromUri(uri, app));
            app.debug("DEBUG URI DocumentFile Single uri:" + DocumentFile.fromSingleUri(app,uri).getUri());
            app.debug("DEBUG URI DocumentFile Single isFile:" + DocumentFile.fromSingleUri(app,uri).isFile()
                    + " isDirectory:" + DocumentFile.fromSingleUri(app,uri).isDirectory()
                    + " getName:" + DocumentFile.fromSingleUri(app,uri).getName()
                    + " getType:" + DocumentFile.fromSingleUri(app,uri).getType()
                    + " length:"+ DocumentFile.fromSingleUri(app,uri).length()
                    + " canRead:" + DocumentFile.fromSingleUri(app,uri).canRead()
                    + " canWrite:" + DocumentFile.fromSingleUri(app,uri).canWrite()
                    + " isVirtual:" + DocumentFile.fromSingleUri(app,uri).isVirtual());

            Cursor cursor = app.getContentResolver().query(uri , null, null, null, null);
            cursor.moveToFirst();

            for (String column : cursor.getColumnNames()) {
                app.debug("DEBUG URI CR Column:" + column + " value:" + cursor.getString(cursor.getColumnIndex(column)));
            }
            cursor.close();

        } catch (Exception ex) {
            app.debug("Exception debugging Uri: " + ex.getMessage());
        }
    }

    /**
     * Returns the URI of the new entry after copying the whole file into it; an IOException from
     * opening or copying reaches the caller. DISPLAY_NAME, SIZE and MIME_TYPE describe the row
     * when MediaStore creates the entry.
     */
    public Uri insert(File file, String filename) throws IOException, SecurityException {

        Uri insertUriCollection = getTargetStorageUri(filename);
        app.getFirebase().debugRemote("Insert URI Collection: "+insertUriCollection);

        Uri newFileUri = null;

        // Content values will be used in a few ways depending on the path taken
        final ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        contentValues.put(MediaStore.MediaColumns.SIZE, file.length());
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, getMimeFromName(filename));

        // In shared mode MediaStore creates the row from contentValues; the tree path uses only
        // the name and MIME type.
        if (defaultSharedStorage) {
            // Shared
            newFileUri = app.getContentResolver().insert(insertUriCollection, contentValues);
            app.getFirebase().logEvent("INSERT_FILE_shared");
        } else {
            // Private
            try {
                // Creates a child document in the chosen tree; if the create fails, result is
                // null, getUri throws, and the catch below takes over.
                DocumentFile df = DocumentFile.fromTreeUri(app, insertUriCollection);
                DocumentFile result = df.createFile(getMimeFromName(filename), filename);
                newFileUri = result.getUri();
                app.getFirebase().logEvent("INSERT_FILE_private");
            } catch (Exception ex) {
                // Private storage source seems broken, fallbacking to shared mode
                setDefaultSharedStorage();
                // setDefaultSharedStorage has already saved shared mode, so this lookup now
                // returns a MediaStore collection, and every later insert also goes there until a
                // folder is chosen again.
                Uri fallbackCollection = getTargetStorageUri(filename);
                newFileUri = app.getContentResolver().insert(fallbackCollection, contentValues);
            }
        }

        app.getFirebase().debugRemote("Inserting URI File:"+newFileUri+" ProposedFileName:"+filename);
        // The source is opened before the destination so that the finally block below can close
        // both.
        InputStream in = new FileInputStream(file);

        // Create absolute directory for filesystem storage (also needs extra permissions)
        // This section is only reachable if API is below 29, should be safe to use getDataColumnFromUri
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                // Before Q, the DATA column of the new row holds its intended filesystem path; its
                // parent folders are created so the write can succeed, and any failure, such as a
                // null path, is ignored.
                File parentDirectory = new File(getDataColumnFromUri(newFileUri, app)).getParentFile();
                parentDirectory.mkdirs();
            } catch (Exception ex) { }
        }
        OutputStream out = null;
        // Both streams are closed on every path, a failed open or copy included.
        try {
            out = getOutputStreamFromUri(newFileUri, app);

            // Write file
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop; each chunk of up to 1024 bytes
            // is written in full.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            out.flush();
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }

        app.debug("Inserted URI File:" + newFileUri);
        return newFileUri;
    }

    /**
     * Returns true only when both permissions are already granted; otherwise it starts the system
     * request with request code 1 and returns false at once, and the answer arrives later in the
     * activity's permission callback.
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission_write = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission_read = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permission_write != PackageManager.PERMISSION_GRANTED || permission_read != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
            return false;
        }
        return true;
    }

    /* Get file name from Uri */
    public static String getFileNameFromUri(Uri uri, Context context) {
        // Reads DISPLAY_NAME from the first row; on any failure the cursor is closed and the
        // exception's message is returned in place of a name.
        Cursor returnCursor = null;
        try {
            returnCursor = context.getContentResolver().query(uri,null, null, null, null);

            /* Get the column index of the data in the Cursor,
             * * move to the first row in the Cursor and read the value.
             * */

            int nameIndex = returnCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();

            String result = returnCursor.getString(nameIndex);
            returnCursor.close();

            return result;

        } catch (Exception ex) {
            if (returnCursor != null) {
                returnCursor.close();
            }
            return ex.getMessage();
        }
    }

    /* Get file size from Uri */
    public static long getFileSizeFromUri(Uri uri, Context context) {
        // Runs the same query as the name lookup but reads SIZE as a long; any failure returns 0.
        Cursor returnCursor = null;
        try {
            returnCursor = context.getContentResolver().query(uri,null, null, null, null);

            /* Get the column index of the data in the Cursor,
             * * move to the first row in the Cursor and read the value.
             * */

            int sizeIndex = returnCursor.getColumnIndex(MediaStore.MediaColumns.SIZE);

            returnCursor.moveToFirst();

            long result = returnCursor.getLong(sizeIndex);
            returnCursor.close();

            return result;

        } catch (Exception ex) {
            if (returnCursor != null) {
                returnCursor.close();
            }
            return 0;
        }
    }

    /* Get file mime from Uri */
    public static String getMimeFromUri(Uri uri, Context context) {
        // Only a NullPointerException becomes the text "uri not found"; other exceptions
        // propagate.
        try {
            return context.getContentResolver().getType(uri);
        } catch (NullPointerException ex) {
            return "uri not found";
        }
    }

    /**
     * Opens the provider's stream for writing; the caller owns it and must close it, as insert
     * does.
     */
    public static OutputStream getOutputStreamFromUri(Uri uri, Context context) throws FileNotFoundException {
        return context.getContentResolver().openOutputStream(uri);
    }

    /**
     * Guesses from the extension alone, for example "a.gif" gives "image/gif"; the content is
     * never inspected.
     */
    public static String getMimeFromName(String filename) {
        try {
            return URLConnection.guessContentTypeFromName(filename);
        } catch (Exception ex) {
            return "application/octet-stream";
        }
    }

    /**
     * From N onward a FileProvider content URI under the package's ".provider" authority is used.
     * If the file lies outside the provider's configured paths, the IllegalArgumentException leads
     * to a plain file URI, and the VM policy is reset to an empty one so StrictMode does not flag
     * exposing that URI.
     */
    public Uri getUriFromFile(File file) {
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
        } catch (IllegalArgumentException ex) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Reads the DATA column, a filesystem path, from the first row; on failure the cursor is
     * closed and the exception's message is returned instead.
     */
    public static String getDataColumnFromUri(Uri uri, Context context) {
        Cursor returnCursor = null;
        try {
            returnCursor = context.getContentResolver().query(uri,null, null, null, null);

            /* Get the column index of the data in the Cursor,
             * * move to the first row in the Cursor and read the value.
             * */

            int dataIndex = returnCursor.getColumnIndex(MediaStore.MediaColumns.DATA);

            returnCursor.moveToFirst();

            String result = returnCursor.getString(dataIndex);
            returnCursor.close();

            return result;

        } catch (Exception ex) {
            if (returnCursor != null) {
                returnCursor.close();
            }
            return ex.getMessage();
        }
    }
}

/*
 * Serves one real folder through the DocumentsProvider API so that the app's tree-uri storage code
 * can run under Robolectric. register fixes the folder, and every id maps to the file at that path
 * below the folder's parent.
 */
package org.calbenex.nowhere.tweet2gif.host;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Android's document-tree provider (the system's storage provider behind
 * ACTION_OPEN_DOCUMENT_TREE): a DocumentsProvider over one java.io.File folder, registered with
 * Robolectric. Document ids are paths below the folder's parent, so the folder's own id is its
 * name, e.g. "Downloads" and "Downloads/123.mp4". Robolectric needs the shadow below
 * (robolectric.properties: shadows=org.calbenex.nowhere.tweet2gif.host.FolderDocumentsProvider$QueryShadow).
 */
public class FolderDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "org.calbenex.nowhere.tweet2gif.host.documents";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS};
    private File parent;
    private String rootId;

    /**
     * Registers a provider over folder (made if missing) and returns its tree uri, as the picker
     * of ACTION_OPEN_DOCUMENT_TREE would.
     */
    public static Uri register(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        FolderDocumentsProvider provider = Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
        folder.mkdirs();
        provider.parent = folder.getAbsoluteFile().getParentFile();
        provider.rootId = folder.getName();
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, provider.rootId);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor roots = new MatrixCursor(projection != null ? projection
                : new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        roots.newRow().add(Root.COLUMN_ROOT_ID, rootId).add(Root.COLUMN_DOCUMENT_ID, rootId)
                .add(Root.COLUMN_TITLE, rootId).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        return roots;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(result, documentId);
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        String[] names = file(parentDocumentId).list();
        for (String name : names == null ? new String[0] : names) {
            addRow(result, parentDocumentId + "/" + name);
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Like the system's provider, a taken name gets " (1)", " (2)"... before its extension.
     */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File dir = file(parentDocumentId);
        File created = new File(dir, displayName);
        int dot = displayName.lastIndexOf('.');
        for (int n = 1; created.exists(); n++) {
            created = new File(dir, dot < 0 ? displayName + " (" + n + ")"
                    : displayName.substring(0, dot) + " (" + n + ")" + displayName.substring(dot));
        }
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !created.mkdir() : !created.createNewFile()) {
                throw new IOException("cannot create " + created);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return parentDocumentId + "/" + created.getName();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    private File file(String documentId) {
        return new File(parent, documentId);
    }

    private void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException {
        File f = file(documentId);
        if (!f.exists()) {
            throw new FileNotFoundException("no document " + documentId);
        }
        // Files get only FLAG_SUPPORTS_WRITE here, while Android's external storage provider also
        // marks writable files deletable and renamable. deleteDocument is not overridden, so a
        // delete reaches DocumentsProvider's default, which throws UnsupportedOperationException.
        // An extension that URLConnection does not know gives a null mime type, where the system
        // provider reports application/octet-stream.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR
                        : URLConnection.guessContentTypeFromName(f.getName()))
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                .add(Document.COLUMN_FLAGS, f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
    }

    /**
     * Robolectric's ContentResolver hands query(uri, projection, selection, args, sortOrder) to
     * the provider in that pre-O form, which DocumentsProvider refuses; a device's resolver uses
     * the Bundle form, so this passes the one on as the other.
     */
    @Implements(DocumentsProvider.class)
    public static class QueryShadow {
        @RealObject
        private DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return provider.query(uri, projection, (Bundle) null, null);
        }
    }
}

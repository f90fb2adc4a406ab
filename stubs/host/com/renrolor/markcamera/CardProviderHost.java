// Stand-in for the SD card: its storage volume and the system documents provider serving it.
package com.renrolor.markcamera;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for the phone's removable SD card as the system shows it to apps: the storage volume
 * (StorageManager.getStorageVolumes) and the system documents provider
 * "com.android.externalstorage.documents" that serves the card to ACTION_OPEN_DOCUMENT_TREE
 * grants. Document ids are "<uuid>:<relative path>", every call works on real files under the
 * folder that stands for the card. binder_side stands in for the binder between app and provider.
 */
public class CardProviderHost extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    File card_root;
    String uuid;

    /**
     * Registers the provider for card_root, adds the mounted removable volume uuid -> card_root
     * and returns the tree URI of its DCIM folder (created), as the folder picker would hand it.
     */
    public static Uri install(File card_root, String uuid) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        CardProviderHost host = Robolectric.buildContentProvider(CardProviderHost.class).create(info).get();
        host.card_root = card_root;
        host.uuid = uuid;
        // registered after the provider, so the app's resolver reaches binder_side
        ProviderInfo binder_info = new ProviderInfo();
        binder_info.authority = AUTHORITY;
        binder_side binder = Robolectric.buildContentProvider(binder_side.class).create(binder_info).get();
        binder.provider = host;

        StorageManager storage_manager = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        ShadowStorageManager shadow_storage = Shadow.extract(storage_manager);
        shadow_storage.addStorageVolume(new StorageVolumeBuilder(uuid, card_root, "SD card",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setFsUuid(uuid).setIsRemovable(true).build());

        new File(card_root, "DCIM").mkdirs();
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, uuid + ":DCIM");
    }

    File file_of(String document_id) throws FileNotFoundException {
        if (!document_id.startsWith(uuid + ":")) throw new FileNotFoundException(document_id);
        String relative_path = document_id.substring(uuid.length() + 1);
        return relative_path.isEmpty() ? card_root : new File(card_root, relative_path);
    }

    String document_id_of(File file) {
        String relative_path = file.getAbsolutePath().substring(card_root.getAbsolutePath().length());
        if (relative_path.startsWith("/")) relative_path = relative_path.substring(1);
        return uuid + ":" + relative_path;
    }

    /**
     * Only .jpg, .jpeg and .mp4 get a real MIME type here, and every other file comes back as
     * application/octet-stream; the phone's card provider looks the type up by file extension, so
     * a .png there reports image/png.
     */
    static String mime_type_of(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String name = file.getName().toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    void add_row(MatrixCursor cursor, File file) {
        int flags = 0;
        if (file.canWrite()) {
            flags |= Document.FLAG_SUPPORTS_DELETE;
            // Writable entries get only delete plus create (folders) or write (files); the phone's
            // card provider also marks writable documents as supporting rename.
            flags |= file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        }
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, document_id_of(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mime_type_of(file))
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    static String[] document_projection(String[] projection) {
        return projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Root.COLUMN_ROOT_ID,
                Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS, Root.COLUMN_AVAILABLE_BYTES});
        if (card_root.isDirectory()) {
            // The root reports only the create and is-child flags; the phone's card root also
            // reports itself as local-only and as supporting search.
            cursor.newRow()
                    .add(Root.COLUMN_ROOT_ID, uuid)
                    .add(Root.COLUMN_DOCUMENT_ID, uuid + ":")
                    .add(Root.COLUMN_TITLE, "SD card")
                    .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                    .add(Root.COLUMN_AVAILABLE_BYTES, card_root.getFreeSpace());
        }
        return cursor;
    }

    @Override
    public Cursor queryDocument(String document_id, String[] projection) throws FileNotFoundException {
        File file = file_of(document_id);
        if (!file.exists()) throw new FileNotFoundException(document_id);
        MatrixCursor cursor = new MatrixCursor(document_projection(projection));
        add_row(cursor, file);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parent_document_id, String[] projection, String sort_order) throws FileNotFoundException {
        File[] children = file_of(parent_document_id).listFiles();
        if (children == null) throw new FileNotFoundException(parent_document_id);
        MatrixCursor cursor = new MatrixCursor(document_projection(projection));
        for (File child : children) add_row(cursor, child);
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parent_document_id, String document_id) {
        try {
            String parent = file_of(parent_document_id).getCanonicalPath();
            String child = file_of(document_id).getCanonicalPath();
            return child.startsWith(parent + "/");
        } catch (Exception e) {
            return false;
        }
    }

    /** Like the card's provider, a taken name gets " (1)", " (2)", ... before the extension. */
    @Override
    public String createDocument(String parent_document_id, String mime_type, String display_name) throws FileNotFoundException {
        File parent = file_of(parent_document_id);
        if (!parent.isDirectory()) throw new FileNotFoundException(parent_document_id);
        int dot = display_name.lastIndexOf('.');
        String base = dot > 0 && !Document.MIME_TYPE_DIR.equals(mime_type) ? display_name.substring(0, dot) : display_name;
        String ext = display_name.substring(base.length());
        File file = new File(parent, display_name);
        for (int n = 1; file.exists(); n++) file = new File(parent, base + " (" + n + ")" + ext);
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(mime_type) ? file.mkdir() : file.createNewFile();
            if (!made) throw new IllegalStateException("Failed to create " + file);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Failed to create " + file, e);
        }
        return document_id_of(file);
    }

    @Override
    public void deleteDocument(String document_id) throws FileNotFoundException {
        File file = file_of(document_id);
        if (!file.exists()) throw new FileNotFoundException(document_id);
        // A folder that still holds anything fails here with IllegalStateException, because
        // File.delete removes only empty folders; the phone's card provider deletes a folder's
        // contents first and then the folder itself.
        if (!file.delete()) throw new IllegalStateException("Failed to delete " + file);
    }

    @Override
    public ParcelFileDescriptor openDocument(String document_id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file_of(document_id), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * On a phone a query(uri, projection, selection, args, sort) reaches the provider in its
     * Bundle form; Robolectric hands the 5-argument form to the provider, which DocumentsProvider
     * refuses. This side does the conversion and passes everything else on as it is.
     */
    public static class binder_side extends ContentProvider {
        DocumentsProvider provider;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selection_args, String sort_order) {
            return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selection_args, sort_order), null);
        }

        @Override
        public String getType(Uri uri) {
            return provider.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return provider.insert(uri, values);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selection_args) {
            return provider.delete(uri, selection, selection_args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selection_args) {
            return provider.update(uri, values, selection, selection_args);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return provider.call(method, arg, extras);
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
            return provider.openAssetFile(uri, mode, signal);
        }
    }
}

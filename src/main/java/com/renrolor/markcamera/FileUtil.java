package com.renrolor.markcamera;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files on the external SD card go through the document tree the user picked
 * (ACTION_OPEN_DOCUMENT_TREE, kept in CameraCaptureActivity.extsd_uri_string). Photos and videos
 * are first written to ext_sd_temp_folder, then copied into the tree here.
 */
public class FileUtil {

    /**
     * Deletes the document named like file directly under the tree's folder. False when there is
     * no such document or the provider refuses.
     */
    static boolean delete_extsd_file(ContentResolver resolver, Uri tree_uri, File file) {
        boolean return_flag = false;
        Uri doc_uri = null;
        try {
            String tree_doc_id = DocumentsContract.getTreeDocumentId(tree_uri);
            Uri children_uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree_uri, tree_doc_id);
            Cursor c = resolver.query(children_uri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
            try {
                while (c.moveToNext()) {
                    if (file.getName().equals(c.getString(1))) {
                        doc_uri = DocumentsContract.buildDocumentUriUsingTree(tree_uri, c.getString(0));
                        break;
                    }
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
        }
        try {
            if (doc_uri != null) {
                return_flag = DocumentsContract.deleteDocument(resolver, doc_uri);
            }
        } catch (Exception e) {
        }
        return return_flag;
    }

    /**
     * True when the tree's folder exists and new documents can be created in it. A removed card
     * or a revoked permission gives false.
     */
    static boolean can_write_extsd(ContentResolver resolver, Uri tree_uri) {
        boolean return_flag = false;
        try {
            Uri doc_uri = DocumentsContract.buildDocumentUriUsingTree(tree_uri, DocumentsContract.getTreeDocumentId(tree_uri));
            Cursor c = resolver.query(doc_uri, new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    return_flag = (c.getInt(0) & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
        }
        return return_flag;
    }

    /**
     * Creates a document of file's name under the tree's folder (video/mp4 for .mp4, image/jpeg
     * otherwise) and copies file's bytes into it. On a failed copy the half-written document is
     * deleted again. The caller deletes the temp file when this returns true.
     */
    static boolean copy_to_extsd(ContentResolver resolver, Uri tree_uri, File file) {
        boolean return_flag = false;
        Uri new_uri = null;
        try {
            String mime_type = "image/jpeg";
            if (file.getName().indexOf(".mp4") != -1) {
                mime_type = "video/mp4";
            }
            Uri parent_uri = DocumentsContract.buildDocumentUriUsingTree(tree_uri, DocumentsContract.getTreeDocumentId(tree_uri));
            new_uri = DocumentsContract.createDocument(resolver, parent_uri, mime_type, file.getName());
        } catch (Exception e) {
        }
        if (new_uri == null) return false;

        try {
            InputStream in = new FileInputStream(file);
            OutputStream out = resolver.openOutputStream(new_uri, "w");
            try {
                byte[] buf = new byte[64 * 1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } finally {
                in.close();
                out.close();
            }
            return_flag = true;
        } catch (Exception e) {
        }
        if (!return_flag) {
            try {DocumentsContract.deleteDocument(resolver, new_uri);} catch (Exception e) {}
        }
        return return_flag;
    }

    /**
     * File-system path of the tree's folder, so the viewer can list it. The tree's document id
     * is "<volume>:<relative path>": "primary" is the shared storage, any other volume is the
     * storage volume with that uuid (API 30+). Null when the volume is not known or not mounted.
     */
    static String get_extsd_path(Context context, Uri tree_uri) {
        String return_path = null;
        try {
            String tree_doc_id = DocumentsContract.getTreeDocumentId(tree_uri);
            int split = tree_doc_id.indexOf(':');
            String volume = tree_doc_id.substring(0, split);
            String relative_path = tree_doc_id.substring(split + 1);

            File volume_dir = null;
            if (volume.equals("primary")) {
                volume_dir = Environment.getExternalStorageDirectory();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // StorageVolume.getDirectory exists from API 30
                StorageManager storage_manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                for (StorageVolume storage_volume : storage_manager.getStorageVolumes()) {
                    if (volume.equals(storage_volume.getUuid())) {
                        volume_dir = storage_volume.getDirectory();
                        break;
                    }
                }
            }
            if (volume_dir != null) {
                if (relative_path.length() > 0) {
                    return_path = new File(volume_dir, relative_path).getAbsolutePath();
                } else {
                    return_path = volume_dir.getAbsolutePath();
                }
            }
        } catch (Exception e) {
        }
        return return_path;
    }
}

// Stand-in for the system media provider (authority "media").
package com.renrolor.markcamera;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * Stands in for the phone's system media provider (authority "media"), which Robolectric lacks.
 * It answers what set_default_viewer.getImageContentUri asks of MediaStore.Images.Media
 * .EXTERNAL_CONTENT_URI: a query of its rows (_id, _data) with the caller's projection,
 * selection and arguments, and an insert of _data giving EXTERNAL_CONTENT_URI/<new id>. The rows
 * live in an in-memory SQLite table for the life of the provider.
 */
public class MediaProviderHost extends ContentProvider
{
    SQLiteDatabase db = null;

    /**
     * Registers a fresh provider under "media" for the running test and returns it.
     */
    public static MediaProviderHost install()
    {
        return Robolectric.setupContentProvider(MediaProviderHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate()
    {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (" + MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.Images.Media.DATA + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        if (!MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri))
        {
            return null;
        }
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        if (!MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri))
        {
            return null;
        }
        long id = db.insert("images", null, values);
        if (id < 0)
        {
            return null;
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}

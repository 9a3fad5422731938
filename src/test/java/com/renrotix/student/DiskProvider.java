/*
 * Lets tests reach a file on disk through the ContentResolver by content URI. uriOf builds the URI
 * from the file's absolute path, and openFile turns the URI's path back into that file. Creation
 * reports success, and the query, type, insert, delete and update operations return null or 0.
 */
package com.renrotix.student;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves a file on disk as content://AUTHORITY/absolute/path, as another app's provider would on a
 * phone. Register it under Robolectric with Robolectric.buildContentProvider(...).create(AUTHORITY).
 */
public class DiskProvider extends ContentProvider {
    public static final String AUTHORITY = "disk";

    public static String uriOf(File file) {
        return "content://" + AUTHORITY + file.getAbsolutePath();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored and the file is opened read-only; a missing file makes
        // open throw FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

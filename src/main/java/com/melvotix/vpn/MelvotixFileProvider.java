/*
 * Serves read-only files from the app's cache directory, picking the file by the URI's last path
 * segment and always reporting the Android package MIME type. Queries, inserts, updates and
 * deletes do nothing.
 */
package com.melvotix.vpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MelvotixFileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // For a URI ending in /update.apk this yields update.apk, which resolves to that name
        // inside the cache directory.
        String name = uri.getLastPathSegment();
        if (name == null) throw new FileNotFoundException("File not found");
        // Only plain file names directly inside the cache directory are served.
        if (name.contains("/") || name.equals("..")) throw new FileNotFoundException("File not found: " + name);
        File apk = new File(getContext().getCacheDir(), name);
        if (!apk.exists()) throw new FileNotFoundException("File not found: " + name);
        // The file is always opened read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the package-archive type, whatever file it names.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

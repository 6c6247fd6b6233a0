// Stand-in for the crash-report library's init provider, which no registry serves. Its onCreate
// asks the app's check (com.crashlytics.android.b, an implementation of the nested interface a)
// whether collection may start; when it may, uncaught crashes are written to the device log before
// the previous handler runs. Nothing is sent anywhere.
package com.crashlytics.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class CrashlyticsInitProvider extends ContentProvider {
    private static final String TAG = "CrashlyticsInitProvider";

    /** Decides whether crash collection may start. */
    interface a {
        boolean a(Context context);
    }

    @Override
    public boolean onCreate() {
        // The library's provider starts its crash-reporting kit at this point, and that kit stores
        // and uploads reports; this stub starts no kit and keeps nothing beyond the device log
        // entry.
        Context context = getContext();
        if (context != null && new b().a(context)) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                Log.e(TAG, "Crash in " + thread.getName(), throwable);
                if (previous != null) previous.uncaughtException(thread, throwable);
            });
            Log.i(TAG, "Crash collection started");
        } else {
            Log.i(TAG, "Crash collection not allowed");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which talks to the separate
// Sesame app and which no registry serves. It reads the Sesame app's content provider; where the app
// is absent (as here) there is no provider, so it lists no shortcuts and finds no results. The
// integration dialog shows the layout it is given; its positive button opens the app's store page.
package ninja.sesame.lib.bridge.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class SesameFrontend {
    public static final String PACKAGE = "ninja.sesame.app.edge";
    private static final String AUTHORITY = PACKAGE + ".bridge";

    private static final AtomicLong searchIter = new AtomicLong();
    private static int dialogLayout;
    private static int positiveButtonId;
    private static int negativeButtonId;

    private SesameFrontend() {}

    /** Whether the Sesame app with its provider is installed. */
    public static boolean isConnected(Context context) {
        return context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
    }

    /** The shortcuts the Sesame app suggests without a query; empty without the app. */
    public static List<SesameShortcut> getShortcuts(Context context) {
        if (!isConnected(context)) return Collections.emptyList();
        return query(context, Uri.parse("content://" + AUTHORITY + "/shortcuts"));
    }

    /**
     * Searches the Sesame app's shortcuts; null without the app. Its suggestions for the query
     * arrive later through the callback when one is given.
     */
    public static SearchResults search(Context context, String query, SuggestOnComplete callback) {
        if (!isConnected(context)) return null;
        long iter = searchIter.incrementAndGet();
        Uri base = Uri.parse("content://" + AUTHORITY);
        List<SesameShortcut> results = query(context,
                base.buildUpon().appendPath("search").appendQueryParameter("q", query).build());
        if (callback != null) {
            new Thread(() -> {
                List<SesameShortcut> suggestions = query(context,
                        base.buildUpon().appendPath("suggest").appendQueryParameter("q", query).build());
                SearchResults later = new SearchResults(iter, query, Collections.emptyList(), suggestions);
                new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(later));
            }).start();
        }
        return new SearchResults(iter, query, results, Collections.emptyList());
    }

    private static List<SesameShortcut> query(Context context, Uri uri) {
        List<SesameShortcut> list = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null) return list;
            while (cursor.moveToNext()) {
                list.add(new SesameShortcut(
                        cursor.getString(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("type")),
                        cursor.getString(cursor.getColumnIndexOrThrow("label")),
                        cursor.getString(cursor.getColumnIndexOrThrow("package")),
                        cursor.getString(cursor.getColumnIndexOrThrow("uri"))));
            }
        } catch (RuntimeException e) {
            // The provider went away or answered in another shape: no shortcuts.
            list.clear();
        }
        return list;
    }

    /** Sets the layout of the integration dialog and the ids of its two buttons in it. */
    public static void setIntegrationDialog(Context context, int layout, int positiveId, int negativeId) {
        dialogLayout = layout;
        positiveButtonId = positiveId;
        negativeButtonId = negativeId;
    }

    /** Shows the integration dialog set before; without one nothing is shown. */
    public static void showIntegrationDialog(Activity activity) {
        if (dialogLayout == 0) return;
        View view = activity.getLayoutInflater().inflate(dialogLayout, null);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        View positive = view.findViewById(positiveButtonId);
        View negative = view.findViewById(negativeButtonId);
        if (positive != null) positive.setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE)));
            }
        });
        if (negative != null) negative.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}

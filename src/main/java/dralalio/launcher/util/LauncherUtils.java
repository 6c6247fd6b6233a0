/*
 * Static helpers shared across the launcher. They cover version flags computed once at class load,
 * a shared background thread pool, and small view and drawable helpers. They also check whether
 * this app or another app is the default home screen, find mounted removable storage, build
 * activity launch option bundles, and start URL intents. The only mutable shared state is isRtl,
 * which stays false until updateLayoutDirection is called with the current resources, so callers
 * that read it depend on that call having happened first.
 */
package dralalio.launcher.util;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import dralalio.launcher.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.CrashReporter;

public class LauncherUtils {
    /**
     * Each flag compares SDK_INT once when the class loads, so checks elsewhere cost a field read
     * and never change while the process runs.
     */
    public static final boolean isLollipopMr1OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    public static final boolean isMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean isNougatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean isNougatMr1OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    public static final boolean isOreoOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean isOreoMr1OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    public static final boolean isPieOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    public static final boolean isQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /**
     * Not final: false by default and rewritten on every updateLayoutDirection call, so its value
     * lags behind a configuration change until that method runs again.
     */
    public static boolean isRtl;
    /**
     * Sizes follow the processor count; for example, 4 processors give 5 core threads and a
     * maximum of 9.
     */
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;
    /**
     * The queue is unbounded, so tasks that arrive while all core threads are busy wait in it. The
     * one-second keep-alive applies to threads above the core count.
     */
    public static final Executor threadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
            1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    public static void setViewVisible(View view, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the bounds in screen coordinates from the view's on-screen origin plus its current
     * size; for example, origin (10, 20) with 100x50 gives Rect(10, 20, 110, 70).
     */
    public static Rect getViewBoundsOnScreen(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    }

    /**
     * Asks the package manager which activity would handle a HOME intent now and compares its
     * package with this app's. Returns false when nothing resolves, and true if the comparison
     * throws, after logging the exception.
     */
    public static boolean isDefaultHomeApp(Context context) {
        Intent i = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(i, 0);
        if (info == null) {
            return false;
        }
        try {
            return info.activityInfo != null
                    && context.getPackageName().equals(info.activityInfo.packageName);
        } catch (Exception e) {
            CrashReporter.logException(e);
            return true;
        }
    }

    /**
     * If primary external storage is removable, its own state decides the result. Otherwise the
     * app-specific directories are scanned, and the first one on a removable volume decides. The
     * result is false when the array is null, no removable volume is found, or any call throws.
     */
    public static boolean isExternalStorageMounted(Context context) {
        try {
            if (Environment.isExternalStorageRemovable()) {
                return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            } else {
                File[] files = context.getExternalFilesDirs(null);
                if (files == null) {
                    return false;
                }
                for (File file : files) {
                    if (file != null && Environment.isExternalStorageRemovable(file)) {
                        return Environment.MEDIA_MOUNTED
                                .equals(Environment.getExternalStorageState(file));
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return false;
    }

    /**
     * A 5 ms one-shot pulse, used only when a vibrator service exists and reports hardware. API 26
     * and later use VibrationEffect at default amplitude.
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(5L,
                        VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                // deprecated in API 26
                vibrator.vibrate(5L);
            }
        }
    }

    /**
     * The scale-up starts from the view's whole measured area, anchored at its top-left corner. A
     * null view yields a null bundle, which openUrl accepts and treats as no options.
     */
    public static Bundle makeViewTransitionOptions(View view) {
        Bundle bundle = null;
        if (view != null) {
            Rect sourceBounds = new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            bundle = ActivityOptionsCompat.makeScaleUpAnimation(view, sourceBounds.left, sourceBounds.top,
                    sourceBounds.width(), sourceBounds.height()).toBundle();
        }
        return bundle;
    }

    /**
     * True only when the default HOME handler resolves to a package other than both the system
     * package named "android" and this app.
     */
    public static boolean hasThirdPartyHomeApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        return resolveInfo != null && !"android".equals(resolveInfo.activityInfo.packageName)
                && !context.getPackageName().equals(resolveInfo.activityInfo.packageName);
    }

    public static Bundle makeSlideUpOptions(Context context) {
        return ActivityOptionsCompat.makeCustomAnimation(context,
                R.anim.slide_in_bottom,
                R.anim.slide_out_top).toBundle();
    }

    /**
     * Mutating before wrapping keeps the tint from reaching other drawables that share the same
     * constant state. Any earlier tint list is cleared before the single color is applied. A null
     * input returns null.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) return null;
        drawable = DrawableCompat.wrap(drawable.mutate());
        drawable.setTintList(null);
        drawable.setTint(color);
        return drawable;
    }

    /**
     * Applies the color through the compat helper so the image tint takes effect on older API
     * levels as well.
     */
    public static void setImageTint(ImageView view, int color) {
        ImageViewCompat.setImageTintList(
                view, ColorStateList.valueOf(color));
    }

    public static void updateLayoutDirection(Resources resources) {
        isRtl = resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Needs the view to already have layout params, or the field write throws; setLayoutParams is
     * called again so the change triggers a new layout.
     */
    public static void setViewHeight(View view, int dimension) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = dimension;
        view.setLayoutParams(params);
    }

    /**
     * t = 0 gives v1 and t = 1 gives v2; lerp(10, 20, 0.25) = 10*0.75 + 20*0.25 = 12.5. t is not
     * clamped, so values outside 0..1 extrapolate.
     */
    public static double lerp(double v1, double v2, double t) {
        return v1 * (1 - t) + v2 * t;
    }

    public static String getStringRes(Context context, int id) {
        return context.getResources().getString(id);
    }

    /**
     * Unlike tintDrawable, this wraps first and then mutates the wrapper.
     */
    public static Drawable mutableDrawable(Drawable drawable) {
        return DrawableCompat.wrap(drawable).mutate();
    }

    /**
     * Treats a null Boolean as false instead of unboxing it, which would throw.
     */
    public static boolean nullToFalse(Boolean value) {
        return value != null && value;
    }

    /**
     * The list must be sorted by the same comparator, or binarySearch gives no defined result, and
     * it must support removal. Each element of remove takes out at most one matching entry, so an
     * element present twice in list needs to appear twice in remove.
     */
    public static <T> void removeAllSorted(List<? extends T> list,
                                           List<? extends T> remove, Comparator<? super T> c) {
        for (T t : remove) {
            int index = Collections.binarySearch(list, t, c);
            if (index >= 0) {
                list.remove(index);
            }
        }
    }

    /**
     * NEW_TASK lets a non-activity context start the viewer. A missing handler shows an error
     * instead of crashing, while any other exception reaches the caller.
     */
    public static void openUrl(Context context, String url, Rect sourceBounds, Bundle b) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setSourceBounds(sourceBounds);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (b != null) {
                context.startActivity(i, b);
            } else {
                context.startActivity(i);
            }
        } catch (ActivityNotFoundException e) {
            CrashReporter.showError(context);
        }
    }

    // Turns snake_case into capitalized words, with a space before each run of digits.
    public static CharSequence toDisplayName(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 1);
        boolean nextUpper = true;
        boolean inNumber = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // A space goes before a digit run only when it follows a letter in the same word. For
            // example, "level2b" becomes "Level 2b", while "abc_12_x" becomes "Abc 12 X", because
            // the underscore already added the space.
            if (Character.isDigit(c)) {
                if (!nextUpper && !inNumber) {
                    sb.append(' ');
                }
                inNumber = true;
            } else {
                inNumber = false;
            }
            // Runs of underscores collapse into one space, and leading underscores add nothing, so
            // "a__b" gives "A B". A trailing underscore still leaves a trailing space: "ab_" gives
            // "Ab ".
            if (c == '_') {
                if (!nextUpper) {
                    sb.append(' ');
                    nextUpper = true;
                }
            } else {
                // Only the first character after the start or an underscore is uppercased, so
                // letters after digits keep their case.
                if (nextUpper) {
                    c = Character.toUpperCase(c);
                }
                sb.append(c);
                nextUpper = false;
            }
        }
        // Returns the builder itself, not a String copy.
        return sb;
    }

    /**
     * With a null handler the callbacks are posted on the main thread. This WallpaperManager
     * method exists only from API 27.
     */
    public static void addColorsListener(WallpaperManager manager, WallpaperManager.OnColorsChangedListener listener) {
        manager.addOnColorsChangedListener(listener, null);
    }

}

/*
 * Keeps the home screen's measured size, its system insets and its dp-based toolbar sizes, and
 * tells registered listeners when any stored value changes. setHeight, setWidth and applyInsets
 * store a value only when it differs and then call changed. changed reposts one shared runnable on
 * the main looper. The listeners then read the new values through the getters.
 */
package dralalio.launcher.util;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout metrics of the home screen: the list height and width, the system window insets and the
 * toolbar size. Listeners hear of changes once the current main-thread work is done (so never in
 * the middle of a layout pass, and several changes at once are told once). Main thread only.
 */
public class HeightUtil {
    public interface HeightListener {
        void onHeightChanged(HeightUtil heightUtil);
    }

    /** Pixels per dp of the display. */
    public static final float scale = Resources.getSystem().getDisplayMetrics().density;

    private static final int TOOLBAR_HEIGHT_DP = 56;
    private static final int TOOLBAR_PADDING_DP = 8;

    private final List<HeightListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance is needed, so removeCallbacks in changed can find an earlier
     * post of it and drop it.
     */
    private final Runnable notifyListeners = this::notifyListeners;
    private int height;
    private int width;
    private int topInset;
    private int bottomInset;
    /**
     * Rounded to whole pixels; e.g. at a density of 2.75, 56 dp gives 154 px and 8 dp gives 22 px.
     */
    private final int toolbarHeight = Math.round(TOOLBAR_HEIGHT_DP * scale);
    private final int toolbarPadding = Math.round(TOOLBAR_PADDING_DP * scale);

    /**
     * Adds a listener once; a listener already added is not added again. With immediately, it
     * hears the current metrics at once.
     */
    public void registerListener(HeightListener listener, boolean immediately) {
        // Membership uses equals. A listener registered with immediately true is called even when
        // it was already in the list.
        if (!listeners.contains(listener)) listeners.add(listener);
        if (immediately) listener.onHeightChanged(this);
    }

    public void removeListener(HeightListener listener) {
        listeners.remove(listener);
    }

    private void changed() {
        // Drops a post that is still pending first. So setHeight followed by setWidth in the same
        // turn gives each listener one callback, not two.
        handler.removeCallbacks(notifyListeners);
        handler.post(notifyListeners);
    }

    private void notifyListeners() {
        // A copy, so a listener may remove itself while being told.
        for (HeightListener listener : new ArrayList<>(listeners)) {
            listener.onHeightChanged(this);
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        // The fields start at 0, so setting 0 on a new instance notifies nobody.
        if (this.height == height) return;
        this.height = height;
        changed();
    }

    public void setWidth(int width) {
        if (this.width == width) return;
        this.width = width;
        changed();
    }

    public int getTopInset() {
        return topInset;
    }

    public int getBottomInset() {
        return bottomInset;
    }

    public int getToolbarHeight() {
        return toolbarHeight;
    }

    public int getToolbarPadding() {
        return toolbarPadding;
    }

    /**
     * Records the top and bottom system window insets. Returns whether either changed.
     */
    @SuppressWarnings("deprecation")
    public boolean applyInsets(WindowInsets insets) {
        int top = insets.getSystemWindowInsetTop();
        int bottom = insets.getSystemWindowInsetBottom();
        // Unchanged insets return false and post no notification.
        if (top == topInset && bottom == bottomInset) return false;
        topInset = top;
        bottomInset = bottom;
        changed();
        return true;
    }
}

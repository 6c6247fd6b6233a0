/*
 * Subclasses supply getLayoutFlags. updateSystemUi merges them with the fixed flags, adds full
 * screen when the preference and a valid entitlement both allow it, and sets the result on the
 * decor view. initScrim is a separate helper for a view behind the status bar.
 */
package dralalio.launcher.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import dralalio.launcher.core.LauncherApplication;
import dralalio.launcher.core.MainViewModel;
import dralalio.launcher.util.KotlinUtil;

/**
 * An activity drawn behind the system bars. Subclasses give their own layout flags.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** System UI layout flags this activity adds to the stable full-screen layout. */
    public abstract int getLayoutFlags();

    /**
     * Lays the window out behind the system bars with the subclass's flags. The status bar is
     * hidden when HIDE_STATUS_BAR is on and the entitlements are valid (a paid feature). Light
     * bars give dark system icons.
     */
    @SuppressWarnings("deprecation")
    public void updateSystemUi(boolean lightBars) {
        MainViewModel mainViewModel = LauncherApplication.getMainViewModel(this);
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content draw under the status bar while the
        // insets stay the same whether it is shown or not.
        int flags = getLayoutFlags()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (mainViewModel.prefs.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false)
                && mainViewModel.purchaseModel.getEntitlements().isValid()) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        // This replaces the whole visibility value, so flags set on the decor view earlier and not
        // in this set are cleared.
        getWindow().getDecorView().setSystemUiVisibility(flags);
        KotlinUtil.INSTANCE.setLightStatusBar(lightBars, this);
    }

    /**
     * Gives the scrim behind the status bar a shade that fades out downwards, so the status bar
     * icons stay readable on a light wallpaper.
     */
    public void initScrim(View scrim) {
        // A vertical gradient from the given colour at the top to fully transparent at the bottom.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x66000000, Color.TRANSPARENT}));
    }
}

/*
 * Registered as the FAB's visibility listener, it swaps the icon in onHidden, once the FAB is
 * hidden, so the icon never changes while it is visible.
 */
package dralalio.launcher.ui;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dralalio.launcher.util.DrawableInfo;
import unnamed.ResourceState;

/**
 * Swaps the FAB icon: once the FAB is hidden, it takes the icon the resource state asks for now
 * and shows again. With no icon by then it stays hidden.
 */
class FabIconListener extends FloatingActionButton.OnVisibilityChangedListener {
    private final HomeActivity activity;
    private final ResourceState resourceState;

    FabIconListener(HomeActivity activity, ResourceState resourceState) {
        this.activity = activity;
        this.resourceState = resourceState;
    }

    @Override
    public void onHidden(FloatingActionButton fab) {
        if (activity.destroyed) return;
        // The value is read at hide time, so an icon posted during the hide animation is the one
        // shown.
        DrawableInfo icon = resourceState.fabIcon().getValue();
        if (icon != null) {
            fab.setImageDrawable(icon.getDrawable());
            fab.show();
        }
    }
}

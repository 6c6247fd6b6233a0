/*
 * Resolves a drawable resource through AppCompatResources, which can also inflate vector drawables
 * on older platforms, and never returns null.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;

/**
 * Loads drawables, vector drawables included, through AppCompat.
 */
public class DrawableResolver {
    public static Drawable getDrawable(Context context, @DrawableRes int res) {
        Drawable drawable = AppCompatResources.getDrawable(context, res);
        // A missing drawable throws with the resource id in the message, rather than returning
        // null.
        if (drawable == null) throw new IllegalArgumentException("No drawable for " + res);
        return drawable;
    }
}

/*
 * Starts activities from any kind of context and finds the activity behind a context. activityOf
 * follows baseContext through nested ContextWrappers, tail-recursively, until it reaches an
 * activity or a context that wraps nothing.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle

object ActivityStarter {
    /**
     * Starts the intent with the transition options. A context that is not an activity needs
     * FLAG_ACTIVITY_NEW_TASK, which is added then. ActivityNotFoundException and
     * SecurityException reach the caller.
     */
    fun startActivity(context: Context, intent: Intent, options: Bundle?) {
        // The flag is added to the caller's own Intent object, so it stays set if that intent is
        // reused.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent, options)
    }

    /** The activity the context belongs to, or null when it belongs to none. */
    tailrec fun activityOf(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> activityOf(context.baseContext)
        else -> null
    }
}

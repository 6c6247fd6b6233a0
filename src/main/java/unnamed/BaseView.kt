package unnamed

import android.content.Context
import android.view.View

/** The base of the app's own views. */
open class BaseView(context: Context) : View(context)

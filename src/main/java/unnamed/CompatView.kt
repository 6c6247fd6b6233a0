/*
 * Plain BaseView subclass, marked for API level 24 through TargetApi.
 */
package unnamed

import android.annotation.TargetApi
import android.content.Context

@TargetApi(24)
open class CompatView(context: Context) : BaseView(context)

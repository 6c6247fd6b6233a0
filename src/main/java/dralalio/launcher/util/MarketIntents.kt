package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object MarketIntents {
    /** A view intent for the store listing of [packageName]. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getMarketIntent(context: Context, packageName: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
}

/*
 * Maps the extra to a pair of title and URL string resources, sets the title, and loads the URL
 * into a WebView that is created in code and used as the whole content view.
 */
package dralalio.launcher.ui

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.R

/**
 * Shows one of the launcher's web pages, chosen by the extra
 * "dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE": 1 privacy policy, 2 terms of service, 3 FAQ,
 * 4 tips, 5 licences. An unknown type closes the activity.
 */
class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as 0, which maps to null and closes the activity.
        val page = when (intent.getIntExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", 0)) {
            1 -> R.string.terms_privacy_policy to R.string.settings_web_privacy_policy_url
            2 -> R.string.terms_terms_of_service to R.string.settings_web_terms_url
            3 -> R.string.settings_web_faq_title to R.string.settings_web_faq_url
            4 -> R.string.pref_tips to R.string.settings_web_tips_url
            5 -> R.string.pref_licenses to R.string.settings_web_licenses_url
            else -> null
        }
        if (page == null) {
            finish()
            return
        }
        setTitle(page.first)
        webView = WebView(this)
        setContentView(webView)
        // The URL comes from a string resource, so it can vary with the device's resource
        // configuration.
        webView.loadUrl(getString(page.second))
    }

    /**
     * webView stays unset when onCreate returned early, hence the isInitialized check.
     */
    override fun onBackPressed() {
        // Links followed inside the page are stepped back through before the activity closes.
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}

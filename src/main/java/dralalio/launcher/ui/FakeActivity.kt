/*
 * Closes itself as soon as it is created, right after the base onCreate, so it never shows any
 * content.
 */
package dralalio.launcher.ui

import android.app.Activity
import android.os.Bundle

/**
 * A second HOME activity, declared disabled. KotlinUtil.openHomeSettings enables it for a moment so
 * that the system shows its home chooser; if it is ever started, it just closes.
 */
class FakeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}

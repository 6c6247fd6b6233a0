/*
 * Captures a view into a bitmap and writes it as a PNG, all started from the constructor. Drawing
 * happens on the calling thread. The file write runs on KotlinUtil.ioScope inside a coroutine
 * launched on the view model. The outcome is reported with a toast or an error message.
 */
package dralalio.launcher.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.view.ViewGroup
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.CrashReporter

/**
 * Takes a picture of the home view at once and stores it as a PNG in the app's pictures folder;
 * a toast then says where. A view that is not laid out yet gives no picture.
 */
class ScreenshotTask(mainViewModel: MainViewModel, activity: Activity, view: ViewGroup) {
    init {
        // createBitmap rejects a zero width or height, so such a view is skipped without any
        // message.
        if (view.width > 0 && view.height > 0) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Falls back to internal files when external storage is unavailable. The millisecond
            // timestamp keeps file names apart.
            val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir
            val file = File(dir, "screenshot_${System.currentTimeMillis()}.png")
            val context = mainViewModel.context
            mainViewModel.launch {
                val saved = withContext(KotlinUtil.ioScope) {
                    try {
                        dir.mkdirs()
                        // compress returns whether the PNG was written, so that boolean is the
                        // result unless an IOException turns it into false.
                        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    } catch (e: IOException) {
                        CrashReporter.log(e)
                        false
                    }
                }
                // Recycled only after the background write is finished with it, whether or not
                // saving succeeded.
                bitmap.recycle()
                if (saved) {
                    Toast.makeText(context, context.getString(R.string.homeview_screenshot_saved, file.path),
                            Toast.LENGTH_SHORT).show()
                } else {
                    CrashReporter.showError(context)
                }
            }
        }
    }
}

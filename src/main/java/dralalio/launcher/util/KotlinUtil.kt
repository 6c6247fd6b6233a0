/*
 * Collects launcher helpers in one singleton: device detection, opening the home chooser or home
 * settings, restarting the app, rebinding the notification listener, rendering widget previews,
 * sending pending intents, tinting views and retrying billing calls. Most functions hold no state
 * and work on a Context, Activity or View passed in by the caller. Many catch their own exceptions
 * and pass them to CrashReporter, either to report them or to show a fallback to the user.
 * openHomeSettings picks its path through isEmui, which reads a system property by reflection, and
 * falls back to switchToHome. renderWidgetPreview sizes the applied RemoteViews with getWidgetSize
 * before drawing them into a bitmap.
 */
package dralalio.launcher.util

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Looper
import android.os.Parcelable
import android.os.TransactionTooLargeException
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.RemoteViews

import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.savesystem.EntityException
import dralalio.launcher.ui.FakeActivity
import dralalio.launcher.ui.HomeActivity

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay

import unnamed.CrashReporter
import unnamed.HandlerHolder
import unnamed.PackageVersionHelper
import unnamed.PrefsHolder
import unnamed.ServiceLocator
import unnamed.ViewTintHelper

object KotlinUtil {

  /**
   * Lazy values made here are not synchronized, so each should only be read from one thread.
   */
  fun <T> lazyNone(initializer: () -> T): Lazy<T> =
    lazy(LazyThreadSafetyMode.NONE, initializer)

  val rateLimiter = HandlerHolder()

  /**
   * Coroutines on this dispatcher run on the AsyncTask thread pool executor.
   */
  val ioScope: CoroutineDispatcher = AsyncTask.THREAD_POOL_EXECUTOR.asCoroutineDispatcher()

  /** Motion for views coming in: they arrive fast and settle slowly. */
  fun enterInterpolator(): Interpolator = LinearOutSlowInInterpolator()

  /** Motion for views going out: they start slowly and leave fast. */
  fun exitInterpolator(): Interpolator = FastOutLinearInInterpolator()

  /**
   * Returns "" when the property is unset or empty, and null only when the reflective lookup
   * itself throws.
   */
  private fun getSystemProperty(key: String): String? {
    return try {
      val property = Class.forName("android.os.SystemProperties")
        .getDeclaredMethod("get", String::class.java)
        .invoke(null, key) as String?
      if (property.isNullOrEmpty()) "" else property
    } catch (e: Exception) {
      CrashReporter.report(e)
      null
    }
  }

  fun isEmui(): Boolean {
    if (!isHuawei()) return false
    // On a Huawei device an empty property means not EMUI, but a failed lookup (null) counts as
    // EMUI.
    return getSystemProperty("ro.build.version.emui")?.isNotEmpty() ?: true
  }

  private fun isHuawei(): Boolean = Build.MANUFACTURER.contains("huawei", ignoreCase = true)

  // Briefly enabling a second home activity makes the system show its home chooser.
  private fun switchToHome(context: Context) {
    try {
      val pm = context.packageManager
      val fakeHome = ComponentName(context, FakeActivity::class.java)
      pm.setComponentEnabledSetting(
          fakeHome, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
      val intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
      // The fake home component is put back to its default state right after the home intent
      // starts, so it is only enabled while the chooser is being requested.
      pm.setComponentEnabledSetting(
          fakeHome, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
    } catch (e: ActivityNotFoundException) {
      // A missing handler only shows the fallback, while other errors are also reported.
      CrashReporter.showFallback(context)
    } catch (e: Exception) {
      CrashReporter.showFallback(context)
      CrashReporter.report(e)
    }
  }

  @JvmStatic
  fun openHomeSettings(mainViewModel: MainViewModel) {
    mainViewModel.run {
      when {
        // Only EMUI devices try the system home settings screen first, and switchToHome runs if
        // that launch throws; every other device goes straight to switchToHome.
        isEmui() -> try {
          context.startActivity(
            Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          )
        } catch (e: Exception) {
          CrashReporter.report(e)
          switchToHome(context)
        }
        else -> switchToHome(context)
      }
    }
  }

  /**
   * Only the exception's cause is checked, so a TransactionTooLargeException thrown directly is
   * not matched.
   */
  fun isTransactionError(e: Exception): Boolean =
    e.cause is TransactionTooLargeException || e.cause is DeadObjectException

  fun restartApp(context: Context) {
    val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
    if (manager != null) {
      // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code before
      // this one is created.
      val pi = PendingIntent.getActivity(
        context,
        15476,
        Intent(context, HomeActivity::class.java),
        PendingIntent.FLAG_CANCEL_CURRENT
      )
      // The alarm launches HomeActivity about 100 ms after the process is killed by System.exit on
      // the next line, so the order of these two calls matters.
      manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100L, pi)
      System.exit(0)
    } else CrashReporter.showFallback(context)
  }

  fun rebindNotificationListener(context: Context) {
    try {
      val pm = context.packageManager
      val nlComponent = NotificationListener.componentName(context)
      // Disabling and then re-enabling the listener component makes the system drop it and bind it
      // again; on Nougat and later requestRebind also asks for a rebind directly.
      pm.setComponentEnabledSetting(
          nlComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
      pm.setComponentEnabledSetting(
          nlComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
      if (LauncherUtils.isNougatOrLater) NotificationListenerService.requestRebind(nlComponent)
    } catch (e: Exception) {
      CrashReporter.report(e)
    }
  }

  @SuppressLint("PrivateApi", "WrongConstant")
  fun expandStatusBar(context: Context) {
    try {
      // Uses a hidden StatusBarManager method by reflection, and any failure is only printed,
      // never reported.
      Class.forName("android.app.StatusBarManager")
        .getMethod("expandNotificationsPanel")
        .invoke(context.getSystemService("statusbar"))
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Yields null when the extra is missing or is not a PinItemRequest.
   */
  fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? =
    intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST) as? LauncherApps.PinItemRequest

  fun checkMainThread() {
    // The main-thread check is enforced only while LauncherApplication.checkEnabled() is true; a
    // failing check throws IllegalStateException.
    check(!LauncherApplication.checkEnabled() || isOnLooper(Looper.getMainLooper()))
  }

  private fun isOnLooper(looper: Looper): Boolean = Looper.myLooper() == looper

  /**
   * The view's background must be a GradientDrawable, otherwise the cast throws
   * ClassCastException.
   */
  fun setStroke(view: View, width: Int, color: Int) =
    (view.background as GradientDrawable).setStroke(width, color)

  @JvmStatic
  fun applyTint(color: Int, view: View) =
    ViewTintHelper.setTint(view, ColorStateList.valueOf(color))

  @JvmStatic
  fun tintView(color: Int, view: View) {
    // Lollipop MR1 and later use a background tint list; older versions multiply a color filter
    // onto the background drawable.
    if (LauncherUtils.isLollipopMr1OrLater) view.backgroundTintList =
        ColorStateList.valueOf(color) else
      view.background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
  }

  fun createViewIntent(url: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

  fun getWidgetSize(providerInfo: AppWidgetProviderInfo): Point {
    val scale = HeightUtil.scale
    // Each dimension is truncated toward zero after scaling; for example minWidth 110 with scale
    // 2.5 gives a width of 275.
    return Point((providerInfo.minWidth * scale).toInt(), (scale * providerInfo.minHeight).toInt())
  }

  fun renderWidgetPreview(
    activity: Activity,
    views: RemoteViews,
    providerInfo: AppWidgetProviderInfo,
    maxWidth: Int
  ): Bitmap? {
    val widgetSize = getWidgetSize(providerInfo)
    val maxWidgetWidth = widgetSize.x
    val maxWidgetHeight = widgetSize.y

    val viewToBitmap: View
    val bitmapWidth: Int
    val bitmapHeight: Int
    val scale: Float
    try {
      // The views are measured at exactly the widget's scaled minimum size and then laid out at
      // that size. If applying or measuring them throws, no preview is made and null is returned.
      viewToBitmap = views.apply(activity, FrameLayout(activity)).also {
        it.measure(
          View.MeasureSpec.makeMeasureSpec(maxWidgetWidth, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(maxWidgetHeight, View.MeasureSpec.EXACTLY)
        )
        bitmapWidth = it.measuredWidth
        bitmapHeight = it.measuredHeight
        it.layout(0, 0, bitmapWidth, bitmapHeight)
      }
    } catch (e: Exception) {
      return null
    }

    // The preview is scaled down only when maxWidth is positive and smaller than the measured
    // width. For example, width 400 with maxWidth 200 gives a scale of 0.5, while width 150 with
    // maxWidth 200 keeps a scale of 1.
    if (1 > maxWidth || bitmapWidth - 1 < maxWidth) {
      scale = 1f
    } else {
      scale = maxWidth.toFloat() / bitmapWidth
    }

    val scaledWidth: Int
    val scaledHeight: Int

    if (scale != 1f) {
      scaledWidth = maxWidth
      // Height keeps the aspect ratio; with scale 0.5 a height of 300 becomes 150.
      scaledHeight = (bitmapHeight * scale).toInt()
    } else {
      scaledWidth = bitmapWidth
      scaledHeight = bitmapHeight
    }

    val bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.scale(scale, scale)
    viewToBitmap.draw(canvas)
    // Detaches the canvas from the bitmap once drawing is done.
    canvas.setBitmap(null)
    return bitmap
  }

  fun getPreviewViews(request: LauncherApps.PinItemRequest): RemoteViews? =
    (request.extras?.get(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW) as? RemoteViews)

  fun setLightStatusBar(set: Boolean, activity: Activity) {
    activity.window.decorView.let {
      // Only the light status bar bit changes here, and every other visibility flag is kept.
      val flags = if (set) {
        it.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
      } else {
        it.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
      }
      it.systemUiVisibility = if (LauncherUtils.isOreoOrLater) {
        // On Oreo and later the light navigation bar flag follows the same value as the status bar
        // flag.
        if (set) flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        else flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
      } else flags
    }
  }

  fun isPackageInstalled(context: Context, packageName: String): Boolean =
    context.packageManager
      .getInstalledApplications(0)
      .firstOrNull { it.packageName == packageName } != null

  /**
   * The default options are built from the context at each call that omits them.
   */
  fun sendMail(
    context: Context,
    mailIntent: Intent?,
    options: Bundle? = LauncherUtils.makeSlideUpOptions(context)
  ) {
    // A null intent shows the fallback instead of opening a chooser.
    if (null == mailIntent) {
      CrashReporter.showFallback(context)
    } else try {
      val chooserIntent = Intent.createChooser(mailIntent, context.getString(R.string.mail_chooser_title))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
      context.startActivity(chooserIntent, options)
    } catch (e: ActivityNotFoundException) {
      CrashReporter.showFallback(context)
    }
  }

  @JvmStatic
  fun getVersionCode(packageManager: PackageManager, packageName: String): Long = try {
    PackageVersionHelper.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
  } catch (e: PackageManager.NameNotFoundException) {
    // A package that is not installed reports version code 0.
    0L
  }

  fun Long.checkSerial(): Long {
    // -1 marks an invalid serial and throws EntityException; any other value is returned as it is.
    if (this == -1L)
      throw EntityException("serial number invalid")
    return this
  }

  val prefsHolder = PrefsHolder()
  val serviceLocator = ServiceLocator()

  /** Maps a negative value to -(value + 1), which never overflows; other values stay as they are. */
  @JvmStatic
  fun toNonNegative(value: Int): Int {
    // For example -1 becomes 0, -5 becomes 4, and Int.MIN_VALUE becomes Int.MAX_VALUE.
    var num = value
    if (num < 0) {
      num++
      num = -num
    }
    return num
  }

  /**
   * Runs [block] up to [maxRetries] times, waiting with a doubling delay (capped at [maxDelay])
   * after each attempt that fails with [BRException]. Stops after the first attempt that succeeds.
   */
  suspend fun <T> retryBillingOperation(
    maxRetries: Int =
      Int.MAX_VALUE,
    initialDelay: Long = 100,
    maxDelay: Long = 16000,
    block: suspend (Int) -> T
  ) {
    var currentDelay = initialDelay
    // With the defaults the waits are 100, 200, 400 and so on, up to 16000 ms. Exceptions other
    // than BRException leave the function at once.
    repeat(maxRetries - 1) { attempt ->
      try {
        block(attempt)
        return
      } catch (e: BRException) {
      }
      delay(currentDelay)
      currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(maxDelay)
    }
    try {
      // The last attempt gets index maxRetries - 1, and a BRException from it is swallowed, so the
      // caller cannot tell whether any attempt succeeded. When maxRetries is 1 or less, only this
      // attempt runs.
      block(maxRetries - 1)
    } catch (e: BRException) {
    }
  }

  fun sendPendingIntent(context: Context, i: PendingIntent?, intent: Intent?, view: View?): Boolean {
    i ?: return false
    // Marshmallow and later send the fill-in intent together with transition options from the
    // view; older versions call send() with no arguments, which ignores intent and view.
    return if (LauncherUtils.isMarshmallowOrLater) try {
      i.send(context, 0, intent, null, null, null,
          LauncherUtils.makeViewTransitionOptions(view))
      true
    } catch (e: PendingIntent.CanceledException) {
      false
    } else try {
      i.send()
      true
    } catch (e: PendingIntent.CanceledException) {
      false
    }
  }

  fun sendIntentWithResult(
    context: Context,
    view: View?,
    sender: PendingIntent?,
    intent: Intent? = null
  ): Boolean = sender?.let {
    try {
      when {
        LauncherUtils.isMarshmallowOrLater ->
          it.send(
            context, 0, intent, null, null, null,
            LauncherUtils.makeViewTransitionOptions(view)
          )
        else -> it.send()
      }
      true
    } catch (e: PendingIntent.CanceledException) {
      false
    }
  } == true

  fun createRevealAnimator(view: View, x: Int, y: Int): Animator {
    // dx and dy are offsets from the far edges, so the four hypot values are the distances from
    // (x, y) to each corner. For a 100x50 view and point (20, 10) they are about 22.4, 80.6, 44.7
    // and 89.4, so the radius is 89.4.
    val dx = (x - view.width).toDouble()
    val dy = (y - view.height).toDouble()
    val ox = x.toDouble()
    val oy = y.toDouble()
    val target = arrayOf(
        Math.hypot(ox, oy),
        Math.hypot(dx, oy),
        Math.hypot(ox, dy),
        Math.hypot(dx, dy)
    )
      .maxOrNull()!!
      .toFloat()

    return ViewAnimationUtils.createCircularReveal(view, x, y, 0f, target)
  }
}

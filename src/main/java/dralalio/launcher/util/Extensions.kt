/*
 * Top-level extension helpers with no shared state, each usable on its own. The few that build on
 * one another are these: verify reads deviceId, BRException's message comes from toReadableString,
 * and isScriptArabic and isScriptCyrillic go through scriptOf, which fills in the likely script
 * when a locale has none.
 */
package dralalio.launcher.util

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.icu.util.ULocale
import android.os.LocaleList
import android.os.StrictMode
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import com.android.billingclient.api.BillingResult
import com.auth0.android.jwt.JWT
import java.util.Locale
import unnamed.CrashReporter
import unnamed.Log
import unnamed.PurchaseVerifier

/**
 * widgetFeatures and this flag exist only from Pie, so older devices always report false.
 */
inline val AppWidgetProviderInfo.isHiddenFromPicker
    get() = LauncherUtils.isPieOrLater && (widgetFeatures and AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER) ==
            AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER

/**
 * Only the language code is compared, so "ko" and "ko-KR" both match.
 */
inline val Locale.isLanguageKorean
    get() = "ko" == language

/**
 * Script codes here are ISO 15924 four-letter codes.
 */
val Locale.isScriptArabic
    get() = scriptOf == "Arab"

val Locale.isScriptCyrillic
    get() = scriptOf == "Cyrl"

/**
 * NEW_TASK with CLEAR_TASK discards any existing task of the target before starting. TASK_ON_HOME
 * makes back from that task return to the home screen.
 */
fun Intent.applyDefaultFlags(taskOnHome: Boolean = true) {
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    // taskOnHome defaults to true, so callers opt out rather than in.
    if (taskOnHome) addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME)
}

/**
 * Resources.getDimension gives the size in pixels as a float, already scaled for the display.
 */
inline fun Context.getDimension(@DimenRes id: Int) = resources.getDimension(id)

/**
 * A caller resolving many attributes can pass one TypedValue to avoid a new object per call;
 * resolveRefs follows references to the final value.
 */
inline fun Context.getColorFromAttr(
    @AttrRes attrColor: Int,
    typedValue: TypedValue = TypedValue(),
    resolveRefs: Boolean = true
): Int {
    // The found/not-found result is ignored. An unknown attribute returns whatever typedValue
    // already held, which is 0 for a fresh instance.
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    // data holds the resolved colour when the attribute is a plain colour value.
    return typedValue.data
}

/**
 * Extension method that adds or removes children so that this ViewGroup
 * has exactly [numberOfChildren] children.
 */
fun ViewGroup.addChildrenToGroupIfNotPresent(numberOfChildren: Int, childInitializer: () -> View) {
    // With 5 wanted and 3 present, 2 are added. With 2 wanted and 5 present, the 3 views from
    // index 2 onward are removed.
    val inflateCount = numberOfChildren - childCount
    // A count already equal to numberOfChildren leaves the group untouched, and childInitializer
    // is called once per added view.
    if (inflateCount != 0) {
        if (inflateCount > 0) {
            (0 until inflateCount).forEach { _ -> addView(childInitializer()) }
        } else {
            // Removal is from the end, so the first numberOfChildren views keep their positions.
            removeViews(numberOfChildren, -inflateCount)
        }
    }
}

/**
 * Extension property which gets the device ID from a JWT.
 */
val JWT.deviceId: String?
    get() = getClaim("did").asString()

/**
 * Extension method which verifies the purchase token's device ID, issuer and signature.
 * @param purchaseKeys used to verify the purchase token's signature
 * @throws DeviceIdException
 * @throws SignatureInvalidException
 */
@Throws(DeviceIdException::class, SignatureInvalidException::class)
fun JWT.verify(purchaseKeys: PurchaseVerifier.PurchaseKeys): JWT {
    // Verify the claims
    if (deviceId != purchaseKeys.deviceId) {
        // Claims are checked before any decoding, so a token for another device fails without
        // signature work.
        throw DeviceIdException()
    } else if (issuer != "launcher-backend") {
        // The device check runs first, so a token wrong in both ways reports the device mismatch.
        throw SignatureInvalidException("issuer invalid.")
    }

    // Split the token into (sequence and) signature parts
    val indexOfDot = toString().lastIndexOf('.')
    // The signed text is everything before the last dot: for "aaa.bbb.ccc" it is "aaa.bbb", the
    // header and payload.
    if (indexOfDot == -1) {
        // A token with no dot at all cannot be split into signed text and signature.
        throw SignatureInvalidException("JWT invalid.")
    }

    // Decode the signature
    val signature = try {
        // JWT segments are unpadded base64url, hence URL_SAFE and NO_PADDING.
        Base64.decode(this.signature, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    } catch (e: IllegalArgumentException) {
        // The decoding error is kept as the cause.
        throw SignatureInvalidException(
            "Received bytes didn't correspond to a valid Base64 encoded string.",
            e
        )
    }

    // Verify the signature
    PurchaseVerifier.verify(
        purchaseKeys.getKey(),
        toString().substring(0, indexOfDot).toByteArray(),
        signature
    ).let { if (!it) throw SignatureInvalidException("Signature verification failed.") }

    // The same token is returned so verification can be chained.
    return this
}

/**
 * Writes [message] to the app's debug log.
 */
fun log(message: String) = Log.debug(message)

/**
 * Extension method to log a [Throwable].
 */
fun Throwable.log(message: String? = null) = CrashReporter.log(this, message)

/**
 * Extension method to log a [Throwable] and show it to the user.
 */
fun Throwable.showAndLog(context: Context, message: String? = null) =
    CrashReporter.showAndLog(context, this, message)

/**
 * Extension method to detect almost all possible policy violations.
 * This includes leaked SQLite objects, leaked activities, leaked closable objects,
 * leaked registration objects, file URI exposures, cleartext network use, content URIs
 * without permission & credential protected storage accessed while locked.
 */
fun StrictMode.VmPolicy.Builder.detectAlmostAll(): StrictMode.VmPolicy.Builder {
    // Each detector only records the violation; what happens then depends on the penalties the
    // caller adds to the builder.
    detectLeakedSqlLiteObjects()
    detectActivityLeaks()
    detectLeakedClosableObjects()
    detectLeakedRegistrationObjects()
    detectFileUriExposure()
    // Each of these detectors exists only from the API level checked, so older devices skip them.
    if (LauncherUtils.isMarshmallowOrLater) { detectCleartextNetwork() }
    if (LauncherUtils.isOreoOrLater) { detectContentUriWithoutPermission() }
    if (LauncherUtils.isQOrLater) { detectCredentialProtectedWhileLocked() }
    // Returns the same builder so the call chains, as in detectAlmostAll().penaltyLog().build().
    return this
}

/**
 * Extension method to get the [String] representation of a [BillingResult].
 */
fun BillingResult.toReadableString() =
    "Billing code $responseCode: ${debugMessage ?: "no message provided"}"

/**
 * Clears any tint list before tinting this Drawable.
 * @param colorInt The [ColorInt] to tint the Drawable.
 */
fun Drawable.tintCompat(@ColorInt colorInt: Int) {
    // The given colour then applies in every state of the drawable.
    setTintList(null)
    setTint(colorInt)
}

/**
 * The script of this locale, falling back to the likely script when none is set.
 */
private val Locale.scriptOf: String
    get() = if (script.isEmpty()) {
        // A locale like "ru" or "ar" has no explicit script. Likely subtags supply "Cyrl" or
        // "Arab" respectively.
        ULocale.addLikelySubtags(ULocale.forLocale(this)).script
    } else {
        // An explicit script wins: "sr-Latn" gives "Latn", so isScriptCyrillic is false although
        // plain "sr" would give "Cyrl".
        script
    }

/**
 * Transforms a [LocaleList] into a [List] of [Locale].
 */
fun LocaleList.asList() = (0 until size()).map { get(it) }

/**
 * Returns the code point at [index] of this [CharSequence] as a new [String].
 * If fewer than two chars remain from [index], returns the [Char.toString] of [index].
 */
fun CharSequence.codePointAsString(index: Int) = if (index + 2 <= length) {
    // With "a😀" and index 1, 1 + 2 ≤ 3 holds, and the emoji's code point is rebuilt as its
    // two-char pair. A lone low surrogate at index reads as a BMP value and comes back as that one
    // char.
    Character.codePointAt(this, index).let {
        if (Character.isBmpCodePoint(it)) {
            // A BMP code point occupies a single char.
            this[index].toString()
        } else {
            // Rebuilds the two-char surrogate pair for a supplementary code point such as an
            // emoji.
            StringBuilder(2).append(Character.highSurrogate(it)).append(Character.lowSurrogate(it)).toString()
        }
    }
} else {
    // This branch runs when index is the last char and returns it alone, even if it is a high
    // surrogate; an index past the end throws from the char lookup.
    this[index].toString()
}

/**
 * Used to determine if this is an A-Z uppercase character.
 */
inline val Char.isAsciiUpperCase
    get() = this in 'A'..'Z'

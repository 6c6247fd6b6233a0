/*
 * Serves as the launcher's single object graph: every model, manager and helper is a property
 * here, built with a reference back to this object. It is also the main-thread coroutine scope
 * those parts launch work in, backed by a SupervisorJob, so one failed child coroutine does not
 * cancel the others. Eager fields are built in declaration order while the constructor runs, so an
 * eager member's constructor can rely only on members declared above it or on lazy ones. Lazy
 * members are made on first read and then kept.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.backend.PurchaseBackend
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.savesystem.AppLoader
import dralalio.launcher.savesystem.ItemInfoManager
import dralalio.launcher.savesystem.RemoteConfigHelper
import dralalio.launcher.savesystem.sql.DataBase
import dralalio.launcher.scrollbar.ScrollManager
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.settings.ThemeManager
import dralalio.launcher.util.DeviceInfo
import dralalio.launcher.util.HeightUtil
import dralalio.launcher.weather.WeatherManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import unnamed.ClockHelper
import unnamed.CustomCategory
import unnamed.EventLogger
import unnamed.Favorites
import unnamed.FeedManager
import unnamed.IconBitmapFactory
import unnamed.IconPackManager
import unnamed.ItemChangeListener
import unnamed.ItemListeners
import unnamed.ItemLists
import unnamed.ItemOpener
import unnamed.LauncherAppsManager
import unnamed.LauncherPresenter
import unnamed.LauncherUsers
import unnamed.Navigator
import unnamed.PurchaseModel
import unnamed.ResourceState
import unnamed.ResumeEvent
import unnamed.ScreenListeners
import unnamed.ScreenManager
import unnamed.ScreenNavigator
import unnamed.SearchHistory
import unnamed.SearchState
import unnamed.SesameBridge
import unnamed.SesameHelper
import unnamed.StartupManager
import unnamed.WeatherModel
import unnamed.WidgetHost

/**
 * The one object graph of the launcher, made by LauncherApplication. Members that Java reads are
 * fields; the others are made on first use, so that no constructor depends on the order here.
 * Constructors of the members only keep the view model and read other members lazily.
 */
class MainViewModel(context: Context) : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main) {
    /**
     * Prefers the application context, which lives as long as the process; the passed context is
     * used only when applicationContext is null.
     */
    @JvmField val context: Context = context.applicationContext ?: context

    /**
     * The packageName plus "_preferences" name and MODE_PRIVATE are what the default shared
     * preferences use, so settings written through the defaults and through this field share one
     * file.
     */
    @JvmField val prefs: SharedPreferences =
            this.context.getSharedPreferences(this.context.packageName + "_preferences", Context.MODE_PRIVATE)

    // --- data: database, item store, usage ---
    /** Set by DatabaseMigrationTask once Room has opened (and migrated) the database. */
    @Volatile lateinit var database: DataBase
    val itemInfoManager by lazy { ItemInfoManager() }
    val itemLists by lazy { ItemLists(this) }
    val feedManager by lazy { FeedManager(this) }
    val startupManager by lazy { StartupManager(this) }
    val appLoader by lazy { AppLoader(this) }
    val userManager by lazy { LauncherUsers(this) }
    val launcherApps by lazy { LauncherAppsManager(this) }
    val itemOpener by lazy { ItemOpener(this) }
    val itemChangeListener by lazy { ItemChangeListener(this) }

    // --- home screen: activity, list, models ---
    @JvmField val heightUtil = HeightUtil()
    @JvmField val resourceState = ResourceState(this)
    /**
     * ScrollManager and HeightUtil take no view model, so their place in this order does not
     * matter.
     */
    val scrollManager = ScrollManager()
    /** Set while a long home task (such as applying an icon) runs; cleared when it is done. */
    val loading = AtomicBoolean(false)
    /**
     * The models from here to presenter are eager fields, built in this order during construction
     * and each given this object.
     */
    @JvmField val appsModel = AppsModel(this)
    @JvmField val homeModel = HomeModel(this)
    @JvmField val sessionModel = SessionModel(this)
    @JvmField val overlayModel = OverlayModel(this)
    @JvmField val colorsModel = ColorsModel(this)
    @JvmField val iconModel = IconModel()
    @JvmField val pinModel = PinModel(this)
    @JvmField val widgetsModel = WidgetsModel(this)
    @JvmField val demoModel = DemoModel(this)
    @JvmField val onboarding = Onboarding(this)
    @JvmField val presenter = LauncherPresenter(this)
    /** The event bus (postEvent / postEventWithPayload reach HomeActivity.handleAction) and the search state. */
    val searchState by lazy { SearchState() }

    // --- screens, items, search, clock ---
    /** The home screen's state (HomeActivity reads it as a field). */
    @JvmField val homeController = HomeController(this)
    /**
     * Lazy even though HomeController, built earlier, uses it: HomeController reads it through a
     * getter, so it is made on first use and not during construction.
     */
    val screenManager by lazy { ScreenManager(this) }
    val navigator by lazy { Navigator() }
    val screenNavigator by lazy { ScreenNavigator(this, ScreenNavigator.REFRESH_NONE) }
    val screenListeners by lazy { ScreenListeners(this) }
    val itemListeners by lazy { ItemListeners(this) }
    val searchHistory by lazy { SearchHistory(this) }
    val sesameBridge by lazy { SesameBridge(this) }
    val sesameHelper by lazy { SesameHelper(this) }
    /** The clock of the header: time, date, 12/24 hours and the clock kind. */
    val clockHelper by lazy { ClockHelper(this) }
    val favorites by lazy { Favorites(this) }
    val customCategory by lazy { CustomCategory(this) }
    val widgetHost by lazy { WidgetHost(this) }

    // --- settings, theme, icon size ---
    val settingsController by lazy { SettingsController(this) }
    /**
     * Lazy, so ColorsModel, built eagerly above, reaches it only when getThemeRes or textColor
     * runs.
     */
    val themeManager by lazy { ThemeManager(this) }

    // --- icon packs and icons ---
    val iconPackManager by lazy { IconPackManager(this) }
    /** The icon size (sizes, labels, pixels and scale) and the maker of icon bitmaps at that size. */
    val iconSizeManager by lazy { IconBitmapFactory(this) }

    // --- weather, notifications, hints, analytics, remote config ---
    @JvmField val analytics = EventLogger(this)
    val weatherManager by lazy { WeatherManager(this) }
    @JvmField val weatherModel = WeatherModel(this)
    @JvmField val notificationManager = NotificationManager(this)
    val deviceInfo by lazy { DeviceInfo(this) }
    val remoteConfig by lazy { RemoteConfigHelper.createRemoteConfig(this) }

    // --- purchases ---
    @JvmField val purchaseModel = PurchaseModel(this)
    /** The JSON format of the backend messages. */
    val json by lazy { Json { ignoreUnknownKeys = true } }
    /** The purchase backend, which signs purchases in (PurchaseVerifier). */
    val httpClient by lazy { PurchaseBackend() }
    /** The next time an activity of the app is resumed. */
    val resumeEvent by lazy { ResumeEvent(context) }
}

package dralalio.launcher.core

import android.content.Context
import dralalio.launcher.settings.SettingsController
import dralalio.launcher.settings.ThemeManager
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The one object graph of the launcher, made by LauncherApplication. Members that Java reads are
 * fields; the others are made on first use, so that no constructor depends on the order here.
 * Constructors of the members only keep the view model and read other members lazily.
 */
class MainViewModel(context: Context) : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main) {
    @JvmField val context: Context = context.applicationContext ?: context

    @JvmField val prefs: SharedPreferences =
            this.context.getSharedPreferences(this.context.packageName + "_preferences", Context.MODE_PRIVATE)

    // --- data: database, item store, usage ---
    /** Set by DatabaseMigrationTask once Room has opened (and migrated) the database. */
    @Volatile lateinit var database: dralalio.launcher.savesystem.sql.DataBase
    val itemInfoManager by lazy { dralalio.launcher.savesystem.ItemInfoManager() }
    val itemLists by lazy { unnamed.ItemLists(this) }
    val feedManager by lazy { unnamed.FeedManager(this) }
    val startupManager by lazy { unnamed.StartupManager(this) }
    val appLoader by lazy { dralalio.launcher.savesystem.AppLoader(this) }
    val userManager by lazy { unnamed.LauncherUsers(this) }
    val launcherApps by lazy { unnamed.LauncherAppsManager(this) }
    val itemOpener by lazy { unnamed.ItemOpener(this) }
    val itemChangeListener by lazy { unnamed.ItemChangeListener(this) }

    // --- home screen: activity, list, models ---
    @JvmField val heightUtil = dralalio.launcher.util.HeightUtil()
    @JvmField val resourceState = unnamed.ResourceState(this)
    val scrollManager = dralalio.launcher.scrollbar.ScrollManager()
    /** Set while a long home task (such as applying an icon) runs; cleared when it is done. */
    val loading = java.util.concurrent.atomic.AtomicBoolean(false)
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
    @JvmField val presenter = unnamed.LauncherPresenter(this)
    /** The event bus (postEvent / postEventWithPayload reach HomeActivity.handleAction) and the search state. */
    val searchState by lazy { unnamed.SearchState() }

    // --- screens, items, search, clock ---
    /** The home screen's state (HomeActivity reads it as a field). */
    @JvmField val homeController = HomeController(this)
    val screenManager by lazy { unnamed.ScreenManager(this) }
    val navigator by lazy { unnamed.Navigator() }
    val screenNavigator by lazy { unnamed.ScreenNavigator(this, unnamed.ScreenNavigator.REFRESH_NONE) }
    val screenListeners by lazy { unnamed.ScreenListeners(this) }
    val itemListeners by lazy { unnamed.ItemListeners(this) }
    val searchHistory by lazy { unnamed.SearchHistory(this) }
    val sesameBridge by lazy { unnamed.SesameBridge(this) }
    val sesameHelper by lazy { unnamed.SesameHelper(this) }
    /** The clock of the header: time, date, 12/24 hours and the clock kind. */
    val clockHelper by lazy { unnamed.ClockHelper(this) }
    val favorites by lazy { unnamed.Favorites(this) }
    val customCategory by lazy { unnamed.CustomCategory(this) }
    val widgetHost by lazy { unnamed.WidgetHost(this) }

    // --- settings, theme, icon size ---
    val settingsController by lazy { SettingsController(this) }
    val themeManager by lazy { ThemeManager(this) }

    // --- icon packs and icons ---
    val iconPackManager by lazy { unnamed.IconPackManager(this) }
    /** The icon size (sizes, labels, pixels and scale) and the maker of icon bitmaps at that size. */
    val iconSizeManager by lazy { unnamed.IconBitmapFactory(this) }

    // --- weather, notifications, hints, analytics, remote config ---
    @JvmField val analytics = unnamed.EventLogger(this)
    val weatherManager by lazy { dralalio.launcher.weather.WeatherManager(this) }
    @JvmField val weatherModel = unnamed.WeatherModel(this)
    @JvmField val notificationManager = dralalio.launcher.notification.NotificationManager(this)
    val deviceInfo by lazy { dralalio.launcher.util.DeviceInfo(this) }
    val remoteConfig by lazy { dralalio.launcher.savesystem.RemoteConfigHelper.createRemoteConfig(this) }

    // --- purchases ---
    @JvmField val purchaseModel = unnamed.PurchaseModel(this)
    /** The JSON format of the backend messages. */
    val json by lazy { kotlinx.serialization.json.Json { ignoreUnknownKeys = true } }
    /** The purchase backend, which signs purchases in (PurchaseVerifier). */
    val httpClient by lazy { dralalio.launcher.backend.PurchaseBackend() }
    /** The next time an activity of the app is resumed. */
    val resumeEvent by lazy { unnamed.ResumeEvent(context) }
}

/*
 * Builds a nested settings tree with the modern-preferences library, hands it to a
 * PreferencesAdapter, and reacts to row clicks, switch toggles and shared-preference writes.
 * Construction order matters: the lateinit row fields are assigned inside the apply blocks that
 * create their rows, updateAll then fills their summaries, and only after that does the controller
 * register for preference changes. Later writes to six watched keys re-run single summary
 * updaters. Some clicks are handled here by starting activities, opening links or refreshing parts
 * of mainViewModel; others are only posted as their key through changeTracker, for an observer of
 * getChangeTracker to act on. unregisterPrefListener undoes the registration made in init.
 */
package dralalio.launcher.settings

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.IntentUtils
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.LocationHelper
import dralalio.launcher.util.SingleLiveEvent
import dralalio.launcher.weather.PendingWeatherRequest
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import de.Maxr1998.modernpreferences.preferences.CategoryHeader
import de.Maxr1998.modernpreferences.preferences.CollapsePreference
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import unnamed.CrashReporter
import unnamed.Log
import unnamed.PermissionCompat
import unnamed.ScreenNavigator
import kotlinx.coroutines.launch

/**
 * Builds the whole settings tree once at construction and keeps the row summaries in sync with
 * shared preferences. Clicks are routed through onPreferenceClick and switch changes through
 * onCheckedChanged(...).
 */
class SettingsController(private val mainViewModel: MainViewModel) : Preference.OnClickListener, TwoStatePreference.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Context for every string lookup, link and activity start in this controller.
     */
    private val context = mainViewModel.context
    /**
     * This object is read during init for the legacy weather flag and the metric flag, and it is
     * also the one this controller listens to. unregisterPrefListener reaches the same object
     * through mainViewModel.prefs.
     */
    private val sharedPreferences = mainViewModel.prefs
    /**
     * Set only near the end of init, after the finished root screen has been given to the adapter.
     */
    private val preferencesAdapter: PreferencesAdapter
    /**
     * Receives the key of each click this class forwards instead of handling it, plus the
     * black-theme and Google-button events; read from outside through getChangeTracker.
     */
    private val changeTracker: SingleLiveEvent<String>
    /**
     * Opens pages by number for licenses, tips, policies and the location-permission prompt; what
     * each number maps to is decided inside LinkOpener.
     */
    private val linkOpener: LinkOpener
    // never assigned in this class, so its summary is only updated when set
    private var weatherLocationPref: Preference? = null
    /**
     * Kept so refreshWeatherSwitch can set the switch back to the state stored in weatherManager.
     */
    private lateinit var weatherEnabledSwitch: SwitchPreference
    /**
     * This field and the four below are assigned in the apply blocks that create their rows.
     * updateAll reads all of them, so it must run after the tree is built; any update method
     * called earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var temperatureUnitPref: Preference
    private lateinit var iconPackPref: Preference
    private lateinit var iconSizePref: Preference
    private lateinit var backgroundColorModePref: Preference
    private lateinit var textColorModePref: Preference

    /**
     * Screens are built bottom-up: each child Builder is created with its parent builder, filled
     * with rows, and then its build() result is added to that parent. The finished root is given
     * to the adapter last.
     */
    init {
        // The adapter is created first, but it is stored in the preferencesAdapter val only after
        // the root screen is set on it.
        val adapter = PreferencesAdapter()
        val root = PreferenceScreen.Builder(context)
        root.centerIcon = false

        val features = PreferenceScreen.Builder(root)
        features.titleRes = R.string.pref_category_features
        features.summaryRes = R.string.pref_category_features_summary
        features.iconRes = R.drawable.ic_round_star_border_24px
        features.centerIcon = false
        // In onClick this key is only forwarded through changeTracker.
        features.addPreferenceItem(Preference("key_widgets").apply {
            // The title is first chosen from whether the current widget can be replaced. The
            // preBindListener below repeats the same choice each time the row is bound.
            titleRes = if (mainViewModel.favorites.widgetInfo.isReplaceable) R.string.pref_favorites_widget_replace else R.string.pref_favorites_widget
            summaryRes = R.string.pref_favorites_widget_summary
            iconRes = R.drawable.ic_outline_widgets_24px
            clickListener = this@SettingsController
            // The title follows a widget placed after this screen was built.
            preBindListener = Preference.OnPreBindListener { preference, _ ->
                preference.titleRes = if (mainViewModel.favorites.widgetInfo.isReplaceable) R.string.pref_favorites_widget_replace else R.string.pref_favorites_widget
            }
        })

        val atAGlance = PreferenceScreen.Builder(features)
        atAGlance.titleRes = R.string.pref_category_at_a_glance
        atAGlance.summaryRes = R.string.pref_category_at_a_glance_summary
        atAGlance.iconRes = R.drawable.ic_outline_clock_24dp
        atAGlance.centerIcon = false
        atAGlance.collapseIcon = true

        val weather = PreferenceScreen.Builder(atAGlance)
        mainViewModel.notificationManager.refresh()
        // Read once, with true as the default when the key is absent. It decides whether the
        // warning row below exists at all. The tree is not rebuilt later, so a later change to
        // this flag does not add or remove the row.
        val allowLegacy = sharedPreferences.getBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", true)
        weather.titleRes = R.string.pref_weather
        weather.iconRes = R.drawable.ic_outline_filter_drama_24px
        weather.collapseIcon = true
        weather.addPreferenceItem(SwitchPreference("dralalio.launcher.key.WEATHER_ENABLED").apply {
            titleRes = R.string.pref_weather
            summaryRes = R.string.pref_weather_summary
            // This switch uses checkedChangeListener instead of a click listener, so the permission checks in
            // onCheckedChanged can reject the toggle.
            checkedChangeListener = this@SettingsController
            // Keeps a reference to this switch for refreshWeatherSwitch.
            weatherEnabledSwitch = this
        })
        mainViewModel.notificationManager.refresh()
        weather.addPreferenceItem(Preference("key_temperature_units").apply {
            titleRes = R.string.pref_weather_units
            clickListener = this@SettingsController
            // The dependency on the weather switch's key makes this row's enabled state follow
            // that switch.
            dependency = "dralalio.launcher.key.WEATHER_ENABLED"
            // The summary is set by updateTemperatureUnit, which is called again whenever
            // USE_METRIC_UNITS changes.
            temperatureUnitPref = this
        })
        if (allowLegacy) {
            weather.addPreferenceItem(Preference("key_weather_warning").apply {
                titleRes = R.string.pref_weather_warning
                summaryRes = R.string.pref_weather_warning_summary
                iconRes = R.drawable.ic_error_outline_24px
                clickListener = this@SettingsController
            })
        }
        atAGlance.addPreferenceItem(weather.build())
        // In onClick, SHOW_CLOCK and SHOW_AM_PM share one branch: clockHelper is updated, then
        // appsModel is refreshed.
        atAGlance.addPreferenceItem(SwitchPreference("dralalio.launcher.key.SHOW_CLOCK").apply {
            titleRes = R.string.pref_show_clock
            defaultValue = true
            clickListener = this@SettingsController
        })
        // The AM/PM row is added only when the clock is not in 24-hour format at construction
        // time. A format change after the screen is built does not show or hide the row.
        if (!mainViewModel.clockHelper.is24Hour) {
            atAGlance.addPreferenceItem(SwitchPreference("dralalio.launcher.key.SHOW_AM_PM").apply {
                titleRes = R.string.pref_show_am_pm
                defaultValue = true
                clickListener = this@SettingsController
            })
        }
        atAGlance.addPreferenceItem(SwitchPreference("dralalio.launcher.key.SHOW_CALENDAR").apply {
            titleRes = R.string.pref_show_date
            defaultValue = true
            clickListener = this@SettingsController
        })
        features.addPreferenceItem(atAGlance.build())

        // In onClick this switch refreshes notificationManager.
        features.addPreferenceItem(SwitchPreference("dralalio.launcher.key.NOTIFICATION_DOTS").apply {
            defaultValue = true
            titleRes = R.string.pref_notifications
            iconRes = R.drawable.ic_outline_message_24px
            clickListener = this@SettingsController
        })

        val search = PreferenceScreen.Builder(features)
        search.titleRes = R.string.pref_category_search
        search.iconRes = R.drawable.ic_outline_search_24dp
        // This switch uses a checked-change listener. onCheckedChanged posts its key only when it
        // is turned on, but it logs an analytics event both ways.
        search.addPreferenceItem(SwitchPreference("dralalio.launcher.key.GOOGLE_BUTTON").apply {
            titleRes = R.string.pref_google_button
            summaryRes = R.string.pref_google_button_summary
            iconRes = R.drawable.ic_google
            checkedChangeListener = this@SettingsController
        })
        // This switch has neither a click nor a checked-change listener. Toggling it only writes
        // the stored value, and no branch in this class reacts to that key.
        search.addPreferenceItem(SwitchPreference("dralalio.launcher.key.HOME_SEARCH").apply {
            titleRes = R.string.pref_home_search
        })
        features.addPreferenceItem(search.build())

        // The collapsible group is created with features as its parent and is added at once. Rows
        // added to it afterward appear inside the group instead of directly on the screen.
        val featuresAdvanced = CollapsePreference(features, "advanced").also { features.addPreferenceItem(it) }
        // In onClick, a click here clears the most-used list whatever the new state is; SMART_SORT
        // below re-sorts the favorites instead.
        featuresAdvanced.addPreferenceItem(SwitchPreference("dralalio.launcher.key.LIMIT_MOST_USED_APPS").apply {
            titleRes = R.string.pref_limit_most_used
            summaryRes = R.string.pref_limit_most_used_summary
            clickListener = this@SettingsController
        })
        featuresAdvanced.addPreferenceItem(SwitchPreference("dralalio.launcher.key.SMART_SORT").apply {
            defaultValue = true
            titleRes = R.string.pref_smart_sort
            summaryRes = R.string.pref_smart_sort_summary
            clickListener = this@SettingsController
        })
        featuresAdvanced.clearContext()
        root.addPreferenceItem(features.build())

        val look = PreferenceScreen.Builder(root)
        look.titleRes = R.string.pref_category_look
        look.summaryRes = R.string.pref_category_look_summary
        look.iconRes = R.drawable.ic_outline_brush_24px
        look.centerIcon = false

        val icons = PreferenceScreen.Builder(look)
        icons.titleRes = R.string.pref_category_icons
        icons.summaryRes = R.string.pref_category_icons_summary
        icons.iconRes = R.drawable.ic_outline_squircle_24dp
        icons.centerIcon = false
        icons.collapseIcon = true
        // Forwarded through changeTracker. The summary is iconPackManager.iconPackLabel, refreshed
        // whenever ICON_PACK_LABEL changes.
        icons.addPreferenceItem(Preference("key_icon_pack").apply {
            titleRes = R.string.pref_icon_pack
            iconRes = R.drawable.ic_outline_layers_24px
            clickListener = this@SettingsController
            iconPackPref = this
        })
        // Forwarded through changeTracker and also logged in onClick. The summary comes from
        // iconSizeManager.getLabel for the current type.
        icons.addPreferenceItem(Preference("key_icon_size").apply {
            titleRes = R.string.pref_icon_size
            clickListener = this@SettingsController
            iconSizePref = this
        })
        // Handled in onCheckedChanged, which reloads the app icons in a coroutine and always
        // accepts the change.
        icons.addPreferenceItem(SwitchPreference("dralalio.launcher.key.USE_ROUND_ICONS").apply {
            titleRes = R.string.pref_rounded_icons
            summaryRes = R.string.pref_rounded_icons_summary
            defaultValue = true
            checkedChangeListener = this@SettingsController
        })
        look.addPreferenceItem(icons.build())

        val theme = PreferenceScreen.Builder(look)
        theme.titleRes = R.string.pref_category_theme
        theme.summaryRes = R.string.pref_category_theme_summary
        theme.iconRes = R.drawable.ic_outline_color_picker
        theme.centerIcon = false
        theme.collapseIcon = true
        // Forwarded through changeTracker. The summary is refreshed whenever DARK_BACKGROUND_MODE
        // changes.
        theme.addPreferenceItem(Preference("key_background_color_mode").apply {
            titleRes = R.string.pref_background_color_mode
            iconRes = R.drawable.ic_outline_dark_theme
            clickListener = this@SettingsController
            backgroundColorModePref = this
        })
        // In onClick the theme is reloaded first, and then this key is posted through
        // changeTracker.
        theme.addPreferenceItem(SwitchPreference("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME").apply {
            titleRes = R.string.pref_use_black_as_dark_theme
            summaryRes = R.string.pref_use_black_as_dark_theme_summary
            clickListener = this@SettingsController
        })
        look.addPreferenceItem(theme.build())

        val text = PreferenceScreen.Builder(look)
        text.titleRes = R.string.pref_category_text
        text.summaryRes = R.string.pref_category_text_summary
        text.iconRes = R.drawable.ic_outline_title_24px
        text.centerIcon = false
        text.collapseIcon = true
        // In onCheckedChanged the inverse of the new state is written to homeModel's handleEnabled
        // value.
        text.addPreferenceItem(SwitchPreference("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME").apply {
            titleRes = R.string.pref_hide_scrollbar
            summaryRes = R.string.pref_hide_scrollbar_description
            checkedChangeListener = this@SettingsController
        })
        // In onClick a click passes true to setHidingAllowed, whichever state the switch now has.
        text.addPreferenceItem(SwitchPreference("dralalio.launcher.key.HIDE_DESKTOP_LABELS").apply {
            titleRes = R.string.pref_hide_favorites_labels
            summaryRes = R.string.pref_hide_favorites_labels_summary
            clickListener = this@SettingsController
        })
        // Forwarded through changeTracker. The summary is refreshed whenever DARK_TEXT_MODE
        // changes.
        text.addPreferenceItem(Preference("key_on_wallpaper_color_mode").apply {
            titleRes = R.string.pref_on_wallpaper_color_mode
            clickListener = this@SettingsController
            textColorModePref = this
        })
        look.addPreferenceItem(text.build())

        // Opens the link stored in the wallpaper_collection_link string resource.
        look.addPreferenceItem(Preference("key_wallpaper_folder").apply {
            titleRes = R.string.pref_wallpaper_collection
            clickListener = this@SettingsController
        })
        root.addPreferenceItem(look.build())

        mainViewModel.notificationManager.refresh()
        // Forwarded through changeTracker.
        root.addPreferenceItem(Preference("key_hidden_apps").apply {
            titleRes = R.string.category_blacklist
            iconRes = R.drawable.ic_outline_eye_crossed_24dp
            clickListener = this@SettingsController
        })
        root.addPreferenceItem(CategoryHeader("key_category_misc").apply {
            titleRes = R.string.pref_category_misc
        })

        val help = PreferenceScreen.Builder(root)
        help.titleRes = R.string.pref_category_help
        help.summaryRes = R.string.pref_category_help_summary
        help.iconRes = R.drawable.ic_help_outline_white_24dp
        help.centerIcon = false

        val request = PreferenceScreen.Builder(help)
        request.titleRes = R.string.pref_request
        request.summaryRes = R.string.pref_request_summary
        request.iconRes = R.drawable.ic_outline_explore_24px
        request.centerIcon = false
        request.collapseIcon = true
        // Opens the link stored in the git_hub_issues_link string resource.
        request.addPreferenceItem(Preference("key_git_hub").apply {
            titleRes = R.string.pref_request_all
            summaryRes = R.string.pref_request_all_summary
            iconRes = R.drawable.ic_outline_question_answer_24px
            clickListener = this@SettingsController
        })
        request.addPreferenceItem(CategoryHeader("key_header_request_most_popular").apply {
            titleRes = R.string.pref_request_most_popular
        })
        // Each request row below passes its own fixed issue number to openIssuesPage.
        request.addPreferenceItem(Preference("key_request_folders").apply {
            titleRes = R.string.pref_request_folders
            clickListener = this@SettingsController
            clickListener = this@SettingsController
        })
        request.addPreferenceItem(Preference("key_request_shortcut").apply {
            titleRes = R.string.pref_request_shortcuts
            clickListener = this@SettingsController
        })
        request.addPreferenceItem(Preference("key_request_status_bar").apply {
            titleRes = R.string.pref_request_hide_status_bar
            clickListener = this@SettingsController
        })
        request.addPreferenceItem(Preference("key_request_double_tap").apply {
            titleRes = R.string.pref_request_lock_screen
            clickListener = this@SettingsController
        })
        request.addPreferenceItem(Preference("key_request_fonts").apply {
            titleRes = R.string.pref_request_fonts
            clickListener = this@SettingsController
        })
        request.addPreferenceItem(Preference("key_request_password").apply {
            titleRes = R.string.pref_request_password
            clickListener = this@SettingsController
        })
        help.addPreferenceItem(request.build())

        // This row and the next each open an outside link through IntentUtils and log their own
        // analytics event.
        help.addPreferenceItem(Preference("key_telegram").apply {
            titleRes = R.string.pref_telegram_group
            summaryRes = R.string.pref_telegram_group_summary
            iconRes = R.drawable.ic_outline_contact_support_24px
            clickListener = this@SettingsController
        })
        help.addPreferenceItem(Preference("key_reddit").apply {
            titleRes = R.string.pref_reddit
            summaryRes = R.string.pref_reddit_summary
            iconRes = R.drawable.ic_outline_public_24px
            clickListener = this@SettingsController
        })
        val helpAdvanced = CollapsePreference(help, "advanced").also { help.addPreferenceItem(it) }
        // Forwarded through changeTracker rather than opening a mail app here.
        helpAdvanced.addPreferenceItem(Preference("key_mail").apply {
            titleRes = R.string.pref_mail
            summaryRes = R.string.pref_mail_summary
            clickListener = this@SettingsController
            iconRes = R.drawable.ic_mail_outline_white_24dp
        })
        helpAdvanced.addPreferenceItem(Preference("key_tips").apply {
            titleRes = R.string.pref_tips
            iconRes = R.drawable.ic_info_outline_white_24dp
            clickListener = this@SettingsController
        })
        helpAdvanced.clearContext()
        root.addPreferenceItem(help.build())

        root.addPreferenceItem(Preference("key_share").apply {
            // The title is set as text rather than as a resource id, because it is a format string
            // filled with the untranslated app name.
            title = this@SettingsController.context.getString(R.string.pref_share_v2, this@SettingsController.context.getText(R.string.app_name_untranslated))
            iconRes = R.drawable.ic_outline_share_24px
            clickListener = this@SettingsController
        })

        val advanced = PreferenceScreen.Builder(root)
        advanced.titleRes = R.string.pref_advanced
        advanced.summaryRes = R.string.pref_advanced_summary
        advanced.iconRes = R.drawable.ic_more_horiz_white_24dp
        advanced.centerIcon = false
        advanced.collapseIcon = true
        // The summary fills a fixed version literal into the pref_app_info_summary format string.
        advanced.addPreferenceItem(Preference("key_app_info").apply {
            titleRes = R.string.app_info_drop_target_label
            clickListener = this@SettingsController
            iconRes = R.drawable.ic_info_outline_white_24dp
            summary = this@SettingsController.context.getString(R.string.pref_app_info_summary, "0.9.11")
        })
        // Opens the home-app settings through KotlinUtil.openHomeSettings and logs
        // pref_select_home.
        advanced.addPreferenceItem(Preference("key_set_launcher").apply {
            titleRes = R.string.whichHomeApplication
            clickListener = this@SettingsController
            iconRes = R.drawable.ic_outline_home_24dp
        })
        advanced.addPreferenceItem(Preference("key_translations").apply {
            titleRes = R.string.pref_translations
            iconRes = R.drawable.ic_outline_translate_24px
            clickListener = this@SettingsController
        })
        // Restarts the app through KotlinUtil.restartApp.
        advanced.addPreferenceItem(Preference("key_restart_launcher").apply {
            titleRes = R.string.pref_restart_launcher
            iconRes = R.drawable.ic_replay_black_24dp
            summaryRes = R.string.pref_restart_launcher_summary
            clickListener = this@SettingsController
        })
        advanced.addPreferenceItem(Preference("key_changelog").apply {
            titleRes = R.string.pref_changelog
            iconRes = R.drawable.ic_insert_drive_file_24px
            clickListener = this@SettingsController
        })
        advanced.addPreferenceItem(Preference("key_privacy_policy").apply {
            titleRes = R.string.terms_privacy_policy
            clickListener = this@SettingsController
        })
        advanced.addPreferenceItem(Preference("key_terms_of_service").apply {
            titleRes = R.string.terms_terms_of_service
            clickListener = this@SettingsController
        })
        // Forwarded through changeTracker without any analytics event.
        advanced.addPreferenceItem(Preference("key_analytics").apply {
            titleRes = R.string.pref_analytics
            clickListener = this@SettingsController
        })
        advanced.addPreferenceItem(Preference("key_licenses").apply {
            titleRes = R.string.pref_licenses
            clickListener = this@SettingsController
        })
        root.addPreferenceItem(advanced.build())

        // Only the finished root screen goes to the adapter. The nested screens reach it through
        // the build() calls above.
        adapter.setRootScreen(root.build())
        preferencesAdapter = adapter
        // These vals are assigned after the rows that hold this controller as their listener are
        // built. They are read in onClick and onCheckedChanged, which the adapter calls on user
        // interaction and not during construction.
        changeTracker = SingleLiveEvent()
        linkOpener = LinkOpener()
        // Fills every summary once before listening starts, so the rows show current values the
        // first time they are bound.
        updateAll()
        // Registering last means onSharedPreferenceChanged cannot reach an update method before
        // all the lateinit rows exist.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }


    /**
     * Runs every summary updater once. The weather-location step does nothing while that field is
     * null.
     */
    private fun updateAll() {
        updateTemperatureUnit()
        updateWeatherLocation()
        updateIconPack()
        updateIconSize()
        updateBackgroundColorMode()
        updateTextColorMode()
    }

    /**
     * The label array depends on the API level: Q or later uses the _q array, else Pie or later
     * uses _p, else the base array. On a Pie device, for example, isQOrLater is false and
     * isPieOrLater is true, so the _p labels go to resolve. The value array is the same in all
     * three cases.
     */
    private fun updateBackgroundColorMode() {
        with(mainViewModel.themeManager) {
            backgroundColorModePref.summary = resolve(backgroundMode, if (LauncherUtils.isQOrLater) R.array.background_theme_mode_string_q else if (LauncherUtils.isPieOrLater) R.array.background_theme_mode_string_p else R.array.background_theme_mode_string, R.array.background_theme_mode_value)
            // requestRebind is needed after setting the summary so that the visible row is
            // redrawn.
            backgroundColorModePref.requestRebind()
        }
    }


    /**
     * The summary is the label iconPackManager currently reports; nothing is derived here.
     */
    private fun updateIconPack() {
        with(mainViewModel.iconPackManager) {
            iconPackPref.summary = iconPackLabel
            iconPackPref.requestRebind()
        }
    }

    /**
     * Asks iconSizeManager for the label of its current type.
     */
    private fun updateIconSize() {
        with(mainViewModel.iconSizeManager) {
            iconSizePref.summary = getLabel(type)
            iconSizePref.requestRebind()
        }
    }

    /**
     * Unlike the background mode, the text mode uses a single label array on every API level.
     */
    private fun updateTextColorMode() {
        with(mainViewModel.themeManager) {
            textColorModePref.summary = resolve(textMode, R.array.text_theme_mode_string, R.array.text_theme_mode_value)
            textColorModePref.requestRebind()
        }
    }

    /**
     * Copies the mutable property into a local val so the null check smart-casts. While the
     * property is null, this method changes nothing.
     */
    private fun updateWeatherLocation() {
        val weatherLocationPref = weatherLocationPref
        if (weatherLocationPref != null) {
            weatherLocationPref.summary = PendingWeatherRequest.getSummary(mainViewModel)
            weatherLocationPref.requestRebind()
        }
    }

    /**
     * If usesMetric returns true the row shows the metric string, otherwise the imperial one. It
     * is read straight from sharedPreferences each time.
     */
    private fun updateTemperatureUnit() {
        temperatureUnitPref.summaryRes = if (PendingWeatherRequest.usesMetric(sharedPreferences)) R.string.weather_unit_metric else R.string.weather_unit_imperial
        temperatureUnitPref.requestRebind()
    }


    fun getLinkOpener(): LinkOpener {
        return linkOpener
    }

    /**
     * Observers receive forwarded click keys from onClick, plus GOOGLE_BUTTON from
     * onCheckedChanged when that switch is turned on.
     */
    fun getChangeTracker(): SingleLiveEvent<String> {
        return changeTracker
    }

    fun getPreferencesAdapter(): PreferencesAdapter {
        return preferencesAdapter
    }

    /**
     * Pairs with the registration at the end of init and goes through mainViewModel.prefs, which
     * is the same object as sharedPreferences.
     */
    fun unregisterPrefListener() {
        mainViewModel.prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    fun refreshWeatherSwitch() {
        // Sets the switch back to weatherManager.isEnabled, which only onCheckedChanged changes when a
        // toggle is accepted.
        weatherEnabledSwitch.checked = mainViewModel.weatherManager.isEnabled
    }

    /**
     * Only these six keys refresh a summary. Any other key, or a null key, matches no branch and
     * does nothing.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        when (key) {
            "dralalio.launcher.key.DARK_TEXT_MODE" -> updateTextColorMode()
            "dralalio.launcher.key.ICON_PACK_LABEL" -> updateIconPack()
            "dralalio.launcher.key.WEATHER_LOCATION_NAME" -> updateWeatherLocation()
            "dralalio.launcher.key.ICON_SIZE_TYPE" -> updateIconSize()
            "dralalio.launcher.key.DARK_BACKGROUND_MODE" -> updateBackgroundColorMode()
            "dralalio.launcher.key.USE_METRIC_UNITS" -> updateTemperatureUnit()
        }
    }

    override fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder): Boolean {
        // This callback returns false on every path. Keys in the first group are only forwarded
        // through changeTracker, so an observer of getChangeTracker must handle them. Switches
        // that use a click listener are handled here instead of in onCheckedChanged, and their change cannot
        // be rejected.
        when (preference.key) {
            "key_temperature_units",
            "key_widgets",
            "key_icon_pack",
            "key_background_color_mode",
            "key_on_wallpaper_color_mode",
            "key_hidden_apps",
            "key_custom_category",
            "key_media_category",
            "key_mail",
            "key_add_shortcut" -> changeTracker.setEventValue(preference.key)
            "key_app_info" -> {
                // The app-details screen is tried first. If no activity handles it, a fallback
                // opens and the error is reported. The analytics event is logged in both cases.
                try {
                    // Targets the system app-details screen for the package dralalio.launcher,
                    // given as a package: URI.
                    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // The screen starts in a new task that is cleared first and placed over
                        // the home screen.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                        data = Uri.fromParts("package", "dralalio.launcher", null)
                    })
                } catch (e: ActivityNotFoundException) {
                    CrashReporter.openAppInfoFallback(context)
                    CrashReporter.logError(e)
                }
                mainViewModel.analytics.logEvent("pref_app_info")
                return false
            }
            "key_request_folders" -> openIssuesPage(holder, 13)
            "key_share" -> {
                IntentUtils.shareApp(context)
                mainViewModel.analytics.logEvent("pref_share")
                return false
            }
            "key_licenses" -> {
                // Licenses open a LinkOpener page by number and log the shared pref_advanced
                // event.
                linkOpener.openPage(20)
                mainViewModel.analytics.logEvent("pref_advanced")
                return false
            }
            "key_wallpaper_folder" -> {
                // Unlike openIssuesPage, this passes null instead of the clicked row's clip
                // bounds.
                LauncherUtils.openUrl(context, context.getString(R.string.wallpaper_collection_link), null, null)
                mainViewModel.analytics.logEvent("pref_wp_folder")
                return false
            }
            "key_restart_launcher" -> {
                // Only the restart is performed; this branch logs no analytics event.
                KotlinUtil.restartApp(context)
                return false
            }
            "key_weather_warning" -> {
                // The legacy-weather warning row opens a fixed issue page through the same helper
                // as the request rows.
                openIssuesPage(holder, 1016)
                return false
            }
            "key_translations" -> {
                IntentUtils.openLink(context, R.string.translations_link)
                mainViewModel.analytics.logEvent("pref_translations")
                return false
            }
            "key_set_launcher" -> {
                KotlinUtil.openHomeSettings(mainViewModel)
                mainViewModel.analytics.logEvent("pref_select_home")
                return false
            }
            "key_telegram" -> {
                IntentUtils.openTelegram(context)
                mainViewModel.analytics.logEvent("pref_telegram")
                return false
            }
            "key_reddit" -> {
                IntentUtils.openLink(context, R.string.reddit_link)
                mainViewModel.analytics.logEvent("pref_reddit")
                return false
            }
            "key_tips" -> {
                linkOpener.openPage(11)
                mainViewModel.analytics.logEvent("pref_tips")
                return false
            }
            "key_git_hub" -> {
                IntentUtils.openLink(context, R.string.git_hub_issues_link)
                mainViewModel.analytics.logEvent("pref_git_hub")
                return false
            }
            "key_press_kit" -> {
                CrashReporter.openPressKit(context)
                return false
            }
            "key_privacy_policy" -> {
                linkOpener.openPage(13)
                mainViewModel.analytics.logEvent("pref_advanced")
                return false
            }
            "key_terms_of_service" -> {
                linkOpener.openPage(14)
                mainViewModel.analytics.logEvent("pref_advanced")
                return false
            }
            "key_faq" -> {
                linkOpener.openPage(12)
                mainViewModel.analytics.logEvent("pref_faq")
                return false
            }
            "key_changelog" -> {
                IntentUtils.showChangelog(context)
                return false
            }
            "key_request_shortcut" -> openIssuesPage(holder, 62)
            "key_request_status_bar" -> openIssuesPage(holder, 101)
            "key_request_double_tap" -> openIssuesPage(holder, 63)
            "key_request_fonts" -> openIssuesPage(holder, 191)
            "key_request_password" -> openIssuesPage(holder, 332)
            "dralalio.launcher.key.SHOW_CALENDAR" -> mainViewModel.appsModel.refresh()
            "dralalio.launcher.key.SHOW_CLOCK", "dralalio.launcher.key.SHOW_AM_PM" -> {
                // Clock state is updated before appsModel is refreshed, the same order used for
                // both clock switches.
                mainViewModel.clockHelper.update()
                mainViewModel.appsModel.refresh()
            }
            "dralalio.launcher.key.NOTIFICATION_DOTS" -> mainViewModel.notificationManager.refresh()
            "key_weather_location" -> linkOpener.openPage(43)
            "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME" -> {
                // The theme reload happens before the key is posted through changeTracker.
                mainViewModel.themeManager.reload()
                changeTracker.setEventValue("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME")
            }
            "dralalio.launcher.key.HIDE_DESKTOP_LABELS" -> mainViewModel.widgetHost.helper.setHidingAllowed(true)
            "dralalio.launcher.key.LIMIT_MOST_USED_APPS" -> mainViewModel.itemLists.clearMostUsed()
            "dralalio.launcher.key.SMART_SORT" -> mainViewModel.favorites.resort()
            "key_analytics" -> {
                // Only the key is posted; nothing is logged here.
                changeTracker.setEventValue(preference.key)
                return false
            }
            "key_icon_size" -> {
                changeTracker.setEventValue(preference.key)
                mainViewModel.analytics.logEvent("pref_icon_size")
                return false
            }
        }
        return false
    }

    /**
     * Appends the number to a fixed issues URL, so 62 gives a URL ending in /issues/62. The
     * clicked row's clip bounds are passed on to openUrl.
     */
    private fun openIssuesPage(holder: PreferencesAdapter.ViewHolder, issue: Int) {
        LauncherUtils.openUrl(context, "https://github.com/example-dev/example-issues/issues/" + issue, holder.itemView.clipBounds, null)
    }

    /**
     * Checked-change callback for the switches registered with checkedChangeListener. Returning true keeps the
     * new state and false rejects it, so every key not handled below falls through to true. Every
     * change is logged with its new value first.
     */
    override fun onCheckedChanged(preference: TwoStatePreference, holder: PreferencesAdapter.ViewHolder?, checked: Boolean): Boolean {
        // The new value is logged before any branch, including the ones that reject the change.
        Log.debug("New value: $checked")
        when (preference.key) {
            "dralalio.launcher.key.USE_ROUND_ICONS" -> mainViewModel.launch {
                // Posted, so that the app icons are made anew once the new value is stored, and
                // then reloaded.
                mainViewModel.appLoader.reloadApps(icons = true)
                ScreenNavigator(mainViewModel, ScreenNavigator.REFRESH_ICONS)
            }
            "dralalio.launcher.key.WEATHER_ENABLED" -> {
                mainViewModel.notificationManager.refresh()
                var shouldSwitch = true
                // Only turning weather on is checked; turning it off is always accepted. Both
                // checks run, so with no GPS provider and no fine-location permission, the
                // location settings and page 18 both open, and the toggle is rejected.
                if (checked) {
                    if (!LocationHelper.hasGpsProvider(context)) {
                        CrashReporter.openLocationSettings(context)
                        shouldSwitch = false
                    }
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        linkOpener.openPage(18)
                        shouldSwitch = false
                    }
                }
                return if (shouldSwitch) {
                    // weatherManager.isEnabled changes only when the toggle is accepted.
                    // refreshWeatherSwitch reads this value back.
                    mainViewModel.weatherManager.isEnabled = checked
                    true
                } else {
                    // reject the state change
                    false
                }
            }
            "dralalio.launcher.key.SESAME_ENABLED" -> return mainViewModel.sesameHelper.setEnabled(checked, preference)
            "dralalio.launcher.key.GOOGLE_BUTTON" -> {
                // The key is posted only when the switch turns on. The analytics event below is
                // logged for both states.
                if (checked) {
                    changeTracker.setEventValue("dralalio.launcher.key.GOOGLE_BUTTON")
                }
                mainViewModel.analytics.logEvent(if (checked) "google_button_enabled" else "google_button_disabled")
            }
            "dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME" -> mainViewModel.homeModel.handleEnabled().value = !checked
        }
        // Reached by every key without its own return, such as round icons, the Google button and
        // the scrollbar, so those changes are always kept.
        return true
    }
}

/*
 * Runs the launcher's settings screen. A RecyclerView shows the preferences adapter held by the
 * shared view model, and a collapsing app bar sits above it. onCreate sets the theme, connects the
 * adapter, toolbar and logo fade, and then observes two streams from the settings controller. The
 * first carries changed preference keys, which become dialogs, preference writes, screen switches
 * or a finish. The second carries integer link codes, which become web view launches or location
 * and weather actions. When the adapter moves between nested screens it calls back through
 * onScreenChanged, which retitles the app bar. onDestroy undoes the listener and adapter that
 * onCreate attached.
 */
package dralalio.launcher.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.WebViewActivity
import dralalio.launcher.util.DialogUtil
import dralalio.launcher.util.LocationHelper
import dralalio.launcher.weather.PendingWeatherRequest
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import kotlin.math.max
import unnamed.AddShortcutScreen
import unnamed.DialogBuilder
import unnamed.IconBitmapFactory
import unnamed.ListDialogs
import unnamed.MediaScreen
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import de.Maxr1998.modernpreferences.helpers.DEFAULT_RES_ID
import unnamed.WidgetsController

class ModernPreferencesActivity : AppCompatActivity(), PreferencesAdapter.OnScreenChangeListener {

    /**
     * Set in onCreate from the activity title. updateScreen uses it when a preference screen has
     * neither a title resource nor title text.
     */
    private lateinit var originalTitle: String
    private lateinit var preferencesRecyclerView: RecyclerView
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var collapsingToolbar: CollapsingToolbarLayout

    private lateinit var mainViewModel: MainViewModel

    /**
     * Every finish plays this slide animation, including the finishes that the change handlers
     * trigger when they leave settings for a launcher screen.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Relies on mainViewModel, which onCreate sets, so LocationHelper can react to results of
        // the requests it started.
        LocationHelper.onActivityResult(mainViewModel, this, requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // goBack returns false only at the root screen, so back first pops nested preference
        // screens and closes the activity only from the root.
        if (!mainViewModel.settingsController.getPreferencesAdapter().goBack()) super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view model is fetched first because its theme resource must be applied before
        // super.onCreate and before the layout is inflated.
        mainViewModel = LauncherApplication.getMainViewModel(this)

        setTheme(mainViewModel.themeManager.currentThemeRes)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        appBarLayout = findViewById(R.id.settings_appbar)
        collapsingToolbar = findViewById(R.id.settings_collapsing_toolbar)

        preferencesRecyclerView = findViewById(R.id.settings_recycler)
        preferencesRecyclerView.adapter = mainViewModel.settingsController.getPreferencesAdapter()
        preferencesRecyclerView.layoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.settings_layout_fall_down)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        originalTitle = title.toString()

        // update logo alpha on scroll
        val settingsLogo = findViewById<ImageView>(R.id.settings_logo)
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            val fraction = max(0f, 1.6f * verticalOffset / appBarLayout.height + 1)
            settingsLogo.alpha = fraction * fraction
        })

        mainViewModel.settingsController.getPreferencesAdapter().onScreenChangeListener = this
        // Without fine location permission, weather is turned off before the switch is refreshed,
        // so the switch shows the disabled state.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mainViewModel.weatherManager.setEnabled(false)
        }
        mainViewModel.settingsController.refreshWeatherSwitch()
        // Both observers use this activity as lifecycle owner, so they stop with it.
        handleChangeRequests(mainViewModel.settingsController)
    }

    override fun onDestroy() {
        // The preferences adapter comes from the view model and outlives this activity. Dropping
        // the listener and adapter stops it from holding on to a destroyed activity.
        mainViewModel.settingsController.getPreferencesAdapter().onScreenChangeListener = null
        preferencesRecyclerView.adapter = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The home arrow goes through onBackPressed, so it pops nested screens the same
                // way the back key does.
                onBackPressed()
                true
            }
            else -> false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.onRequestPermissionsResult(this, mainViewModel, requestCode, grantResults)

        // The switch is refreshed after LocationHelper handles the grant, because that result may
        // change the weather state.
        mainViewModel.settingsController.refreshWeatherSwitch()
    }

    override fun onScreenChanged(screen: PreferenceScreen, instant: Boolean) {
        // Screen changes from the adapter always animate the app bar and title.
        updateScreen(screen, instant, true)
    }

    override fun onStart() {
        super.onStart()

        // Purchases are refreshed every time the activity becomes visible, not only when it is
        // created.
        mainViewModel.purchaseModel.updatePurchases()
    }

    private fun handleChangeRequests(settingsController: SettingsController) {
        // Each emitted key runs at most one branch. Keys not listed here are ignored.
        settingsController.getChangeTracker().observe(this) { key ->
            when (key) {
                "key_custom_category" -> {
                    mainViewModel.customCategory.reload()
                    // The category is reloaded before screen 0 is shown, and settings then closes.
                    mainViewModel.screenManager.showScreen(0)
                    finish()
                }

                "key_background_color_mode" -> {
                    mainViewModel.themeManager.pickBackgroundColorMode(this)
                }

                "key_icon_size" -> {
                    val iconFactory = mainViewModel.iconSizeManager
                    val sizes = listOf(
                        IconBitmapFactory.SizeOption(mainViewModel, 0),
                        IconBitmapFactory.SizeOption(mainViewModel, 1),
                        IconBitmapFactory.SizeOption(mainViewModel, 2),
                        IconBitmapFactory.SizeOption(mainViewModel, 3),
                        IconBitmapFactory.SizeOption(mainViewModel, 4),
                        IconBitmapFactory.SizeOption(mainViewModel, 5)
                    )
                    val names = ArrayList<String>(sizes.size)
                    // Relies on SizeOption equality to find the current type among the six
                    // options. If nothing matches, indexOf gives -1 and no entry starts selected.
                    val current = sizes.indexOf(IconBitmapFactory.SizeOption(mainViewModel, iconFactory.type))

                    // mark the default size in the list
                    sizes[sizes.indexOf(IconBitmapFactory.SizeOption(mainViewModel,
                        resources.getInteger(R.integer.default_icon_size_type)))].isDefault = true
                    for (size in sizes) {
                        names.add(size.toString())
                    }

                    DialogBuilder(this).apply {
                        title(R.string.pref_icon_size)
                        ListDialogs.singleChoice(this, items = names, initialSelection = current) { _, which, _ ->
                            if (which != current) {
                                val type = sizes[which].type
                                mainViewModel.prefs.edit()
                                    .putInt("dralalio.launcher.key.ICON_SIZE_TYPE", type)
                                    .apply()

                                iconFactory.iconSize = iconFactory.sizeForType(type)
                                iconFactory.iconScale = iconFactory.scaleFor(iconFactory.iconSize)
                                mainViewModel.appsModel.refresh()
                            }
                        }

                        show()
                    }
                }

                "key_icon_pack" -> {
                    mainViewModel.iconPackManager.pickIconPack(this)
                }

                "key_add_shortcut" -> {
                    mainViewModel.screenManager.showScreen(AddShortcutScreen(mainViewModel))
                    finish()
                }

                "key_on_wallpaper_color_mode" -> {
                    mainViewModel.themeManager.updateWallpaperColors(this)
                }

                "key_temperature_units" -> {
                    val manager = mainViewModel.weatherManager
                    val preferences = mainViewModel.prefs

                    // Entry 0 of the array means metric. If metric is on and the user picks entry
                    // 1, value is false, it differs, false is stored and the weather state is
                    // republished.
                    val useMetric = PendingWeatherRequest.usesMetric(preferences)

                    DialogBuilder(this).apply {
                        title(R.string.pref_weather_units)
                        ListDialogs.singleChoice(this, R.array.use_metric, initialSelection = if (useMetric) 0 else 1) { _, which, _ ->
                            val value = which == 0

                            // only change if the choice was different
                            if (useMetric != value) {
                                preferences.edit()
                                    .putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", value)
                                    .apply()

                                manager.publishState()
                            }
                        }

                        show()
                    }
                }

                "key_widgets" -> {
                    // Settings is finished before the widgets are opened.
                    finish()
                    WidgetsController.open(mainViewModel)
                }

                "key_analytics" -> {
                    mainViewModel.analytics.requestConsent(this)
                }

                "key_media_category" -> {
                    mainViewModel.screenManager.showScreen(MediaScreen(mainViewModel))
                    finish()
                }

                "key_hidden_apps" -> {
                    finish()
                    // Finishes first, then shows screen 2, then logs the event.
                    mainViewModel.screenManager.showScreen(2)
                    mainViewModel.analytics.logEvent("menu_open_hidden_apps")
                }

                "key_mail" -> {
                    DialogUtil.showMailFeedbackDialog(mainViewModel, this)
                }

                "dralalio.launcher.key.GOOGLE_BUTTON" -> {
                    DialogBuilder(this).apply {
                        title(R.string.pref_google_button)
                        message(R.string.dialog_google_button_text)
                        positive(android.R.string.ok, { })
                        show()
                    }
                }

                "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME" -> {
                    // Only when black is used as the dark theme are the apps refreshed and the
                    // activity recreated to apply it. Otherwise the change has no effect here.
                    if (mainViewModel.themeManager.isBlackAsDarkTheme(this)) {
                        mainViewModel.appsModel.refresh()

                        recreate()
                    }
                }
            }
        }

        // maps a link request to the web view type to show, if any
        settingsController.getLinkOpener().observe(this) { linkType ->
            val type: Int? = when (linkType) {
                // Codes 18 and 43 run actions and give null, so no web view opens for them.
                // Unknown codes also give null.
                12 -> 3
                11 -> 4
                13 -> 1
                14 -> 2
                20 -> 5
                18 -> {
                    LocationHelper.requestLocationPermission(this)

                    null
                }
                43 -> {
                    // If there is no pending weather request, nothing runs.
                    mainViewModel.weatherModel.getPendingRequest()?.execute(this, true)
                    null
                }
                else -> null
            }

            if (type != null) {
                val intent = Intent(this, WebViewActivity::class.java)
                    .putExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", type)

                startActivity(intent)
            }
        }
    }

    private fun updateScreen(screen: PreferenceScreen, instant: Boolean, animate: Boolean) {
        // instant collapses the app bar and non-instant expands it. animate decides whether that
        // motion animates.
        appBarLayout.setExpanded(!instant, animate)

        // The title comes from the screen's title resource first, then its title text, and
        // otherwise the original activity title.
        val update = Runnable {
            when {
                screen.titleRes != DEFAULT_RES_ID -> collapsingToolbar.title = getString(screen.titleRes)
                screen.title.isNotEmpty()         -> collapsingToolbar.title = screen.title
                else                              -> collapsingToolbar.title = originalTitle
            }
        }

        // When animating, the title change is posted to run later on the UI thread instead of at
        // once.
        if (animate) appBarLayout.post(update)
        else update.run()

        mainViewModel.settingsController.getPreferencesAdapter().apply {
            // Restores the saved scroll position for the screen now shown and keeps tracking it on
            // this RecyclerView.
            restoreAndObserveScrollPosition(preferencesRecyclerView)
        }
    }
}

/*
 * Tests icon packs end to end, using fake pack packages whose appfilter.xml sits in a temporary
 * zip. A Resources subclass serves each named drawable as a plain-colour bitmap. The tests install
 * packs for theme intent actions and pick them in settings or through the pack picker dialog. They
 * parse the appfilter tags and apply a pack's drawable as an app's custom icon through the
 * long-press menu, then reset it. They check icons by sampling one pixel of the drawn bitmap on
 * the home list. Other tests check unmapped apps drawn on the pack's back image and the
 * rounded-icon switch, which changes the system icon but keeps custom icons.
 */
package dralalio.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Process
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.settings.ModernPreferencesActivity
import dralalio.launcher.ui.HomeActivity
import java.io.File
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowPopupMenu
import unnamed.IconPackManager

@RunWith(RobolectricTestRunner::class)
class IconPackTest {
    private val context get() = TestSupport.context
    private val vm get() = TestSupport.mainViewModel
    /**
     * The string form of a ComponentName, which is how appfilter item tags name the camera's
     * activity.
     */
    private val camera = "ComponentInfo{com.example.camera/com.example.camera.Main}"

    /** A pack's resources: assets from a zip holding assets/appfilter.xml, and plain-colour drawables by name. */
    private class PackResources(assets: AssetManager, base: Resources, private val icons: Map<String, Int>) :
            Resources(assets, base.displayMetrics, base.configuration) {
        /**
         * Each mapped drawable name gets ID plus its index in the map, so "camera_red" as the
         * first entry gets ID + 0.
         */
        override fun getIdentifier(name: String, defType: String?, defPackage: String?) =
                if (defType == "drawable" && name in icons) ID + icons.keys.indexOf(name) else super.getIdentifier(name, defType, defPackage)

        /**
         * Ids carrying the ID bits return a 48×48 bitmap filled with the colour at that index. All
         * other ids go to the real resources.
         */
        override fun getDrawableForDensity(id: Int, density: Int, theme: Theme?): Drawable = if (id and ID != ID) super.getDrawableForDensity(id, density, theme)
                else BitmapDrawable(this, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(icons.values.elementAt(id - ID)) })

        companion object { const val ID = 0x7f7f0000 }
    }

    /**
     * Registers the package and one resolve entry per action, so a pack listed under two actions
     * is still a single package. Without an appfilter, no resources are registered.
     */
    private fun installPack(pkg: String, label: String, appfilter: String? = null, icons: Map<String, Int> = emptyMap(),
                            actions: List<String> = listOf("org.adw.launcher.THEMES")) {
        val pm = shadowOf(context.packageManager)
        val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; enabled = true }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        for (action in actions) pm.addResolveInfoForIntent(Intent(action), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Theme"; applicationInfo = app }
        })
        if (appfilter == null) return
        val zip = File.createTempFile("pack", ".apk").apply { deleteOnExit() }
        // The XML is wrapped in a resources element and stored at assets/appfilter.xml inside the
        // temporary zip.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("assets/appfilter.xml")); it.write("<resources>$appfilter</resources>".toByteArray()) }
        ShadowPackageManager.resources[pkg] = PackResources(AssetManager().apply { addAssetPath(zip.path) }, context.resources, icons)
    }

    /**
     * Returns the first bound child whose texts contain the given text, and throws if no such row
     * is shown.
     */
    private fun row(rv: RecyclerView, text: String): View = (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in TestSupport.texts(it) }

    /**
     * Samples point (at, at) of the row's icon. Icons that are not bitmaps give null, so isRed is
     * false for them.
     */
    private fun pixel(home: HomeActivity, label: String, at: Int): Int? {
        TestSupport.layout(home)
        val icon = row(home.findViewById(R.id.recycler_view)!!, label).findViewById<ImageView>(R.id.screens_item_icon)!!.drawable
        return (icon as? BitmapDrawable)?.bitmap?.getPixel(at, at)
    }

    private fun isRed(home: HomeActivity, label: String = "Camera") = pixel(home, label, 24) == Color.RED

    @Test
    fun packChosenInSettingsGivesTheAppItsIcon() {
        TestSupport.install("com.example.camera", "Camera")
        installPack("com.example.pack", "Pack", """<item component="$camera" drawable="camera_red"/>""", mapOf("camera_red" to Color.RED))
        val home = TestSupport.startHome().get()
        // Before a pack is chosen, Camera keeps its system icon.
        assertFalse(isRed(home))
        val a = Robolectric.buildActivity(ModernPreferencesActivity::class.java).setup().get()
        // Opens the look, then icons, then icon pack pages in turn, letting each click settle
        // before the next row is looked up.
        for (title in listOf(R.string.pref_category_look, R.string.pref_category_icons, R.string.pref_icon_pack)) {
            row(a.findViewById(R.id.settings_recycler)!!, a.getString(title)).performClick()
            TestSupport.settle(2)
        }
        val list = TestSupport.dialogList()
        assertEquals(listOf("None (system icons)", "Pack"), TestSupport.labels(list))
        // "None" is listed first and is checked while no pack is stored.
        assertEquals(0, list.checkedItemPosition)
        TestSupport.choose(list, 1)
        assertEquals("com.example.pack", vm.prefs.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null))
        assertTrue(TestSupport.texts(a.findViewById(R.id.settings_recycler)!!).containsAll(listOf("Icon pack", "Pack")))
        TestSupport.waitFor("the pack's icon") { isRed(home) }
    }

    @Test
    fun appFilterTagsAreReadAndBadTagsSkipped() {
        installPack("com.example.pack", "Pack", """<iconback img2="back2" img3="back3"/><iconupon img="upon"/><iconmask img0="mask"/>
            <scale factor="0.8"/><scale/><scale factor="big"/><calendar prefix="cal_"/>
            <item component="$camera" drawable="one"/><item component="$camera" drawable="two"/>
            <item component="ComponentInfo{com.example.clock/com.example.clock.Main}"/><item drawable="orphan"/>
            <item component="ComponentInfo{com.example.mail/.Inbox}" drawable="mail"/>""")
        val pack = IconPackManager.parseAppFilter(context, "com.example.pack")
        // Only the first attribute of each tag is used, so img2 wins over img3.
        assertEquals(listOf("back2", "upon", "mask"), listOf(pack.iconBack, pack.iconUpon, pack.iconMask))
        // The first valid scale, 0.8, is kept, and the empty and non-numeric scale tags are
        // skipped.
        assertEquals(0.8f, pack.scale)
        // The later camera item replaces the earlier one, so "two" wins and "one" is gone from
        // drawableNames.
        assertEquals("two", pack.getDrawableName(ComponentName("com.example.camera", "com.example.camera.Main")))
        // The short ".Inbox" form is expanded with the package name, while items missing a
        // component or a drawable are dropped.
        assertEquals("mail", pack.getDrawableName(ComponentName("com.example.mail", "com.example.mail.Inbox")))
        assertNull(pack.getDrawableName(ComponentName("com.example.clock", "com.example.clock.Main")))
        assertEquals(setOf("two", "mail"), pack.drawableNames.toSet())
        // An unknown package gives an empty filter with no back image and a scale of 1.
        val missing = IconPackManager.parseAppFilter(context, "com.example.absent")
        assertTrue(missing.drawableNames.isEmpty() && missing.iconBack == null && missing.scale == 1f)
    }

    @Test
    fun pickerListsPacksOnceSortedWithTheCurrentOneChecked() {
        TestSupport.waitFor("the database") { vm.startupManager.isDatabaseReady }
        val a = Robolectric.buildActivity(ModernPreferencesActivity::class.java).setup().get()
        // With no packs installed, the picker shows a message instead of a list.
        vm.iconPackManager.pickIconPack(a)
        assertEquals(a.getString(R.string.dialog_no_icon_pack_text), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        installPack("com.example.zeta", "Zeta")
        installPack("com.example.alpha", "alpha")
        installPack("com.example.beta", "Beta", actions = listOf("org.adw.launcher.THEMES", "com.novalauncher.THEME"))
        vm.iconPackManager.setIconPack("com.example.beta", "Beta")
        vm.iconPackManager.pickIconPack(a)
        val list = TestSupport.dialogList()
        // Beta is listed once although it answers two actions. The order is case-sensitive, so
        // capitalised labels come before "alpha".
        assertEquals(listOf("None (system icons)", "Beta", "Zeta", "alpha"), TestSupport.labels(list))
        assertEquals(1, list.checkedItemPosition)
        // Choosing "None" removes both the package and label keys, and the label falls back to
        // "None (system icons)".
        TestSupport.choose(list, 0)
        assertFalse(vm.prefs.contains("dralalio.launcher.key.ICON_PACK_PACKAGE") || vm.prefs.contains("dralalio.launcher.key.ICON_PACK_LABEL"))
        assertEquals("None (system icons)", vm.iconPackManager.iconPackLabel)
    }

    private fun editIcon(home: HomeActivity): ListView {
        TestSupport.layout(home)
        row(home.findViewById(R.id.recycler_view)!!, "Camera").performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Long-pressing the row opens a popup menu, and item 12 is sent straight to its click
        // listener to open the icon choice dialog.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(12))
        TestSupport.settle(2)
        return TestSupport.dialogList()
    }

    private fun storedCustom(): Boolean {
        val id = vm.itemInfoManager.getAppItemInfos().first { it.label == "Camera" }.infoID.id
        // The DAO lookup runs on a separate executor thread, and get() blocks until it returns.
        return Executors.newSingleThreadExecutor().submit<Boolean> { vm.database.appDao().findApp(id)!!.hasCustomIcon() }.get()
    }

    @Test
    fun editedIconIsSavedAndResetRestoresTheSystemIcon() {
        TestSupport.install("com.example.camera", "Camera")
        installPack("com.example.zed", "Zed")
        installPack("com.example.pack", "Pack", """<item component="ComponentInfo{com.example.mail/.Inbox}" drawable="red_icon"/>""", mapOf("red_icon" to Color.RED))
        vm.iconPackManager.setIconPack("com.example.zed", "Zed")
        val home = TestSupport.startHome().get()
        val list = editIcon(home)
        // The current pack Zed is listed before Pack, and there is no reset entry while the icon
        // is still the system one.
        assertEquals(listOf("Zed", "Pack"), TestSupport.labels(list))
        TestSupport.choose(list, 1)
        TestSupport.layout(home)
        // After Pack is chosen, the home list shows its drawables by name, with "red_icon" shown
        // as "red icon".
        TestSupport.waitFor("the pack's icons") { TestSupport.texts(home.findViewById(R.id.recycler_view)!!).contains("red icon") }
        row(home.findViewById(R.id.recycler_view)!!, "red icon").performClick()
        TestSupport.waitFor("the custom icon") { isRed(home) }
        assertTrue(storedCustom())
        val again = editIcon(home)
        // Once a custom icon is stored, "Reset icon" leads the list, and choosing it restores the
        // system icon and clears the stored flag.
        assertEquals(listOf("Reset icon", "Zed", "Pack"), TestSupport.labels(again))
        TestSupport.choose(again, 0)
        TestSupport.waitFor("the system icon") { !isRed(home) }
        assertFalse(storedCustom())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun appsThePackDoesNotMapShowOnItsBackImage() {
        for (app in listOf("Camera", "Calculator", "Clock")) TestSupport.install("com.example.${app.lowercase()}", app)
        installPack("com.example.pack", "Pack", """<iconback img1="back"/><iconmask img1="mask"/><scale factor="0.8"/>
            <item component="$camera" drawable="camera_red"/>""", mapOf("camera_red" to Color.RED, "back" to Color.BLUE, "mask" to Color.BLACK))
        vm.iconPackManager.setIconPack("com.example.pack", "Pack")
        val home = TestSupport.startHome().get()
        // Camera uses its mapped red drawable. Calculator and Clock have no mapping, so their
        // corner pixel (1, 1), outside the 0.8 scaled area, shows the blue back image.
        TestSupport.waitFor("the back image") { isRed(home) && listOf("Calculator", "Clock").all { pixel(home, it, 1) == Color.BLUE } }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun roundedIconsSwitchTheAppIconAndKeepCustomOnes() {
        TestSupport.install("com.example.camera", "Camera")
        TestSupport.install("com.example.clock", "Clock")
        ShadowPackageManager.resources["com.example.clock"] = PackResources(AssetManager(), context.resources, mapOf("round" to Color.RED))
        // Clock's round icon resource is ID + 0, the red "round" bitmap, so Clock is drawn red
        // while rounded icons are on.
        context.getSystemService(LauncherApps::class.java).getActivityList("com.example.clock", Process.myUserHandle())[0].applicationInfo.roundIconRes = PackResources.ID
        installPack("com.example.pack", "Pack", """<item component="ComponentInfo{com.example.mail/.Inbox}" drawable="red_icon"/>""", mapOf("red_icon" to Color.RED))
        val home = TestSupport.startHome().get()
        TestSupport.waitFor("the round icon") { isRed(home, "Clock") }
        // Choosing the first entry, Pack, and tapping its red icon gives Camera a custom icon,
        // which the toggle must leave alone.
        TestSupport.choose(editIcon(home), 0)
        TestSupport.waitFor("the pack's icons") { TestSupport.texts(home.findViewById(R.id.recycler_view)!!).contains("red icon") }
        row(home.findViewById(R.id.recycler_view)!!, "red icon").performClick()
        TestSupport.waitFor("the custom icon") { isRed(home) }
        val a = Robolectric.buildActivity(ModernPreferencesActivity::class.java).setup().get()
        for (title in listOf(R.string.pref_category_look, R.string.pref_category_icons)) {
            row(a.findViewById(R.id.settings_recycler)!!, a.getString(title)).performClick()
            TestSupport.settle(2)
        }
        // The first click turns rounded icons off, so Clock loses its red. The second turns them
        // on again, and Camera stays red both times.
        for (round in listOf(false, true)) {
            row(a.findViewById(R.id.settings_recycler)!!, a.getString(R.string.pref_rounded_icons)).performClick()
            TestSupport.waitFor("round icons $round") { pixel(home, "Clock", 24)?.let { (it == Color.RED) == round } == true && isRed(home) }
        }
    }
}

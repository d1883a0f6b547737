/*
 * Robolectric tests drive MainActivity through its screens. launch sets the activity up and drains
 * the main looper. Extension helpers click views or drawer items, read the nav destination and pop
 * the next started intent, so each check of started must follow the action that caused it. Billing
 * is driven by calling the repository's purchase listener directly. Ads are driven through the
 * global AdUtils switch, which is restored after each test. Alarms and notifications are checked
 * through their shadow managers.
 */
package com.dranonor.surahisra

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.dranonor.surahisra.billing.data.repository.BillingRepositoryImpl
import com.dranonor.surahisra.ui.MainActivity
import com.dranonor.surahisra.ui.SetReminder
import com.dranonor.surahisra.ui.view_surah.SurahViewActivity
import com.dranonor.surahisra.utils.ads.AdUtils
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.co.senab.photoview.PhotoView
import java.time.Duration
import java.util.Calendar

/**
 * Tests append a package name to this prefix and compare the result with started intents' data.
 */
const val STORE = "https://play.google.com/store/apps/details?id="

/**
 * setup runs create, start and resume. The idle afterwards lets posted work such as navigation
 * finish before assertions.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/**
 * Runs every task queued on the paused main looper that is due now, without moving the clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The !! makes a test fail at once if the nav controller has no current destination.
 */
fun MainActivity.destination() = Navigation.findNavController(this, R.id.nav_host_fragment_content_main_nav).currentDestination!!.id

/**
 * A press on home opens the exit dialog rather than leaving.
 */
fun MainActivity.back() = onBackPressed().also { idle() }

fun MainActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

/**
 * Selects the drawer item as a tap would, running the menu's selection handling.
 */
fun MainActivity.drawerItem(id: Int) = binding.navView.menu.performIdentifierAction(id, 0).also { idle() }

/**
 * Each call pops one intent, so a second call without a new start gets nothing.
 */
fun MainActivity.started(): Intent = shadowOf(this).nextStartedActivity

/**
 * The viewer is built from the intent MainActivity just started, so that intent's extras decide
 * the page it opens.
 */
fun MainActivity.viewer(): SurahViewActivity = Robolectric.buildActivity(SurahViewActivity::class.java, started()).setup().get()

/** A view of the page that the viewer shows. */
fun <V : View> SurahViewActivity.page(id: Int): V {
    // Drains the looper first so the pager has laid out and bound its current page.
    idle()
    // The pager's child 0 is its RecyclerView; the holder at the current item is the visible page.
    return (binding.pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(binding.pager.currentItem)!!.itemView.findViewById(id)
}

/**
 * Registering a launcher activity named pkg.Main makes the app see pkg as installed.
 */
fun MainActivity.install(pkg: String) = ComponentName(pkg, "$pkg.Main").let {
    shadowOf(packageManager).addActivityIfNotPresent(it)
    shadowOf(packageManager).addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The switch lives in the action view of the drawer's allow-zoom item.
     */
    private fun MainActivity.zoomSwitch() =
        binding.navView.menu.findItem(R.id.nav_allow_zoom).actionView!!.findViewById<SwitchMaterial>(R.id.switchDrawer)

    /**
     * The flag is private, so it is read by reflection.
     */
    private fun MainActivity.adsStarted() =
        MainActivity::class.java.getDeclaredField("isMobileAdsInitializeCalled").apply { isAccessible = true }.get(this).toString() == "true"

    /** The README's start command: launches the manifest's launcher activity and prints the first screen. */
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest, so the MainActivity cast below fails if
        // another class is the launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        with(Robolectric.buildActivity(launcher, intent).setup().get() as MainActivity) {
            val drawer = binding.navView.menu
            val bottom = binding.appBarMainNav.bottomNavView.menu
            val cards = findViewById<View>(R.id.layout_card11).parent as ViewGroup
            println("Toolbar: " + binding.appBarMainNav.navToolbar.toolbar.title)
            println("Drawer: " + (0 until drawer.size()).joinToString { drawer.getItem(it).title!! })
            println("Bottom bar: " + (0 until bottom.size()).joinToString { bottom.getItem(it).title!! })
            // Child 0 of the cards' parent is skipped. Every later child must be a TextView or the
            // cast throws.
            println("Home: " + (1 until cards.childCount).joinToString { (cards.getChildAt(it) as TextView).text })
            assertEquals("Home", binding.appBarMainNav.navToolbar.toolbar.title)
            assertEquals("App v1.17", drawer.findItem(R.id.nav_app_version).title)
        }
    }

    /** Robolectric draws nothing, so the drawer's slide is run to its end here. */
    private fun MainActivity.settleDrawer() {
        // Moving the clock a second lets the drawer's slide run its course, and computeScroll then
        // applies the final position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        binding.drawerLayout.computeScroll()
        idle()
    }

    @Test
    fun drawerOpensScreensAndBackReturnsHome() = with(launch()) {
        // Exactly one view may carry the "Menu" content description, or single throws.
        val icon = ArrayList<View>().apply { binding.drawerLayout.findViewsWithText(this, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        icon.single().performClick()
        settleDrawer()
        assertTrue(binding.drawerLayout.isOpen)
        back()
        settleDrawer()
        assertFalse(binding.drawerLayout.isOpen)
        drawerItem(R.id.fazailFragment)
        assertEquals("Fazail", binding.appBarMainNav.navToolbar.toolbar.title)
        // The bottom bar is hidden on this screen and shown again on return home.
        assertEquals(View.GONE, binding.appBarMainNav.bottomNavView.visibility)
        back()
        assertEquals(R.id.homeFragment, destination())
        assertEquals(View.VISIBLE, binding.appBarMainNav.bottomNavView.visibility)
    }

    @Test
    fun shareSendsTheTextThroughAChooser() = with(launch()) {
        // The plain share names no target package, while the second targets the given one. Both
        // are wrapped in a chooser whose EXTRA_INTENT holds the share itself.
        for ((id, pkg) in listOf(R.id.btn_share to null, R.id.btn_whatsapp_share to "com.whatsapp")) {
            click(id)
            val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("text/plain", share.type)
            assertEquals(getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT))
            assertEquals(pkg, share.`package`)
        }
        drawerItem(R.id.nav_share)
        assertEquals(Intent.ACTION_CHOOSER, started().action)
    }

    @Test
    fun rateUsAndOurAppsOpenTheStore() = with(launch()) {
        drawerItem(R.id.nav_rate_us)
        assertEquals(STORE + "com.dranonor.surahisra", started().dataString)
        drawerItem(R.id.nav_our_apps)
        assertTrue(started().dataString!!.startsWith("https://play.google.com/store/apps/developer"))
    }

    @Test
    fun zoomSwitchIsSavedRestoredAndReadByTheViewer() {
        // Zoom is off by default. The second launch is a new activity, so a checked switch there
        // shows the value was saved and read back.
        with(launch()) {
            click(R.id.layout_card11)
            assertFalse(viewer().page<PhotoView>(R.id.iv).canZoom())
            zoomSwitch().performClick()
        }
        with(launch()) {
            assertTrue(zoomSwitch().isChecked)
            click(R.id.layout_card11)
            assertTrue(viewer().page<PhotoView>(R.id.iv).canZoom())
        }
    }

    @Test
    fun bottomBarOpensOtherAppsOrTheirScreens() = with(launch()) {
        click(R.id.quranFragment)
        assertEquals(R.id.quranFragment, destination())
        // Once the audio package is installed, the tab starts that app instead of navigating.
        install(getString(R.string.appAudio))
        click(R.id.audioFragment)
        assertEquals(getString(R.string.appAudio), started().component!!.packageName)
        click(R.id.videoFragment)
        // Without the video app the intent names no package. Once the app is installed, the intent
        // targets it.
        assertNull(started().`package`)
        install("com.google.android.youtube")
        click(R.id.videoFragment)
        assertEquals("com.google.android.youtube", started().`package`)
    }

    @Test
    fun removeAdsOpensTheSubscriptionScreenAndAPurchaseHidesIt() = with(launch()) {
        // This is the same repository instance the app built in CustomApp.onCreate.
        val repository = CustomApp.billingRepository as BillingRepositoryImpl
        val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        val tab = binding.appBarMainNav.bottomNavView.menu.findItem(R.id.subscriptionFragment)
        assertTrue(tab.isVisible)
        click(R.id.btn_remove_ads)
        assertEquals(R.id.subscriptionFragment, destination())
        // No store answers in the test, so the product map stays empty and the empty label shows.
        assertEquals(View.VISIBLE, findViewById<View>(R.id.tv_empty).visibility)
        back()
        // The JSON has no state field. The test needs it to count as purchased, since isAdFree
        // must become true.
        repository.onPurchasesUpdated(ok, mutableListOf(Purchase("""{"productId":"remove_ads_monthly"}""", "")))
        idle()
        assertTrue(isAdFree())
        assertEquals(View.GONE, binding.appBarMainNav.navToolbar.btnRemoveAds.visibility)
        assertFalse(tab.isVisible)
        // Going ad-free removes the banner from its container.
        assertEquals(0, findViewById<ViewGroup>(R.id.ad_view_container).childCount)
        // An OK update with an empty list clears purchases, and the flag turns back off.
        repository.onPurchasesUpdated(ok, mutableListOf())
        idle()
        assertFalse(isAdFree())
    }

    @Test
    fun adsStartAndBackOnHomeShowsTheExitDialogWithANativeAd() = with(launch()) {
        assertTrue(adsStarted())
        assertTrue(findViewById<ViewGroup>(R.id.ad_view_container).getChildAt(0) is AdView)
        back()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The native ad template holds one child. The neutral button then opens the store page and
        // the positive one finishes the activity.
        assertEquals(1, dialog.findViewById<TemplateView>(R.id.my_template)!!.childCount)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(STORE + "com.dranonor.surahisra", started().dataString)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(isFinishing)
    }

    @After
    fun adsOn() {
        AdUtils.isAdsEnabled = true
    }

    @Test
    fun withAdsOffNoAdShows() {
        AdUtils.isAdsEnabled = false
        with(launch()) {
            assertFalse(adsStarted())
            assertEquals(0, findViewById<ViewGroup>(R.id.ad_view_container).childCount)
            back()
            // With ads off, the exit dialog has no template view.
            assertNull((ShadowDialog.getLatestDialog() as AlertDialog).findViewById(R.id.my_template))
        }
    }

    private fun SurahViewActivity.label() = page<TextView>(R.id.tv).text.toString()

    @Test
    fun startResumeAndSelectPageOpenTheViewer() = with(launch()) {
        click(R.id.layout_card11)
        with(viewer()) {
            // Page labels are one-based and show the index over the total.
            assertEquals("1/12", label())
            // The viewer is left on index 5, labelled 6/12, and the resume card then opens 7/12.
            binding.pager.setCurrentItem(5, false)
        }
        click(R.id.layout_card12)
        assertEquals("7/12", viewer().label())
        click(R.id.layout_card22)
        val pages = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("Page 1", "Page 12"), listOf(pages.adapter.getItem(0), pages.adapter.getItem(11)))
        // List position 2, labelled Page 3, opens 3/12.
        pages.performItemClick(null, 2, 2)
        assertEquals("3/12", viewer().label())
    }

    @Test
    fun backFromTheViewerShowsAnInterstitialUnlessAdFree() = with(launch()) {
        click(R.id.layout_card11)
        with(viewer()) {
            setAdFree(true)
            onBackPressed()
            // With ad-free set, back leaves without showing any dialog.
            assertNull(ShadowDialog.getLatestDialog())
        }
        click(R.id.layout_card11)
        with(viewer()) {
            // The loaded interstitial is read by reflection before back. After it shows, a fresh
            // one has been loaded into the same field.
            val ad = SurahViewActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }
            val loaded = ad.get(this)!!
            setAdFree(false)
            onBackPressed()
            idle()
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            assertNotSame(loaded, ad.get(this)!!)
        }
    }

    @Test
    fun otherAppCardsOpenTheAppOrItsScreen() = with(launch()) {
        // With none of these apps installed, each card opens its screen; back returns home before
        // the next card.
        for ((card, screen) in mapOf(
            R.id.layout_card31 to R.id.prayerTimesInstallFragment, R.id.layout_card32 to R.id.urduInstallFragment,
            R.id.layout_card41 to R.id.audioFragment, R.id.layout_card51 to R.id.quranFragment,
            R.id.layout_card52 to R.id.hadithInstallFragment, R.id.layout_card61 to R.id.manzilInstallFragment,
            R.id.layout_card62 to R.id.islamTrackerInstallFragment
        )) {
            click(card)
            assertEquals(screen, destination())
            back()
        }
        click(R.id.layout_card31)
        assertTrue(findViewById<TextView>(R.id.tv).text.contains(getString(R.string.appPrayerTimes)))
        click(R.id.btn_store)
        assertEquals(STORE + getString(R.string.appPrayerTimes), started().dataString)
        back()
        // Once the hadith package is installed, its card launches the app instead of its screen.
        install(getString(R.string.appHadith))
        click(R.id.layout_card52)
        assertEquals(getString(R.string.appHadith), started().component!!.packageName)
        click(R.id.layout_card42)
        assertEquals("https://www.youtube.com/watch?v=7WXl9QUxba8", started().dataString)
    }

    @Test
    fun reminderPostsADailyNotificationThatOpensTheApp() = with(launch()) {
        drawerItem(R.id.setAlarmFragment)
        with(Robolectric.buildActivity(SetReminder::class.java, started()).setup().get().binding) {
            // 07:30 may fall today or tomorrow depending on when the test runs; the range check
            // below accepts both.
            timePicker.hour = 7
            timePicker.minute = 30
            btnSet.performClick()
        }
        val alarms = shadowOf(getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(listOf(7, 30), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE]))
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        // SetReminder moves a time already passed to the next day, so the first trigger is after
        // now and at most a day later.
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 1..AlarmManager.INTERVAL_DAY)
        // Firing the alarm runs ReminderReceiver, which must post exactly one notification whose
        // tap targets MainActivity.
        alarms.fireAlarm(alarm)
        idle()
        val notification = shadowOf(getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}

/*
 * Robolectric tests of the settings screen, the app's launcher activity. launch checks that the
 * manifest's launch intent names SettingsActivity and builds it through resume; tap clicks a
 * preference row by key, as a user would. The stubs stand in for billing and ads: they log what
 * they do, so interstitialShown and purchaseStarted read the log, and every purchase comes back
 * unpaid. The tests cover the start button and the permission it asks for, stored switches and
 * sliders, the battery entry, donating, removing ads and sending feedback.
 */
package com.talveza.smartvolume

import android.Manifest.permission.READ_PHONE_STATE
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.preference.PreferenceFragment
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.android.vending.billing.IabHelper
import com.talveza.smartvolume.activities.SettingsActivity
import com.talveza.smartvolume.controls.SeekBarPreference
import com.talveza.smartvolume.providers.ProviderUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): ActivityController<SettingsActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        // setup runs create, start, post-create, resume and visible, so the fragment's list exists
        // when tests tap it.
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
    }

    private fun open() = launch().get()

    private fun settings(activity: SettingsActivity) =
            activity.fragmentManager.findFragmentById(R.id.settings) as PreferenceFragment

    /** Taps the settings entry with this key, as a user taps the list. */
    private fun tap(activity: SettingsActivity, key: String) {
        val list = settings(activity).view!!.findViewById(android.R.id.list) as ListView
        val adapter = list.adapter
        // first throws if no row has the key, so a test tapping a missing entry fails here.
        val position = (0 until adapter.count).first { (adapter.getItem(it) as android.preference.Preference).key == key }
        list.performItemClick(null, position, adapter.getItemId(position))
    }

    private fun interstitialShown() = ShadowLog.getLogsForTag("InterstitialAd").isNotEmpty()

    private fun purchaseStarted(sku: String) = ShadowLog.getLogsForTag("IabHelper").any { it.msg.contains(sku) }

    @Test
    fun launchOpensTheStartButtonAndTheSettings() {
        val activity = open()
        assertEquals("Start", (activity.findViewById(R.id.start_service) as TextView).text.toString())
        val fragment = settings(activity)
        for (key in listOf("increase_on_pocket", "decrease_on_hand", "maximum_volume", "minimum_volume", "donate_us", "remove_ads", "feedback")) {
            assertNotNull(key, fragment.findPreference(key))
        }
    }

    @Test
    fun toggleAsksForThePermissionThenStartsAndStopsTheService() {
        val screen = launch()
        val activity = screen.get()
        val button = activity.findViewById(R.id.start_service) as TextView
        val shadowApp = shadowOf(app)

        button.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1000, request.requestCode)
        assertEquals(listOf(READ_PHONE_STATE), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(1000, arrayOf(READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowApp.nextStartedService)

        shadowApp.grantPermissions(READ_PHONE_STATE)
        // The permission is granted in the shadow app first, as the host does on a real grant, so
        // any check the activity makes agrees with the result.
        activity.onRequestPermissionsResult(1000, arrayOf(READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(MainService::class.java.name, shadowApp.nextStartedService.component!!.className)

        // the host reports the service running and the service's broadcast reaches the screen
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, MainService::class.java)
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        // Listing MainService as running and delivering its started broadcast turns the button to
        // a red Stop.
        activityManager.setServices(listOf(running))
        activity.activityReceiver!!.onReceive(activity, Intent(Constants.INTENT_SERVICE_STARTED))
        assertEquals("Stop", button.text.toString())
        assertEquals(app.getColor(android.R.color.holo_red_light), (button.background as ColorDrawable).color)

        button.performClick()
        assertEquals(MainService::class.java.name, shadowApp.nextStoppedService.component!!.className)
        activityManager.setServices(emptyList())
        // Pausing and resuming makes the screen look again, now at an empty service list, which
        // brings back the green Start.
        screen.pause().resume()
        assertEquals("Start", button.text.toString())
        assertEquals(app.getColor(android.R.color.holo_green_light), (button.background as ColorDrawable).color)
    }

    @Test
    fun settingsAreStoredAndTheSlidersShowStoredValues() {
        ProviderUtils.setPreference(app, Constants.MAXIMUM_VOLUME, "5")
        val activity = open()
        val fragment = settings(activity)
        val ringMax = app.getSystemService(AudioManager::class.java).getStreamMaxVolume(AudioManager.STREAM_RING)

        tap(activity, Constants.INCREASE_ON_POCKET)
        // One tap stores "false", so the pocket switch starts on.
        assertEquals("false", ProviderUtils.getPreference(app, Constants.INCREASE_ON_POCKET, "unset"))

        // Each call builds and binds a fresh row view, so the bar shows the preference's current
        // value.
        val slider = { key: String -> (fragment.findPreference(key) as SeekBarPreference).getView(null, FrameLayout(activity)).findViewById(R.id.seekbar) as SeekBar }
        val maximum = slider(Constants.MAXIMUM_VOLUME)
        // The slider's range is the ring stream's maximum, and its position the stored 5.
        assertEquals(ringMax, maximum.max)
        assertEquals(5, maximum.progress)
        // Nothing is stored for the minimum, and its slider shows 1.
        assertEquals(1, slider(Constants.MINIMUM_VOLUME).progress)

        maximum.progress = 3
        // Calling the listener with fromUser true stands for a drag, which the stored "3" and a
        // freshly bound 3 confirm.
        shadowOf(maximum).onSeekBarChangeListener.onProgressChanged(maximum, 3, true)
        assertEquals("3", ProviderUtils.getPreference(app, Constants.MAXIMUM_VOLUME, "unset"))
        assertEquals(3, slider(Constants.MAXIMUM_VOLUME).progress)
    }

    @Test
    fun batteryEntryOpensTheSystemSettingsWhileTheAppIsOptimised() {
        val activity = open()
        tap(activity, Constants.BATTERY_OPTIMIZE)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Once the app is exempt, a freshly opened screen has no battery entry at all.
        assertNull(settings(open()).findPreference(Constants.BATTERY_OPTIMIZE))
    }

    @Test
    fun donateOffersFiveAmountsAndTheUnpaidPurchaseIsReported() {
        val activity = open()
        tap(activity, Constants.DONATE_US)
        val dialog = ShadowDialog.getLatestDialog()
        val buttons = listOf(R.id.donate_2, R.id.donate_5, R.id.donate_10, R.id.donate_20, R.id.donate_50).map { dialog.findViewById(it) as Button }
        assertEquals(listOf("$2", "$5", "$10", "$20", "$50"), buttons.map { it.text.toString() })

        // The third button is the $10 one, so SKU_10 is bought and the stub's unpaid answer brings
        // the failure toast.
        buttons[2].performClick()
        assertTrue(purchaseStarted(Constants.SKU_10))
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removeAdsBuysTheNoAdsItemAndOwningItHidesTheInterstitial() {
        val activity = open()
        // Nothing is owned, so opening the screen shows the interstitial.
        assertTrue(interstitialShown())
        tap(activity, Constants.REMOVE_ADS)
        assertTrue(purchaseStarted(Constants.SKU_NO_ADS))
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast())

        // The log is cleared so the second check sees only the second screen's output.
        ShadowLog.clear()
        IabHelper.owned.add(Constants.SKU_NO_ADS)
        try {
            open()
            assertFalse(interstitialShown())
        } finally {
            // owned is a shared static set, cleared in finally so later tests again own nothing.
            IabHelper.owned.clear()
        }
    }

    @Test
    fun feedbackSendsTheTypedTextByMail() {
        val activity = open()
        tap(activity, Constants.FEEDBACK)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById(R.id.feedback_content) as EditText).setText("Works in my pocket")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idled so anything the send posted has run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // This two-argument getParcelableExtra exists from API 33.
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Works in my pocket", mail.getStringExtra(Intent.EXTRA_TEXT))
    }
}

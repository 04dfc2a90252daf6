/*
 * Runs a settings screen whose button starts or stops MainService and whose preference list edits
 * the app's shared settings. Clicking the button stops a running service; otherwise it starts it,
 * first asking for READ_PHONE_STATE on API 23+ when that is missing. The permission answer is
 * handed through onRequestPermissionsResult to onActivityResult, which starts the service once the
 * permission is held. The button's label and colour follow the service state. They are refreshed
 * on resume, after each click, and when the receiver registered in onCreate (and unregistered in
 * onDestroy) gets INTENT_SERVICE_STARTED. PrefsFragment stores each switch and seek-bar change
 * through ProviderUtils and sends clicks on its entries back to the host activity.
 */
package com.talveza.smartvolume.activities

import android.Manifest.permission.READ_PHONE_STATE
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.preference.Preference
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.provider.Settings
import android.util.Log
import android.widget.TextView

import com.talveza.smartvolume.Commons
import com.talveza.smartvolume.Constants
import com.talveza.smartvolume.MainService
import com.talveza.smartvolume.R
import com.talveza.smartvolume.controls.SeekBarPreference
import com.talveza.smartvolume.providers.ProviderUtils

class SettingsActivity : BaseActivity() {
    /**
     * Created and registered in onCreate, so it is null only if onCreate has not yet reached that
     * point.
     */
    var activityReceiver: ActivityReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before start_service is looked up here and in changeUIState.
        setContentView(R.layout.activity_main)
        startBilling()
        showInterstitial()

        if (!checkPlayServices()) {
            Log.i(Constants.APP_KEY, "No valid Google Play Services APK found.")
        }

        val btnStartService = findViewById<TextView>(R.id.start_service)
        btnStartService.setOnClickListener { v ->
            if (v.id == R.id.start_service) {
                btnStartClick()
            }
        }

        // Listen for the service started event
        activityReceiver = ActivityReceiver()
        val filter = IntentFilter()
        filter.addAction(Constants.INTENT_SERVICE_STARTED)
        // startService is asynchronous, so the refresh at the end of btnStartClick can run before
        // the service is up; this broadcast lets the button catch up once the service announces
        // itself.
        registerReceiver(activityReceiver, filter)
    }

    override fun onDestroy() {
        // The null check avoids unregistering a receiver that was never created.
        if (activityReceiver != null) {
            unregisterReceiver(activityReceiver)
        }
        super.onDestroy()
    }

    private fun btnStartClick() {
        if (!Commons.isServiceRunning(applicationContext, MainService::class.java)) {
            var permsGranted = true
            // From API 23, READ_PHONE_STATE must be granted at runtime. The answer to
            // REQUEST_PERMISSION_CODE reaches onRequestPermissionsResult, and the service is not
            // started until the permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(READ_PHONE_STATE), Constants.REQUEST_PERMISSION_CODE)
                // When a request goes out, this click does not start the service; the permission
                // callback does.
                permsGranted = false
            }

            if (permsGranted) {
                val intent = Intent(this, MainService::class.java)
                applicationContext.startService(intent)
            }
        } else {
            val intent = Intent(this, MainService::class.java)
            applicationContext.stopService(intent)
        }

        // Runs on every branch. When a start is still pending, the receiver refreshes the button
        // again later.
        changeUIState()
    }

    /**
     * grantResults is not read. The request code is passed on with RESULT_OK and no data, and
     * onActivityResult rechecks the permission itself, so a denial just leaves the service
     * stopped.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        onActivityResult(requestCode, RESULT_OK, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if (mHelper != null) mHelper!!.flagEndAsync()

            // REQUEST_PERMISSION_CODE is the permission request made in btnStartClick, handed on
            // by onRequestPermissionsResult. The service starts only if the permission is now
            // granted.
            if (requestCode == Constants.REQUEST_PERMISSION_CODE && checkSelfPermission(READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // Start service
                val intent = Intent(this, MainService::class.java)
                applicationContext.startService(intent)
                changeUIState()
            }
        } catch (ex: Exception) {
            // Any exception in this method is logged and swallowed, so a failed start is not
            // reported to the user.
            Log.e(Constants.APP_KEY, ex.message)
        }

    }

    override fun onResume() {
        super.onResume()
        // Refreshing here picks up service state changes made while the screen was hidden, such as
        // on return from the permission dialog.
        changeUIState()
    }

    /*
        Change UI of the start button
     */
    private fun changeUIState() {
        val btnStartService = findViewById<TextView>(R.id.start_service)
        // A running service shows the red stop label; otherwise the green start label is shown.
        if (Commons.isServiceRunning(baseContext, MainService::class.java)) {
            btnStartService.setText(R.string.stop_service)
            btnStartService.setBackgroundColor(resources.getColor(android.R.color.holo_red_light))
        } else {
            btnStartService.setText(R.string.start_service)
            btnStartService.setBackgroundColor(resources.getColor(android.R.color.holo_green_light))
        }
    }

    /**
     * Settings screen backed by the app's shared preferences.
     */
    class PrefsFragment : PreferenceFragment(), Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        override fun onCreate(savedInstanceState: Bundle?) {
            try {
                super.onCreate(savedInstanceState)
                // The name is set before the XML is inflated, so the entries read and write that
                // named preferences file.
                preferenceManager.sharedPreferencesName = Constants.SHARED_PREFERENCE_NAME
                addPreferencesFromResource(R.xml.settings)

                // These casts assume each key exists in R.xml.settings with the given type. A
                // missing key or a different type throws, and the catch below only logs it,
                // leaving later listeners unset.
                val settingsCategory = findPreference("settings") as PreferenceCategory
                val increaseOnPocket = findPreference(Constants.INCREASE_ON_POCKET) as SwitchPreference
                increaseOnPocket.onPreferenceChangeListener = this
                val decreaseOnHand = findPreference(Constants.DECREASE_ON_HAND) as SwitchPreference
                decreaseOnHand.onPreferenceChangeListener = this
                val batteryOptimize = findPreference(Constants.BATTERY_OPTIMIZE)
                batteryOptimize.onPreferenceClickListener = this

                // Handle battery optimization
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    // The entry stays only on API 23+ and only while the app is still subject to
                    // battery optimization. Because removal happens only in onCreate, the entry
                    // stays listed until the fragment is created again.
                    if (pm.isIgnoringBatteryOptimizations(activity.packageName)) settingsCategory.removePreference(batteryOptimize)
                } else settingsCategory.removePreference(batteryOptimize)

                // Donate us
                val donateUs = findPreference(Constants.DONATE_US)
                donateUs.onPreferenceClickListener = this

                // Remove Ads
                val removeAds = findPreference(Constants.REMOVE_ADS)
                removeAds.onPreferenceClickListener = this

                // Feedback
                val feedback = findPreference(Constants.FEEDBACK)
                feedback.onPreferenceClickListener = this

                val maxPref = findPreference(Constants.MAXIMUM_VOLUME) as SeekBarPreference
                val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Both seek bars are capped at the ring stream's maximum index. With nothing
                // stored, the maximum starts at that cap; for example, if getStreamMaxVolume
                // returns 7, the slider starts at 7.
                maxPref.maxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
                maxPref.setCurrentValue(ProviderUtils.getPreference(activity, Constants.MAXIMUM_VOLUME, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING).toString()).toInt())
                maxPref.onPreferenceChangeListener = this

                val minPref = findPreference(Constants.MINIMUM_VOLUME) as SeekBarPreference
                minPref.maxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
                // The minimum starts at 1 when nothing is stored. A stored value that is not
                // numeric makes toInt throw, and the exception is caught and logged below.
                minPref.setCurrentValue(ProviderUtils.getPreference(activity, Constants.MINIMUM_VOLUME, "1").toInt())
                minPref.onPreferenceChangeListener = this
            } catch (ex: Exception) {
                Log.e(Constants.APP_KEY, ex.message)
            }
        }

        override fun onPreferenceChange(pref: Preference, newValue: Any): Boolean {
            // Every change is stored as its string form under the preference key, for example 5
            // becomes "5", which the toInt calls in onCreate read back. Returning true lets the
            // preference keep the new value.
            ProviderUtils.setPreference(activity, pref.key, newValue.toString())
            return true
        }

        override fun onPreferenceClick(preference: Preference): Boolean {
            // Keys are matched in turn; any other key falls through and still returns true.
            if (Constants.BATTERY_OPTIMIZE == preference.key) {
                val batterySettingsIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                startActivityForResult(batterySettingsIntent, Constants.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            } else if (Constants.DONATE_US == preference.key) {
                // These casts require the fragment to be hosted by SettingsActivity; under any
                // other host they throw ClassCastException.
                val settingsActivity = activity as SettingsActivity
                settingsActivity.showDonateDialog()
            } else if (Constants.FEEDBACK == preference.key) {
                val settingsActivity = activity as SettingsActivity
                settingsActivity.showFeedback()
            } else if (Constants.REMOVE_ADS == preference.key) {
                val settingsActivity = activity as SettingsActivity
                // The product id is passed as a fixed string.
                settingsActivity.purchaseItem("com.talveza.smartvolume.noads")
            }
            return true
        }

    }

    class ActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent throws, and actions other than INTENT_SERVICE_STARTED are ignored.
            if (intent == null) throw NullPointerException()
            val action = intent.action
            if (action == Constants.INTENT_SERVICE_STARTED) {
                // The cast relies on the receiver having been registered from SettingsActivity,
                // whose context is what onReceive is given.
                val activity = context as SettingsActivity?
                activity!!.changeUIState()
            }
        }
    }
}

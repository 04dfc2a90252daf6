/*
 * Robolectric tests of how MainService answers phone-state broadcasts. setUp gives the sensor
 * manager a proximity sensor and a gyroscope; callState broadcasts a state and idles the main
 * looper so the receiver has run before any assertion; ringInPocket stores a maximum, starts a
 * ringing call and reports the proximity sensor covered. The tests follow one call: sensors start
 * on ringing, the pocket raises the ring volume, a turn of the uncovered phone lowers it, and the
 * call's end stops the sensors and later restores the old volume.
 */
package com.talveza.smartvolume

import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Looper
import android.telephony.TelephonyManager
import com.talveza.smartvolume.providers.ProviderUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
    private val gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)

    @Before
    fun setUp() {
        sensors.addSensor(proximity)
        sensors.addSensor(gyroscope)
    }

    private fun ringVolume() = audio.getStreamVolume(AudioManager.STREAM_RING)

    private fun callState(state: String) {
        app.sendBroadcast(Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ringWithVolume(volume: Int) {
        audio.setStreamVolume(AudioManager.STREAM_RING, volume, 0)
        // The service registers its phone receiver on create, so it must exist before the ringing
        // broadcast.
        Robolectric.buildService(MainService::class.java).create()
        callState(TelephonyManager.EXTRA_STATE_RINGING)
    }

    private fun ringInPocket(volume: Int, maximum: Int) {
        ProviderUtils.setPreference(app, Constants.MAXIMUM_VOLUME, maximum.toString())
        ringWithVolume(volume)
        // A distance of 0 is the covered reading; the later 10 means uncovered.
        sense(proximity, 1, 0f)
    }

    private fun sense(sensor: Sensor, nanos: Long, vararg values: Float) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(nanos).setValues(values).build())
    }

    private fun listening(sensor: Sensor) = sensors.listeners.any { sensors.hasListener(it, sensor) }

    @Test
    fun serviceRunsInTheForegroundAndRegistersThePhoneReceiver() {
        val controller = Robolectric.buildService(MainService::class.java).create()
        val isPhoneReceiver = { shadowOf(app).registeredReceivers.any { it.broadcastReceiver is PhoneReceiver && it.intentFilter.hasAction("android.intent.action.PHONE_STATE") } }

        assertEquals("keep app running", shadowOf(controller.get()).lastForegroundNotification.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("keep app running"))
        assertTrue(isPhoneReceiver())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Constants.INTENT_SERVICE_STARTED })

        controller.destroy()
        assertFalse(isPhoneReceiver())

        // Android 8.0 (API 26) already stops background services that are not in the foreground.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 26 to show the service goes to the foreground there too, and put
        // back in finally so other tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 26)
        try {
            assertNotNull(shadowOf(Robolectric.buildService(MainService::class.java).create().get()).lastForegroundNotification)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun ringingStartsEachSensorWhileItsSwitchIsOn() {
        ringWithVolume(3)
        assertTrue(listening(proximity))
        assertTrue(listening(gyroscope))

        callState(TelephonyManager.EXTRA_STATE_IDLE)
        // Switching pocket off between calls shows the switch is read at each ringing.
        ProviderUtils.setPreference(app, Constants.INCREASE_ON_POCKET, "false")
        callState(TelephonyManager.EXTRA_STATE_RINGING)
        assertFalse(listening(proximity))
        assertTrue(listening(gyroscope))
    }

    @Test
    fun pocketRaisesTheVolumeToTheMaximumAndSavesTheOldOne() {
        ringInPocket(2, 5)
        assertEquals(5, ringVolume())
        // The old volume 2 is saved as a string for the restore at call end.
        assertEquals("2", ProviderUtils.getPreference(app, Constants.CURRENT_VOLUME_KEY, "unset"))
    }

    @Test
    fun handLowersTheVolumeToTheMinimumOnlyWhenNotCovered() {
        ProviderUtils.setPreference(app, Constants.MINIMUM_VOLUME, "2")
        ringInPocket(5, 5)
        sense(gyroscope, 1_000_000_000, 0f, 0f, 0f)
        // Covered, a jump from 0 to 3 over 0.2 seconds of timestamps leaves the volume alone.
        sense(gyroscope, 1_200_000_000, 3f, 0f, 0f)
        assertEquals(5, ringVolume())

        sense(proximity, 2, 10f)
        // Uncovered, the small 0.1 reading leaves 5, while the next 3 lowers it to the stored
        // minimum 2 and the gyroscope listener is dropped.
        sense(gyroscope, 1_400_000_000, 0.1f, 0f, 0f)
        assertEquals(5, ringVolume())
        sense(gyroscope, 1_600_000_000, 3f, 0f, 0f)
        assertEquals(2, ringVolume())
        assertFalse(listening(gyroscope))

        // The next call measures its first turn afresh, not from the last call's sample.
        callState(TelephonyManager.EXTRA_STATE_IDLE)
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        callState(TelephonyManager.EXTRA_STATE_RINGING)
        // This first sample comes 58.4 seconds after the previous call's last one, and the volume
        // stays 5.
        sense(gyroscope, 60_000_000_000, 0.1f, 0f, 0f)
        assertEquals(5, ringVolume())
    }

    @Test
    fun callEndStopsTheSensorsAndRestoresTheVolumeOnce() {
        ringInPocket(2, 4)
        assertEquals(4, ringVolume())

        callState(TelephonyManager.EXTRA_STATE_IDLE)
        assertFalse(listening(proximity))
        assertFalse(listening(gyroscope))
        // At the call's end the raised 4 stays; the saved 2 returns only once the main looper has
        // advanced 3 seconds.
        assertEquals(4, ringVolume())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(2, ringVolume())

        audio.setStreamVolume(AudioManager.STREAM_RING, 6, 0)
        // A second rollback leaves the 6 set after the restore, so the saved volume applies once.
        Commons.rollbackVolume(app)
        assertEquals(6, ringVolume())
    }
}

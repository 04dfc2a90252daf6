/*
 * Drives ring volume from phone-state broadcasts and sensor callbacks. On RINGING it starts
 * proximity and/or gyro sensing, depending on two string preferences. A covered proximity sensor
 * raises the volume step by step to the maximum, while a gyro change lowers it step by step to the
 * minimum. On IDLE it stops both sensors and, three seconds later, restores the saved volume
 * through Commons.rollbackVolume. isCovered is shared between the callbacks, so gyro changes are
 * ignored while the phone is covered. Each step goes through Commons.setRingVolume, so the level
 * from before the ring is saved on the first step.
 */
package com.talveza.smartvolume

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Handler
import android.telephony.TelephonyManager
import android.util.Log
import com.talveza.smartvolume.providers.ProviderUtils

class PhoneReceiver : BroadcastReceiver, SensorsDetector.Listener
{
    private var sensorsDetector: SensorsDetector? = null
    private var mContext: Context? = null
    private var isCovered: Boolean = false

    // Leaves mContext and sensorsDetector null, so the ringing and idle branches skip all sensor
    // calls.
    constructor() : super()

    constructor(context: Context) : this()
    {
        mContext = context
        if (sensorsDetector == null)
            sensorsDetector = SensorsDetector(this, context)
    }

    fun stopSensor()
    {
        if (sensorsDetector != null)
        {
            sensorsDetector!!.stopProximity()
            sensorsDetector!!.stopGyroSensor()
        }
    }

    //proximity sensor covered, phone is in the pocket
    override fun onProximityCovered()
    {
        isCovered = true

        if (mContext != null)
        {
            var audioManager = mContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The maximum defaults to the stream's own maximum. With the current volume at 2 and a
            // maximum of 5, the loop sets 3, 4 and 5, sleeping 300 ms after each and blocking this
            // thread for about 900 ms.
            var maximum_volume = ProviderUtils.getPreference(mContext, Constants.MAXIMUM_VOLUME, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING).toString());
            //raise the volume step by step up to the maximum
            for (i in audioManager.getStreamVolume(AudioManager.STREAM_RING) until maximum_volume.toInt())
            {
                Commons.setRingVolume(mContext, i + 1)
                Thread.sleep(300)
            }
        }
    }

    override fun onGyroChanged()
    {
        if (isCovered)
            return

        //lower the volume step by step, one step every 500 milliseconds

        var audioManager = mContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING)

        if (sensorsDetector != null)
            // Gyro sensing is stopped before lowering, so one ring triggers at most one lowering
            // pass from this callback.
            sensorsDetector!!.stopGyroSensor()

        var minimum_volume = ProviderUtils.getPreference(mContext, Constants.MINIMUM_VOLUME, "1");

        // With the current volume at 5 and a minimum of "1", i runs 5, 4, 3, 2 and sets 4, 3, 2,
        // 1. The volume never goes below the minimum, and if it already sits at or below the
        // minimum the range is empty.
        for (i in currentVolume downTo minimum_volume.toInt() + 1 step 1)
        {
            Commons.setRingVolume(mContext, i - 1)
            Thread.sleep(500)
        }
    }

    //proximity sensor uncovered, phone is out of the pocket
    override fun onProximityUnCovered()
    {
        isCovered = false
        if (sensorsDetector != null)
            // Only proximity is stopped here. With isCovered now false, a later onGyroChanged can
            // lower the volume.
            sensorsDetector!!.stopProximity()
    }

    override fun onReceive(context: Context, intent: Intent)
    {
        // Asserts that both the action and the extras exist; EXTRA_STATE is read as a string, such
        // as RINGING or IDLE.
        if (intent.action!! == TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        {
            var state = intent.extras!!.getString(TelephonyManager.EXTRA_STATE)
            Log.d(Constants.APP_KEY, "call state: $state")

            //phone ring state
            if (state == TelephonyManager.EXTRA_STATE_RINGING)
            {
                if (sensorsDetector != null)
                {
                    var sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
                    // Settings are read through mContext rather than the broadcast context. The
                    // "true" defaults mean both behaviours stay on until a stored value turns them
                    // off.
                    val increaseOnPocket = ProviderUtils.getPreference(mContext, Constants.INCREASE_ON_POCKET, "true")
                    if (increaseOnPocket == "true")
                    {
                        sensorsDetector!!.startProximity(sensorManager)
                    }

                    val decreaseOnHand = ProviderUtils.getPreference(mContext, Constants.DECREASE_ON_HAND, "true")
                    if (decreaseOnHand == "true")
                    {
                        sensorsDetector!!.startGyroSensor(sensorManager)
                    }
                }
            }
            //phone in idle state
            else if (state == TelephonyManager.EXTRA_STATE_IDLE)
            {
                if (sensorsDetector != null)
                {
                    sensorsDetector!!.stopProximity()
                    sensorsDetector!!.stopGyroSensor()
                }

                //restore the volume to its original value
                Handler().postDelayed({
                    Commons.rollbackVolume(mContext)
                }, 3000)

            }
        }
    }
}

/*
 * Turns proximity and gyroscope readings into three listener callbacks: covered, uncovered, and a
 * rotation signal. Callers pass a SensorManager to the start methods, which register this object
 * for one sensor each. Both sensors report through the same onSensorChanged, which branches on the
 * sensor type. A gyroscope sample is measured against the previous sample's timestamp, so the
 * first sample after a start only records the time. The stop methods unregister through the last
 * SensorManager given.
 */
package com.talveza.smartvolume

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import kotlin.math.cos
import kotlin.math.sqrt

class SensorsDetector () : SensorEventListener {

    /**
     * Converts nanosecond event timestamps to seconds.
     */
    private val NS2S = 1.0f / 1000000000.0f
    /**
     * Only index 3 is written; it holds the cosine of half the rotation angle.
     */
    private val deltaRotationVector = FloatArray(4) { 0f }
    private var EPSILON = 10.0f
    /**
     * Zero means there is no earlier gyroscope sample; otherwise it holds the last sample's
     * timestamp.
     */
    private var timestamp: Long = 0
    private var mListener: Listener? = null
    private var mProximity: Sensor? = null
    private var mGyroSensor: Sensor? = null
    private var mSensorManager: SensorManager? = null
    private var context: Context? = null

    interface Listener {
        fun onProximityCovered()
        fun onProximityUnCovered()
        fun onGyroChanged()
    }

    constructor(listener: Listener, ctx: Context) : this() {
        mListener = listener
        context = ctx
    }

    fun startGyroSensor(sensorManager: SensorManager) {
        Log.d(Constants.APP_KEY, "startGyroSensor")
        mSensorManager = sensorManager
        mGyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        // Each start measures from its own first sample.
        timestamp = 0
        // This object is the listener for both sensors, so the gyroscope and proximity
        // registrations are started and stopped independently.
        sensorManager.registerListener(this, mGyroSensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun startProximity(sensorManager: SensorManager) {
        Log.d(Constants.APP_KEY, "startProximity")
        mSensorManager = sensorManager
        mProximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        sensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stopGyroSensor() {
        try {
            Log.d(Constants.APP_KEY, "stopGyroSensor")
            // Removes only the gyroscope registration and leaves proximity running.
            mSensorManager?.unregisterListener(this, mGyroSensor)
        } catch (e: Exception) {
            Log.e(Constants.APP_KEY, e.message)
        }
    }

    fun stopProximity() {
        try {
            Log.d(Constants.APP_KEY, "stopProximity")
            mSensorManager?.unregisterListener(this, mProximity)
        } catch (e: Exception) {
            Log.e(Constants.APP_KEY, e.message)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.d(Constants.APP_KEY, "onAccuracyChanged")
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
            val distance = event.values[0]
            // Readings below 5 count as covered and all others as uncovered, so every proximity
            // event fires exactly one of the two callbacks.
            if (distance < 5) {
                Log.d(Constants.APP_KEY, "onProximityCovered")
                mListener?.onProximityCovered()
            } else {
                Log.d(Constants.APP_KEY, "onProximityUnCovered")
                mListener?.onProximityUnCovered()
            }
        } else if (event.sensor.type == Sensor.TYPE_GYROSCOPE) {
            if (timestamp != 0L) {
                // Elapsed seconds since the previous sample; for example, samples 200000000 ns
                // apart give 0.2.
                val dT = (event.timestamp - timestamp) * NS2S
                // Axis of the rotation sample, not normalized.
                val axisX = event.values[0]
                val axisY = event.values[1]
                val axisZ = event.values[2]

                // Calculate the angular speed of the sample
                val omegaMagnitude = sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ)

                // Cosine of half the rotation angle over the timestep (quaternion w component)
                val thetaOverTwo = omegaMagnitude * dT / 2.0f
                // With 1 rad/s over 0.2 s, half the angle is 0.1 and its cosine is about 0.995, so
                // no callback fires; the cosine drops below 0.99 only when the turn in one
                // interval exceeds about 0.28 rad.
                val cosThetaOverTwo = cos(thetaOverTwo)
                deltaRotationVector[3] = cosThetaOverTwo

                if (deltaRotationVector[3] < 0.99f) {
                    Log.d(Constants.APP_KEY, "deltaRotationVector[3]: " + deltaRotationVector[3].toString())
                    // Fires on each sample above the threshold, so a sustained turn sends repeated
                    // callbacks.
                    mListener!!.onGyroChanged()
                }
            }
            // Updated on every gyroscope event, including the first, so each dT spans one sample
            // interval.
            timestamp = event.timestamp
        }
    }
}

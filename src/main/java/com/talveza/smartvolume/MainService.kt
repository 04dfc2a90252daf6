/*
 * Keeps a PhoneReceiver registered for phone-state broadcasts for as long as the service lives.
 * onCreate registers the receiver on the application context. onDestroy stops its sensors and then
 * unregisters it. On API 26 and above, onCreate also creates a notification channel, runs the
 * service in the foreground and broadcasts INTENT_SERVICE_STARTED. Binding is not supported, since
 * onBind returns null.
 */
package com.talveza.smartvolume

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.telephony.TelephonyManager
import android.util.Log

class MainService : Service()
{
    /**
     * Starts as a receiver built without a context. initReceiver replaces it, and onDestroy stops
     * and unregisters whichever instance this field holds.
     */
    var phoneReceiver: PhoneReceiver = PhoneReceiver()

    override fun onBind(intent: Intent?): IBinder?
    {
        return null
    }

    override fun onCreate()
    {
        super.onCreate()

        Log.d(Constants.APP_KEY, "service started!")

        initReceiver()

        // API 26 and above run in the foreground, as background limits stop other services there.
        // The channel must exist before startForeground posts a notification carrying its id.
        if (Build.VERSION.SDK_INT >= 26)
        {
            val notification: Notification.Builder = Notification.Builder(application)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_message))

            var channelName: String = getString(R.string.app_name)
            var channelDescription: String = getString(R.string.notification_message)
            // This channel id string must match the one passed to setChannelId below.
            var channel = NotificationChannel("keep app running",
                    channelName, NotificationManager.IMPORTANCE_DEFAULT)

            channel.setDescription(channelDescription)

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(channel)

            notification.setChannelId("keep app running")

            startForeground(Constants.NOTIFICATION_ID, notification.build())

            // Sent only on API 26 and above, after startForeground, to tell listeners the service
            // is up.
            val intent = Intent(Constants.INTENT_SERVICE_STARTED)
            applicationContext.sendBroadcast(intent)
        }
    }


    private fun initReceiver()
    {
        Log.d(Constants.APP_KEY, "init receiver...")

        // The context lets the receiver build its SensorsDetector and read preferences.
        phoneReceiver = PhoneReceiver(applicationContext)

        val filter = IntentFilter()
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        applicationContext.registerReceiver(phoneReceiver, filter)
    }

    override fun onDestroy()
    {
        super.onDestroy()

        // Sensors are stopped before unregistering, so no sensor callback keeps changing the
        // volume after the service ends.
        phoneReceiver.stopSensor()

        applicationContext.unregisterReceiver(phoneReceiver)

        Log.d(Constants.APP_KEY, "onDestroy service")
    }


}

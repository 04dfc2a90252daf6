/*
 * Shows the main layout. Its toggle starts MainService when Commons.isServiceRunning finds no
 * running instance and stops it otherwise. Both branches go through the application context.
 */
package com.talveza.smartvolume

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

class MainActivity : Activity()
{

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Log.d(Constants.APP_KEY, "onCreate Activity start")

        Log.d(Constants.APP_KEY, "onCreate Activity finish")
    }

    // toggles the background service on or off
    private fun btnStartClick()
    {
        if (!Commons.isServiceRunning(applicationContext, MainService::class.java))
        {
            val intent = Intent(this, MainService::class.java)
            applicationContext.startService(intent)
        } else
        {
            val intent = Intent(this, MainService::class.java)
            applicationContext.stopService(intent)
        }

    }

}

/*
 * Helpers for changing and restoring the ring-stream volume, plus a running-service check and an
 * email chooser launcher. setRingVolume saves the current ring level into preferences the first
 * time it runs after a restore, guarded by a string flag, and then sets the new level.
 * rollbackVolume reads that saved level back, clears the flag and reapplies it. The two calls must
 * pair up: setRingVolume at least once, then rollbackVolume, or there is nothing to restore.
 */
package com.talveza.smartvolume

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Log
import com.talveza.smartvolume.providers.ProviderUtils

class Commons
{

    companion object
    {
        // Writes STREAM_RING with FLAG_REMOVE_SOUND_AND_VIBRATE, so the change itself plays no
        // sound or vibration; a null context skips everything.
        fun setVolume(context: Context?, value: Int)
        {
            if (context != null)
            {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                Log.d(Constants.APP_KEY, "Current volume: " + am.getStreamVolume(AudioManager.STREAM_RING))

                am.setStreamVolume(AudioManager.STREAM_RING, value, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)

                Log.d(Constants.APP_KEY, "Current volume after: " + am.getStreamVolume(AudioManager.STREAM_RING))
            }
        }
        fun setRingVolume(context: Context?, value: Int)
        {
            try
            {
                if (context != null)
                {
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // The flag is stored as the text "false" or "true". Only the first call after
                    // a rollback saves a level, so stepping the ring volume from 2 to 3, 4 and 5
                    // keeps "2" as the saved value, not an intermediate step.
                    val state = ProviderUtils.getPreference(context, Constants.VOLUME_KEY_CHANGED, "false")
                    if (state == "false")
                    {
                        // remember the original volume so it can be restored after the call
                        ProviderUtils.setPreference(context, Constants.VOLUME_KEY_CHANGED, "true")
                        Log.d(Constants.APP_KEY, "save point: " + audioManager.getStreamVolume(AudioManager.STREAM_RING).toString())
                        ProviderUtils.setPreference(context, Constants.CURRENT_VOLUME_KEY, audioManager.getStreamVolume(AudioManager.STREAM_RING).toString())
                    }

                    setVolume(context, value)
                }
            } catch (ex: Exception)
            {
                // Any exception, such as from preference access, is logged and swallowed, so a
                // caller looping over volume steps keeps going.
                Log.e(Constants.APP_KEY, ex.message)
            }
            val am = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            Log.d(Constants.APP_KEY, "Current volume setRingVolume: " + am.getStreamVolume(AudioManager.STREAM_RING))
        }

        fun rollbackVolume(context: Context?)
        {
            try
            {
                // Restores only when setRingVolume saved a level. The flag is reset first, so a
                // second call in a row does nothing.
                val state = ProviderUtils.getPreference(context, Constants.VOLUME_KEY_CHANGED, "false")
                if (state == "true")
                {
                    ProviderUtils.setPreference(context, Constants.VOLUME_KEY_CHANGED, "false")

                    // Falls back to "3" when no level was saved; toInt throws on non-numeric text,
                    // which the catch below logs.
                    var rollback = ProviderUtils.getPreference(context, Constants.CURRENT_VOLUME_KEY, "3");

                    Log.d(Constants.APP_KEY, "rollback to: " + rollback.toInt())

                    setVolume(context, rollback.toInt())
                }

            } catch (ex: Exception)
            {
                Log.e(Constants.APP_KEY, ex.message)
            }
            val am = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            Log.d(Constants.APP_KEY, "Current volume rollbackVolume: " + am.getStreamVolume(AudioManager.STREAM_RING))
        }

        // Walks every entry returned by getRunningServices and matches on the fully qualified
        // class name.
        fun isServiceRunning(ctx: Context, serviceClass: Class<*>): Boolean
        {
            val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE))
            {
                if (serviceClass.name == service.service.className)
                {
                    return true
                }
            }
            return false
        }

        // Wraps an ACTION_SEND intent carrying recipients, subject and body in a chooser titled
        // with title. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
        fun sendMail(context: Context, sMailTo: Array<String>, subject: String, title: String, content: String)
        {
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/email"
            i.putExtra(Intent.EXTRA_EMAIL, sMailTo)
            i.putExtra(Intent.EXTRA_SUBJECT, subject)
            i.putExtra(Intent.EXTRA_TEXT, content)
            val intent = Intent.createChooser(i, title)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

}

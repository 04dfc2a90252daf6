/*
 * Stand-in for the ad service's interstitial ad, which is not rebuilt here: it shows no ad and only
 * logs that one would be shown.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

class InterstitialAd(private val context: Context) {
    fun show() {
        Log.i("InterstitialAd", "interstitial ad shown over " + context.javaClass.simpleName)
    }
}

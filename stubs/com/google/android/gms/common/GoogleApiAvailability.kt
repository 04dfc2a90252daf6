/*
 * Stand-in for the Google Play services availability check: it asks the package manager whether
 * the Play services package is installed.
 */
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}

object GoogleApiAvailability {
    /**
     * Checks only that the package is installed; Play services also reports disabled or outdated
     * installs.
     */
    fun isGooglePlayServicesAvailable(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo("com.google.android.gms", 0)
            ConnectionResult.SUCCESS
        } catch (e: PackageManager.NameNotFoundException) {
            ConnectionResult.SERVICE_MISSING
        }
    }
}

/*
 * Shared constants: the log tag, the preference file name and keys, notification and request
 * codes, broadcast action names, and in-app product ids gathered into SKU_ALL.
 */
package com.talveza.smartvolume

class Constants
{
    companion object
    {
        const val APP_KEY = "SMART VOLUME"


        const val REQUEST_PERMISSION_CODE = 1000
        const val SHARED_PREFERENCE_NAME = "com.talveza.smartvolume.settings"

        // Written by Commons.setRingVolume and read by Commons.rollbackVolume. Renaming either key
        // orphans any value already stored under the old name.
        const val VOLUME_KEY_CHANGED = "VOLUME_KEY_CHANGED"
        const val CURRENT_VOLUME_KEY = "CURRENT_VOLUME_KEY"

        // PhoneReceiver reads these settings as strings, with defaults "1" for the minimum, the
        // stream maximum for the maximum, and "true" for the two switches.
        const val MINIMUM_VOLUME = "minimum_volume"
        const val MAXIMUM_VOLUME = "maximum_volume"
        const val INCREASE_ON_POCKET = "increase_on_pocket"
        const val DECREASE_ON_HAND = "decrease_on_hand"

        const val NOTIFICATION_ID: Int = 10

        const val ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS = 1002


        const val INTENT_INCREASE_VOLUME = "INTENT_INCREASE_VOLUME"
        const val INTENT_UNREGISTER_PROXIMITY = "INTENT_UNREGISTER_PROXIMITY"
        const val INTENT_SERVICE_STARTED = "INTENT_SERVICE_STARTED"

        const val BATTERY_OPTIMIZE = "battery_optimize"
        const val FEEDBACK = "feedback"
        const val DONATE_US = "donate_us"
        const val REMOVE_ADS = "remove_ads"


        const val base64Lisence = "YOUR_BASE64_LICENSE_KEY"
        const val SKU_2 = "com.talveza.smartvolume.2"
        const val SKU_5 = "com.talveza.smartvolume.5"
        const val SKU_10 = "com.talveza.smartvolume.10"
        const val SKU_20 = "com.talveza.smartvolume.20"
        const val SKU_50 = "com.talveza.smartvolume.50"
        const val SKU_NO_ADS = "com.talveza.smartvolume.noads"
        // Holds each of the six product ids above, in the same order.
        val SKU_ALL: ArrayList<String> = arrayListOf(SKU_2, SKU_5, SKU_10, SKU_20, SKU_50, SKU_NO_ADS)
    }
}

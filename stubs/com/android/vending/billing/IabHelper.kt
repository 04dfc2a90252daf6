/*
 * Stand-in for the Play Store's in-app billing helper, which cannot be had here. It answers
 * unpaid: nothing is owned and every purchase ends as not paid. Only a test's own call adds to
 * [IabHelper.owned]; the app never does.
 */
package com.android.vending.billing

import android.content.Context
import android.util.Log

/**
 * Context and key go unused here; the library helper uses them to bind billing and verify
 * purchases.
 */
class IabHelper(context: Context, base64PublicKey: String) {

    /** Hands the listener those of [skus] that are owned. */
    fun queryOwned(skus: List<String>, listener: (List<String>) -> Unit) {
        listener(skus.filter { owned.contains(it) })
    }

    /** Starts the purchase of [sku]; the listener hears whether it was paid. */
    fun launchPurchaseFlow(sku: String, listener: (Boolean) -> Unit) {
        Log.i(TAG, "purchase of $sku: not paid")
        listener(false)
    }

    /** Ends the operation in flight; the stand-in leaves none. */
    fun flagEndAsync() {}

    companion object {
        private const val TAG = "IabHelper"

        @JvmField
        val owned: MutableSet<String> = HashSet()
    }
}

/*
 * Gives the app's screens billing, an interstitial ad that stops once the no-ads item is owned,
 * and the donate and feedback dialogs. startBilling must run first: it creates mHelper and asks
 * which SKU_ALL items are owned, and purchaseItem does nothing while mHelper is null.
 * showInterstitial reads noAdsOwned as it stands at the call, so it relies on the owned query
 * having answered.
 */
package com.talveza.smartvolume.activities

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Toast

import com.android.vending.billing.IabHelper
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.talveza.smartvolume.Commons
import com.talveza.smartvolume.Constants
import com.talveza.smartvolume.R
import com.talveza.smartvolume.views.DonateView
import com.talveza.smartvolume.views.FeedbackView

/**
 * Billing, the interstitial ad and the donate and feedback dialogs of the app's screens.
 */
open class BaseActivity : Activity() {
    var mHelper: IabHelper? = null
    /**
     * Starts false, so ads show until the owned query or a paid no-ads purchase sets it; nothing
     * here clears it again.
     */
    private var noAdsOwned = false

    fun startBilling() {
        mHelper = IabHelper(this, Constants.base64Lisence)
        mHelper!!.queryOwned(Constants.SKU_ALL) { owned ->
            noAdsOwned = owned.contains(Constants.SKU_NO_ADS)
        }
    }

    fun purchaseItem(sku: String) {
        mHelper?.launchPurchaseFlow(sku) { paid ->
            if (!paid) {
                Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_LONG).show()
            } else if (sku == Constants.SKU_NO_ADS) {
                // Only the no-ads item changes state; a paid donation needs nothing more here.
                noAdsOwned = true
            }
        }
    }

    fun showInterstitial() {
        if (!noAdsOwned) InterstitialAd(this).show()
    }

    fun checkPlayServices(): Boolean {
        // Any result but SUCCESS, such as a missing service, gives false.
        return GoogleApiAvailability.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }

    fun showDonateDialog() {
        val donateView = DonateView(this)
        val dialog = AlertDialog.Builder(this).setTitle(R.string.donate_us).setView(donateView).create()
        val amounts = mapOf(R.id.donate_2 to Constants.SKU_2, R.id.donate_5 to Constants.SKU_5,
                R.id.donate_10 to Constants.SKU_10, R.id.donate_20 to Constants.SKU_20, R.id.donate_50 to Constants.SKU_50)
        for ((id, sku) in amounts) {
            // Each button closes the dialog, then buys its own SKU, so tapping donate_10 buys
            // SKU_10.
            donateView.findViewById<View>(id).setOnClickListener {
                dialog.dismiss()
                purchaseItem(sku)
            }
        }
        dialog.show()
    }

    fun showFeedback() {
        val feedbackView = FeedbackView(this)
        AlertDialog.Builder(this)
                .setTitle(R.string.feedback)
                .setView(feedbackView)
                .setPositiveButton(R.string.send) { _, _ ->
                    Commons.sendMail(this, arrayOf(getString(R.string.feedback_mail)), getString(R.string.feedback_subject),
                            getString(R.string.feedback_title), feedbackView.getContent())
                }
                .show()
    }
}

/*
 * Keeps one store connection for the whole process. getInstance creates the helper on its first
 * call, and its init connects at once. A successful setup asynchronously loads the weekly
 * subscription's details into skuDetailsHashMap. launchBillingFlow needs those details and the
 * activity recorded by the latest getInstance call from an Activity; otherwise it does nothing.
 * Completed purchases arrive in onPurchasesUpdated, which records the token and calls the callback
 * stored by the last launch. endConnection closes the client and clears the instance, so the next
 * getInstance builds a new helper and connection.
 */
package com.teldato.zlivesignals

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import java.lang.ref.WeakReference

/**
 * The one connection to the store. It loads the subscription's details when it connects, and runs
 * the purchase flow from the activity that last asked for the helper.
 */
class IAPHelper private constructor(context: Context) : PurchasesUpdatedListener {

    /**
     * This is the only product id queried, and the key launchBillingFlow looks up in
     * skuDetailsHashMap.
     */
    val SUBSCRIPTION_WEEK = "zlivesignals_week"
    /**
     * The map stays empty until the details query returns OK. Until then launchBillingFlow returns
     * without doing anything.
     */
    val skuDetailsHashMap = HashMap<String, SkuDetails>()
    /**
     * Holds the token of the last purchase delivered, and stays empty until one arrives.
     */
    var purchaseToken = ""

    /**
     * The reference is weak, so the long-lived helper does not keep a finished activity alive. It
     * starts empty, so a launch before any Activity has called getInstance does nothing.
     */
    private var activity = WeakReference<Activity>(null)
    private var onPurchase: ((Purchase) -> Unit)? = null
    /**
     * The client is built on the application context because the helper can outlive the activity
     * that created it.
     */
    private val billingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /**
     * The connection starts as soon as the helper is constructed. Details are requested only when
     * setup reports OK, so a failed setup leaves skuDetailsHashMap empty.
     */
    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) querySkuDetails()
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun querySkuDetails() {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(SUBSCRIPTION_WEEK))
            .setType(BillingClient.SkuType.SUBS)
            .build()
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                // Entries are keyed by their sku, so a repeated query overwrites entries instead
                // of duplicating them.
                skuDetailsList?.forEach { skuDetailsHashMap[it.sku] = it }
        }
    }

    fun launchBillingFlow(callback: (Purchase) -> Unit) {
        // Both early returns are silent: no callback is stored and no flow starts, so the caller
        // gets no signal.
        val details = skuDetailsHashMap[SUBSCRIPTION_WEEK] ?: return
        val current = activity.get() ?: return
        // The callback is stored before the flow starts so that onPurchasesUpdated can reach it. A
        // later launch replaces it.
        onPurchase = callback
        billingClient.launchBillingFlow(current, BillingFlowParams.newBuilder().setSkuDetails(details).build())
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Cancelled or failed results and a null purchase list are dropped without calling the
        // callback.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) return
        for (purchase in purchases) {
            // With several purchases, the callback runs once for each, and purchaseToken ends up
            // holding the last one's token.
            purchaseToken = purchase.purchaseToken
            onPurchase?.invoke(purchase)
        }
    }

    fun endConnection() {
        billingClient.endConnection()
        instance = null
    }

    companion object {
        private var instance: IAPHelper? = null

        fun getInstance(context: Context): IAPHelper {
            // Only the first caller's context creates the client. Later calls only refresh the
            // activity reference.
            val helper = instance ?: IAPHelper(context).also { instance = it }
            // Non-Activity contexts leave the previously recorded activity in place.
            if (context is Activity) helper.activity = WeakReference(context)
            return helper
        }
    }
}

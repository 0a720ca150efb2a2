/*
 * Wraps a single shared Play Billing client for subscription products and keeps all billing state
 * in mutable fields of one object. Product ids must be added before initBilling, because setup
 * queries details for exactly those ids. Once setup returns OK, initBilling queries SKU details,
 * reconciles active subscriptions through checkSubscriptionStatus, and then runs the caller's
 * success callback. Purchases and found subscriptions become "sku;purchaseToken" receipts, which
 * are stored in AppConfig.receipt and passed to NetworkManager.putReceipt. Results reach callers
 * through nullable callback fields.
 */
package com.branotor.branotor.Utils

import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Manager.NetworkManager

object BillingHelper {

    /**
     * Null until initBilling runs, and replaced by a new client on every initBilling call.
     */
    var billingClient: BillingClient? = null
    var isSubscriptionEnabled = false
    /**
     * Replaced as a whole by each successful SKU details query; a failed query keeps the previous
     * contents.
     */
    var skuDetailsArray = arrayListOf<SkuDetails>()
    var currentSubscriptionId = ""
    /**
     * Holds the last receipt built, for example "monthly;abc123" for sku "monthly" and token
     * "abc123".
     */
    var currentReceipt = ""
    var skuListener: (() -> Unit)? = null
    /**
     * Runs only when checkSubscriptionStatus queries purchases, not when that method rebuilds the
     * client instead.
     */
    var checkCallback: (() -> Unit)? = null

    /**
     * Duplicate ids are not filtered out.
     */
    var skuList = arrayListOf<String>()
    fun addProductIdToList(id: String) {
        skuList.add(id)
    }

    /**
     * Recomputed on every read, so it is null until details load or when no loaded SKU matches the
     * id.
     */
    val currentSkuDetails get() = getDetailsById(currentSubscriptionId)

    /**
     * Attached to every client that initBilling builds; it reports
     * subscribeResultListener(success, cancelled).
     */
    var listener = PurchasesUpdatedListener { response, purchases ->
        if (response.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Each purchase overwrites the stored receipt, so the last one wins, and every
            // purchase triggers its own upload and result callback.
            for (purchase in purchases) {
                Log.v("subscription_info", "${purchase.sku}")
                currentReceipt = "${purchase.sku};${purchase.purchaseToken}"
                AppConfig.receipt = currentReceipt
                NetworkManager.putReceipt("${purchase.sku};${purchase.purchaseToken}") {
                    // The success flag comes from putReceipt's callback, and cancelled is always
                    // false here.
                    subscribeResultListener?.invoke(it, false)
                }
            }
        } else if (response.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Reporting (false, true) lets callers tell a user cancellation apart from a plain
            // failure (false, false).
            subscribeResultListener?.invoke(false, true)
        } else {
            subscribeResultListener?.invoke(false, false)
        }
    }

    /**
     * successCallback runs at once only for a ready client; otherwise it runs only if the new
     * connection's setup returns OK.
     */
    fun checkBillingClient(context: Context, successCallback: () -> Unit) {
        if (billingClient == null || billingClient?.isReady != true) {
            initBilling(context, successCallback)
        } else {
            successCallback()
        }
    }

    fun initBilling(
        context: Context,
        successCallback: (() -> Unit)? = null
    ) {
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(listener)
            .build()

        billingClient?.startConnection(object : BillingClientStateListener {
            // A disconnect is only logged, and a later checkBillingClient or
            // checkSubscriptionStatus call builds a new client.
            override fun onBillingServiceDisconnected() {
                Log.v("Billing", "error")
            }

            override fun onBillingSetupFinished(billingResponse: BillingResult) {
                // When setup does not return OK, nothing is invoked, so successCallback never
                // runs.
                if (billingResponse.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    val skuDetailsParams = SkuDetailsParams.newBuilder().apply {
                        setType(BillingClient.SkuType.SUBS)
                        setSkusList(skuList)
                    }
                    // The details arrive asynchronously, often after successCallback below, so
                    // code that needs them should wait for skuListener.
                    billingClient?.querySkuDetailsAsync(skuDetailsParams.build(),
                        object : SkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(
                                response: BillingResult,
                                skuDetailsList: MutableList<SkuDetails>?
                            ) {
                                // Process the result.
                                if (response.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                    skuDetailsArray = ArrayList(skuDetailsList)
                                    skuListener?.invoke()
                                }
                            }
                        })

                    checkSubscriptionStatus(context)
                    successCallback?.invoke()

                }
            }
        })
    }

    /**
     * Scans in order and returns the first match, or null.
     */
    fun getDetailsById(id: String): SkuDetails? {
        skuDetailsArray.forEach {
            if (it.getSku() == id) return it
        }
        return null
    }

    fun checkSubscriptionStatus(context: Context) {
        // With no client yet, this method runs again from initBilling's setup once the connection
        // returns OK.
        if (billingClient == null) initBilling(context)
        else {
            val activeSubs = billingClient!!.queryPurchases(BillingClient.SkuType.SUBS)
            // A disconnected service gets a fresh client instead of a result.
            if (activeSubs.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                initBilling(context)
            } else {
                if (activeSubs.purchasesList != null) {
                    if (activeSubs.purchasesList!!.size > 0) {
                        //if you have any active subscriptions
                        activeSubs.purchasesList!!.forEach {
                            Log.v("subscription_info", "check: ${it.sku}")
                            currentReceipt = "${it.sku};${it.purchaseToken}"
                            // A receipt is uploaded only when it differs from the stored one,
                            // which avoids resending on every check.
                            if (AppConfig.receipt != currentReceipt) {
                                AppConfig.receipt = currentReceipt
                                NetworkManager.putReceipt(currentReceipt, null)
                            }
                        }
                    } else {
                        // With no active subscription, the stored receipt is sent again, or an
                        // empty string if none is stored.
                        NetworkManager.putReceipt(AppConfig.receipt ?: "", null)
                    }
                } else {
                    NetworkManager.putReceipt(AppConfig.receipt ?: "", null)
                }
                checkCallback?.invoke()

            }
        }
    }

    var updateSubscriptionStatus: (() -> Unit)? = null

    /**
     * The first argument means success and the second means the user cancelled.
     */
    var subscribeResultListener: ((Boolean, Boolean) -> Unit)? = null

    /**
     * An offer counts as available unless the purchase history holds subscriptionId, and a failed
     * query also counts as available. Nothing is called while billingClient is null.
     */
    fun getIsOfferAvailable(subscriptionId: String, listener: (Boolean) -> Unit) {
        billingClient?.queryPurchaseHistoryAsync(
            BillingClient.SkuType.SUBS
        ) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                (list ?: arrayListOf()).forEach {
                    if (it.sku == subscriptionId) {
                        listener(false)
                        // Returning here ensures the listener fires only once.
                        return@queryPurchaseHistoryAsync
                    }
                }
                listener(true)
            } else {
                listener(true)
            }
        }
    }
}

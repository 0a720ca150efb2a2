// Stand-in for Google Play Billing (billingclient 3): a store that connects at once, serves product
// details from the bundled catalogue stubs/data/store_catalog.json and answers unpaid: no
// purchases, an empty history, and a billing flow that ends without a purchase. Only a test's own
// call, BillingClient.completeTestPurchase, makes a purchase go through. No network.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParser

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class Purchase(val sku: String, val purchaseToken: String) {
    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?) {
        val responseCode: Int get() = billingResult.responseCode
    }
}

class PurchaseHistoryRecord(val sku: String, val purchaseToken: String)

class SkuDetailsParams private constructor(val skuType: String, val skusList: List<String>) {
    class Builder {
        private var type = BillingClient.SkuType.SUBS
        private var skus: List<String> = emptyList()
        fun setType(type: String) = apply { this.type = type }
        fun setSkusList(skus: List<String>) = apply { this.skus = ArrayList(skus) }
        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder {
        private var details: SkuDetails? = null
        fun setSkuDetails(details: SkuDetails) = apply { this.details = details }
        fun build() = BillingFlowParams(details!!)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingServiceDisconnected()
    fun onBillingSetupFinished(billingResponse: BillingResult)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(response: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(result: BillingResult, records: MutableList<PurchaseHistoryRecord>?)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
    }

    object SkuType {
        const val SUBS = "subs"
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        /**
         * Play Billing 3 refuses to build a client unless this was called; here it does nothing,
         * and build never checks it.
         */
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * With no listener set, the !! throws NullPointerException, where Play Billing's builder
         * throws IllegalArgumentException.
         */
        fun build() = BillingClient(listener!!).also { lastClient = it }
    }

    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) = onMain {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) = onMain {
        val found = catalogue.filter { it.type == params.skuType && it.getSku() in params.skusList }
        responseListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found.toMutableList())
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        if (!isReady) return Purchase.PurchasesResult(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        return Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), owned.filter { typeOf(it.sku) == skuType })
    }

    fun queryPurchaseHistoryAsync(skuType: String, historyListener: PurchaseHistoryResponseListener) = onMain {
        val records = owned.filter { typeOf(it.sku) == skuType }.map { PurchaseHistoryRecord(it.sku, it.purchaseToken) }
        historyListener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), records.toMutableList())
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (catalogue.none { it.getSku() == params.skuDetails.getSku() }) {
            return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE)
        }
        // The buyer leaves the store's sheet without paying.
        onMain { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        const val CATALOGUE = "/store_catalog.json"
        private var lastClient: BillingClient? = null
        private val owned = mutableListOf<Purchase>()

        val catalogue: List<SkuDetails> by lazy {
            val text = BillingClient::class.java.getResourceAsStream(CATALOGUE)!!.bufferedReader().use { it.readText() }
            JsonParser.parseString(text).asJsonArray.map {
                val o = it.asJsonObject
                SkuDetails(o["sku"].asString, o["type"].asString, o["price"].asString,
                    o["price_amount_micros"].asLong, o["price_currency_code"].asString,
                    o["subscription_period"].asString, o["introductory_price"].asString,
                    o["introductory_price_amount_micros"].asLong, o["introductory_price_period"].asString,
                    o["introductory_price_cycles"].asInt)
            }
        }

        @JvmStatic fun newBuilder(context: Context) = Builder()

        /** A test's own call: the buyer pays for [sku] in the store, and the app's listener hears of it. */
        fun completeTestPurchase(sku: String) = onMain {
            val purchase = Purchase(sku, "token-${owned.size + 1}-${System.nanoTime()}")
            owned.add(purchase)
            lastClient?.listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
        }

        /** Whether the store issued the purchase of [sku] with [purchaseToken] and still holds it. */
        fun holds(sku: String, purchaseToken: String) = owned.any { it.sku == sku && it.purchaseToken == purchaseToken }

        /** Forgets what was bought, as a new device would. */
        fun reset() {
            owned.clear()
            lastClient = null
        }

        private fun typeOf(sku: String) = catalogue.firstOrNull { it.getSku() == sku }?.type

        private fun onMain(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}

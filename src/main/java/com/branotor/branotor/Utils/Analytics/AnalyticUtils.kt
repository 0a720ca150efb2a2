/*
 * Sends app events to three analytics SDKs: Amplitude, Branch and Facebook App Events. Amplitude
 * calls take the typed enums from AmplitudeTypes and turn them into string keys inside a
 * JSONObject. Branch and Facebook calls take raw strings, or billing SkuDetails for purchases,
 * whose price is converted from micros into whole currency units. The Facebook logger is kept in
 * fbLogger and built from BranoTor.context either by init or lazily by getFBLogger.
 */
package com.branotor.branotor.Utils.Analytics

import android.os.Bundle
import android.util.Log
import com.amplitude.api.Amplitude
import com.android.billingclient.api.SkuDetails
import com.facebook.appevents.AppEventsLogger
import com.branotor.branotor.BranoTor
import io.branch.referral.util.BRANCH_STANDARD_EVENT
import io.branch.referral.util.BranchEvent
import io.branch.referral.util.CurrencyType
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Currency

object AnalyticUtils {
    /**
     * Null until init or the first getFBLogger call; getFBLogger builds it again if it is null.
     */
    var fbLogger: AppEventsLogger? = null

    fun init() {
        fbLogger = AppEventsLogger.newLogger(BranoTor.context)
    }

    fun getFBLogger(): AppEventsLogger {
        if (fbLogger == null) {
            fbLogger = AppEventsLogger.newLogger(BranoTor.context)
        }
        return fbLogger!!
    }

    /**
     * Example: mapOf(Param.language to "en") is sent as {"language":"en"}, while a null or empty
     * map logs the event name alone.
     */
    fun logAmplitudeEvent(event: AmplitudeTypes.Event, properties: Map<AmplitudeTypes.Param, Any?>? = null) {

        Log.v("logAmplitudeEvent", "$event $properties")

        val mapSimple :HashMap<String, Any?>  = HashMap<String, Any?>()

        properties?.forEach { (k , v) -> mapSimple[k.value] = v}

        if(!mapSimple.isEmpty()) {
            Amplitude.getInstance().logEvent(event.value,  JSONObject(mapSimple))
        } else {
            Amplitude.getInstance().logEvent(event.value)
        }
    }

    fun logBranchEvent(
        event: String,
        )
    {
        val logEvent = BranchEvent(event)
        logEvent.logEvent(BranoTor.context)
    }

    fun logBranchPurchaseEvent(
        productDetails: SkuDetails
    )
    {
        val logEvent = BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
        // priceAmountMicros is in millionths of the price, so 4990000 becomes 4.99.
        logEvent.setRevenue(productDetails.priceAmountMicros.toDouble() / 1000000.0)

        // valueOf throws for a code with no matching CurrencyType constant; the event is then
        // still logged, but without a currency.
        try {
            logEvent.setCurrency(CurrencyType.valueOf(productDetails.priceCurrencyCode))
        } catch (e: Exception) {}
        logEvent.logEvent(BranoTor.context)
    }

    fun logFaceBookPurchaseEvent(
        productDetails: SkuDetails
    )
    {
        // Unlike the Branch version, an unknown currency code here is not caught, so the exception
        // reaches the caller.
        getFBLogger().logPurchase(
            BigDecimal(productDetails.priceAmountMicros.toDouble() / 1000000.0),
            Currency.getInstance(productDetails.priceCurrencyCode))
    }

     fun logFaceBookEvent(
        event: String,
        params : HashMap<String, String>? = null
    )
    {
        // A Bundle exists only when params is non-null, so an empty map still takes the
        // logEvent-with-parameters branch.
        var parameters : Bundle? = null

        if (params != null) {
            parameters = Bundle()
        }

        params?.forEach { (k , v) -> parameters?.putString(k,v) }

        if (parameters == null) {
            getFBLogger().logEvent(event)
        } else {
            getFBLogger().logEvent(event, parameters)
        }
    }

    /**
     * Keys are passed through as given, with no enum mapping as in logAmplitudeEvent.
     */
    fun setUserPropertiesAmplitude(properties: Map<String, Any>) {
        Amplitude.getInstance().setUserProperties(JSONObject(properties))
    }

}

// Stand-in for Facebook's app events logger: it keeps and logs the events. No network.
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.facebook.FacebookSdk
import java.math.BigDecimal
import java.util.Currency

class AppEventsLogger private constructor() {
    fun logEvent(eventName: String, parameters: Bundle? = null) {
        Log.v(TAG, "$eventName $parameters")
        events.add(eventName)
    }

    fun logPurchase(amount: BigDecimal, currency: Currency) {
        Log.v(TAG, "purchase $amount ${currency.currencyCode}")
        // Recorded as "purchase", where the SDK logs a fb_mobile_purchase event.
        events.add("purchase")
    }

    companion object {
        private const val TAG = "AppEventsLogger"
        val events = mutableListOf<String>()

        @JvmStatic fun newLogger(context: Context): AppEventsLogger {
            FacebookSdk.sdkInitialize(context)
            return AppEventsLogger()
        }
    }
}

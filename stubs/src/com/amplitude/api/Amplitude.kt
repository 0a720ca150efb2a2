// Stand-in for the Amplitude analytics SDK: it keeps and logs what it is given. No network.
package com.amplitude.api

import android.app.Application
import android.content.Context
import android.util.Log
import org.json.JSONObject

class AmplitudeClient {
    var userId: String? = null
    var apiKey: String? = null
        private set
    val events = mutableListOf<Pair<String, JSONObject?>>()
    val userProperties = JSONObject()

    fun initialize(context: Context, apiKey: String) = apply { this.apiKey = apiKey }

    /**
     * Does nothing but return the client; the Amplitude SDK registers activity lifecycle callbacks
     * here to track sessions.
     */
    fun enableForegroundTracking(application: Application) = this

    fun logEvent(eventType: String, eventProperties: JSONObject? = null) {
        Log.v(TAG, "$eventType $eventProperties")
        events.add(eventType to eventProperties)
    }

    fun setUserProperties(properties: JSONObject) {
        Log.v(TAG, "user properties $properties")
        properties.keys().forEach { userProperties.put(it, properties.get(it)) }
    }

    private companion object {
        const val TAG = "Amplitude"
    }
}

object Amplitude {
    private val instance = AmplitudeClient()
    @JvmStatic fun getInstance() = instance
}

// Stand-in for Firebase Remote Config. The values the console would publish are read from the
// bundled stubs/data/remote_config.json; a value that is a JSON object or array is served as its
// JSON text, as the console serves JSON parameters. No network.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfig private constructor() {
    private var activated: JsonObject = JsonObject()
    var settings = FirebaseRemoteConfigSettings(43200)
        private set

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        // Stored only; Firebase would throttle fetches by this interval.
        this.settings = settings
        return Task.complete(null)
    }

    fun fetchAndActivate(): Task<Boolean> = try {
        val text = javaClass.getResourceAsStream(PUBLISHED)!!.bufferedReader().use { it.readText() }
        activated = JsonParser.parseString(text).asJsonObject
        // True on every successful call, where Firebase gives false if those values were already
        // active.
        Task.complete(true)
    } catch (e: Exception) {
        Task.fail(e)
    }

    fun getString(key: String): String {
        val value: JsonElement = activated.get(key) ?: return ""
        return if (value.isJsonPrimitive) value.asString else value.toString()
    }

    companion object {
        const val PUBLISHED = "/remote_config.json"
        private val instance = FirebaseRemoteConfig()
        @JvmStatic fun getInstance() = instance
    }
}

/*
 * Loads the bundled onboarding paywall layout from app assets into onBoardingPaywallConfig by
 * reading the JSON asset line by line and parsing it with Gson.
 */
package com.branotor.branotor.Manager

import android.util.Log

import com.google.gson.Gson
import com.branotor.branotor.Models.RemoteConfig.OnBoardingPaywallLayout
import com.branotor.branotor.BranoTor

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object DefaultRemoteConfigManager {

    /**
     * Stays null until init succeeds; an IOException skips the assignment, leaving it at its
     * earlier value.
     */
    var onBoardingPaywallConfig: OnBoardingPaywallLayout? = null

    fun init() {
        val sb = StringBuilder()
        try {
            val assetsReader = BufferedReader(InputStreamReader(BranoTor.context.assets.open("onboarding_paywall_layout.json")))
            var line: String? = assetsReader.readLine()
            while (line != null) {
                sb.append(line)
                line = assetsReader.readLine()
            }
            assetsReader.close()
            onBoardingPaywallConfig = Gson().fromJson(sb.toString(), OnBoardingPaywallLayout::class.java)

        } catch (e: IOException) {
            Log.e("RemoteConfigManager", "ErrorReadingFile")
        }
    }
}

// Stand-in for the Adapty subscriptions SDK: it keeps and logs the profile it is given. No network.
package com.adapty

import android.content.Context
import android.util.Log

class AdaptyError(message: String) : Exception(message)

object Adapty {
    var publicKey: String? = null
        private set
    var customerUserId: String? = null
        private set

    fun activate(context: Context, appKey: String) {
        publicKey = appKey
    }

    /**
     * Calls back at once with null; the Adapty SDK waits for its server and may pass an error.
     */
    fun identify(customerUserId: String?, callback: (AdaptyError?) -> Unit) {
        this.customerUserId = customerUserId
        callback(null)
    }

    fun updateProfile(
        email: String?, phoneNumber: String?, facebookUserId: String?, amplitudeUserId: String?,
        amplitudeDeviceId: String?, mixpanelUserId: String?, appmetricaProfileId: String?,
        appmetricaDeviceId: String?, firstName: String?, lastName: String?, gender: String?,
        callback: (AdaptyError?) -> Unit
    ) {
        Log.v("Adapty", "profile: mixpanel user $mixpanelUserId")
        callback(null)
    }

    fun syncPurchases() {
        Log.v("Adapty", "sync purchases")
    }
}

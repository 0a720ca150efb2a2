/*
 * Each received push notification starts a phrase history fetch using the app-wide context.
 */
package com.branotor.branotor.Manager

import com.onesignal.OSNotification
import com.onesignal.OneSignal
import com.branotor.branotor.BranoTor

class NotificationUtils: OneSignal.NotificationReceivedHandler {
    override fun notificationReceived(notification: OSNotification) {
        NetworkManager.getPhrasesHistory(BranoTor.context)
    }
}

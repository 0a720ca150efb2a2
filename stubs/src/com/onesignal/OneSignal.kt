// Stand-in for the OneSignal 3 push SDK. It keeps what the app registers (handlers and observers)
// and offers the push service's part: deliverReceived / deliverOpened hand a notification with a
// JSON payload to the app's handlers on the main thread, and changeSubscriptionUserId gives the
// device a push user id and tells the subscription observers. No network.
package com.onesignal

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class OSNotificationPayload(val additionalData: JSONObject)

class OSNotification(val payload: OSNotificationPayload)

class OSNotificationOpenResult(val notification: OSNotification)

class OSSubscriptionState(val userId: String?, val subscribed: Boolean)

class OSSubscriptionStateChanges(val from: OSSubscriptionState, val to: OSSubscriptionState)

class OSPermissionState(val enabled: Boolean)

class OSPermissionStateChanges(val from: OSPermissionState, val to: OSPermissionState)

class OSPermissionSubscriptionState(
    val subscriptionStatus: OSSubscriptionState,
    val permissionStatus: OSPermissionState
)

interface OSSubscriptionObserver {
    fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?)
}

fun interface OSPermissionObserver {
    fun onOSPermissionChanged(stateChanges: OSPermissionStateChanges)
}

object OneSignal {
    enum class OSInFocusDisplayOption { None, InAppAlert, Notification }

    interface NotificationReceivedHandler {
        fun notificationReceived(notification: OSNotification)
    }

    fun interface NotificationOpenedHandler {
        fun notificationOpened(result: OSNotificationOpenResult)
    }

    class Builder internal constructor(val context: Context) {
        /**
         * Stored only: no notification is ever shown, whereas OneSignal displays one while the app
         * is in focus as this option says.
         */
        var inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert
        var unsubscribeWhenDisabled = true
        var receivedHandler: NotificationReceivedHandler? = null
        var openedHandler: NotificationOpenedHandler? = null

        fun inFocusDisplaying(option: OSInFocusDisplayOption) = apply { inFocusDisplayOption = option }
        fun unsubscribeWhenNotificationsAreDisabled(value: Boolean) = apply { unsubscribeWhenDisabled = value }
        fun setNotificationReceivedHandler(handler: NotificationReceivedHandler) = apply { receivedHandler = handler }
        fun setNotificationOpenedHandler(handler: NotificationOpenedHandler) = apply { openedHandler = handler }
        fun init() {
            builder = this
        }
    }

    var builder: Builder? = null
        private set
    private val subscriptionObservers = mutableListOf<OSSubscriptionObserver>()
    private val permissionObservers = mutableListOf<OSPermissionObserver>()
    private var subscription = OSSubscriptionState(null, false)
    /**
     * Notifications stay enabled and permission observers are never called, unlike OneSignal,
     * which tells them when the user changes the notification permission.
     */
    private var permission = OSPermissionState(true)

    fun startInit(context: Context) = Builder(context)

    fun addSubscriptionObserver(observer: OSSubscriptionObserver) {
        subscriptionObservers.add(observer)
    }

    fun addPermissionObserver(observer: OSPermissionObserver) {
        permissionObservers.add(observer)
    }

    fun getPermissionSubscriptionState() = OSPermissionSubscriptionState(subscription, permission)

    // The push service's side.

    fun deliverReceived(additionalData: JSONObject) = onMain {
        builder?.receivedHandler?.notificationReceived(OSNotification(OSNotificationPayload(additionalData)))
    }

    fun deliverOpened(additionalData: JSONObject) = onMain {
        builder?.openedHandler?.notificationOpened(
            OSNotificationOpenResult(OSNotification(OSNotificationPayload(additionalData))))
    }

    fun changeSubscriptionUserId(userId: String?) = onMain {
        val changes = OSSubscriptionStateChanges(subscription, OSSubscriptionState(userId, userId != null))
        subscription = changes.to
        subscriptionObservers.toList().forEach { it.onOSSubscriptionChanged(changes) }
    }

    /** Forgets what the app registered, as a new process would. */
    fun reset() {
        builder = null
        subscriptionObservers.clear()
        permissionObservers.clear()
        subscription = OSSubscriptionState(null, false)
        permission = OSPermissionState(true)
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

/*
 * Sends the fragment's chosen notification period to the server unless it matches AppConfig's
 * current one; during the request the picker is locked and a progress bar shown, both undone by
 * SendUpdateRequestCallback.
 */
package com.branotor.branotor.Fragment

import android.view.View

import com.branotor.branotor.AppConfig
import com.branotor.branotor.Manager.AuthSettingsManager

class SendUpdateRequestRunnable(
    val fragment: SettingsFragment
) : Runnable {
    override fun run() {
        if (AppConfig.currentNotificationsPeriod.isTheSameAs(fragment.currentNotificationsPeriod)) {
            return
        }
        fragment.timerProgressBar.visibility = View.VISIBLE
        fragment.timePicker.setTouchesEnabled(false)
        AuthSettingsManager.setPushHours(
            fragment.currentNotificationsPeriod,
            SendUpdateRequestCallback(this)
        )
    }
}

/*
 * Handles the result of pushing new notification hours for SendUpdateRequestRunnable. On success
 * it shows a confirmation toast. On failure it reverts the fragment's period to AppConfig's stored
 * value and resets the picker and the dependent UI to it.
 */
package com.branotor.branotor.Fragment

import android.view.View

import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.localized
import com.branotor.branotor.R

class SendUpdateRequestCallback(
    private val runnable: SendUpdateRequestRunnable
) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {

        // These two lines undo the lock set in SendUpdateRequestRunnable.run, whatever the result.
        runnable.fragment.timerProgressBar.visibility = View.GONE
        runnable.fragment.timePicker.setTouchesEnabled(true)
        if (result) {
            (runnable.fragment.requireActivity() as MainActivity).showToast(
                "Banner_ChangesApplied".localized(),
                R.drawable.toast_settings_confirmed
            )
        } else {
            // The period is reverted before setTime so that the fragment state and the picker
            // agree, and handleTimePickerUpdate then receives the restored bed and wake times.
            runnable.fragment.currentNotificationsPeriod = AppConfig.currentNotificationsPeriod
            runnable.fragment.timePicker.setTime(
                runnable.fragment.currentNotificationsPeriod.localTimeStart,
                runnable.fragment.currentNotificationsPeriod.localTimeEnd
            )
            runnable.fragment.handleTimePickerUpdate(
                runnable.fragment.timePicker.bedTime,
                runnable.fragment.timePicker.wakeTime,
                false
            )
        }
    }
}

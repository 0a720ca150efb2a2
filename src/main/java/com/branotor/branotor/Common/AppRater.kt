/*
 * Asks for an in-app Play review once the stored paid-days count reaches
 * DAYS_COUNT_TO_SHOW_DIALOG. appLaunched waits 5 seconds before calling showRateDialog.
 * showRateDialog returns early if the AppConfig flag is set; otherwise it sets the flag, logs an
 * event and requests the review flow.
 */
package com.branotor.branotor.Common

import android.app.Activity
import android.os.Handler

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.branotor.branotor.AppConfig
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Utils.Analytics.AnalyticUtils

object AppRater {
    val DAYS_COUNT_TO_SHOW_DIALOG = 10
    fun appLaunched(activity: Activity) {
            if(DB.getPayedDaysNumber() < DAYS_COUNT_TO_SHOW_DIALOG)
                return
            // Handler() with no looper binds to the calling thread's looper, so appLaunched must
            // be called on a looper thread such as the main thread.
            Handler().postDelayed({
                showRateDialog(activity)
            }, 5000)
    }

    private fun showRateDialog(activity: Activity) {
        if(AppConfig.wasRateAppDialogShowed)
            return

        // The flag is set before the request, so a failed or declined review is not attempted
        // again.
        AppConfig.wasRateAppDialogShowed = true
        AnalyticUtils.logFaceBookEvent("tryReviewRequest")
        var manager = ReviewManagerFactory.create(activity)
        var request = manager.requestReviewFlow();
        request.addOnCompleteListener(object : OnCompleteListener<ReviewInfo> {
            override fun onComplete(task: Task<ReviewInfo>) {
                if(task.isSuccessful) {
                    // The flow only launches when the request succeeded; a failed request is
                    // dropped without a retry.
                    manager.launchReviewFlow(activity, task.result);
                }
            }
        })
    }
}

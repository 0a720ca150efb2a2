// Stand-in for Play Core 1.x in-app review: requesting the flow completes with a ReviewInfo, and
// launching it shows nothing (Play decides whether a review sheet appears).
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.play.core.tasks.Task

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Task(ReviewInfo())

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> = Task(null)
}

object ReviewManagerFactory {
    @JvmStatic fun create(context: Context) = ReviewManager()
}

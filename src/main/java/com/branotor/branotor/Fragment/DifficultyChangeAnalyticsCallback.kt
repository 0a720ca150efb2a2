/*
 * Reacts to the outcome of a difficulty change and, only when the result is true, records it to
 * Amplitude by setting the level_type user property and logging a change_difficulty event with the
 * old and new level codes.
 */
package com.branotor.branotor.Fragment

import com.branotor.branotor.AppConfig
import com.branotor.branotor.Models.DifficultyLevel
import com.branotor.branotor.Utils.Analytics.AmplitudeTypes
import com.branotor.branotor.Utils.Analytics.AnalyticUtils

/**
 * lastDifficulty is the level held before the change; the new one is read from AppConfig on
 * invocation, so AppConfig must already hold it by then.
 */
class DifficultyChangeAnalyticsCallback(private val lastDifficulty: DifficultyLevel) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            AnalyticUtils.setUserPropertiesAmplitude(
                hashMapOf("level_type" to AppConfig.currentDifficultyLevel.codeForAnalytics)
            )
            AnalyticUtils.logAmplitudeEvent(
                AmplitudeTypes.Event.change_difficulty,
                hashMapOf(
                    AmplitudeTypes.Param.old_difficulty to lastDifficulty.codeForAnalytics,
                    AmplitudeTypes.Param.new_difficulty to AppConfig.currentDifficultyLevel.codeForAnalytics
                )
            )
        }
    }
}

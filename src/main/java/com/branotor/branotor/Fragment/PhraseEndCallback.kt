/*
 * Runs when a phrase finishes playing and picks the next action from the current tutorial step.
 * Some steps show a hint or schedule the final tutorial step instead of advancing; all other steps
 * advance through runNextStep.
 */
package com.branotor.branotor.Fragment

import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Manager.AuthSettingsManager
import com.branotor.branotor.Manager.TutorialManager

class PhraseEndCallback(private val fragment: DictionaryFragment) : Function0<Unit> {

    override fun invoke(){
        when (AppConfig.currentTutorialStep) {
            // At the timer step only the settings hint appears, and the list does not advance.
            TutorialManager.TutorialStep.setTimer -> {
                (fragment.requireActivity() as MainActivity).showSettingsHint()
                return
            }
            TutorialManager.TutorialStep.didSetTimer -> {
                // Premium users start a regular day, and others start a demo day only while
                // needDemoDay is set. With no user status no day starts, but the next step still
                // runs.
                AppConfig.currentUserStatus?.let {
                    if (it.is_premium) {
                        AuthSettingsManager.startDay(fragment.requireActivity(), false)
                    } else if (AppConfig.needDemoDay) {
                        AuthSettingsManager.startDay(fragment.requireActivity(), true)
                    }
                }
                fragment.runNextStep()
                return

            }
            TutorialManager.TutorialStep.pullDown -> {
                // Advancing is left to the delayed showLastTutorialStep call, 7000 ms later.
                fragment.rootView.postDelayed({
                    fragment.showLastTutorialStep()
                }, 7000L)
                return
            }
            else -> {}
        }

        // Every step not matched above advances at once.
        fragment.runNextStep()
    }
}

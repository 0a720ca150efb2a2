/*
 * Runs the last tutorial step at most once, using a flag on the fragment, and advances the list
 * one second later.
 */
package com.branotor.branotor.Fragment

import android.os.Handler

class ShowLastTutorialStepRunnable(private val fragment: DictionaryFragment) : Runnable {

    override fun run() {
        if (fragment.wasLastTutorialStepShowed) {
            return
        }
        fragment.wasLastTutorialStepShowed = true
        Handler().postDelayed({
            fragment.runNextStep()
        }, 1000L)
    }
}

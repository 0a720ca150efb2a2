/*
 * Applies a chosen difficulty on the settings screen: shows a confirmation toast, updates the
 * fragment's level label, then switches MainActivity to the phrasal dictionary for phrasalVerbs or
 * to the regular dictionary for any other level.
 */
package com.branotor.branotor.Fragment

import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.Common.localized
import com.branotor.branotor.Models.DifficultyLevel
import com.branotor.branotor.R

class DifficultyChangeRunnable(
    private val level: DifficultyLevel,
    private val fragment: SettingsFragment
) : Runnable {
    /**
     * requireActivity throws if the fragment is detached, so this must run while SettingsFragment
     * sits in a MainActivity.
     */
    override fun run() {
        (fragment.requireActivity() as MainActivity).showToast(
            "Banner_ChangesApplied".localized(),
            R.drawable.toast_settings_confirmed
        )
        fragment.setLevelText(level.localized())
        if (level == DifficultyLevel.phrasalVerbs) {
            (fragment.requireActivity() as MainActivity).switchToPhrasal()
        } else {
            (fragment.requireActivity() as MainActivity).switchToRegularDictionary()
        }
    }
}

/*
 * Supplies the three pages of the main pager: position 0 builds a PersonalDictFragment, 1 a
 * DictionaryFragment, and any other position a FavoritesFragment.
 */
package com.branotor.branotor.Adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.branotor.branotor.Fragment.DictionaryFragment
import com.branotor.branotor.Fragment.FavoritesFragment
import com.branotor.branotor.Fragment.PersonalDictFragment

/**
 * With this behavior only the page on screen is resumed.
 */
class MainViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> PersonalDictFragment.newInstance()
            1 -> DictionaryFragment.newInstance()
            else -> FavoritesFragment.newInstance()
        }
    }

    /**
     * Limits positions to 0..2, so the else branch only serves position 2.
     */
    override fun getCount() = 3
}

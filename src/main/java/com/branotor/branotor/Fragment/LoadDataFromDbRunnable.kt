/*
 * Refreshes the dictionary list and learn-words button, then recalculates item heights 100 ms
 * later on the list's view.
 */
package com.branotor.branotor.Fragment

class LoadDataFromDbRunnable(private val fragment: DictionaryFragment) : Runnable {

    override fun run() {
        fragment.adapter.notifyDataSetChanged()

        fragment.checkLearnWordsButtonAvailability()

        fragment.recyclerView.postDelayed({
            fragment.adapter.calculateItemsHeight()
        }, 100)
    }

}

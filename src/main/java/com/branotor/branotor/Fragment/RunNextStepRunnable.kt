/*
 * Advances the dictionary to its newest phrase in two 300 ms stages on the fragment's handler. The
 * first stage scrolls so the last item sits about 110 dp above the list bottom. The second updates
 * scroll state, animates the new range and plays the last phrase. That phrase's end fires
 * phraseEndCallback, which usually calls runNextStep again, so the two form a loop.
 */
package com.branotor.branotor.Fragment

import android.util.Log
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.Adapter.PhrasesAdapter
import com.branotor.branotor.Utils.Utils

class RunNextStepRunnable(private val fragment: DictionaryFragment) : Runnable {

    override fun run() {
        fragment.adapter.notifyDataSetChanged()

        // Dropping all pending handler work stops an earlier run's delayed stages from firing
        // alongside this one.
        fragment.handler.removeCallbacksAndMessages(null)
        fragment.handler.postDelayed({

            // itemCount - 2 is the item before the newest one.
            val viewHolder =
                fragment.recyclerView.findViewHolderForAdapterPosition(fragment.adapter.itemCount - 2)
            if (viewHolder is PhrasesAdapter.ViewHolder) {
                val pos = IntArray(2)
                viewHolder.itemView.getLocationOnScreen(pos)
                // When that item is laid out, scrolling happens only if its top is lower than the
                // list height minus its own height minus 110 dp.
                if (pos[1] > fragment.recyclerView.height - viewHolder.itemView.height - Utils.dpToPx(
                        110
                    )
                ) {
                    Log.v("tutorial_tag", "scroll 1")
                    fragment.linearLayoutManager.scrollToPositionWithOffset(
                        fragment.adapter.itemCount,
                        fragment.recyclerView.height - Utils.dpToPx(110)
                    )
                }
            } else {
                // When the item is not laid out, lists of more than three items jump to the end.
                if (fragment.adapter.itemCount > 3) {
                    Log.v("tutorial_tag", "scroll 2")
                    fragment.linearLayoutManager.scrollToPositionWithOffset(
                        fragment.adapter.itemCount,
                        fragment.recyclerView.height - Utils.dpToPx(110)
                    )
                }
                // A list of exactly three scrolls item 1 to the top, and shorter lists do not
                // scroll.
                if (fragment.adapter.itemCount == 3) {
                    Log.v("tutorial_tag", "scroll 3")
                    fragment.linearLayoutManager.scrollToPositionWithOffset(1, 0)
                }
            }
            fragment.handler.postDelayed({
                fragment.onRecyclerScroll()
                if (fragment.adapter.itemCount == 2) {
                    // With exactly two items, the header's height is added to the stored total.
                    fragment.adapter.totalItemsHeight += fragment.headerView.height
                }
                fragment.adapter.animateRange(fragment.adapter.itemCount, 1)

                (fragment.requireActivity() as MainActivity?)?.let {
                    // No playback happens while the activity is paused, so phraseEndCallback does
                    // not fire and the chain stops there.
                    if (!it.isActivityPaused) {
                        fragment.adapter.playPhraseAt(
                            fragment.adapter.itemCount - 1,
                            fragment.phraseEndCallback
                        )

                    }
                }

            }, 300)

        }, 300)
    }

}

/*
 * Moves a start–end highlight range onto the UI thread and applies it to the header view.
 */
package com.branotor.branotor.Fragment

class RangeCallback(private val fragment: DictionaryFragment) : Function2<Int, Int, Unit> {

    override fun invoke(start: Int, end: Int) {
        fragment.requireActivity().runOnUiThread {
            fragment.headerView.highLightRange(start, end)
        }
    }
}

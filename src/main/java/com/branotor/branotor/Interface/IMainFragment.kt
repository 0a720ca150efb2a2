/*
 * Declares a single callback that tells a main fragment its visibility changed.
 */
package com.branotor.branotor.Interface

interface IMainFragment {
    fun visibilityChanged(isVisible:Boolean)
}

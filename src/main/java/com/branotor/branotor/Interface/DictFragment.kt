/*
 * Declares a single scrollToTop operation for dictionary fragments to implement.
 */
package com.branotor.branotor.Interface

interface DictFragment {
    fun scrollToTop()
}

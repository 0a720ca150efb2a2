// Stand-in for the sticky-header library's header row data.
package com.saber.stickyheader.stickyData

import android.view.View

interface HeaderData {
    fun getHeaderLayout(): Int
    fun getHeaderType(): Int
    fun getHeaderView(): View
}

// Stand-in for the sticky-header library's marker of a data row.
package com.saber.stickyheader.stickyData

interface StickyMainData

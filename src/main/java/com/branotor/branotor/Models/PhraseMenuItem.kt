/*
 * Holds a menu entry's label, image resource ID and tint colour, which is white by default.
 */
package com.branotor.branotor.Models

import android.graphics.Color

data class PhraseMenuItem(val text: String, val imageResourceId: Int, val tintColor: Int = Color.WHITE)

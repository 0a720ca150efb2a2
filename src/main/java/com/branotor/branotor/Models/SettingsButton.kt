/*
 * Open base class for a settings entry, with label text and an optional action that defaults to
 * null.
 */
package com.branotor.branotor.Models

open class SettingsButton  (
   var text: String,
   var action: ButtonAction? = null
) {

}

/*
 * Extends SettingsButton with a list of string values and an Int selectedValue, and passes text
 * and action to the parent.
 */
package com.branotor.branotor.Models

class SettingsButtonWithValues(
    text: String,
    action: ButtonAction? = null,
    var values: Array<String>,
    var selectedValue: Int
) : SettingsButton(text, action) {

}

/*
 * Formats the localized template for a key with the given arguments, then turns literal
 * backslash-n sequences into newlines.
 */
package com.branotor.branotor.Common

import com.branotor.branotor.Manager.LocalizationManager

fun String.localized(vararg args: Any?): String {
    val localized = LocalizationManager.getLocalizedValue(this)
    return String.format(localized, *args).replace("\\n", "\n")
}

@JvmName("localizedKey")
fun localized(key: String, vararg args: Any?): String = key.localized(*args)

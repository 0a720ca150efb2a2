/*
 * Read-only value carrying a single voiceLang string, with data-class equality.
 */
package com.branotor.branotor.Models.Responses

data class EditWordResponse(val voiceLang: String)

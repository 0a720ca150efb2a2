/*
 * Pairs a hash string with a Gson JsonObject of translations, which stays mutable.
 */
package com.branotor.branotor.Models.Responses

import com.google.gson.JsonObject

data class TranslationsResponse(val hash: String, val translations: JsonObject)

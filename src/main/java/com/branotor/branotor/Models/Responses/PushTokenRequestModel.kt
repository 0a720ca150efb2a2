/*
 * Read-only wrapper that holds a single id string.
 */
package com.branotor.branotor.Models.Responses

data class PushTokenRequestModel(val id: String)

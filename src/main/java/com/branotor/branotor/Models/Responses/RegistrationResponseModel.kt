/*
 * Read-only wrapper that holds a single token string.
 */
package com.branotor.branotor.Models.Responses

data class RegistrationResponseModel(val token:String)

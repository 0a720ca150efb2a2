/*
 * Read-only wrapper that holds a single receipt string.
 */
package com.branotor.branotor.Models.Responses

data class ReceiptRequestModel(val receipt: String)

/*
 * Holds one Int named time; equality and copy come from data class.
 */
package com.branotor.branotor.Models.Responses

data class NextPushTimeResponse(val time: Int)

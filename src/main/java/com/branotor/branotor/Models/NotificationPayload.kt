/*
 * Immutable data class holding five nullable fields, compared by value.
 */
package com.branotor.branotor.Models

data class NotificationPayload(

    val day_num: Int?,
    val phrase_id: String?,
    val phrase_num: Int?,
    val day_id: Int?,
    val pushType: String?
)

/*
 * Carries the premium, trial and demo-day flags of a user status response.
 */
package com.branotor.branotor.Models.Responses

data class UserStatusResponseModel (
    val demo_day_active: Boolean,
    val demo_day_used: Boolean,
    var is_premium: Boolean,
    val trial_used: Boolean,
    val was_premium: Boolean
)

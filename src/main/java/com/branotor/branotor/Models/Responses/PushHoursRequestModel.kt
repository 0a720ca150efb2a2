/*
 * Two Int minute values, minutes_from and minutes_to, plus a workdays_only flag.
 */
package com.branotor.branotor.Models.Responses

data class PushHoursRequestModel(val minutes_from: Int, val minutes_to: Int, val workdays_only: Boolean)

/*
 * Groups device, OS, language, region, minute-range and workday settings in one data class whose
 * fields can all be reassigned after construction.
 */
package com.branotor.branotor.Models.Requests

data class RegistrationRequestModel(
    var app_lang: String,
    var device_id: String,
    var device_name: String,
    var minutes_from: Int,
    var minutes_to: Int,
    var os_family: String,
    var os_name: String,
    var phone_model: String,
    var region: String,
    var system_lang: String,
    var system_version: String,
    var workdays_only: Boolean
)

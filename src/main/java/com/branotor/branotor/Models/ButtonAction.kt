/*
 * Seven button actions; each is a single enum constant compared by identity.
 */
package com.branotor.branotor.Models

enum class ButtonAction {
    notifications,
    voice,
    change_lang_pair,
    contact_us,
    manage_subscription,
    reset_progress,
    about_app
}

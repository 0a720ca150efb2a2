/*
 * Fixed names for the product-analytics SDK: each enum constant carries the exact string sent as
 * an event name or as a property key. AnalyticUtils.logAmplitudeEvent sends Event.value as the
 * event name and turns each Param into its value when it builds the JSON properties.
 */
package com.branotor.branotor.Utils.Analytics

class AmplitudeTypes {

    /**
     * Only value reaches the analytics service, so a constant can be renamed freely, but editing a
     * value makes later events arrive under a different name.
     */
    enum class Event (var value: String)   {
        launch_first_time("Launch first time"),
        session_start("Session start"),
        press_second_language("Press second language"),
        chose_second_language("Chose second language"),
        start_demo_day("Start demo day"),
        start_subscription("Start subscription"),


        press_header_renew_subscription("Press header renew subscription"),
        press_header_three_days_more("Press header get three days more"),

        change_language_pair("Change language pair"),
        change_difficulty("Change difficulty"),

        press_start_studying("Press Start Studying"),
        added_new_content("Added new content"),

        PushOpenedPhrase("PushOpenedPhrase"),

        NotificationsChangeTime("NotificationsChangeTime"),
        NotificationsChangeDays("NotificationsChangeDays"),
        PressPush("Press push"),

        PayAsYouGoOfferShown("PayAsYouGo offer shown"),
        SubscriptionOfferShown("Subscription offer shown"),
        PayUpFrontOfferShown("PayUpFront offer shown"),

        CancelConfirmationSubscription("Cancel confirmation subscription"),
        StartOfferSubscription("Start offer subscription"),

        ShareApp("Share App")

    }


    /**
     * Values become keys in one HashMap in AnalyticUtils, so two params with the same value in one
     * call would overwrite each other.
     */
    enum class Param(var value: String){
        language("language"),
        language_pair("language_pair"),

        subscription_type("subscription_type "),

        old_language_pair("old_language_pair"),
        new_language_pair("new_language_pair"),

        old_difficulty("old_difficulty"),
        new_difficulty("new_difficulty"),

        type("type"),
        dayNumber  ("dayNumber"),
        phraseNumber("phraseNumber"),

        new_period_start_hour("new_period_start_hour"),
        new_period_end_hour("new_period_end_hour"),

        new_period_start_time_in_seconds("new_period_start_time_in_seconds"),
        new_period_end_time_in_seconds("new_period_end_time_in_seconds"),

        new_days_period("new_days_period"),

        offer_type("offer_type"),
        advert_text("advert_text"),
    }
}

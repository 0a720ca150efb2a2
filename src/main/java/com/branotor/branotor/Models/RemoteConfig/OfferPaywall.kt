/*
 * Describes a paywall offer as nested read-only data classes, holding its type, product ID and
 * period, plus translatable punchline, emoji and call-to-action texts.
 */
package com.branotor.branotor.Models.RemoteConfig

data class OfferPaywall(
        val paywall: Paywall
) {
    data class Paywall(
            val type: String,
            val layout: Layout,
            val product_id: String,
            val period: String
    )

    data class Layout(
            val punchline: TranslatableText,
            val emoji: TranslatableText,
            val cta: TranslatableText
    )
}

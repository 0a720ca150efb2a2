/*
 * Holds paywall layout settings: localized badge, onboarding and under-CTA texts as
 * TranslatableText, a CTA color string, and products that each flag whether they need the badge.
 */
package com.branotor.branotor.Models.RemoteConfig

data class OnBoardingPaywallLayout (
    val layout: Layout
) {
    data class Layout(
        val badge_text: TranslatableText,
        val cta_color: String,
        val onboarding_texts: ArrayList<TranslatableText>,
        val products: ArrayList<Product>,
        val text_under_CTA: TranslatableText
    )

    data class Product(
        val id: String,
        val need_badge: Boolean,
        val period: String
    )
}

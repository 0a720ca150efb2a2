/*
 * Inflates view_subscription_plan into itself and keeps the parts it fills. The owner supplies the
 * texts through the setters and decides which plan is checked; this view only stores the flag and
 * swaps its background. overlayView is public so the owner can handle taps on the whole row.
 */
package com.branotor.branotor.View

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.branotor.branotor.R

/**
 * One plan row of the paywall: period, full price, price per period and an optional badge. The
 * checked plan is drawn highlighted; overlayView takes the taps.
 */
class SubscriptionPlanView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val container: View
    private val badgeText: TextView
    private val periodText: TextView
    private val fullPriceText: TextView
    private val priceText: TextView
    private val pricePeriodText: TextView
    val overlayView: View
    private var isChecked = false

    init {
        // Attaches the inflated layout as a child of this FrameLayout, so the findViewById calls
        // below search it.
        inflate(context, R.layout.view_subscription_plan, this)
        container = findViewById(R.id.plan_container)
        badgeText = findViewById(R.id.plan_badge)
        periodText = findViewById(R.id.plan_period)
        fullPriceText = findViewById(R.id.plan_full_price)
        priceText = findViewById(R.id.plan_price)
        pricePeriodText = findViewById(R.id.plan_price_period)
        overlayView = findViewById(R.id.plan_overlay)
        // The badge stays hidden until setBadgeText is called, and nothing here hides it again.
        badgeText.visibility = View.GONE
    }

    fun setBadgeText(text: String) {
        badgeText.text = text
        badgeText.visibility = View.VISIBLE
    }

    fun setIsChecked(checked: Boolean) {
        isChecked = checked
        // The flag and the background change together; getIsChecked reads the flag, not the
        // drawable.
        container.setBackgroundResource(if (checked) R.drawable.background_phrase_active else R.drawable.background_phrase)
    }

    fun getIsChecked() = isChecked

    fun setRealFullPriceValue(value: String) {
        fullPriceText.text = value
    }

    fun setPrice(amount: Int, period: String, currencySymbol: String) {
        // Example: amount 5, period "month" and symbol "€" give "5€" and " month"; the symbol
        // follows the amount, and the leading space separates the two texts.
        priceText.text = "$amount$currencySymbol"
        pricePeriodText.text = " $period"
    }

    fun setPeriodText(text: String) {
        periodText.text = text
    }
}

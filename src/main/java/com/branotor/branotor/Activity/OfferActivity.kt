/*
 * Shows one of three subscription offers and starts the platform billing flow for it. onCreate
 * binds the views, reads the offer type and navigation flags from the launching intent, then waits
 * for BillingHelper.checkBillingClient to call back before filling any offer text, since product
 * details come from BillingHelper.getDetailsById. The matching AppConfig paywall supplies the
 * product id, emoji, punchline and button label, while prices and periods come from the product's
 * SkuDetails. The start button registers BillingHelper.subscribeResultListener before launching
 * the purchase, so the outcome reaches this screen, which then logs analytics, syncs purchases
 * with Adapty, returns RESULT_OK and finishes.
 */
package com.branotor.branotor.Activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.adapty.Adapty
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.URLSpanNoUnderline
import com.branotor.branotor.Common.localized
import com.branotor.branotor.R
import com.branotor.branotor.Utils.Analytics.AmplitudeTypes
import com.branotor.branotor.Utils.Analytics.AnalyticUtils
import com.branotor.branotor.Utils.BillingHelper
import com.branotor.branotor.View.WhiteButton
import com.branotor.branotor.BranoTor
import kotlin.random.Random
import org.joda.time.Period
import org.joda.time.format.PeriodFormat
import org.joda.time.format.PeriodFormatter

class OfferActivity : BaseActivity() {
    /**
     * Values are passed by name through the OFFER_TYPE extra and read back with valueOf, so
     * renaming a constant breaks any caller that sends the old name.
     */
    enum class OfferType {
        payAsYouGo,
        payUpFront,
        subscriptionOffer
    }

    lateinit var termsAndPrivacyText : TextView
    lateinit var emojiText : TextView
    lateinit var freeDaysText : TextView
    lateinit var priceText : TextView
    lateinit var btnStart : WhiteButton
    lateinit var btnClose : View
    lateinit var offerText : TextView
    lateinit var toolBarExtraSpace : View

    /**
     * Set only when the config for the chosen offer exists and its product details are found; it
     * stays null otherwise, and the purchase click force-unwraps it.
     */
    var currentSkuDetails : SkuDetails? = null
    var offerType : OfferType = OfferType.subscriptionOffer
    var needStartMainActivity = false
    var needStartMainActivityOnBack = false
    /**
     * Holds the text reported as advert_text on a successful purchase; it stays empty when no
     * offer was filled.
     */
    var lastAdvertTextId : String = ""

    companion object {
        val OFFER_TYPE = "OFFER_TYPE"
        val NEED_START_MAIN_ACTIVITY = "NEED_START_MAIN_ACTIVITY"
        val NEED_START_MAIN_ACTIVITY_ON_BACK = "NEED_START_MAIN_ACTIVITY_ON_BACK"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer)
        // Started before the views are bound; its result is not awaited here.
        BillingHelper.checkSubscriptionStatus(BranoTor.context)
        termsAndPrivacyText = findViewById(R.id.terms_and_privacy_text)
        emojiText = findViewById(R.id.emoji_text_view)
        offerText = findViewById(R.id.offer_text)
        freeDaysText = findViewById(R.id.free_days_text)
        priceText = findViewById(R.id.price_text)
        btnStart = findViewById(R.id.btn_subscribe)
        btnClose = findViewById(R.id.btn_close)
        toolBarExtraSpace = findViewById(R.id.toolbar_extra_space)

        // Gives the spacer the height of the top system inset, so the toolbar content sits below
        // the status bar when the window draws behind it.
        toolBarExtraSpace.setOnApplyWindowInsetsListener { _, windowInsets ->
            val lp = toolBarExtraSpace.layoutParams
            lp.height = windowInsets.systemWindowInsetTop
            windowInsets
        }

        // Each label is wrapped whole in a link span, from 0 to its length, so the full localized
        // phrase is tappable.
        val spannableTermsOfUse = SpannableString(localized("Subscription_Terms_TermsOfUse"))
        spannableTermsOfUse.setSpan(URLSpanNoUnderline("https://app-legal.example/terms"), 0, spannableTermsOfUse.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val spannablePrivacy = SpannableString(localized("Subscription_Terms_PrivacyPolicy"))
        spannablePrivacy.setSpan(URLSpanNoUnderline("https://app-legal.example/privacy"), 0, spannablePrivacy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        btnStart.setText(localized("Offer_Subscription_B_Subscribe"))

        termsAndPrivacyText.setText(TextUtils.concat(spannableTermsOfUse, localized("Subscription_Terms_and"), " ",  spannablePrivacy))
        // Without LinkMovementMethod the spans would render but taps would not open the links.
        termsAndPrivacyText.movementMethod = LinkMovementMethod.getInstance()

        // A missing extra falls back to subscriptionOffer, but a name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        offerType = OfferType.valueOf(intent.getStringExtra(OFFER_TYPE) ?: OfferType.subscriptionOffer.name)
        needStartMainActivity = intent.getBooleanExtra(NEED_START_MAIN_ACTIVITY, false)
        needStartMainActivityOnBack = intent.getBooleanExtra(NEED_START_MAIN_ACTIVITY_ON_BACK, false)

        // With the back flag set, MainActivity is started and this activity is not finished;
        // otherwise the screen just closes.
        btnClose.setOnClickListener {
            if (needStartMainActivityOnBack) {
                startActivity(Intent(this, MainActivity::class.java))
            } else {
                finish()
            }
        }

        // All offer filling runs inside this callback, after the billing client is ready, because
        // getDetailsById is only used from here.
        BillingHelper.checkBillingClient(BranoTor.context) {
            // Each branch does nothing when its config is null or no product matches, leaving the
            // layout's default texts and a null currentSkuDetails.
            when (offerType) {
                OfferType.payAsYouGo -> {
                    AppConfig.introductoryPayAsYouGoOfferConfig?.let {
                        val details = BillingHelper.getDetailsById(it.paywall.product_id)
                        if (details != null) {
                            currentSkuDetails = details
                            AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.PayAsYouGoOfferShown)

                            val periodWordFormatter: PeriodFormatter = PeriodFormat.wordBased()
                            // Whole intro period: the period's number multiplied by the number of intro cycles
                            val period = details.introductoryPricePeriod.replace("[^0-9]".toRegex(), "").toInt() * details.introductoryPriceCycles
                            // The ISO period keeps its unit and gets the total count, e.g. "P1W"
                            // with 4 cycles gives digits "1", 1 × 4 = 4, so "P4W".
                            val trialPeriodFormat = details.introductoryPricePeriod.replace("\\d{1,}".toRegex(), period.toString())
                            val originalPrice = details.originalPriceAmountMicros
                            val discountPrice = details.introductoryPriceAmountMicros

                            emojiText.setText(it.paywall.layout.emoji.localized())
                            offerText.setText(it.paywall.layout.punchline.localized())
                            lastAdvertTextId = it.paywall.layout.punchline.localized()

                            // The discount is rounded up as a percentage of the full price, e.g.
                            // original 10,000,000 micros and intro 2,500,000 give ceil(7,500,000 ×
                            // 100 / 10,000,000) = 75, shown as "75%".
                            freeDaysText.setText(localized("Offer_PayAsYouGo_Offer", periodWordFormatter.print(Period(trialPeriodFormat)).toUpperCase(), "${Math.ceil((originalPrice - discountPrice) * 100.0 / originalPrice).toInt()}%"))

                            val subscribePeriod = trialPeriodFormat.replace("\\d{1,}".toRegex(), "1")
                            // Resetting the count to 1 and stripping the digit with its following
                            // space turns "P4W" into "P1W", printed "1 week", then "week", a bare
                            // unit for "per week" style text.
                            val subscribePeriodFormat = periodWordFormatter.print(Period(subscribePeriod)).replace("\\d ".toRegex(), "")

                            // Same unit-only wording for the regular billing period, e.g. "P1M"
                            // becomes "month".
                            val originalPeriod = details.subscriptionPeriod.replace("\\d{1,}".toRegex(), "1")
                            val originalPeriodFormat = periodWordFormatter.print(Period(originalPeriod)).replace("\\d ".toRegex(), "")

                            // Removing ",00" drops zero cents from formatted prices, e.g. "9,00 €"
                            // becomes "9 €"; prices with other decimals are left as they are.
                            priceText.setText(localized(
                                "Offer_PayAsYouGo_PriceDetails",
                                details.introductoryPrice.replace(",00", ""),
                                subscribePeriodFormat,
                                periodWordFormatter.print(Period(trialPeriodFormat)),
                                details.originalPrice.replace(",00", ""),
                                originalPeriodFormat
                            ))

                            btnStart.setText(it.paywall.layout.cta.localized())
                        }
                    }
                }

                OfferType.payUpFront -> {
                    AppConfig.introductoryPayUpFrontOfferConfig?.let {
                        val details = BillingHelper.getDetailsById(it.paywall.product_id)
                        if (details != null) {
                            currentSkuDetails = details
                            AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.PayUpFrontOfferShown)

                            val periodWordFormatter: PeriodFormatter = PeriodFormat.wordBased()
                            // Same intro total as in the pay-as-you-go branch: period digits times
                            // intro cycles.
                            val period = details.introductoryPricePeriod.replace("[^0-9]".toRegex(), "").toInt() * details.introductoryPriceCycles
                            val trialPeriodFormat = details.introductoryPricePeriod.replace("\\d{1,}".toRegex(), period.toString())

                            val originalPeriod = details.subscriptionPeriod.replace("\\d{1,}".toRegex(), "1")
                            val originalPeriodFormat = periodWordFormatter.print(Period(originalPeriod)).replace("\\d ".toRegex(), "")

                            emojiText.setText(it.paywall.layout.emoji.localized())
                            offerText.setText(it.paywall.layout.punchline.localized() ?: localized("Offer_PayUpFront_Title"))
                            // Unlike the other branches, the reported advert text is the fixed
                            // resource key, not the shown punchline.
                            lastAdvertTextId = "Offer_PayUpFront_Title"

                            // Here the headline shows the intro price instead of a discount
                            // percentage, with the total intro period in upper case.
                            freeDaysText.setText(localized("Offer_PayUpFront_Offer", periodWordFormatter.print(Period(trialPeriodFormat)).toUpperCase(), details.introductoryPrice.replace(",00", "")))
                            priceText.setText(localized("Offer_PayUpFront_PriceDetails", details.introductoryPrice.replace(",00", ""), periodWordFormatter.print(Period(trialPeriodFormat)).toUpperCase(), details.originalPrice.replace(",00", ""), originalPeriodFormat))

                            btnStart.setText(it.paywall.layout.cta.localized())
                        }
                    }
                }

                OfferType.subscriptionOffer -> {
                    AppConfig.subscriptionOfferConfig?.let {
                        val details = BillingHelper.getDetailsById(it.paywall.product_id)
                        if (details != null) {
                            currentSkuDetails = details
                            AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.SubscriptionOfferShown)

                            val periodWordFormatter: PeriodFormatter = PeriodFormat.wordBased()
                            val period = details.introductoryPricePeriod.replace("[^0-9]".toRegex(), "").toInt() * details.introductoryPriceCycles
                            val trialPeriodFormat = details.introductoryPricePeriod.replace("\\d{1,}".toRegex(), period.toString())
                            val originalPrice = details.originalPriceAmountMicros
                            val discountPrice = details.introductoryPriceAmountMicros

                            // Picks one of six title resources at random, since nextInt(1, 7)
                            // excludes 7; each is split on "(#)" with part 0 used as the punchline
                            // and part 1 as the emoji fallback.
                            val texts = localized("Offer_Subscription_Title_${Random.nextInt(1, 7)}").split("(#)")

                            emojiText.setText(it.paywall.layout.emoji.localized() ?: texts[1])
                            offerText.setText(it.paywall.layout.punchline.localized() ?: texts[0])
                            lastAdvertTextId = it.paywall.layout.punchline.localized()

                            // Same rounded-up discount as pay-as-you-go, but the percentage comes
                            // before the period in the format arguments.
                            freeDaysText.setText(localized("Offer_Subscription_Offer", "${Math.ceil((originalPrice - discountPrice) * 100.0 / originalPrice).toInt()}%", periodWordFormatter.print(Period(trialPeriodFormat)).toUpperCase()))

                            val subscribePeriod = trialPeriodFormat.replace("\\d{1,}".toRegex(), "1")
                            val subscribePeriodFormat = periodWordFormatter.print(Period(subscribePeriod)).replace("\\d ".toRegex(), "")

                            val originalPeriod = details.subscriptionPeriod.replace("\\d{1,}".toRegex(), "1")
                            val originalPeriodFormat = periodWordFormatter.print(Period(originalPeriod)).replace("\\d ".toRegex(), "")

                            priceText.setText(localized(
                                "Offer_Subscription_PriceDetails",
                                details.introductoryPrice.replace(",00", ""),
                                subscribePeriodFormat,
                                periodWordFormatter.print(Period(trialPeriodFormat)),
                                details.originalPrice.replace(",00", ""),
                                originalPeriodFormat
                            ))

                            btnStart.setText(it.paywall.layout.cta.localized())
                        }
                    }
                }
            }

            // Set after the when, so an offer with no found product stores an empty id.
            BillingHelper.currentSubscriptionId = currentSkuDetails?.sku ?: ""
            // The click listener is attached even when no product was found.
            btnStart.setRootClickListener {
                btnStart.showLoading()
                // The listener is replaced on every tap and must be in place before
                // launchBillingFlow, since the billing result is delivered through it; loading is
                // hidden for both success and failure.
                BillingHelper.subscribeResultListener = { purchaseSuccess, _ ->
                    btnStart.hideLoading()
                    if (purchaseSuccess) {
                        AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.StartOfferSubscription, hashMapOf(
                            AmplitudeTypes.Param.offer_type to offerType.name,
                            AmplitudeTypes.Param.advert_text to lastAdvertTextId
                        ))
                        // These events read BillingHelper.currentSkuDetails, not this activity's
                        // currentSkuDetails, and force-unwrap it.
                        AnalyticUtils.logBranchPurchaseEvent(BillingHelper.currentSkuDetails!!)
                        AnalyticUtils.logFaceBookPurchaseEvent(BillingHelper.currentSkuDetails!!)
                        Adapty.syncPurchases()

                        // RESULT_OK is set before finishing so a caller that started this screen
                        // for a result sees the purchase.
                        setResult(Activity.RESULT_OK)
                        if (needStartMainActivity) {
                            startActivity(Intent(this, MainActivity::class.java))
                            finish()
                        } else {
                            finish()
                        }
                    }
                }
                // The purchase is built from the details chosen above; launching does nothing when
                // BillingHelper.billingClient is null.
                val params: BillingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(currentSkuDetails!!)
                    .build()
                BillingHelper.billingClient?.launchBillingFlow(this, params)
            }
        }
    }
}

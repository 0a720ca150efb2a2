/*
 * Shows a paywall screen with a horizontally paged onboarding carousel, indicator dots that track
 * the snapped page, a five-second auto-advance loop, subscription plan cards built from the remote
 * paywall config and store price details, a subscribe button that launches the billing flow, and a
 * demo button that leads to an offer screen or the main screen. onCreate wires the views and
 * listeners. setPrices runs at once if BillingHelper already holds SKU details, or later through
 * BillingHelper.skuListener. Plan cards and their clicks write the chosen product id into
 * BillingHelper.currentSubscriptionId, while the subscribe click passes
 * BillingHelper.currentSkuDetails to the billing client.
 */
package com.branotor.branotor.Activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.adapty.Adapty
import com.android.billingclient.api.BillingFlowParams
import com.chauthai.overscroll.RecyclerViewBouncy
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.branotor.branotor.Adapter.OnboardingAdapter
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.SnapOnScrollListener
import com.branotor.branotor.Common.URLSpanNoUnderline
import com.branotor.branotor.Common.localized
import com.branotor.branotor.Models.RemoteConfig.OnBoardingPaywallLayout
import com.branotor.branotor.R
import com.branotor.branotor.Utils.Analytics.AmplitudeTypes
import com.branotor.branotor.Utils.Analytics.AnalyticUtils
import com.branotor.branotor.Utils.BillingHelper
import com.branotor.branotor.Utils.Utils
import com.branotor.branotor.View.SubscriptionPlanView
import com.branotor.branotor.View.WhiteButton
import com.branotor.branotor.BranoTor

import java.util.Currency

import org.joda.time.DateTime
import org.joda.time.Months
import org.joda.time.Period
import org.joda.time.format.PeriodFormat

class SubscriptionActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra key, read with a default of true. When false, the demo button is hidden and
         * a successful purchase finishes this screen instead of opening MainActivity.
         */
        val SHOW_DEMO_DAY_BUTTON = "SHOW_DEMO_DAY_BUTTON"
        val TAG = "SubscriptionActivity"
        val SUBSCRIPTION_ACTIVITY_REQUEST_CODE = 2
    }

    /**
     * Request code for OfferActivity; onActivityResult finishes this screen only when that request
     * returns RESULT_OK.
     */
    val OFFER_ACTIVITY_REQUEST_CODE = 10
    lateinit var btnSubscribe: WhiteButton
    lateinit var btnTryDemo: View
    lateinit var btnBack: View
    lateinit var rootLt: ViewGroup
    lateinit var scrollView: ScrollView
    lateinit var onboardingRecycler: RecyclerViewBouncy
    lateinit var onBoardingAdapter: OnboardingAdapter
    lateinit var dotsContainer: LinearLayout
    lateinit var productsContainer: LinearLayout
    lateinit var textCancelSubscription: TextView
    lateinit var toolBarExtraSpace: View
    /**
     * Holds one dot per carousel item in adapter order, so a dot's index is the index used by the
     * snap listener.
     */
    var dotsArray: ArrayList<ImageView> = arrayListOf()
    var config: OnBoardingPaywallLayout? = null
    var showDemoDayButton = true
    /**
     * Together with currentActiveItem, this tracks which dot is opaque and which one to dim on the
     * next change. Both start at 0, matching dot 0 being created at full alpha.
     */
    var prevActiveItem: Int = 0
    var currentActiveItem: Int = 0
    var plansViewArray: ArrayList<SubscriptionPlanView> = arrayListOf()
    /**
     * Stays empty until the user taps a plan card, because the default selection in setPrices does
     * not set it; it is sent as the subscription_type analytics param.
     */
    var selectedPeriod: String = ""
    val scrollHandler = Handler()
    /**
     * Each run calls animateScroll, which posts this same runnable again, so one initial post
     * keeps a repeating five-second loop alive.
     */
    var scrollRunnable: Runnable = object : Runnable {
        override fun run() {
            animateScroll()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        BillingHelper.checkSubscriptionStatus(BranoTor.context)
        btnSubscribe = findViewById(R.id.btn_subscribe)
        btnBack = findViewById(R.id.btn_back)
        btnTryDemo = findViewById(R.id.btn_try_demo)
        scrollView = findViewById(R.id.scroll_view)
        rootLt = findViewById(R.id.root_lt)
        onboardingRecycler = findViewById(R.id.onboarding_recycler)
        dotsContainer = findViewById(R.id.dots_container)
        productsContainer = findViewById(R.id.products_container)
        toolBarExtraSpace = findViewById(R.id.toolbar_extra_space)
        textCancelSubscription = findViewById(R.id.text_cancel_subscription)
        // Sizes the spacer to the top system window inset so content sits below the status bar,
        // and returns the insets so they still reach other views.
        toolBarExtraSpace.setOnApplyWindowInsetsListener { view, insets ->
            toolBarExtraSpace.layoutParams.height = insets.systemWindowInsetTop;
            insets
        }

        // A cta_color that Color.parseColor cannot read makes it throw; the exception is
        // swallowed, so the button keeps its default color.
        AppConfig.onboardingPaywallConfig?.layout?.cta_color?.let { color ->
            try {
                btnSubscribe.setButtonColor(Color.parseColor(color))
            } catch (e: Exception) {
            }
        }
        textCancelSubscription.setText(AppConfig.onboardingPaywallConfig?.layout?.text_under_CTA?.localized() ?: "")
        showDemoDayButton = intent.getBooleanExtra(SHOW_DEMO_DAY_BUTTON, true)
        // Starts with four localized default texts. If the config has onboarding_texts, the list
        // is cleared and fully replaced, so an empty config list leaves zero pages and zero dots.
        var onboardingTextTitles: ArrayList<String> = arrayListOf("Onboarding_Text_1".localized(), "Onboarding_Text_2".localized(), "Onboarding_Text_3".localized(), "Onboarding_Text_4".localized())
        config = AppConfig.onboardingPaywallConfig
        config?.layout?.let { paywallLayout ->
            paywallLayout.onboarding_texts?.let { onboardingTexts ->
                onboardingTextTitles.clear()
                onboardingTexts.forEach { text ->
                    onboardingTextTitles.add(text.localized())
                }
            }
        }
        onBoardingAdapter = OnboardingAdapter(this, onboardingTextTitles)
        val adapterCount = onBoardingAdapter.getItemCount()
        // Builds 8dp dots. Only the first is fully opaque; the rest get a 10dp left margin and 0.3
        // alpha. For example, 4 texts give 4 dots with dot 0 highlighted.
        for (i in 0..adapterCount - 1) {
            val view = ImageView(this)
            view.layoutParams = LinearLayout.LayoutParams(Utils.dpToPx(8), Utils.dpToPx(8))
            if (i != 0) {
                // This cast works because LinearLayout.LayoutParams extends MarginLayoutParams.
                val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.leftMargin = Utils.dpToPx(10)
                view.alpha = 0.3f
            }
            view.setImageResource(R.drawable.dot)
            dotsContainer.addView(view)
            dotsArray.add(view)
        }
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        onboardingRecycler.layoutManager = linearLayoutManager
        onboardingRecycler.adapter = onBoardingAdapter
        // Makes each fling settle on exactly one page, which gives the snap listener a single
        // position to report.
        val pagerSnapHelper = PagerSnapHelper()
        pagerSnapHelper.attachToRecyclerView(onboardingRecycler)
        val onSnapPositionChangeListener: SnapOnScrollListener = SnapOnScrollListener(pagerSnapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE, object : SnapOnScrollListener.OnSnapPositionChangeListener {
            override fun onSnapPositionChange(position: Int) {
                Log.v("scroll_tag", "position: $position")
                // The dot index is the snapped position minus one, so position 0 is ignored. For
                // example, position 2 highlights dot 1. The checks keep the index inside dotsArray
                // and skip repeats of the current dot.
                if (position - 1 >= 0 && position - 1 < dotsArray.size && currentActiveItem != position - 1) {
                    currentActiveItem = position - 1
                    // Any running fade is cleared before animating, so quick page changes don't
                    // leave a dot at a half-finished alpha. The new dot goes to 1 and the previous
                    // one to 0.3, each over 250ms.
                    dotsArray.get(currentActiveItem).clearAnimation()
                    dotsArray.get(currentActiveItem).animate().alpha(1f).setDuration(250).setInterpolator(DecelerateInterpolator())
                    if (prevActiveItem != currentActiveItem) {
                        dotsArray.get(prevActiveItem).clearAnimation()
                        dotsArray.get(prevActiveItem).animate().alpha(0.3f).setDuration(250).setInterpolator(DecelerateInterpolator())
                    }
                    prevActiveItem = currentActiveItem
                }
            }
        })
        onboardingRecycler.addOnScrollListener(onSnapPositionChangeListener)
        // When details are not loaded yet, this registers the listener so plan cards are built
        // once they arrive. Any listener already set on BillingHelper is replaced.
        if (!BillingHelper.skuDetailsArray.isEmpty()) {
            setPrices()
        } else {
            BillingHelper.skuListener = {
                setPrices()
            }
        }
        btnSubscribe.setText(AppConfig.subscribeButtonTitle?.localized() ?: "Subscription_B_Subscribe".localized())
        btnSubscribe.setRootClickListener {
            // The result listener is registered before the billing flow is launched so the outcome
            // reaches this screen. Loading is hidden on every result, success or not.
            btnSubscribe.showLoading()
            BillingHelper.subscribeResultListener = { isSuccessful, _ ->
                btnSubscribe.hideLoading()
                if (isSuccessful) {
                    AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.start_subscription, hashMapOf(Pair(AmplitudeTypes.Param.subscription_type, selectedPeriod)))
                    // Both purchase events use currentSkuDetails with !!, so it must be non-null
                    // when a successful result arrives.
                    AnalyticUtils.logBranchPurchaseEvent(BillingHelper.currentSkuDetails!!)
                    AnalyticUtils.logFaceBookPurchaseEvent(BillingHelper.currentSkuDetails!!)
                    Adapty.syncPurchases()
                    if (showDemoDayButton) {
                        val intent = Intent(this@SubscriptionActivity, MainActivity::class.java)
                        startActivity(intent)
                    } else {
                        finish()
                    }
                }
            }
            // A null currentSkuDetails, or a builder failure, throws inside this try and is
            // recorded to Crashlytics, and no flow is launched. A null billingClient skips the
            // launch without any error.
            try {
                val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(BillingHelper.currentSkuDetails!!)
                        .build()
                BillingHelper.billingClient?.launchBillingFlow(this, flowParams)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        val termsOfUse = SpannableString("Subscription_Terms_TermsOfUse".localized())
        termsOfUse.setSpan(URLSpanNoUnderline("https://app.example/terms"), 0, termsOfUse.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacyPolicy = SpannableString("Subscription_Terms_PrivacyPolicy".localized())
        // Honours the SHOW_DEMO_DAY_BUTTON extra.
        if (!showDemoDayButton) {
            btnTryDemo.setVisibility(View.GONE)
        }
        privacyPolicy.setSpan(URLSpanNoUnderline("https://app.example/privacy"), 0, privacyPolicy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        Utils.setTouchAlphaAnimation(btnTryDemo)
        btnTryDemo.setOnClickListener {
            // Checks the pay-up-front offer's product id from config, or an empty id if there is
            // none. Both branches finish this screen and any LanguagePairSelectActivity held in
            // staticLink. An available offer opens OfferActivity with a fade; otherwise
            // MainActivity opens.
            BillingHelper.getIsOfferAvailable(AppConfig.introductoryPayUpFrontOfferConfig?.paywall?.product_id ?: "") {
                if (it) {
                    AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.CancelConfirmationSubscription)
                    val intent = Intent(this, OfferActivity::class.java)
                    intent.putExtra(OfferActivity.OFFER_TYPE, OfferActivity.OfferType.payUpFront.name)
                    intent.putExtra(OfferActivity.NEED_START_MAIN_ACTIVITY, showDemoDayButton)
                    intent.putExtra(OfferActivity.NEED_START_MAIN_ACTIVITY_ON_BACK, true)
                    startActivityForResult(intent, OFFER_ACTIVITY_REQUEST_CODE)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    LanguagePairSelectActivity.staticLink?.finish()
                    finish()
                } else {
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                    LanguagePairSelectActivity.staticLink?.finish()
                    finish()
                }
            }
        }
        // Hands the in-screen back button to the normal back handling.
        btnBack.setOnClickListener {
            onBackPressed()
        }
        // Auto-advance the onboarding pages every 5 seconds, until the screen is destroyed
        scrollHandler.postDelayed(scrollRunnable, 5000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending auto-scroll post. Since the runnable only reposts itself from inside
        // run, this ends the loop and stops it touching views after destroy.
        scrollHandler.removeCallbacks(scrollRunnable)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == OFFER_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        }

    }

    fun animateScroll() {
        // Scrolls to adapter position currentActiveItem + 1, wrapping to 0 from the last index.
        // With 4 items, 1 goes to 2 and 3 goes back to 0. Each call schedules the next one 5
        // seconds later.
        if (currentActiveItem < onBoardingAdapter.itemCount - 1) {
            onboardingRecycler.smoothScrollToPosition(currentActiveItem + 1)
        } else {
            onboardingRecycler.smoothScrollToPosition(0)
        }
        scrollHandler.postDelayed(scrollRunnable, 5000)
    }

    fun setPrices() {
        // Records whether any badged product already claimed the selection, so the first card is
        // only used as a fallback.
        var isActiveSet: Boolean = false
        config?.layout?.products?.let { billingProducts ->
            billingProducts.forEach { billingProduct ->
                val planView = SubscriptionPlanView(this@SubscriptionActivity)
                planView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // A badge needs both the product's need_badge flag and a layout badge_text. Each
                // such product is checked and writes its id, so the last badged product's id is
                // the one kept.
                if (billingProduct.need_badge && config?.layout?.badge_text != null) {
                    planView.setBadgeText(config?.layout?.badge_text!!.localized())
                    planView.setIsChecked(true)
                    isActiveSet = true
                    BillingHelper.currentSubscriptionId = billingProduct.id
                }
                // Without store details for this id, the card is still added but gets no price or
                // period text.
                BillingHelper.getDetailsById(billingProduct.id).let {
                    if (it != null) {
                        val formatter = PeriodFormat.wordBased()
                        val currencySymbol = " " + Currency.getInstance(it.priceCurrencyCode ?: "").symbol
                        // Converts micros to units. 9,990,000 micros gives 9.99, shown as "9.99 "
                        // plus the currency symbol, with %.2f in the default locale.
                        val priceAmount = (it.priceAmountMicros / 1000000f)
                        planView.setRealFullPriceValue("${String.format("%.2f", priceAmount)}$currencySymbol")
                        val startDate = DateTime();
                        // subscriptionPeriod is read as an ISO-8601 duration, added to now and
                        // counted in whole months. For example, P1Y gives 12 months and P1W gives
                        // 0.
                        val endDate = startDate.plus(Period(it.subscriptionPeriod))
                        val months = Months.monthsBetween(startDate, endDate).getMonths()
                        if (months > 0) {
                            // Shows the monthly price floored to an integer: 59.99 over 12 months
                            // is about 4.999, shown as 4. Periods under a month show the floored
                            // full price with a "/ period" label instead, so a 2.99 weekly plan
                            // shows 2 "/ 1 week".
                            planView.setPrice(Math.floor((priceAmount / months).toDouble()).toInt(), "Plan_Period_Month".localized(), currencySymbol)
                        } else {
                            val formattedPeriod = "/ ${formatter.print(Period(it.subscriptionPeriod))}"
                            planView.setPrice(Math.floor((priceAmount).toDouble()).toInt(), formattedPeriod, currencySymbol)
                        }
                        // When the period has whole months, it is rebuilt as months, so P1Y prints
                        // as "12 months". Otherwise the store period is printed word-based.
                        val periodText = if (months > 0) {
                            formatter.print(Period("P${months}M"))
                        } else {
                            formatter.print(Period(it.subscriptionPeriod))
                        }
                        planView.setPeriodText(periodText)
                    }
                }
                // Tapping an already checked card does nothing. Otherwise every other card is
                // unchecked, and this product's period and id become the selection.
                planView.overlayView.setOnClickListener {
                    if (planView.getIsChecked()) {
                        return@setOnClickListener
                    }
                    plansViewArray.forEach {
                        if (it != planView) {
                            it.setIsChecked(false)
                        }
                    }
                    selectedPeriod = billingProduct.period
                    BillingHelper.currentSubscriptionId = billingProduct.id
                    planView.setIsChecked(true)
                }
                plansViewArray.add(planView)
                productsContainer.addView(planView)
            }
        }
        // With no badged product, the first card is checked and the first config product's id is
        // used. If there are no products, nothing is selected.
        if (!isActiveSet) {
            plansViewArray.getOrNull(0)?.setIsChecked(true)
            config?.layout?.products?.firstOrNull()?.let { billingProduct ->
                BillingHelper.currentSubscriptionId = billingProduct.id
            }
        }
    }
}

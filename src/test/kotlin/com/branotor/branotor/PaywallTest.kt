/*
 * Tests the subscription paywall and the discounted offer screens against a scripted store and
 * server. `openPaywall` registers, presses start on the language-pair screen and waits until all
 * three plan views exist. Purchases, receipts and prices come from the test `BillingClient` and
 * `BillingHelper`. Only a completed store purchase makes the user premium on the server. Each
 * offer screen is started directly with an offer-type extra and read once the store's details have
 * arrived.
 */
package com.branotor.branotor

import android.content.Intent
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.branotor.branotor.Activity.LanguagePairSelectActivity
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.Activity.OfferActivity
import com.branotor.branotor.Activity.SubscriptionActivity
import com.branotor.branotor.Utils.BillingHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PaywallTest : AppTest() {

    private fun openPaywall(): SubscriptionActivity {
        val screen = Harness.register() as LanguagePairSelectActivity
        screen.btnStart.rootLt.performClick()
        val paywall = Harness.waitForActivity(SubscriptionActivity::class.java)
        // Plans are built only after the store answers, so three plan views mean the prices are
        // loaded.
        Harness.waitFor("the plans") { paywall.plansViewArray.size == 3 }
        return paywall
    }

    /**
     * Shortens the text reads in the assertions below.
     */
    private fun TextView.string() = text.toString()

    @Test
    fun pagesDotsAndPlansComeFromTheConfigAndTheStoreAndOnlyAPurchasePays() {
        val paywall = openPaywall()
        assertEquals(3, paywall.onBoardingAdapter.itemCount)
        assertEquals(3, paywall.dotsContainer.childCount)
        // The pages turn by themselves every 5 s, and the dots follow.
        repeat(120) { Harness.step() }
        assertEquals(1, paywall.currentActiveItem)
        // Only the dot of the active page is fully opaque; the others sit at 0.3.
        assertEquals(listOf(0.3f, 1f, 0.3f), paywall.dotsArray.map { it.alpha })

        val year = paywall.plansViewArray[2]
        // The yearly plan, the third view, starts checked, and `BillingHelper` holds its product
        // id as the one to buy.
        assertTrue(year.getIsChecked())
        assertFalse(paywall.plansViewArray[0].getIsChecked())
        assertEquals("59.99 \$", year.findViewById<TextView>(R.id.plan_full_price).string())
        assertEquals("4 \$", year.findViewById<TextView>(R.id.plan_price).string())
        assertEquals("2 \$", paywall.plansViewArray[0].findViewById<TextView>(R.id.plan_price).string())
        assertEquals("branotor.sub.year", BillingHelper.currentSubscriptionId)

        // Checking one plan unchecks the others, so exactly one product is ever selected.
        paywall.plansViewArray[1].overlayView.performClick()
        assertTrue(paywall.plansViewArray[1].getIsChecked())
        assertFalse(year.getIsChecked())

        // The store's sheet is left without paying.
        paywall.btnSubscribe.rootLt.performClick()
        Harness.settle(500)
        assertFalse(serverUser().isPremium)
        // No activity was started, so leaving the store's sheet keeps the user on the paywall.
        assertNull(shadowOf(RuntimeEnvironmentApp.app).peekNextStartedActivity())
        // A stored receipt that the store never issued is sent again and refused.
        AppConfig.receipt = "branotor.sub.year;made-up"
        resendStoredReceipt()
        assertFalse(serverUser().isPremium)

        // A finished purchase is reported to the server, which makes the user premium. The app
        // then moves to the feed and stores the new receipt, whose part before ";" is the product
        // id.
        BillingClient.completeTestPurchase("branotor.sub.month")
        Harness.waitForActivity(MainActivity::class.java)
        assertTrue(serverUser().isPremium)
        assertTrue(AppConfig.currentUserStatus!!.is_premium)
        assertEquals("branotor.sub.month", AppConfig.receipt!!.substringBefore(";"))

        // Lapsed on the server and gone from the store: the stored receipt pays no more.
        BillingClient.reset()
        serverUser().isPremium = false
        resendStoredReceipt()
        assertFalse(serverUser().isPremium)
    }

    private fun resendStoredReceipt() {
        // The status check runs asynchronously, so the fixed settle gives it time before the
        // caller asserts.
        BillingHelper.checkSubscriptionStatus(RuntimeEnvironmentApp.app)
        Harness.settle(500)
    }

    @Test
    fun tryDemoOpensThePayUpFrontOffer() {
        val paywall = openPaywall()
        paywall.btnTryDemo.performClick()
        val offer = Harness.waitForActivity(OfferActivity::class.java)
        assertEquals(OfferActivity.OfferType.payUpFront, offer.offerType)
    }

    private fun offer(type: OfferActivity.OfferType): OfferActivity {
        Harness.register()
        val intent = Intent(RuntimeEnvironmentApp.app, OfferActivity::class.java)
            .putExtra(OfferActivity.OFFER_TYPE, type.name)
        // Builds the offer screen directly with the type's name as the extra, skipping the push or
        // paywall that would normally open it.
        val offer = Robolectric.buildActivity(OfferActivity::class.java, intent).setup().get()
        // Prices come from the store's product details, so the texts are only final once those
        // details are set.
        Harness.waitFor("the offer's prices") { offer.currentSkuDetails != null }
        return offer
    }

    @Test
    fun eachOfferIsPricedFromTheStoresDetails() {
        offer(OfferActivity.OfferType.payAsYouGo).apply {
            // In each block the expected texts show which store details the offer type formats: a
            // monthly discount, an up-front price for three months, or a two-month discount.
            assertEquals("3 MONTHS AT 61% OFF", freeDaysText.string())
            assertEquals("\$3.99 a month for 3 months, then \$9.99 a month", priceText.string())
            assertEquals("A phrase a day for less", offerText.string())
        }
        offer(OfferActivity.OfferType.payUpFront).apply {
            assertEquals("3 MONTHS FOR \$14.99", freeDaysText.string())
            assertEquals("\$14.99 for 3 MONTHS, then \$9.99 a month", priceText.string())
        }
        offer(OfferActivity.OfferType.subscriptionOffer).apply {
            assertEquals("51% OFF FOR 2 MONTHS", freeDaysText.string())
            assertEquals("Renew with a discount", btnStart.textView.string())
            // The close button finishes the offer screen.
            btnClose.performClick()
            assertTrue(isFinishing)
        }
    }
}

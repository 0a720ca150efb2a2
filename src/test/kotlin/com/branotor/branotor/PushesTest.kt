/*
 * Tests how push notifications drive the app through the test `OneSignal` hooks. A received push
 * with a day number makes the app fetch that day and its phrases. An opened push with an offer
 * type opens that offer, at once or on the next start if the store has not answered yet. A change
 * of push subscription sends the new push id to the server and records that it was sent.
 */
package com.branotor.branotor

import com.branotor.branotor.Activity.LanguagePairSelectActivity
import com.branotor.branotor.Activity.OfferActivity
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Utils.BillingHelper
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class PushesTest : AppTest() {

    @Test
    fun aReceivedPushFetchesTheHistory() {
        Harness.returningUser()
        // The server must open day 0 before the push, or the fetch it triggers finds nothing new.
        serverUser().openDays.add(0)
        OneSignal.deliverReceived(JSONObject().put("day_num", 0))
        Harness.waitFor("the pushed day") { DB.getAllDays().values.any { it.number == 0 } }
        // Three stored phrases have a "-" in their id; the other tests treat such ids as server
        // phrases.
        assertEquals(3, DB.getAllPhrases().count { it.phraseID!!.contains("-") })
    }

    @Test
    fun anOpenedPayAsYouGoPushOpensThatOffer() {
        Harness.register()
        OneSignal.deliverOpened(JSONObject().put("pushType", "pay_as_you_go_offer"))
        val offer = Harness.waitForActivity(OfferActivity::class.java)
        assertEquals(OfferActivity.OfferType.payAsYouGo, offer.offerType)
    }

    @Test
    fun aPayAsYouGoPushOpenedBeforeTheStoreAnswersShowsTheOfferOnceAndTheNextStartRoutesAsUsual() {
        Harness.register()
        // The store has not yet given the offer's details, so the next start opens the offer.
        BillingHelper.skuDetailsArray = arrayListOf()
        OneSignal.deliverOpened(JSONObject().put("pushType", "pay_as_you_go_offer"))
        Harness.settle(300)
        Harness.launch()
        Harness.waitForActivity(OfferActivity::class.java)

        // The second launch must route as usual, which shows the pending offer is consumed after
        // one showing.
        Harness.launch()
        Harness.waitForActivity(LanguagePairSelectActivity::class.java)
    }

    @Test
    fun aSubscriptionChangeSendsThePushId() {
        Harness.register()
        OneSignal.changeSubscriptionUserId("push-user-7")
        Harness.waitFor("the push id on the server") { serverUser().pushId == "push-user-7" }
        // The flag is awaited apart from the server value, because it is set only once the request
        // succeeds.
        Harness.waitFor("the sent flag") { AppConfig.wasOneSignalUserIdSentSuccessful }
    }
}

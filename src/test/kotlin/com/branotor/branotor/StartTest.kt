/*
 * Checks where the app lands and what it stores on four start-ups: a first launch, a later launch
 * with the tutorial done, a launch with a token the server does not know, and a launch while the
 * server fails. Each test launches through Harness, waits for an activity or a condition, then
 * compares AppConfig and the local DB with serverUser(). Whatever a test sets on AppConfig or on
 * serverUser() between two launches is what the next launch reads.
 */
package com.branotor.branotor

import com.branotor.branotor.Activity.LanguagePairSelectActivity
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.DataBase.DB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowChoreographer

class StartTest : AppTest() {
    @Test
    fun freshInstallRegistersAndOpensTheLanguagePairScreen() {
        Harness.launch()
        Harness.waitForActivity(LanguagePairSelectActivity::class.java)
        // Registration worked only if the server's user carries the same device id that the app
        // keeps in AppConfig.
        assertEquals(AppConfig.deviceId, serverUser().deviceId)
        assertTrue(LocalizationManagerHasTexts())
    }

    @Test
    fun returningUserWithTheTutorialDoneOpensTheFeedWithTheServersDays() {
        Harness.launch()
        Harness.waitForActivity(LanguagePairSelectActivity::class.java)
        AppConfig.isTutorialComplete = true
        // Days 0 and 1 are opened on the server's user directly, without startDay, so only the
        // next launch can bring them into the local DB.
        serverUser().openDays.addAll(listOf(0, 1))

        Harness.launch()
        Harness.waitForActivity(MainActivity::class.java)
        // The days arrive after MainActivity opens, so the count is polled instead of read once.
        Harness.waitFor("the days") { DB.getAllDays().size == 2 }
        // Sorted so the check does not depend on the order of the map's values.
        assertEquals(listOf("Hello", "Journey"), DB.getAllDays().values.map { it.learningWord }.sorted())
    }

    @Test
    fun aTokenTheServerRefusesClearsTheDataAndStartsOver() {
        // Robolectric recreates an activity only once its window has drawn at frame pace.
        ShadowChoreographer.setPaused(false)
        // The server has no user for this token, so its authorised requests are refused.
        AppConfig.token = "unknown-token"
        AppConfig.isTutorialComplete = true
        Harness.launch()
        // This holds only after a new registration: a token is stored and the server holds a user
        // for it.
        Harness.waitFor("a new registration") { AppConfig.token != null && server.users.containsKey(AppConfig.token) }
        assertNotEquals("unknown-token", AppConfig.token)
        // The start-over also clears the tutorial flag set above.
        assertTrue(!AppConfig.isTutorialComplete)
    }

    @Test
    fun aServerErrorOnTheStatusKeepsTheStoredStatusAndStillOpensTheFeed() {
        Harness.returningUser()
        // Premium is set on the server only, so the launch below must copy it into
        // AppConfig.currentUserStatus.
        serverUser().isPremium = true
        Harness.launch()
        Harness.waitForActivity(MainActivity::class.java)
        assertTrue(AppConfig.currentUserStatus!!.is_premium)

        // A server that answers every request with 500.
        val failing = Harness.pointAtServerAnswering(500)
        try {
            // The status request of this launch fails, so the premium flag checked next can only
            // be the one the first launch stored.
            Harness.launch()
            Harness.waitForActivity(MainActivity::class.java)
            assertTrue(AppConfig.currentUserStatus!!.is_premium)
        } finally {
            // Stopped in finally so that a failed assertion does not leave the failing server
            // running.
            failing.stop(0)
        }
    }

    private fun LocalizationManagerHasTexts() =
        com.branotor.branotor.Manager.LocalizationManager.getLocalizedValue("Tab_Settings") == "Settings"
}

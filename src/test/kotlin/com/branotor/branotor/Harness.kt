/*
 * Every test goes through this object. freshProcess resets the app's static state. launch and the
 * start helpers build activities with Robolectric and record their controllers. The waiting
 * helpers advance the main looper in 50 ms steps and sleep in real time between steps, so that
 * network threads can answer. Activities the app starts are never run by themselves;
 * startNextActivity and waitForActivity pick up the intents the app queued. The row and menu
 * helpers act on lists as a finger would, and the feed helpers read the phrase adapter.
 */
package com.branotor.branotor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.branotor.branotor.Activity.LauncherActivity
import com.branotor.branotor.Activity.MainActivity
import com.branotor.branotor.Adapter.PhrasesAdapter
import com.branotor.branotor.Fragment.DictionaryFragment
import com.branotor.branotor.View.PhraseMenuDialog
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Manager.LocalizationManager
import com.branotor.branotor.Utils.BillingHelper
import com.branotor.branotor.Utils.Networking.API
import com.branotor.stub.ApiServer
import com.onesignal.OneSignal
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/**
 * What the host does for the app under Robolectric: it runs the API stand-in, starts the activities
 * that the app starts, and runs the main looper while the app's requests are answered.
 */
object Harness {
    init {
        // Android's VM: libraries such as Retrofit then deliver their callbacks on the main thread,
        // as on a device.
        System.setProperty("java.vm.name", "Dalvik")
    }

    /**
     * Built and started once per JVM and shared by all tests; freshProcess resets the app but
     * never touches the server's users.
     */
    val server: ApiServer by lazy { ApiServer(store = BillingClient.Companion::holds).start() }

    /**
     * The app's singletons outlive a test in Robolectric's shared class loader; a new process
     * would start them afresh, and so does this.
     */
    fun freshProcess() {
        // Frames at a display's pace, as the clock advances: a looping animation (the settings
        // hint's) then costs a few frames per step instead of running on at one instant.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Set before API.changeEndPoint below, the same order that pointAtServerAnswering keeps.
        System.setProperty("branotor.api.url", server.baseUrl)
        setStatic(AppConfig::class.java, "mPreferences", null)
        setStatic(AppConfig::class.java, "nextPushTimeListener", null)
        setStatic(DB::class.java, "mDbHelper", null)
        // FileProvider keeps the app's folders, which are new for each test.
        setStatic(androidx.core.content.FileProvider::class.java, "sCache", HashMap<String, Any>())
        DB.updateCallBack = null
        API.changeEndPoint()
        API.errorHandler = null
        setStatic(com.branotor.branotor.Manager.NetworkManager::class.java, "apiErrorDialog", null)
        setStatic(com.branotor.branotor.Manager.NetworkManager::class.java, "noInternetDialog", null)
        LocalizationManager.curLangDict = null
        BillingHelper.billingClient = null
        BillingHelper.skuDetailsArray = arrayListOf()
        BillingHelper.skuList = arrayListOf()
        BillingHelper.currentSubscriptionId = ""
        BillingHelper.currentReceipt = ""
        BillingHelper.checkCallback = null
        BillingHelper.skuListener = null
        BillingHelper.subscribeResultListener = null
        LauncherActivity.needToShowPayAsGoOffer = false
        LauncherActivity.isPayAsGoOfferShowing = false
        TextSpeaker.textToSpeech = null
        OneSignal.reset()
        com.facebook.appevents.AppEventsLogger.events.clear()
        BillingClient.reset()
        // The controllers of the last test's activities are dropped without being destroyed.
        controllers.clear()
    }

    private fun setStatic(owner: Class<*>, name: String, value: Any?) {
        // getDeclaredField throws NoSuchFieldException once a field is renamed, and set(null, ...)
        // works only on static fields, so such a rename fails every test in freshProcess.
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    /** A server on this machine that answers every request with [code]; the app is pointed at it. */
    fun pointAtServerAnswering(code: Int): com.sun.net.httpserver.HttpServer =
        com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A length of -1 sends the status with no body, and every path and method gets the
            // same answer.
            createContext("/") { it.sendResponseHeaders(code, -1); it.close() }
            start()
            // Bound to loopback with port 0, so the system picks a free port, which is read back
            // here; the caller owns the returned server and must stop it.
            System.setProperty("branotor.api.url", "http://127.0.0.1:${address.port}/api/v1/")
            API.changeEndPoint()
        }

    /** Runs the main looper until [condition] holds, while the app's requests are answered. */
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        // The timeout is wall-clock time. Each pass sleeps at least 20 ms, so 15000 ms allows at
        // most 750 passes, about 37.5 s of the app's clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The condition is checked only after a step, so even a condition that already holds
            // costs 50 ms of app clock.
            step()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Real sleep lets the HTTP server and the network threads answer between steps.
            Thread.sleep(20)
        }
    }

    /** Runs the main looper over the next 50 ms of the app's clock (timers, animations). */
    fun step() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Runs the main looper for [ms] of real time, so that answers and posted work arrive. */
    fun settle(ms: Long = 500) {
        // settle(0) never enters the loop and runs no step at all.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            step()
            Thread.sleep(20)
        }
    }

    /** The intent of the activity that startNextActivity started last. */
    var lastIntent: Intent? = null

    /** Launches the app once so that the device is registered; it stops on the language-pair screen. */
    fun register(): Activity {
        launch()
        // The class is loaded by name with an unchecked cast; activities of other kinds that start
        // first are built and skipped.
        return waitForActivity(Class.forName("com.branotor.branotor.Activity.LanguagePairSelectActivity") as Class<Activity>)
    }

    /** A registered user who went through the tutorial before: its phrases are stored. */
    fun returningUser() {
        register()
        // Writes the tutorial's phrases straight into the database and marks the tutorial done
        // without running it.
        com.branotor.branotor.Manager.TutorialManager.addTutorialToDB(DB.getDbHelper().writableDatabase)
        AppConfig.isTutorialComplete = true
    }

    /** The phrase feed of the main screen, once the pager has made it. */
    fun feed(main: MainActivity): DictionaryFragment {
        // The feed fragment may only appear after some looper steps.
        waitFor("the feed") { main.supportFragmentManager.fragments.any { it is DictionaryFragment } }
        return main.supportFragmentManager.fragments.filterIsInstance<DictionaryFragment>().first()
    }

    fun phraseRows(adapter: PhrasesAdapter) = (0 until adapter.itemCount).filterNot { adapter.isHeader(it) }
        .map { adapter.getDataInPosition(it).learningText }

    /** The feed's rows that came from the server (the tutorial's ids have no dash). */
    fun serverRows(adapter: PhrasesAdapter) = (0 until adapter.itemCount).filterNot { adapter.isHeader(it) }
        .map { adapter.getDataInPosition(it) }.filter { it.phraseID?.contains("-") == true }

    /** A returning user whose server has opened [days]; the main screen shows them. */
    fun feedWithDays(vararg days: Int, before: () -> Unit = {}): MainActivity {
        returningUser()
        before()
        // Days are opened after before(), so the work in before() runs against a registered device
        // that has no days yet.
        server.users[AppConfig.token]!!.openDays.addAll(days.toList())
        launch()
        val main = waitForActivity(MainActivity::class.java)
        val feed = feed(main)
        // Each day is expected to bring three server rows, so days 0 and 1 wait for six.
        waitFor("the server's days") { serverRows(feed.adapter).size >= days.size * 3 }
        return main
    }

    /** The on-screen row of [recycler] at adapter [position], scrolled to as a user would. */
    fun rowAt(recycler: androidx.recyclerview.widget.RecyclerView, position: Int): android.view.View {
        // Scrolling alone does not lay out the row; the wait steps the looper until a view holder
        // exists for the position.
        recycler.scrollToPosition(position)
        var row: android.view.View? = null
        waitFor("row $position") {
            row = recycler.findViewHolderForAdapterPosition(position)?.itemView
            row != null
        }
        return row!!
    }

    /** Long-taps [row], taps item [index] of the phrase menu that opens, and runs on for [settleMs]. */
    fun longTapMenu(screen: androidx.fragment.app.FragmentActivity, row: android.view.View, index: Int, settleMs: Long = 300) {
        // The menu is then looked up by its TAG until its list has rows.
        row.performLongClick()
        var dialog: PhraseMenuDialog? = null
        waitFor("the phrase menu") {
            // The condition parses as (childCount ?: 0) > 0, so a missing dialog counts as not
            // ready.
            dialog = screen.supportFragmentManager.findFragmentByTag(PhraseMenuDialog.TAG) as PhraseMenuDialog?
            dialog?.listView?.childCount ?: 0 > 0
        }
        // index selects a child of the visible list, which matches the item index only while the
        // menu list is at its top.
        dialog!!.listView.getChildAt(index).findViewById<android.view.View>(R.id.root_lt).performClick()
        settle(settleMs)
    }

    /** Starts the main screen, as the offer's close button does for a new user. */
    fun startMain(): Activity {
        val cls = Class.forName("com.branotor.branotor.Activity.MainActivity") as Class<Activity>
        // Registered in controllers so that close and recreate can reach it later.
        return started(Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls)).setup())
    }

    /**
     * Only activities passed through started() are kept here; launch() never registers the
     * launcher, so close or recreate on the launcher throws at !!.
     */
    private val controllers = HashMap<Activity, ActivityController<out Activity>>()

    private fun <T : Activity> started(controller: ActivityController<T>): T = controller.get().also { controllers[it] = controller }

    /** The user leaves [activity] for good: Android pauses, stops and destroys it. */
    fun close(activity: Activity) {
        // Pause, stop and destroy run back to back, with no looper step in between.
        controllers.remove(activity)!!.pause().stop().destroy()
    }

    /** Android recreates [activity] from its saved state, as on a rotation; the new one is returned. */
    fun recreate(activity: Activity): Activity = started(controllers.remove(activity)!!.recreate())

    /** What the speech engine was given last. */
    fun lastSpoken(): String? = shadowOf(TextSpeaker.textToSpeech).lastSpokenText

    /** Starts the next activity that the app asked for, as Android would; null when it asked for none. */
    fun startNextActivity(): Activity? {
        // Taking nextStartedActivity removes the intent from the queue, so each started activity
        // is picked up once.
        val intent: Intent = shadowOf(RuntimeEnvironment.getApplication())
            .nextStartedActivity ?: return null
        // Only this method sets lastIntent.
        lastIntent = intent
        // The intent must name its component; an implicit one, such as a mailto intent, ends in a
        // NullPointerException here.
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        return started(Robolectric.buildActivity(cls, intent).setup())
    }

    /** Waits until the app starts an activity of [cls], and starts it. */
    fun <T : Activity> waitForActivity(cls: Class<T>, timeoutMs: Long = 15000): T {
        var started: Activity? = null
        waitFor(cls.simpleName, timeoutMs) {
            // An activity of another class is still built and set up but not returned, and the
            // wait goes on for the next intent.
            started = started ?: startNextActivity()?.takeIf { cls.isInstance(it) }
            started != null
        }
        return cls.cast(started)!!
    }

    /** Launches the app from its launcher entry, as the home screen does. */
    fun launch(): LauncherActivity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        // Bitmap.createBitmap rejects a width or height of zero, so a window that was never
        // measured still gives a 1 by 1 picture.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // parentFile is null for a bare file name, and then no folder is made.
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality of 100 is ignored; use closes the stream.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/**
 * A getter, not a stored value: Robolectric gives each test a new Application, so the current one
 * is read at each use.
 */
object RuntimeEnvironmentApp {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()
}

/*
 * Runs app startup and then routes to the first screen. Once AppConfig.init calls back, it fetches
 * and activates Firebase Remote Config, stores the paywall and offer settings, and collects
 * billing product ids. On the UI thread it then sets up the database, OneSignal push, Amplitude,
 * Adapty, speech and billing. When billing reports through BillingHelper.checkCallback, it checks
 * registration, loads phrase history on a background thread and calls startApp. A push opened from
 * the notification handler can divert that route to the pay-as-you-go offer through two companion
 * flags that startApp reads and resets.
 */
package com.branotor.branotor.Activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.adapty.Adapty
import com.amplitude.api.Amplitude
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import com.jakewharton.threetenabp.AndroidThreeTen
import com.onesignal.OneSignal
import com.branotor.branotor.AppConfig
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Manager.AuthSettingsManager
import com.branotor.branotor.Manager.ContentManager
import com.branotor.branotor.Manager.DefaultRemoteConfigManager
import com.branotor.branotor.Manager.LocalizationManager
import com.branotor.branotor.Manager.NetworkManager
import com.branotor.branotor.Manager.NotificationUtils
import com.branotor.branotor.Models.NotificationPayload
import com.branotor.branotor.Models.RemoteConfig.OnBoardingPaywallLayout
import com.branotor.branotor.R
import com.branotor.branotor.TextSpeaker
import com.branotor.branotor.Utils.Analytics.AmplitudeTypes
import com.branotor.branotor.Utils.Analytics.AnalyticUtils
import com.branotor.branotor.Utils.BillingHelper
import com.branotor.branotor.BranoTor
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.json.JSONObject
import java.util.Calendar
import java.util.HashMap

class LauncherActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v("Recreate_tag","launcher created")
        setContentView(R.layout.activity_launcher)

        AnalyticUtils.init()

        // Everything below runs only inside the block handed to AppConfig.init, so none of the
        // config, SDK or billing setup starts before AppConfig calls it back.
        AppConfig.init {
            // The defaults are loaded first because the catch below falls back to
            // DefaultRemoteConfigManager.onBoardingPaywallConfig when main_paywall cannot be
            // parsed.
            DefaultRemoteConfigManager.init()

            val remoteConfig = Firebase.remoteConfig

            val configSettings = remoteConfigSettings {
                // With a one-hour interval, a fetch made within an hour of the last successful one
                // is answered from the cached values instead of the network.
                minimumFetchIntervalInSeconds = 3600
            }

            remoteConfig.setConfigSettingsAsync(configSettings)
            // The listener is not tied to this activity, so the startup block below still runs
            // if the user leaves during the fetch, and it runs whether or not the fetch succeeded;
            // only the config parsing and product-id collection depend on success.
            remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // The parsed layout is stored as JSON again. If parsing throws, the default
                    // layout is stored instead, and if there is no default, AppConfig keeps
                    // whatever value it already had.
                    try {
                        val config = Gson().fromJson(
                            remoteConfig.getString("main_paywall"),
                            OnBoardingPaywallLayout::class.java
                        )
                        AppConfig.setOnboardingPaywallConfig(Gson().toJson(config))
                    } catch (e: Exception) {
                        if (DefaultRemoteConfigManager.onBoardingPaywallConfig != null) {
                            AppConfig.setOnboardingPaywallConfig(
                                Gson().toJson(DefaultRemoteConfigManager.onBoardingPaywallConfig!!))
                        }
                    }

                    // The four strings are stored raw. If one setter throws, the setters after it
                    // are skipped and the exception only goes to Crashlytics.
                    try {
                        AppConfig.setIntroductoryPayUpFrontOfferConfig(remoteConfig.getString(
                            "introductory_payupfront_paywall"))
                        AppConfig.setSubscriptionOfferConfig(remoteConfig.getString(
                            "subscription_offer_paywall"))
                        AppConfig.setIntroductoryPayAsYouGoOfferConfig(
                            remoteConfig.getString("introductory_payasyougo_paywall"))
                        AppConfig.setSubscribeButtonTitle(remoteConfig.getString("subscribe_button_title"))
                    }
                    catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }

                    // The test group name from remote config becomes the Amplitude user property
                    // "Test Groups".
                    val map = HashMap<String, Any>()
                    map["Test Groups"] = remoteConfig.getString("_test_group_name")
                    AnalyticUtils.setUserPropertiesAmplitude(map)

                    // add product ids to list for billing
                    AppConfig.onboardingPaywallConfig?.layout?.products?.let {
                        for (product in it) {
                            BillingHelper.addProductIdToList(product.id)
                        }
                    }
                    // Each offer's product id is added only when the whole chain is non-null.
                    // These run after the setters above, so they read the values just stored, and
                    // they run before initBilling is called further down.
                    AppConfig.introductoryPayUpFrontOfferConfig?.paywall?.product_id?.let {
                        BillingHelper.addProductIdToList(it)
                    }
                    AppConfig.introductoryPayAsYouGoOfferConfig?.paywall?.product_id?.let {
                        BillingHelper.addProductIdToList(it)
                    }
                    AppConfig.subscriptionOfferConfig?.paywall?.product_id?.let {
                        BillingHelper.addProductIdToList(it)
                    }
                }

                // Screen routing and SDK setup are posted to the UI thread, and the database is
                // set up before anything below reads AppConfig-backed state.
                runOnUiThread {
                    DB.init()

                    if (AppConfig.currentAppVersion != "4.1") {
                        AppConfig.currentAppVersion = "4.1"
                    }

                    // Notifications that arrive while the app is in focus still show as system
                    // notifications. The device stays subscribed even when the user turns
                    // notifications off.
                    OneSignal.startInit(applicationContext)
                        .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                        .unsubscribeWhenNotificationsAreDisabled(false)
                        .setNotificationReceivedHandler(NotificationUtils())
                        .setNotificationOpenedHandler {
                            // additionalData is parsed into NotificationPayload. Any exception,
                            // including a missing payload, is printed and swallowed, so a
                            // malformed push only skips the offer routing and analytics below.
                            try {
                                val data = Gson().fromJson(
                                    it.notification.payload.additionalData.toString(),
                                    NotificationPayload::class.java
                                )

                                // The offer opens at once only if billing already holds details
                                // for the configured product id, or for "" when that id is null.
                                // Otherwise the flag is set and startApp opens the offer after
                                // registration.
                                if (data.pushType == "pay_as_you_go_offer") {
                                    if (BillingHelper.getDetailsById(
                                            AppConfig.introductoryPayAsYouGoOfferConfig?.paywall?.product_id
                                                ?: "") != null
                                    ) {
                                        showPayAsYouGoOffer()
                                    } else {
                                        needToShowPayAsGoOffer = true
                                    }
                                }
                                // A push with day_id is logged as "BranoTor list" with its day and
                                // phrase numbers, each -1 when absent. A push without day_id is
                                // logged as "User Wordlist".
                                if (data.day_id != null) {
                                    AnalyticUtils.logAmplitudeEvent(
                                        AmplitudeTypes.Event.PushOpenedPhrase, hashMapOf(
                                            AmplitudeTypes.Param.type to "BranoTor list",
                                            AmplitudeTypes.Param.dayNumber to (data.day_num ?: -1),
                                            AmplitudeTypes.Param.phraseNumber to (data.phrase_num
                                                ?: -1)
                                        )
                                    )
                                } else {
                                    AnalyticUtils.logAmplitudeEvent(
                                        AmplitudeTypes.Event.PushOpenedPhrase,
                                        hashMapOf(AmplitudeTypes.Param.type to "User Wordlist")
                                    )
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        .init()

                    OneSignal.addSubscriptionObserver(AuthSettingsManager.subscriptionChangeListener)

                    // Each permission change overwrites push_permission with Granted or Denied,
                    // replacing the "NotDetermined" value written on first launch.
                    OneSignal.addPermissionObserver {
                        val map = HashMap<String, Any>()
                        if (it.to.enabled) {
                            map["push_permission"] = "Granted"
                        } else {
                            map["push_permission"] = "Denied"
                        }
                        AnalyticUtils.setUserPropertiesAmplitude(map)
                    }

                    Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY")
                        .enableForegroundTracking(this.application)
                    // The device id becomes the Amplitude user id. The same id goes to Adapty
                    // below and to Crashlytics in startApp, so all three share one identity.
                    Amplitude.getInstance().userId = AppConfig.deviceId
                    // Only the device-id argument is filled in; every other profile field is
                    // passed as null and the completion does nothing.
                    Adapty.updateProfile(null, null, null, null, null, AppConfig.deviceId, null, null,
                        null, null, null) { }
                    AndroidThreeTen.init(this)
                    ContentManager.init(resources.configuration)
                    TextSpeaker.init()
                    // The stored difficulty level is applied right after TextSpeaker.init.
                    TextSpeaker.setDifficultyLevel(AppConfig.currentDifficultyLevel)

                    // The flag is cleared first, so the first-launch event and cohort properties
                    // are sent once. For example, on 3 February, cohort_day is 34 and cohort_month
                    // is 2, because Calendar.MONTH counts from 0. cohort_week follows the device
                    // locale's week rules.
                    if (AppConfig.isFirstLaunch) {
                        AppConfig.isFirstLaunch = false
                        AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.launch_first_time)
                        val map = HashMap<String, Any>()
                        map["push_permission"] = "NotDetermined"
                        val calendar = Calendar.getInstance()
                        map["cohort_day"] = calendar.get(Calendar.DAY_OF_YEAR)
                        map["cohort_week"] = calendar.get(Calendar.WEEK_OF_YEAR)
                        map["cohort_month"] = calendar.get(Calendar.MONTH) + 1
                        map["language_pair"] = AppConfig.currentLanguagePair.codeForAnalytics
                        map["level_type"] = AppConfig.currentDifficultyLevel.codeForAnalytics
                        map["tap_cell"] = 0
                        map["push_days"] = "All"
                        AnalyticUtils.setUserPropertiesAmplitude(map)
                    }
                    // session_start is logged on every launch, after launch_first_time on the
                    // first one.
                    AnalyticUtils.logAmplitudeEvent(AmplitudeTypes.Event.session_start)

                    // The callback is assigned before initBilling so it is in place when billing
                    // reports. It nulls itself on its first run, so registration and startApp are
                    // triggered at most once through this field.
                    BillingHelper.checkCallback = {
                        BillingHelper.checkCallback = null
                        AuthSettingsManager.checkRegistration(this) {
                            LocalizationManager.init()
                            Log.v(AuthSettingsManager.TAG, "auth success: $it")
                            // Phrase history is requested before startApp on the same new thread,
                            // so routing waits for that call to return.
                            Thread{
                                Log.v("DB_TAG", "get_phrases history")
                                NetworkManager.getPhrasesHistory(this)
                                startApp()
                            }.start()
                        }
                    }

                    BillingHelper.initBilling(BranoTor.context)

                    Log.v("device_id", AppConfig.deviceId ?: "null")
                }
            }
        }

    }

    /**
     * The flag set here tells startApp not to open Main or language selection as well. Any running
     * MainActivity is finished, and the offer screen is told to start MainActivity both afterwards
     * and on back.
     */
    fun showPayAsYouGoOffer() {
        isPayAsGoOfferShowing = true
        MainActivity.staticLink?.finish()
        AnalyticUtils.logAmplitudeEvent(
            AmplitudeTypes.Event.PressPush,
            hashMapOf(AmplitudeTypes.Param.type to "Pay As You Go Offer")
        )
        val intent = Intent(this@LauncherActivity, OfferActivity::class.java)
        intent.putExtra(OfferActivity.OFFER_TYPE, OfferActivity.OfferType.payAsYouGo.name)
        intent.putExtra(OfferActivity.NEED_START_MAIN_ACTIVITY, true)
        intent.putExtra(OfferActivity.NEED_START_MAIN_ACTIVITY_ON_BACK, true)
        this@LauncherActivity.startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun startApp() {
        // Crashlytics gets the device id, or "no_id" when it is null.
        FirebaseCrashlytics.getInstance().setUserId(AppConfig.deviceId ?: "no_id")
        // These flags live in the companion object, so a notification handled by an earlier
        // launcher instance still routes this start; each is cleared once this start has used it.
        if (needToShowPayAsGoOffer) {
            needToShowPayAsGoOffer = false
            showPayAsYouGoOffer()
        }
        else if (!isPayAsGoOfferShowing) {
            // With no offer pending or already showing, a completed tutorial leads to MainActivity
            // and an incomplete one to LanguagePairSelectActivity.
            val intent = if (AppConfig.isTutorialComplete) {
                Intent(this, MainActivity::class.java)
            } else {
                Intent(this, LanguagePairSelectActivity::class.java)
            }
            startActivity(intent)
        }
        // The flag is reset here so the next launch routes normally. The launcher then finishes on
        // every path.
        isPayAsGoOfferShowing = false
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onStart() {
        super.onStart()
        // The Branch session is started on every onStart, using the launching intent's data URI as
        // the link.
        Branch
            .sessionBuilder(this)
            .withCallback(branchListener)
            .withData(this.intent?.data)
            .init()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent replaces the stored one before reInit, so later reads of intent see the
        // link that just arrived.
        this.intent = intent
        Branch.sessionBuilder(this).withCallback(branchListener).reInit()
    }

    /**
     * One listener object is shared by every launcher instance. It only logs the referring params
     * on success or the error message on failure.
     */
    object branchListener: Branch.BranchReferralInitListener {
        override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
            if (error == null) {
                Log.i("BRANCH SDK", referringParams.toString())
            } else {
                Log.e("BRANCH SDK", error.message)
            }
        }

    }

    companion object {
        /**
         * Set by the notification handler when billing had no product details yet. startApp
         * consumes it and clears it.
         */
        var needToShowPayAsGoOffer = false
        /**
         * Set by showPayAsYouGoOffer and reset by startApp after routing.
         */
        var isPayAsGoOfferShowing = false
    }
}

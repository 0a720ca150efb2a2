/*
 * AppConfig is a process-wide singleton that keeps app settings and state in the default
 * SharedPreferences, so values survive restarts and every caller sees the same data. init caches
 * the preferences and resolves the device identifier on a background thread. Enum properties are
 * stored by name and parsed with valueOf, falling back to defaults when parsing fails.
 * Remote-config blobs are stored as raw JSON strings and parsed with Gson on every read. Every
 * setter writes synchronously with commit, and a few also notify other code: Adapty for the device
 * id, TextSpeaker for the difficulty level, and nextPushTimeListener for push times.
 */
package com.branotor.branotor

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.preference.PreferenceManager

import com.adapty.Adapty
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Manager.ContentManager
import com.branotor.branotor.Manager.TutorialManager
import com.branotor.branotor.Models.DifficultyLevel
import com.branotor.branotor.Models.LanguagePair
import com.branotor.branotor.Models.NotificationActiveDaysModel
import com.branotor.branotor.Models.NotificationsPeriod
import com.branotor.branotor.Models.RemoteConfig.OfferPaywall
import com.branotor.branotor.Models.RemoteConfig.OnBoardingPaywallLayout
import com.branotor.branotor.Models.RemoteConfig.TranslatableText
import com.branotor.branotor.Models.Responses.UserStatusResponseModel
import com.branotor.branotor.Models.VoiceModel

import java.util.UUID

/**
 * The object holds only the cached preferences handle and one listener in memory; every other
 * value is read from and written to SharedPreferences on each access.
 */
object AppConfig {
    /**
     * Null until init or the first getPreferences call fills it.
     */
    private var mPreferences: SharedPreferences? = null
    /**
     * Called by the nextPushTime setter with the new value in seconds, on whichever thread did the
     * write; null means nothing is listening.
     */
    var nextPushTimeListener: ((Int) -> Unit)? = null

    /**
     * getAdvertisingIdInfo blocks and must not run on the main thread, hence the new thread; the
     * callback also runs on that background thread, only after getIdentifier has returned.
     */
    fun init(idGeneratedCallback: () -> Unit) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(BranoTor.context)
        Thread(Runnable {
            AppConfig.getIdentifier(BranoTor.context)
            idGeneratedCallback.invoke()
        }).start()
    }

    /**
     * Lazy fallback so properties still work if read before init; the null check is not
     * synchronized, so two threads may both assign it.
     */
    public fun getPreferences(): SharedPreferences {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(BranoTor.context)
        }
        return mPreferences!!
    }

    public val DEFAULT_DEV_API_ADDRESS = "https://api.langcards.example/api/v1/"
    public val DEFAULT_PROD_API_ADDRESS = "https://api.langcards.example/api/v1/"

    /**
     * Always false, so apiBaseUrl falls through to the prod constant unless the system property is
     * set.
     */
    public fun isDev(): Boolean {
        return false
    }

    // Uses the advertising id unless ad tracking is limited; otherwise a random UUID
    public fun getIdentifier(appContext: Context) {
        // An id that is already stored wins, so the id is resolved once and then kept until the
        // preferences are cleared.
        if (deviceId != null) return

        // Any Throwable, including a missing Play services library, lands in the catch and also
        // falls back to a random id.
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
            if (adInfo.isLimitAdTrackingEnabled) {
                deviceId = AppConfig.generateUniqueId()
                return
            } else {
                deviceId = adInfo.id
                return
            }
        } catch (e: Throwable) {
            Log.e("Error", "Error getting Google Ad id: ", e)
            deviceId = AppConfig.generateUniqueId()
            return
        }
    }

    /**
     * A fresh random UUID string on each call, so the caller must store it to keep it stable.
     */
    public fun generateUniqueId(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Backed by the "deviceId" key; null until getIdentifier has stored a value.
     */
    var deviceId: String?
        get() {
            return getPreferences().getString("deviceId", null)
        }
        set(deviceId) {
            Log.v("unique_id", "set: ${deviceId}")
            // The empty completion callback means the result of identify is ignored; the
            // preference write below happens either way.
            Adapty.identify(deviceId) {

            }
            // commit writes synchronously and blocks the calling thread; every setter in this
            // object uses the same pattern.
            getPreferences().edit().putString("deviceId", deviceId).commit()
        }

    val apiBaseUrl: String
        get() {
            // The branotor.api.url system property points the app at another server (the local one).
            System.getProperty("branotor.api.url")?.let { return it }
            if (AppConfig.isDev()) {
                return AppConfig.DEFAULT_DEV_API_ADDRESS
            } else {
                return AppConfig.DEFAULT_PROD_API_ADDRESS
            }
        }

    var currentLanguagePair: LanguagePair
        get() {
            try {
                // A missing key becomes "", which valueOf rejects, so control goes to the catch;
                // the other enum-backed properties rely on the same fallback.
                val storedPairType = getPreferences().getString("currentLanguagePair", null) ?: ""
                return LanguagePair(LanguagePair.PairType.valueOf(storedPairType))
            } catch (e: Exception) {
                // The inferred pair is not written back, so it is recomputed on every read until a
                // pair is set explicitly.
                return ContentManager.inferredLanguagePair()
            }
        }
        set(pair) {
            getPreferences().edit().putString("currentLanguagePair", pair.type.name).commit()
        }

    var currentTutorialStep: TutorialManager.TutorialStep?
        get() {
            try {
                val tutStep = getPreferences().getString("currentTutorialStep", null) ?: ""
                // A missing or unknown name gives null, meaning no tutorial step is stored.
                return TutorialManager.TutorialStep.valueOf(tutStep)
            } catch (e: Exception) {
                return null
            }
        }
        set(step) {
            // A null step removes the value, which reads back as "" and therefore as null.
            getPreferences().edit().putString("currentTutorialStep", step?.name).commit()
        }

    var isFirstLaunch: Boolean
        get() {
            // Defaults to true until something writes false.
            return getPreferences().getBoolean("isFirstLaunch", true)
        }
        set(isFirstLaunch) {
            getPreferences().edit().putBoolean("isFirstLaunch", isFirstLaunch).commit()
        }

    var cardsAutoPlay: Boolean
        get() {
            return getPreferences().getBoolean("cardsAutoPlay", false)
        }
        set(cardsAutoPlay) {
            getPreferences().edit().putBoolean("cardsAutoPlay", cardsAutoPlay).commit()
        }

    var cardsIsRecentWords: Boolean
        get() {
            return getPreferences().getBoolean("cardsIsRecentWords", false)
        }
        set(cardsIsRecentWords) {
            getPreferences().edit().putBoolean("cardsIsRecentWords", cardsIsRecentWords).commit()
        }

    var isTutorialComplete: Boolean
        get() {
            return getPreferences().getBoolean("isTutorialComplete", false)
        }
        set(isComplete) {
            Log.v("appconfig_tut", "isTutorialCompete: ${isComplete}")
            getPreferences().edit().putBoolean("isTutorialComplete", isComplete).commit()
        }

    var wasSettingsScreenVisited: Boolean
        get() {
            return getPreferences().getBoolean("wasSettingsScreenVisited", false)
        }
        set(value) {
            getPreferences().edit().putBoolean("wasSettingsScreenVisited", value).commit()
        }

    var wasRateAppDialogShowed: Boolean
        get() {
            return getPreferences().getBoolean("wasRateAppDialogShowed", false)
        }
        set(value) {
            getPreferences().edit().putBoolean("wasRateAppDialogShowed", value).commit()
        }

    var wasTranslationLimitReached: Boolean
        get() {
            return getPreferences().getBoolean("wasTranslationLimitReached", false)
        }
        set(value) {
            getPreferences().edit().putBoolean("wasTranslationLimitReached", value).commit()
        }

    var lastTranslationsHash: String
        get() {
            // An empty string means no hash has been recorded.
            return getPreferences().getString("lastTranslationsHash", "") ?: ""
        }
        set(hash) {
            getPreferences().edit().putString("lastTranslationsHash", hash).commit()
        }

    var currentDifficultyLevel: DifficultyLevel
        get() {
            try {
                // Every path returns a level: learnEnWithEn defaults to advanced, every other pair
                // to intermediate.
                return DifficultyLevel.valueOf(getPreferences().getString("currentDifficultyLevel", null) ?: "")
            } catch (e: Exception) {
                // The fallback reads currentLanguagePair, which may itself fall back to
                // ContentManager inference, and the chosen level is not persisted.
                if (currentLanguagePair.type == LanguagePair.PairType.learnEnWithEn) {
                    return DifficultyLevel.advanced
                } else {
                    return DifficultyLevel.intermediate
                }
            }
        }
        set(level) {
            getPreferences().edit().putString("currentDifficultyLevel", level.name).commit()
            // Besides persisting the level, the setter passes it to TextSpeaker; writing the
            // preference key directly would skip that step.
            TextSpeaker.setDifficultyLevel(level)

        }

    var currentVoice: VoiceModel
        get() {
            try {
                return VoiceModel.valueOf(getPreferences().getString("currentVoice", null) ?: "")
            } catch (e: Exception) {
                // female is used when nothing is stored or the stored name is no longer a
                // VoiceModel constant.
                return VoiceModel.female
            }
        }
        set(voice) {
            getPreferences().edit().putString("currentVoice", voice.name).commit()
        }

    var currentNotificationDays: NotificationActiveDaysModel
        get() {
            try {
                return NotificationActiveDaysModel.valueOf(getPreferences().getString("currentNotificationDays", null) ?: "")
            } catch (e: Exception) {
                // everyday is used when nothing is stored or the stored name is unknown.
                return NotificationActiveDaysModel.everyday
            }
        }
        set(level) {
            getPreferences().edit().putString("currentNotificationDays", level.name).commit()
        }

    var token: String?
        get() {
            // Null when absent; setting null removes the value.
            return getPreferences().getString("token", null)
        }
        set(token) {
            getPreferences().edit().putString("token", token).commit()
        }

    var receipt: String?
        get() {
            return getPreferences().getString("receipt", null)
        }
        set(receipt) {
            getPreferences().edit().putString("receipt", receipt).commit()
        }

    var currentAppVersion: String
        get() {
            // An empty string when no version has been saved.
            return getPreferences().getString("app_version", "") ?: ""
        }
        set(version) {
            getPreferences().edit().putString("app_version", version).commit()
        }

    var currentNotificationsPeriod: NotificationsPeriod
        get() {
            try {
                // fromString must accept what stringify in the setter produces; any exception
                // gives the default period, which is not written back.
                return NotificationsPeriod.fromString(getPreferences().getString("currentNotificationsPeriod", "") ?: "")
            } catch (e: Exception) {
                Log.v("sada", "asd")
                return NotificationsPeriod.getDefaultPeriod()
            }
        }
        set(value) {
            getPreferences().edit().putString("currentNotificationsPeriod", value.stringify()).commit()
        }

    var currentUserStatus: UserStatusResponseModel?
        get() {
            try {
                // Gson returns null for empty input, so a missing key yields null without reaching
                // the catch; malformed JSON throws and also yields null.
                return Gson().fromJson(
                    getPreferences().getString("currentUserStatus", ""),
                    UserStatusResponseModel::class.java
                )
            } catch (e: Exception) {
                return null
            }
        }
        set(status) {
            // Gson writes a null status as the JSON text "null", which reads back as null.
            getPreferences().edit().putString("currentUserStatus", Gson().toJson(status)).commit()
        }

    var wasOneSignalUserIdSentSuccessful: Boolean
        get() {
            return getPreferences().getBoolean("wasOneSignalUserIdSentSuccessful", false)
        }
        set(value) {
            getPreferences().edit().putBoolean("wasOneSignalUserIdSentSuccessful", value).commit()
        }

    var wasSubscriptionOfferShowed: Boolean
        get() {
            return getPreferences().getBoolean("wasSubscriptionOfferShowed", false)
        }
        set(value) {
            getPreferences().edit().putBoolean("wasSubscriptionOfferShowed", value).commit()
        }

    var needDemoDay: Boolean
        get() {
            // Defaults to true until something writes false.
            return getPreferences().getBoolean("needDemoDay", true)
        }
        set(needDemoDay) {
            getPreferences().edit().putBoolean("needDemoDay", needDemoDay).commit()
        }

    var nextPushTime: Int
        get() {
            // -1 means no push time is stored.
            return getPreferences().getInt("nextPushTime", -1)
        }
        set(nextTimeInSeconds) {
            getPreferences().edit().putInt("nextPushTime", nextTimeInSeconds).commit()
            // The listener fires only after commit has finished, so a listener that reads
            // nextPushTime sees the new value.
            AppConfig.nextPushTimeListener?.let { it(nextTimeInSeconds) }
        }

    val subscriptionOfferConfig: OfferPaywall?
        get() {
            try {
                // Parsed again on each read with no caching; a missing key gives "" and null with
                // no report, while malformed JSON is reported to Crashlytics before returning
                // null.
                return Gson().fromJson(getPreferences().getString(SUBSCRIPTION_OFFER_CONFIG, ""), OfferPaywall::class.java)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                return null
            }
        }

    /**
     * The string is stored without validation; bad JSON only shows up on the next read, as null
     * plus a Crashlytics report.
     */
    public fun setSubscriptionOfferConfig(jsonString: String) {
        getPreferences().edit().putString(AppConfig.SUBSCRIPTION_OFFER_CONFIG, jsonString).commit()
    }

    val subscribeButtonTitle: TranslatableText?
        get() {
            try {
                // Same pattern as subscriptionOfferConfig: empty means null, malformed JSON is
                // reported and gives null.
                return Gson().fromJson(
                    getPreferences().getString(AppConfig.SUBSCRIBE_BUTTON_TITLE, ""),
                    TranslatableText::class.java
                )
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                return null
            }
        }

    public fun setSubscribeButtonTitle(jsonString: String) {
        getPreferences().edit().putString(AppConfig.SUBSCRIBE_BUTTON_TITLE, jsonString).commit()
    }

    val introductoryPayUpFrontOfferConfig: OfferPaywall?
        get() {
            try {
                // Same parse-and-report pattern, with its own key, so it is stored separately from
                // the pay-as-you-go offer.
                return Gson().fromJson(
                    getPreferences().getString(AppConfig.INTRODUCTORY_PAY_UP_FRONT_OFFER_CONFIG, ""),
                    OfferPaywall::class.java
                )
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                return null
            }
        }

    public fun setIntroductoryPayUpFrontOfferConfig(jsonString: String) {
        getPreferences().edit().putString(AppConfig.INTRODUCTORY_PAY_UP_FRONT_OFFER_CONFIG, jsonString).commit()
    }

    val introductoryPayAsYouGoOfferConfig: OfferPaywall?
        get() {
            try {
                // Same parse-and-report pattern as the other offer configs, keyed separately.
                return Gson().fromJson(
                    getPreferences().getString(AppConfig.INTRODUCTORY_PAY_AS_YOU_GO_OFFER_CONFIG, ""),
                    OfferPaywall::class.java
                )
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                return null
            }
        }

    public fun setIntroductoryPayAsYouGoOfferConfig(jsonString: String) {
        getPreferences().edit().putString(AppConfig.INTRODUCTORY_PAY_AS_YOU_GO_OFFER_CONFIG, jsonString).commit()
    }

    val onboardingPaywallConfig: OnBoardingPaywallLayout?
        get() {
            try {
                // Parsed into OnBoardingPaywallLayout rather than OfferPaywall; failures are
                // handled the same way as the offer configs.
                return Gson().fromJson(
                    getPreferences().getString(AppConfig.ONBOARDING_PAYWALL_CONFIG, ""),
                    OnBoardingPaywallLayout::class.java
                )
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                return null
            }
        }

    public fun setOnboardingPaywallConfig(jsonString: String) {
        getPreferences().edit().putString(AppConfig.ONBOARDING_PAYWALL_CONFIG, jsonString).commit()
    }

    /**
     * Each getter and its setter must use the same key. These vals are declared after the getters
     * that read them, but they are initialised when the object is created, before any getter can
     * run.
     */
    public val SUBSCRIPTION_OFFER_CONFIG = "SUBSCRIPTION_OFFER_CONFIG"
    public val SUBSCRIBE_BUTTON_TITLE = "SUBSCRIBE_BUTTON_TITLE"
    public val INTRODUCTORY_PAY_UP_FRONT_OFFER_CONFIG = "INTRODUCTORY_PAY_UP_FRONT_OFFER_CONFIG"
    public val INTRODUCTORY_PAY_AS_YOU_GO_OFFER_CONFIG = "INTRODUCTORY_PAY_AS_YOU_GO_OFFER_CONFIG"
    public val ONBOARDING_PAYWALL_CONFIG = "ONBOARDING_PAYWALL_CONFIG"

    /**
     * Clears the database through DB and then every preference, including deviceId, token and
     * receipt, so the next getIdentifier call resolves a new id.
     */
    public fun clearData(context: Context) {
        DB.clearData()
        getPreferences().edit().clear().commit()
    }

    /**
     * Clears only the preferences and leaves the database untouched; deviceId is wiped here as
     * well.
     */
    public fun clearAppConfig() {
        getPreferences().edit().clear().commit()
    }

}

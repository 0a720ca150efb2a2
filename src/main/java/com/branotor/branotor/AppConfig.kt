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

object AppConfig {
    private var mPreferences: SharedPreferences? = null
    var nextPushTimeListener: ((Int) -> Unit)? = null

    fun init(idGeneratedCallback: () -> Unit) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(BranoTor.context)
        // AdvertisingIdClient blocks on Play services and must not run on the main thread, so the
        // id is resolved here; the callback also fires on this worker thread, not the main thread.
        Thread(Runnable {
            AppConfig.getIdentifier(BranoTor.context)
            idGeneratedCallback.invoke()
        }).start()
    }

    public fun getPreferences(): SharedPreferences {
        // This lazy path lets the getters work even if init has not run yet.
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(BranoTor.context)
        }
        return mPreferences!!
    }

    public val DEFAULT_DEV_API_ADDRESS = "https://api.langcards.example/api/v1/"
    public val DEFAULT_PROD_API_ADDRESS = "https://api.langcards.example/api/v1/"

    public fun isDev(): Boolean {
        return false
    }

    // Uses the advertising id unless ad tracking is limited; otherwise a random UUID
    public fun getIdentifier(appContext: Context) {
        // Once an id is stored it is kept across launches; only clearing preferences lets a new
        // one be generated.
        if (getDeviceId() != null) return

        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
            if (adInfo.isLimitAdTrackingEnabled) {
                setDeviceId(AppConfig.generateUniqueId())
                return
            } else {
                setDeviceId(adInfo.id)
                return
            }
        } catch (e: Throwable) {
            Log.e("Error", "Error getting Google Ad id: ", e)
            setDeviceId(AppConfig.generateUniqueId())
            return
        }
    }

    public fun generateUniqueId(): String {
        return UUID.randomUUID().toString()
    }

    public fun getDeviceId(): String? {
        return getPreferences().getString("deviceId", null)
    }

    public fun setDeviceId(deviceId: String?) {
        Log.v("unique_id", "set: ${deviceId}")
        // Adapty is told the id before it is persisted, and the result of identify is not
        // inspected here.
        Adapty.identify(deviceId) {

        }
        // commit() writes synchronously, so the id is on disk before init's callback runs.
        getPreferences().edit().putString("deviceId", deviceId).commit()
    }

    public fun getApiBaseUrl(): String {
        // isDev() returns false, so this always returns the prod address.
        if (AppConfig.isDev()) {
            return AppConfig.DEFAULT_DEV_API_ADDRESS
        } else {
            return AppConfig.DEFAULT_PROD_API_ADDRESS
        }
    }

    public fun getCurrentLanguagePair(): LanguagePair {
        try {
            // A missing key becomes "", which valueOf rejects, so a fresh install or a renamed
            // enum constant falls through to the inferred pair.
            val currentCurrentLanguagePair = getPreferences().getString("currentLanguagePair", null) ?: ""
            return LanguagePair(LanguagePair.PairType.valueOf(currentCurrentLanguagePair))
        } catch (e: Exception) {
            return ContentManager.inferredLanguagePair()
        }
    }

    public fun setCurrentLanguagePair(pair: LanguagePair) {
        // Enum names are persisted, so renaming a PairType constant orphans stored values.
        getPreferences().edit().putString("currentLanguagePair", pair.type.name).commit()
    }

    public fun getCurrentTutorialStep(): TutorialManager.TutorialStep? {
        try {
            val tutStep = getPreferences().getString("currentTutorialStep", null) ?: ""
            return TutorialManager.TutorialStep.valueOf(tutStep)
        } catch (e: Exception) {
            return null
        }
    }

    public fun setCurrentTutorialStep(step: TutorialManager.TutorialStep?) {
        // Passing null stores null, which SharedPreferences treats as removing the key, so the
        // getter then returns null.
        getPreferences().edit().putString("currentTutorialStep", step?.name).commit()
    }


    public fun isFirstLaunch(): Boolean {
        return getPreferences().getBoolean("isFirstLaunch", true)
    }

    public fun setFirstLaunch(isFirstLaunch: Boolean) {
        getPreferences().edit().putBoolean("isFirstLaunch", isFirstLaunch).commit()
    }

    public fun getCardsAutoPlay(): Boolean {
        return getPreferences().getBoolean("cardsAutoPlay", false)
    }

    public fun setCardsAutoPlay(cardsAutoPlay: Boolean) {
        getPreferences().edit().putBoolean("cardsAutoPlay", cardsAutoPlay).commit()
    }

    public fun getCardsIsRecentWords(): Boolean {
        return getPreferences().getBoolean("cardsIsRecentWords", false)
    }

    public fun setCardsIsRecentWords(cardsIsRecentWords: Boolean) {
        getPreferences().edit().putBoolean("cardsIsRecentWords", cardsIsRecentWords).commit()
    }

    public fun isTutorialComplete(): Boolean {
        return getPreferences().getBoolean("isTutorialComplete", false)
    }

    public fun setTutorialComplete(isComplete: Boolean) {
        Log.v("appconfig_tut", "isTutorialCompete: ${isComplete}")
        getPreferences().edit().putBoolean("isTutorialComplete", isComplete).commit()
    }

    public fun getWasSettingsScreenVisited(): Boolean {
        return getPreferences().getBoolean("wasSettingsScreenVisited", false)
    }

    public fun setWasSettingsScreenVisited(value: Boolean) {
        getPreferences().edit().putBoolean("wasSettingsScreenVisited", value).commit()
    }

    public fun getWasRateAppDialogShowed(): Boolean {
        return getPreferences().getBoolean("wasRateAppDialogShowed", false)
    }

    public fun setWasRateAppDialogShowed(value: Boolean) {
        getPreferences().edit().putBoolean("wasRateAppDialogShowed", value).commit()
    }

    public fun getWasTranslationLimitReached(): Boolean {
        return getPreferences().getBoolean("wasTranslationLimitReached", false)
    }

    public fun setWasTranslationLimitReached(value: Boolean) {
        getPreferences().edit().putBoolean("wasTranslationLimitReached", value).commit()
    }

    public fun getLastTranslationsHash(): String {
        return getPreferences().getString("lastTranslationsHash", "") ?: ""
    }

    public fun setLastTranslationsHash(hash: String) {
        getPreferences().edit().putString("lastTranslationsHash", hash).commit()
    }


    public fun getCurrentDifficultyLevel(): DifficultyLevel? {
        try {
            // The declared type is nullable, but every path returns a level: learnEnWithEn
            // defaults to advanced, every other pair to intermediate.
            return DifficultyLevel.valueOf(getPreferences().getString("currentDifficultyLevel", null) ?: "")
        } catch (e: Exception) {
            if (getCurrentLanguagePair().type == LanguagePair.PairType.learnEnWithEn) {
                return DifficultyLevel.advanced
            } else {
                return DifficultyLevel.intermediate
            }
        }
    }

    public fun setCurrentDifficultyLevel(level: DifficultyLevel) {
        getPreferences().edit().putString("currentDifficultyLevel", level.name).commit()
        // The speaker is updated after the value is saved, so it can read the new level back from
        // preferences.
        TextSpeaker.setDifficultyLevel(level)

    }

    public fun getCurrentVoice(): VoiceModel {
        try {
            return VoiceModel.valueOf(getPreferences().getString("currentVoice", null) ?: "")
        } catch (e: Exception) {
            return VoiceModel.female
        }
    }

    public fun setCurrentVoice(voice: VoiceModel) {
        getPreferences().edit().putString("currentVoice", voice.name).commit()
    }

    public fun getCurrentNotificationDays(): NotificationActiveDaysModel {
        try {
            return NotificationActiveDaysModel.valueOf(getPreferences().getString("currentNotificationDays", null) ?: "")
        } catch (e: Exception) {
            return NotificationActiveDaysModel.everyday
        }
    }

    public fun setCurrentNotificationDays(level: NotificationActiveDaysModel) {
        getPreferences().edit().putString("currentNotificationDays", level.name).commit()
    }

    public fun getToken(): String? {
        return getPreferences().getString("token", null)
    }

    public fun setToken(token: String?) {
        getPreferences().edit().putString("token", token).commit()
    }

    public fun getReceipt(): String? {
        return getPreferences().getString("receipt", null)
    }

    public fun setReceipt(receipt: String?) {
        getPreferences().edit().putString("receipt", receipt).commit()
    }

    public fun getCurrentAppVersion(): String {
        return getPreferences().getString("app_version", "") ?: ""
    }

    public fun setCurrentAppVersion(version: String) {
        getPreferences().edit().putString("app_version", version).commit()
    }

    public fun getCurrentNotificationsPeriod(): NotificationsPeriod {
        try {
            // If fromString throws on an empty or unreadable value, defaultPeriod is used.
            return NotificationsPeriod.fromString(getPreferences().getString("currentNotificationsPeriod", "") ?: "")
        } catch (e: Exception) {
            Log.v("sada", "asd")
            return NotificationsPeriod.defaultPeriod
        }
    }

    public fun setCurrentNotificationsPeriod(value: NotificationsPeriod) {
        getPreferences().edit().putString("currentNotificationsPeriod", value.stringify()).commit()
    }

    public fun getCurrentUserStatus(): UserStatusResponseModel? {
        try {
            // Gson returns null for "", so a missing status yields null without reaching the
            // catch.
            return Gson().fromJson(
                getPreferences().getString("currentUserStatus", ""),
                UserStatusResponseModel::class.java
            )
        } catch (e: Exception) {
            return null
        }
    }

    public fun setCurrentUserStatus(status: UserStatusResponseModel?) {
        // A null status is saved as the JSON text "null", which parses back to null.
        getPreferences().edit().putString("currentUserStatus", Gson().toJson(status)).commit()
    }

    public fun getWasOneSignalUserIdSentSuccessful(): Boolean {
        return getPreferences().getBoolean("wasOneSignalUserIdSentSuccessful", false)
    }

    public fun setWasOneSignalUserIdSentSuccessful(value: Boolean) {
        getPreferences().edit().putBoolean("wasOneSignalUserIdSentSuccessful", value).commit()
    }

    public fun getWasSubscriptionOfferShowed(): Boolean {
        return getPreferences().getBoolean("wasSubscriptionOfferShowed", false)
    }

    public fun setWasSubscriptionOfferShowed(value: Boolean) {
        getPreferences().edit().putBoolean("wasSubscriptionOfferShowed", value).commit()
    }

    public fun getNeedDemoDay(): Boolean {
        return getPreferences().getBoolean("needDemoDay", true)
    }

    public fun setNeedDemoDay(needDemoDay: Boolean) {
        getPreferences().edit().putBoolean("needDemoDay", needDemoDay).commit()
    }

    public fun getNextPushTime(): Int {
        // -1 marks "no push scheduled"; stored values are in seconds.
        return getPreferences().getInt("nextPushTime", -1)
    }

    public fun setNextPushTime(nextTimeInSeconds: Int) {
        getPreferences().edit().putInt("nextPushTime", nextTimeInSeconds).commit()
        // The listener runs on the caller's thread, after the value is committed.
        AppConfig.nextPushTimeListener?.let { it(nextTimeInSeconds) }
    }

    public fun getSubscriptionOfferConfig(): OfferPaywall? {
        try {
            // An empty or absent config returns null without a report; only malformed JSON is sent
            // to Crashlytics.
            return Gson().fromJson(getPreferences().getString(SUBSCRIPTION_OFFER_CONFIG, ""), OfferPaywall::class.java)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            return null
        }
    }

    public fun setSubscriptionOfferConfig(jsonString: String) {
        // The raw JSON is stored unparsed, so bad input surfaces only when the getter reads it.
        getPreferences().edit().putString(AppConfig.SUBSCRIPTION_OFFER_CONFIG, jsonString).commit()
    }

    public fun getSubscribeButtonTitle(): TranslatableText? {
        try {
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

    public fun getIntroductoryPayUpFrontOfferConfig(): OfferPaywall? {
        try {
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

    public fun getIntroductoryPayAsYouGoOfferConfig(): OfferPaywall? {
        try {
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

    public fun getOnboardingPaywallConfig(): OnBoardingPaywallLayout? {
        try {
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
     * Changing any of these key strings orphans configs already saved under the old name.
     */
    public val SUBSCRIPTION_OFFER_CONFIG = "SUBSCRIPTION_OFFER_CONFIG"
    public val SUBSCRIBE_BUTTON_TITLE = "SUBSCRIBE_BUTTON_TITLE"
    public val INTRODUCTORY_PAY_UP_FRONT_OFFER_CONFIG = "INTRODUCTORY_PAY_UP_FRONT_OFFER_CONFIG"
    public val INTRODUCTORY_PAY_AS_YOU_GO_OFFER_CONFIG = "INTRODUCTORY_PAY_AS_YOU_GO_OFFER_CONFIG"
    public val ONBOARDING_PAYWALL_CONFIG = "ONBOARDING_PAYWALL_CONFIG"

    public fun clearData(context: Context) {
        // The database is cleared first, then every preference, including deviceId, token and
        // isFirstLaunch, so the next init generates a fresh id and isFirstLaunch reads true again.
        DB.clearData()
        getPreferences().edit().clear().commit()
    }

    public fun clearAppConfig() {
        // Unlike clearData, this keeps the database and wipes only preferences, the stored device
        // id included.
        getPreferences().edit().clear().commit()
    }

}

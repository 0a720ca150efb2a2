/*
 * Wraps the app's account and notification-schedule server calls: registration, user status,
 * push-id upload, language and difficulty, day start, next push time, and push hours and days.
 * Each call is enqueued with Retrofit and finishes asynchronously, writing its result into
 * AppConfig fields and, where given, reporting through a Boolean callback. checkRegistration picks
 * registration when no token is stored; registration then chains into a receipt upload or a status
 * fetch. A first-time status success uploads the OneSignal user id unless
 * AppConfig.wasOneSignalUserIdSentSuccessful is already true; that flag is cleared before each
 * registration and on each subscription change with a user id, and is set again only by a 200 from
 * the upload.
 */
package com.branotor.branotor.Manager

import android.app.Activity
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Models.NotificationActiveDaysModel
import com.branotor.branotor.Models.NotificationsPeriod
import com.branotor.branotor.Models.Requests.RegistrationRequestModel
import com.branotor.branotor.Models.Responses.NextPushTimeResponse
import com.branotor.branotor.Models.Responses.PushHoursRequestModel
import com.branotor.branotor.Models.Responses.PushTokenRequestModel
import com.branotor.branotor.Models.Responses.RegistrationResponseModel
import com.branotor.branotor.Models.Responses.SetLangPairAndDifficultyRequest
import com.branotor.branotor.Models.Responses.UserStatusResponseModel
import com.branotor.branotor.Activity.LauncherActivity
import com.branotor.branotor.Utils.Analytics.AmplitudeTypes.Event
import com.branotor.branotor.Utils.Analytics.AmplitudeTypes.Param
import com.branotor.branotor.Utils.Analytics.AnalyticUtils
import com.branotor.branotor.Utils.BillingHelper
import com.branotor.branotor.Utils.Networking.API
import com.branotor.branotor.BranoTor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object AuthSettingsManager {

    val TAG = "AuthSettingsManager"

    /**
     * The stateChanges argument is not read; current state is fetched again instead. When a user
     * id exists, the sent flag is cleared before uploading, so the id goes out even if an earlier
     * upload succeeded. A null id does nothing.
     */
    val subscriptionChangeListener: OSSubscriptionObserver = object : OSSubscriptionObserver {
        override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?) {
            val osPermissionSubscriptionState = OneSignal.getPermissionSubscriptionState()
            val userID = osPermissionSubscriptionState.subscriptionStatus.userId
            if (userID != null) {
                AppConfig.wasOneSignalUserIdSentSuccessful = false
                AuthSettingsManager.sendPushUserId(userID)
            }
        }
    }


    val osFamily = "ANDROID"

    /**
     * With no stored token the device is registered first, and registration ends in a receipt
     * upload or a status fetch. Otherwise the status fetch runs with isFirstTime true, so an
     * unconfirmed push id is retried.
     */
    fun checkRegistration(activity: Activity, callback: ((Boolean) -> Unit)) {
        if (AppConfig.token == null)
        {
            AuthSettingsManager.registerUser(activity, callback);
        }else{
            this.getUserStatus(activity, true, callback)
        }
    }

    fun registerUser(activity: Activity, callback: ((Boolean) -> Unit)) {
        // Cleared so the status check that follows registration uploads the push id for the new
        // account.
        AppConfig.wasOneSignalUserIdSentSuccessful = false
        val loc = ContentManager.getDeviceLocale()
        val period = AppConfig.currentNotificationsPeriod
        Log.v("device_id_auth", AppConfig.deviceId)
        // The locale language fills two fields. Missing device id and device name get fixed
        // fallbacks. The period goes as UTC minutes of the day (08:30 gives 510). The last flag is
        // true only when the stored days equal weekdays.
        val request = RegistrationRequestModel(
                loc.language,
                AppConfig.deviceId ?: "id_generation_exception",
                Settings.Global.getString(BranoTor.context.contentResolver, Settings.Global.DEVICE_NAME) ?: "NO NAME",
                period.startTimeUTC.minuteOfDay,
                period.endTimeUTC.minuteOfDay,
                osFamily,
                this.getVersionName(),
                this.getPhoneModel(),
                loc.country,
                loc.language,
                android.os.Build.VERSION.RELEASE,
                AppConfig.currentNotificationDays == NotificationActiveDaysModel.weekdays
        )

        API.instance().registerUser(request).enqueue(object : Callback<RegistrationResponseModel> {
            override fun onFailure(call: Call<RegistrationResponseModel>, t: Throwable) {
                Log.e(TAG, "register failed!!")
                t.printStackTrace()
                callback(false)
            }

            // The token is taken from the body whatever the status code, so a response with no
            // body leaves AppConfig.token null. Any receipt other than the empty string is
            // uploaded and receives the caller's callback; otherwise the status fetch reports to
            // it.
            override fun onResponse(call: Call<RegistrationResponseModel>, response: Response<RegistrationResponseModel>) {
                Log.v(TAG, "Register is successful: " + response.isSuccessful + " code: " + response.code())
                val resp = response.body()
                AppConfig.token = resp?.token

                if (BillingHelper.currentReceipt != "") {
                    NetworkManager.putReceipt(BillingHelper.currentReceipt, callback)
                } else {
                    getUserStatus(activity, true, callback)
                }
            }
        })
    }

    /**
     * activity may be null, and then the 403 branch can never run. isFirstTime defaults to false,
     * so only callers that pass true trigger the push-id upload.
     */
    fun getUserStatus(activity: Activity?, isFirstTime: Boolean = false, callback: (Boolean) -> Unit) {

        API.instance().getUserStatus().enqueue(object : Callback<UserStatusResponseModel> {
            override fun onFailure(call: Call<UserStatusResponseModel>, t: Throwable) {
                Log.e("TAG", "get user status failed")
                t.printStackTrace()
                callback(false)
            }

            override fun onResponse(call: Call<UserStatusResponseModel>, response: Response<UserStatusResponseModel>) {
                // Only a 403 seen from LauncherActivity wipes stored data and restarts the
                // activity; in that branch the callback is never invoked and any exception is
                // swallowed. Any other error keeps the stored status and reports false; a success
                // stores the body and reports true.
                if (response.code() == 403 && activity is LauncherActivity) {
                    try {
                        Log.v("Recreate_tag", "clear data")
                        AppConfig.clearData(activity)
                        activity.recreate()
                    } catch (e: Exception) {

                    }
                } else if (!response.isSuccessful) {
                    callback(false)
                } else {
                    AppConfig.currentUserStatus = response.body()

                    // The upload runs only on first-time checks when no earlier upload got a 200.
                    // It is not awaited: callback(true) fires straight after, whatever the
                    // upload's outcome.
                    if (isFirstTime) {
                        val osPermissionSubscriptionState = OneSignal.getPermissionSubscriptionState()
                        val userID = osPermissionSubscriptionState.subscriptionStatus.userId
                        if (userID != null && !AppConfig.wasOneSignalUserIdSentSuccessful) {
                            this@AuthSettingsManager.sendPushUserId(userID)
                        }
                    }
                    callback(true)
                }
            }
        })
    }

    /**
     * Prefix match is case-sensitive and capitalize only upper-cases the first character.
     * Manufacturer "acme" with model "acme X1" gives "Acme X1"; with model "Z9" it gives "Acme
     * Z9".
     */
    fun getPhoneModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model.capitalize()

        } else manufacturer.capitalize() + " " + model

    }

    // name of the Build.VERSION_CODES constant matching the running SDK level
    fun getVersionName(): String {
        // Reads every public int constant by reflection; the receiver is ignored for static
        // fields. When several names share the running level, the last in field order wins.
        // "UNKNOWN" when none match, e.g. a level newer than the SDK's constants. Only int fields
        // are levels (a test host may add fields of its own to the class).
        return Build.VERSION_CODES::class.java.fields
                .filter { it.type == Int::class.javaPrimitiveType && it.getInt(Build.VERSION_CODES::class) == Build.VERSION.SDK_INT }
                .map {
                    it.name
                }.lastOrNull() ?: "UNKNOWN"
    }

    /**
     * Fire and forget, with no callback. Only a 200 sets the flag. Any other code or a failure
     * just logs and leaves the flag false, so the next first-time status check or subscription
     * change sends again.
     */
    fun sendPushUserId(userID: String) {
        API.instance().updatePushToken(PushTokenRequestModel(userID)).enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.v(TAG, "push_token send error")
                t.printStackTrace()
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.code() == 200) {
                    AppConfig.wasOneSignalUserIdSentSuccessful = true
                    Log.v(TAG, "push_token send success")
                } else {
                    Log.v(TAG, "push_token send not success")
                }
            }
        })
    }

    /**
     * Sends the difficulty and language pair currently stored in AppConfig. The callback is
     * optional, and true is reported only for exactly 200, so any other 2xx code reports false.
     */
    fun sendLangPairAndDifficultyToServer(callBack: ((Boolean) -> Unit)? = null) {
        val difficulty = AppConfig.currentDifficultyLevel.identifier
        val body = SetLangPairAndDifficultyRequest(difficulty, AppConfig.currentLanguagePair.identifier)
        API.instance().setLangPairAndDifficulty(body).enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                callBack?.invoke(false)
                Log.v(TAG, "sendLangPairAndDifficultyToServer error!")
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.code() == 200) {
                    callBack?.invoke(true)
                    Log.v(TAG, "sendLangPairAndDifficultyToServer success!")
                } else {
                    callBack?.invoke(false)
                    Log.v(TAG, "sendLangPairAndDifficultyToServer error!")
                }

            }
        })
    }


    /**
     * The day type is sent as the enum constant's name, "demo" or "regular".
     */
    fun startDay(activity: Activity? = null, isDemo: Boolean) {
        val dayType = if (isDemo) DAY_TYPE.demo.name else DAY_TYPE.regular.name
        API.instance().startDay(dayType).enqueue(object : Callback<NextPushTimeResponse> {
            override fun onFailure(call: Call<NextPushTimeResponse>, t: Throwable) {
                Log.v(TAG, "Demo Day start failed")
            }

            // Runs for any status code. Demo starts are logged to three analytics sinks. The user
            // status is then refreshed with a no-op callback and needDemoDay is cleared.
            // nextPushTime becomes -1 when the body or its time is missing. A network failure
            // leaves needDemoDay as it was.
            override fun onResponse(call: Call<NextPushTimeResponse>, response: Response<NextPushTimeResponse>) {
                if (isDemo) {
                    AnalyticUtils.logAmplitudeEvent(Event.start_demo_day)

                    AnalyticUtils.logBranchEvent("demoDayActivated")
                    AnalyticUtils.logFaceBookEvent("demoDayActivated")
                }
                getUserStatus(activity, false) {}
                AppConfig.needDemoDay = false
                Log.v(TAG, "Demo Day start success")
                AppConfig.nextPushTime = response.body()?.time ?: -1
            }
        })
    }

    /**
     * Drops calls while a request is in flight. It is reset in both callbacks, so a finished
     * request always reopens it.
     */
    var isNextPushTimeLoading = false
    fun getNextPushTime() {
        if (isNextPushTimeLoading) {
            return
        }
        isNextPushTimeLoading = true
        API.instance().getNextPushTime().enqueue(object : Callback<NextPushTimeResponse> {
            override fun onFailure(call: Call<NextPushTimeResponse>, t: Throwable) {
                isNextPushTimeLoading = false
            }

            override fun onResponse(call: Call<NextPushTimeResponse>, response: Response<NextPushTimeResponse>) {
                // Any response, error codes included, overwrites the stored time, with -1 when no
                // body is present.
                AppConfig.nextPushTime = response.body()?.time ?: -1
                isNextPushTimeLoading = false
            }
        })
    }


    fun setPushHours(notificationPeriod: NotificationsPeriod, callback: ((Boolean) -> Unit)? = null) {
        // The request carries the new period; the stored period is replaced by notificationPeriod
        // only after a 200.
        val request = PushHoursRequestModel(notificationPeriod.startTimeUTC.minuteOfDay,
                notificationPeriod.endTimeUTC.minuteOfDay,
                AppConfig.currentNotificationDays == NotificationActiveDaysModel.weekdays)

        API.instance().setPushHours(request).enqueue(object : Callback<NextPushTimeResponse> {
            override fun onFailure(call: Call<NextPushTimeResponse>, t: Throwable) {
                Log.v(TAG, "set push hours failed")
                callback?.invoke(false)
            }

            override fun onResponse(call: Call<NextPushTimeResponse>, response: Response<NextPushTimeResponse>) {
                if (response.code() == 200) {
                    AppConfig.currentNotificationsPeriod = notificationPeriod
                    AppConfig.nextPushTime = response.body()?.time ?: -1

                    // Read back after the assignment above, so these are the new period's values.
                    // The event mixes local hours with UTC seconds of the day, and the user
                    // properties use UTC hours. A start of 08:30 UTC gives 30600 seconds.
                    val startDate = AppConfig.currentNotificationsPeriod.startTimeUTC
                    val endDate = AppConfig.currentNotificationsPeriod.endTimeUTC

                    val localStartDate = AppConfig.currentNotificationsPeriod.localTimeStart
                    val localEndDate = AppConfig.currentNotificationsPeriod.localTimeEnd

                    AnalyticUtils.logAmplitudeEvent(Event.NotificationsChangeTime, hashMapOf(
                            Pair(Param.new_period_start_hour, localStartDate.hour),
                            Pair(Param.new_period_end_hour, localEndDate.hour),
                            Pair(Param.new_period_start_time_in_seconds, startDate.secondOfDay),
                            Pair(Param.new_period_end_time_in_seconds, endDate.secondOfDay)

                    ))
                    AnalyticUtils.setUserPropertiesAmplitude(hashMapOf(
                            Pair("notifications_start_hour", startDate.hourOfDay),
                            Pair("notifications_end_hour", endDate.hourOfDay),
                            Pair("notifications_start_time_in_seconds", startDate.secondOfDay),
                            Pair("notifications_end_time_in_seconds", endDate.secondOfDay)

                    ))


                    callback?.invoke(true)
                    Log.v(TAG, "set push hours success " + request.minutes_from + " - " + request.minutes_to + ", wordays_only: " + (AppConfig.currentNotificationDays == NotificationActiveDaysModel.weekdays))
                } else {
                    Log.v(TAG, "set push hours error")
                    callback?.invoke(false)
                }
            }
        })
    }

    /**
     * Resends the stored period unchanged and changes only the weekdays-only flag, which is true
     * when value is weekdays. The stored days and nextPushTime change only after a 200. callBack
     * runs only then; a failure or another code never calls it.
     */
    fun setWeekDays(value: NotificationActiveDaysModel, callBack: () -> Unit) {
        val request = PushHoursRequestModel(AppConfig.currentNotificationsPeriod.startTimeUTC.minuteOfDay,
                AppConfig.currentNotificationsPeriod.endTimeUTC.minuteOfDay,
                value == NotificationActiveDaysModel.weekdays)

        API.instance().setPushHours(request).enqueue(object : Callback<NextPushTimeResponse> {
            override fun onFailure(call: Call<NextPushTimeResponse>, t: Throwable) {
                Log.v(TAG, "set push hours failed")
            }

            override fun onResponse(call: Call<NextPushTimeResponse>, response: Response<NextPushTimeResponse>) {
                if (response.code() == 200) {
                    AppConfig.nextPushTime = response.body()?.time ?: -1
                    AppConfig.currentNotificationDays = value
                    callBack()
                    Log.v(TAG, "set push hours success " + request.minutes_from + " - " + request.minutes_to + ", wordays_only: " + (AppConfig.currentNotificationDays == NotificationActiveDaysModel.weekdays))
                } else {
                    Log.v(TAG, "set push hours error")
                }
            }
        })
    }


    /**
     * Constant names are the strings sent to the server by startDay, so renaming one changes the
     * request.
     */
    enum class DAY_TYPE {
        demo, regular
    }
}

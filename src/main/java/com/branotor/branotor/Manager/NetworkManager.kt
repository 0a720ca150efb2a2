/*
 * Keeps the app's server calls and the two error dialogs in one shared object. getPhrasesHistory
 * asks the server for history after the newest stored phrase, writes days and phrases into DB,
 * then fires DB.updateCallBack. putReceipt uploads a purchase receipt, stores the returned user
 * status in AppConfig and notifies statusListener and the caller. Both requests are enqueued
 * asynchronously, so results arrive later in Retrofit callbacks. The show methods keep at most one
 * dialog of each kind in the fields, replacing any earlier one.
 */
package com.branotor.branotor.Manager

import android.content.Context
import android.graphics.Color
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.localized
import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Fragment.MainContainerFragment
import com.branotor.branotor.Models.Day
import com.branotor.branotor.Models.Phrase
import com.branotor.branotor.Models.Responses.PhrasesHistoryResponse
import com.branotor.branotor.Models.Responses.ReceiptRequestModel
import com.branotor.branotor.Models.Responses.UserStatusResponseModel
import com.branotor.branotor.Utils.Networking.API

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object NetworkManager {

    /**
     * Invoked after a successful receipt upload has replaced AppConfig.currentUserStatus, so
     * observers can refresh.
     */
    var statusListener: (() -> Unit)? = null

    /**
     * Referenced so a new dialog can dismiss one still showing; also set from outside through
     * setNoInternetDialog.
     */
    private var noInternetDialog: AlertDialog? = null
    private var apiErrorDialog: AlertDialog? = null

    val TAG = NetworkManager::class.java.simpleName

    fun getPhrasesHistory(context: Context) {
        val apiInstance = API.instance()
        // Only history after the newest stored phrase is requested; with an empty database both
        // the order and the day id fall back to 0.
        val lastPhrase = DB.getLastPhrase()
        val lastLearnedPhraseOrder = lastPhrase?.order ?: 0
        val lastDayIdInPhrase = lastPhrase?.dayId ?: 0

        apiInstance.getPhrasesHistory(lastLearnedPhraseOrder, lastDayIdInPhrase).enqueue(object: Callback<PhrasesHistoryResponse> {
            override fun onFailure(call: Call<PhrasesHistoryResponse>, t: Throwable) {
                Log.e(MainContainerFragment.TAG, "get phrases history error")
                t.printStackTrace()
            }

            override fun onResponse(
                call: Call<PhrasesHistoryResponse>,
                response: Response<PhrasesHistoryResponse>
            ) {
                // A null body writes nothing, but execution still reaches the update callback
                // below.
                response.body()?.let {
                    for (historyItem in it) {
                        val day = Day(
                            dayID = historyItem.id,
                            number = historyItem.day_num,
                            difficulty = AppConfig.currentDifficultyLevel,
                            learningWord = historyItem.word_of_day,
                            translatedWord = historyItem.word_of_day_translation,
                            type = Day.DayType.regular,
                            languagePair = AppConfig.currentLanguagePair
                        )

                        // A day with phrases is saved once per phrase through insertPhrase. A null
                        // phrases list inserts the day alone, with a notification. An empty but
                        // non-null list inserts nothing for that day.
                        historyItem.phrases?.let {
                            for (phraseItem in it) {
                                val phrase = Phrase(
                                    phraseID = phraseItem.id,
                                    learningText = phraseItem.original,
                                    translatedText = phraseItem.translation,
                                    languagePair = AppConfig.currentLanguagePair,
                                    order = phraseItem.position,
                                    dayId = day.number
                                )

                                DB.insertPhrase(phrase, day)
                            }
                        } ?: run {
                            DB.insertDay(day, needNotification = true)
                        }
                    }
                }

                // Runs after any response, including one with no body, but not after onFailure.
                DB.updateCallBack?.invoke()
            }
        })
    }

    fun putReceipt(receipt: String, callback: ((Boolean) -> Unit)?) {
        API.instance().putReceipt(ReceiptRequestModel(receipt)).enqueue(object: Callback<UserStatusResponseModel> {
            // The caller's callback is only ever invoked with true, so on failure or a null body
            // it is not called at all.
            override fun onFailure(call: Call<UserStatusResponseModel>, t: Throwable) {
                Log.e(TAG, "send receipt failed")
            }

            override fun onResponse(
                call: Call<UserStatusResponseModel>,
                response: Response<UserStatusResponseModel>
            ) {
                response.body()?.let {
                    AppConfig.currentUserStatus = it
                    statusListener?.invoke()
                    callback?.invoke(true)

                    // Starts a non-demo day only once the tutorial is done and the freshly stored
                    // status reports premium.
                    if (AppConfig.isTutorialComplete && AppConfig.currentUserStatus?.is_premium == true) {
                        AuthSettingsManager.startDay(isDemo = false)
                    }

                    Log.v(TAG, "send receipt success")
                } ?: run {
                    Log.e(TAG, "send receipt error")
                }
            }
        })
    }

    fun setNoInternetDialog(alertDialog: AlertDialog?) {
        this.noInternetDialog = alertDialog
    }

    fun getNoInternetDialog(): AlertDialog? {
        return noInternetDialog
    }

    fun showNoInternetError(context: Context) {
        try {
            // Dismissing the old dialog first keeps only one visible, since the field is then
            // overwritten.
            if (noInternetDialog?.isShowing == true) {
                noInternetDialog?.dismiss()
            }

            noInternetDialog = AlertDialog.Builder(context)
                .setTitle(localized("Common_Oops"))
                .setMessage(localized("Error.NoInternet"))
                .setPositiveButton(localized("Common_Ok"), null)
                .create()
            // The button is styled in the show listener because it is available once the dialog is
            // shown.
            noInternetDialog?.setOnShowListener {
                noInternetDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                    Color.parseColor("#000000"))
            }
            noInternetDialog?.show()
        } catch (e: Exception) {}
    }

    fun setApiErrorDialog(alertDialog: AlertDialog?) {
        this.apiErrorDialog = alertDialog
    }

    fun getApiErrorDialog(): AlertDialog? {
        return apiErrorDialog
    }

    /**
     * Works the same way as showNoInternetError, but shows the general error message.
     */
    fun showApiError(context: Context) {
        try {
            if (apiErrorDialog?.isShowing == true) {
                apiErrorDialog?.dismiss()
            }

            apiErrorDialog = AlertDialog.Builder(context)
                .setTitle(localized("Common_Oops"))
                .setMessage(localized("Error.General"))
                .setPositiveButton(localized("Common_Ok"), null)
                .create()
            apiErrorDialog?.setOnShowListener {
                apiErrorDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                    Color.parseColor("#000000")
                )
            }
            apiErrorDialog?.show()
        } catch (e: Exception) {}
    }

}

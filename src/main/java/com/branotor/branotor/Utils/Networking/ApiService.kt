package com.branotor.branotor.Utils.Networking

import com.branotor.branotor.Models.Requests.AddWordRequest
import com.branotor.branotor.Models.Requests.EditWordRequest
import com.branotor.branotor.Models.Requests.RegistrationRequestModel
import com.branotor.branotor.Models.Responses.AddWordResponse
import com.branotor.branotor.Models.Responses.EditWordResponse
import com.branotor.branotor.Models.Responses.NextPushTimeResponse
import com.branotor.branotor.Models.Responses.PhrasesHistoryResponse
import com.branotor.branotor.Models.Responses.PushHoursRequestModel
import com.branotor.branotor.Models.Responses.PushTokenRequestModel
import com.branotor.branotor.Models.Responses.ReceiptRequestModel
import com.branotor.branotor.Models.Responses.RegistrationResponseModel
import com.branotor.branotor.Models.Responses.SetLangPairAndDifficultyRequest
import com.branotor.branotor.Models.Responses.TranslationsResponse
import com.branotor.branotor.Models.Responses.UserStatusResponseModel
import com.branotor.branotor.Models.Responses.WordTranslationResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * Declares the backend endpoints for Retrofit; each method returns an unexecuted Call, and
 * obtaining it through API.instance() makes it pass through that client's interceptor. Paths are
 * relative and are appended to the base URL from AppConfig. Endpoints typed Call<Void> report only
 * their status code. Errors on ui/translations never go to errorHandler, and push/next and
 * ui/translations never trigger the no-internet callback.
 */
interface ApiService {

    @GET("push/next")
    fun getNextPushTime(
    ): Call<NextPushTimeResponse>

    /**
     * Kotlin fills in platform at the call site, so the query carries platform=Android unless a
     * caller passes another value.
     */
    @GET("ui/translations")
    fun getLanguageDict(
        @Query("lang") langCode: Int,
        @Query("hash") hash: String,
        @Query("platform") platform: String = "Android"
    ): Call<TranslationsResponse>

    @POST("words")
    fun addWord(
         @Body body: AddWordRequest
    ): Call<AddWordResponse>

    @PATCH("user/lang")
    fun setLangPairAndDifficulty(
        @Body body: SetLangPairAndDifficultyRequest
    ): Call<Void>

    @PATCH("push/hours")
    fun setPushHours(
        @Body body: PushHoursRequestModel
    ): Call<NextPushTimeResponse>

    /**
     * type is sent in the query string, not in a body.
     */
    @POST("user/startDay")
    fun startDay(
        @Query("type") type: String
    ): Call<NextPushTimeResponse>

    /**
     * Retrofit leaves out a null query value, so a null offerId sends no offer_id parameter;
     * availability shows only in the status code.
     */
    @GET("user/offerAvailable")
    fun getIsOfferAvailable(
        @Query("offer_id") offerId: String?
    ): Call<Void>

    /**
     * The id is sent as a query parameter because this DELETE has no body.
     */
    @DELETE("words")
    fun deleteWord(@Query("word_id") wordId: String): Call<Void>

    @PATCH("words")
    fun editWord(
        @Body body: EditWordRequest
    ): Call<EditWordResponse>

    @POST("register")
    fun registerUser(
        @Body body: RegistrationRequestModel
    ): Call<RegistrationResponseModel>

    @PATCH("push/token")
    fun updatePushToken(
        @Body body: PushTokenRequestModel
    ): Call<Void>

    @GET("user/status")
    fun getUserStatus(

    ): Call<UserStatusResponseModel>

    @DELETE("progress")
    fun resetProgress(

    ): Call<Void>

    @PUT("user/receipt")
    fun putReceipt(
        @Body body: ReceiptRequestModel
    ): Call<UserStatusResponseModel>

    @GET("words/translation")
    fun getWordTranslation(
        @Query("text") text: String,
        @Query("target_lang") targetLang: String,
        @Query("curr_lang") currLang: String
    ): Call<WordTranslationResponse>

    /**
     * The wire names phraseNum and dayNum differ from the Kotlin parameter names.
     */
    @GET("user/phrases")
    fun getPhrasesHistory(
        @Query("phraseNum") lastPhrase: Int,
        @Query("dayNum") lastDay: Int
    ): Call<PhrasesHistoryResponse>

}

/*
 * Process-wide wrapper around Android TextToSpeech. init() builds the engine, speak() picks a
 * language and speech rate and then replaces any current speech, and progress events go to two
 * replaceable callbacks. init needs BranoTor.context to be set already. Until init runs,
 * textToSpeech is null, so every call does nothing without an error.
 */
package com.branotor.branotor

import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.widget.Toast
import com.branotor.branotor.Models.DifficultyLevel
import java.util.Locale

object TextSpeaker : UtteranceProgressListener() {
    var TAG = "TextSpeaker"

    const val speechRateNormal = 0.8F
    const val speechRateSlow = 0.7F

    fun init() {
        // The listener runs later, once the engine has set up. A failed language check is only
        // logged and init does not fail.
        textToSpeech = TextToSpeech(BranoTor.context) { status ->
            val result: Int
            if (status == TextToSpeech.SUCCESS) {
                result = textToSpeech?.setLanguage(Locale.US) ?: TextToSpeech.LANG_MISSING_DATA
                if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.i(TAG, "Language Supported.")
                } else {
                    Log.e(TAG, "The Language is not supported!")
                }
                Log.i(TAG, "Initialization success.")
            } else {
                Toast.makeText(BranoTor.context, "TTS Initialization failed!", Toast.LENGTH_SHORT).show()
            }
        }
        textToSpeech?.setSpeechRate(speechRateNormal)
        textToSpeech?.setOnUtteranceProgressListener(this)
    }

    /**
     * Gets character offsets into the text that was spoken. speak swaps "!" for ",", which keeps
     * the length, so "Hi!" and "Hi," both run from 0 to 3 and the offsets still match the caller's
     * text.
     */
    private var currentRangeCallBack : ((startIndex:Int, endIndex:Int)-> Unit)? = null

    fun getCurrentRangeCallBack() =  currentRangeCallBack

    fun setCurrentRangeCallBack(callBack : ((startIndex:Int, endIndex:Int)-> Unit)?) { currentRangeCallBack = callBack }

    private var currentFinishedCallBack : (()-> Unit)? = null

    fun getCurrentFinishedCallBack() =  currentFinishedCallBack

    fun setCurrentFinishedCallBack(callBack : (()-> Unit)?) { currentFinishedCallBack = callBack }


    var textToSpeech: TextToSpeech? = null

    fun ignoreNetwork(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    /**
     * begginer gets 0.7, and every other level gets 0.8.
     */
    fun setDifficultyLevel(level: DifficultyLevel) {
        when(level){
            DifficultyLevel.begginer ->{
                textToSpeech?.setSpeechRate(speechRateSlow)
            }
            else ->{
                textToSpeech?.setSpeechRate(speechRateNormal)
            }
        }
    }

    fun speak(text: String, lang: String = "") {
        // "" and "en" go straight to English. Any other code is used only when the engine reports
        // LANG_AVAILABLE, and otherwise or on an exception it falls back to English.
        if (lang == "" || lang == "en") {
            textToSpeech?.language = Locale.ENGLISH
        }
        else{
            try{
                val loc = Locale(lang)
                if (textToSpeech?.isLanguageAvailable(loc) == TextToSpeech.LANG_AVAILABLE) {
                    textToSpeech?.setLanguage(loc)
                }
                else {
                    //English
                    textToSpeech?.setLanguage(Locale.ENGLISH)
                }
            } catch (e: Exception) {
                textToSpeech?.language = Locale.ENGLISH
            }
        }

        Log.v("current_voice", lang + " " + textToSpeech?.voice?.name)

        val params = Bundle()
        params.putString(
            TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
            ""
        )

        // The rate is applied again before each utterance, so a change to
        // AppConfig.currentDifficultyLevel takes effect on the next speak.
        setDifficultyLevel(AppConfig.currentDifficultyLevel)
        // QUEUE_FLUSH drops whatever is playing or queued. Every utterance uses the id "UniqueID",
        // so the callbacks cannot tell utterances apart.
        val speechStatus = textToSpeech?.speak(text.replace("!","," ), TextToSpeech.QUEUE_FLUSH, params, "UniqueID")

        if (speechStatus == TextToSpeech.ERROR) Log.e(TAG, "Error in converting Text to Speech!")
    }

    fun stop() { textToSpeech?.stop() }

    override fun onStart(utteranceId: String?){}

    override fun onError(utteranceId: String?) {}

    /**
     * Runs only when an utterance finishes on its own. stop() or a flushing speak reports through
     * onStop, which is left at its default, so the finished callback does not fire then.
     */
    override fun onDone(utteranceId: String?) {
        currentFinishedCallBack?.invoke()
        Log.v(TAG, "complete")
    }

    override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
        super.onRangeStart(utteranceId, start, end, frame)
        currentRangeCallBack?.invoke(start, end)
    }
}

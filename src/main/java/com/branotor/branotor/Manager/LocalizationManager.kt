/*
 * Holds the current UI translation dictionary as a Gson JsonObject and serves strings from it by
 * key. init loads the dictionary synchronously from a cached file or a bundled asset chosen by
 * device language. It then starts a download that, on success, replaces the dictionary and
 * rewrites the cache file. The locale helpers turn ContentManager's device locale into a name, a
 * numeric code for the API and an asset file name.
 */
package com.branotor.branotor.Manager

import android.os.Handler
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Models.Responses.TranslationsResponse
import com.branotor.branotor.Utils.Networking.API
import com.branotor.branotor.BranoTor

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object LocalizationManager {

    /**
     * Null until a read or download succeeds; while it is null, getLocalizedValue returns an empty
     * string for every key.
     */
    var curLangDict: JsonObject? = null

    /**
     * The local read happens first, so strings are available before the asynchronous download
     * returns.
     */
    fun init() {
        if (File(getLocalFilePath()).exists()) {
            readLangFile(getLocalFileReader())
        } else {
            readLangFile(getDefaultFileReader())
        }

        downloadLangFile()
    }

    /**
     * Joins lines without separators, which keeps JSON valid because line breaks only ever sit
     * between tokens; on IOException the dictionary is left unchanged.
     */
    fun readLangFile(fileReader: InputStreamReader) {
        val sb = StringBuilder()
        try {
            val reader = BufferedReader(fileReader)
            var line: String? = reader.readLine()
            while (line != null) {
                sb.append(line)
                line = reader.readLine()
            }
            reader.close()
            curLangDict = Gson().fromJson(sb.toString(), JsonObject::class.java)

        } catch (e: IOException) {
            Log.e("LocalizationManager", "ErrorReadingFile")
        }

    }

    /**
     * Sends the locale code and the last stored hash. A failure retries after 5000 ms with no
     * limit, while a non-200 reply or an empty body ends without a retry.
     */
    internal fun downloadLangFile() {
        val response = API.instance().getLanguageDict(getLocaleCode(), AppConfig.lastTranslationsHash)

        response.enqueue(object : Callback<TranslationsResponse> {

            override fun onFailure(call: Call<TranslationsResponse>, t: Throwable) {
                val handler = Handler()
                handler.postDelayed({ downloadLangFile() }, 5000)
            }
            override fun onResponse(call: Call<TranslationsResponse>, response: Response<TranslationsResponse>) {
                if (response.code() == 200) {
                    val translationsResponse = response.body()
                    if (translationsResponse != null) {
                        curLangDict = translationsResponse.translations
                        AppConfig.lastTranslationsHash = translationsResponse.hash
                        val file = File(getLocalFilePath())
                        file.createNewFile()
                        PrintWriter(file).use { out -> out.println(translationsResponse.translations.toString()) }
                    }
                }
            }
        })
    }


    fun getLocaleName(): String {
        var locale = ContentManager.getDeviceLocale().language

        // Mexican Spanish gives "es_MX", which is lowercased to "es_mx"; any other locale keeps
        // only its language code, so "fr_CA" becomes "fr".
        if (ContentManager.getDeviceLocale().toString().lowercase(Locale.getDefault()) == "es_mx") {
            locale = "es_mx"
        }

        return locale
    }

    fun getDefaultFileReader(): InputStreamReader {
        val fileName = getUiFileName()
        val inputStream = BranoTor.context.assets.open(fileName)
        return InputStreamReader(inputStream)
    }

    /**
     * Unlisted languages map to 1, the same code as "en".
     */
    fun getLocaleCode(): Int {
        return when (getLocaleName()) {
            "en" -> 1
            "ru" -> 2
            "zh" -> 3
            "es" -> 4
            "es_mx" -> 5
            "fr" -> 6
            else -> 1
        }
    }

    /**
     * Example: for name "ru", returns "ui_ru.json" if that file is at the assets root, otherwise
     * "ui_en.json".
     */
    fun getUiFileName(): String {
        var fileName = "ui_"
        val assets = BranoTor.context.assets.list("")
        if (assets?.contains("$fileName${getLocaleName()}.json") == true) {
            fileName += "${getLocaleName()}.json"
        } else {
            fileName += "en.json"
        }
        return fileName
    }

    /**
     * The cache file takes the asset's name, so it follows the same English fallback.
     */
    fun getLocalFilePath(): String {
        val cacheDir: File = BranoTor.context.cacheDir
        return cacheDir.absolutePath + File.separator + getUiFileName()
    }

    fun getLocalFileReader(): InputStreamReader {
        return FileReader(File(getLocalFilePath()))
    }

    /**
     * A missing key or a null dictionary yields an empty string.
     */
    fun getLocalizedValue(key: String): String {
        return curLangDict?.get(key)?.asString ?: ""
    }
}

/*
 * Models a learning/translation language pair keyed by a PairType: either constructor settles the
 * type, then init() builds both Language fields from it, and every other member reads those fields
 * or the type. English is the only learning language, so each known type pairs English with one
 * translation language, while unknown pairs unknown with unknown. The getters derive display text,
 * an analytics code, a numeric identifier and the offered translation languages, and
 * isTranslationLanguageMatchLocale checks a device Locale against the translation language.
 */
package com.branotor.branotor.Models

import android.util.Log
import java.util.Locale

class LanguagePair {

    /**
     * Each known value names English plus one translation language; init() is the one place that
     * maps a value to its two languages.
     */
    enum class PairType {
        unknown,
        learnEnWithEn,
        learnEnWithRu,
        learnEnWithEs,
        learnEnWithEs_MX,
        learnEnWithZh,
        learnEnWithFr
    }

    companion object {
        val TAG = "LanguagePair"
    }

    /**
     * Both constructors call init(), which assigns these fields; reading them before init() has
     * run throws.
     */
    lateinit var learningLanguage: Language
    lateinit var translationLanguage: Language

    lateinit var type: PairType

    constructor(type: PairType) {
        this.type = type
        init()
    }

    /**
     * The given Language objects only choose the type and are not kept; init() then creates fresh
     * instances, e.g. (en, ru) gives learnEnWithRu with new en and ru Languages.
     */
    constructor(learningLanguage: Language, translationLanguage: Language) {

        when (learningLanguage.code) {
            Language.LanguageCode.en -> {
                this.type = when (translationLanguage.code) {
                    Language.LanguageCode.unknown -> PairType.unknown
                    Language.LanguageCode.en -> PairType.learnEnWithEn
                    Language.LanguageCode.ru -> PairType.learnEnWithRu
                    Language.LanguageCode.es -> PairType.learnEnWithEs
                    Language.LanguageCode.es_MX -> PairType.learnEnWithEs_MX
                    Language.LanguageCode.zh -> PairType.learnEnWithZh
                    Language.LanguageCode.fr -> PairType.learnEnWithFr
                }

            }
            else -> {
                // Only English can be learned; fall back to learning English with English
                Log.e(TAG, "This language pairs currently not supported")
                // For example (ru, en) logs the error and yields learnEnWithEn, so both fields end
                // up English.
                this.type = PairType.learnEnWithEn
            }
        }

        init()
    }

    /**
     * Fixed per-type numbers that do not follow enum order, e.g. learnEnWithFr gives 7 and unknown
     * gives -1.
     */
    val identifier: Int
        get() {
            return when (this.type) {
                PairType.unknown -> -1
                PairType.learnEnWithEn -> 4
                PairType.learnEnWithRu -> 1
                PairType.learnEnWithEs -> 3
                PairType.learnEnWithEs_MX -> 5
                PairType.learnEnWithZh -> 2
                PairType.learnEnWithFr -> 7
            }
        }

    /**
     * Uppercased enum names joined by a slash, e.g. learnEnWithEs_MX gives "EN/ES_MX".
     */
    val description: String
        get() = this.learningLanguage.code.name.toUpperCase() + "/" + this.translationLanguage.code.name.toUpperCase()

    /**
     * Raw enum names joined by an underscore with their case kept, e.g. "en_ru" or "en_es_MX".
     */
    val codeForAnalytics: String
        get() = this.learningLanguage.code.name + "_" + this.translationLanguage.code.name

    /**
     * Builds a new list on each call; an English learning language offers all six codes, otherwise
     * (only the unknown pair) the list is empty.
     */
    val availableTranslationLanguages: ArrayList<Language>
        get() {
            if (learningLanguage.code == Language.LanguageCode.en) {
                return arrayListOf(
                    Language(Language.LanguageCode.en),
                    Language(Language.LanguageCode.ru),
                    Language(Language.LanguageCode.fr),
                    Language(Language.LanguageCode.es),
                    Language(Language.LanguageCode.es_MX),
                    Language(Language.LanguageCode.zh)
                )
            }
            return arrayListOf()
        }

    /**
     * Public, so a caller may change type and call it again; it replaces both fields with new
     * instances matching the type.
     */
    fun init() {
        when (this.type) {
            PairType.unknown -> {
                this.translationLanguage = Language(Language.LanguageCode.unknown)
                this.learningLanguage = Language(Language.LanguageCode.unknown)
            }
            PairType.learnEnWithEn -> {
                this.translationLanguage = Language(Language.LanguageCode.en)
                this.learningLanguage = Language(Language.LanguageCode.en)
            }
            PairType.learnEnWithRu -> {
                this.translationLanguage = Language(Language.LanguageCode.ru)
                this.learningLanguage = Language(Language.LanguageCode.en)
            }
            PairType.learnEnWithEs -> {
                this.translationLanguage = Language(Language.LanguageCode.es)
                this.learningLanguage = Language(Language.LanguageCode.en)
            }
            PairType.learnEnWithEs_MX -> {
                this.translationLanguage = Language(Language.LanguageCode.es_MX)
                this.learningLanguage = Language(Language.LanguageCode.en)
            }
            PairType.learnEnWithZh -> {
                this.translationLanguage = Language(Language.LanguageCode.zh)
                this.learningLanguage = Language(Language.LanguageCode.en)
            }
            PairType.learnEnWithFr -> {
                this.translationLanguage = Language(Language.LanguageCode.fr)
                this.learningLanguage = Language(Language.LanguageCode.en)
            }
        }
    }


    fun isTranslationLanguageMatchLocale(locale: Locale): Boolean {

        // Mexican Spanish must match exactly; other locales match by language only
        val localeStr = locale.toString().toLowerCase()
        // A locale built from "es" and "MX" prints as "es_MX", lowercased here, and matches only
        // an es_MX translation language.
        if (localeStr == "es_mx") {
            val lang = this.translationLanguage.code.name.toLowerCase()
            return lang == "es_mx"
        }

        // Other locales compare just their language part, so es_ES matches an es pair but not
        // es_MX, and zh_CN matches zh.
        return this.translationLanguage.code.name.toLowerCase() == locale.language.toLowerCase()
    }

}

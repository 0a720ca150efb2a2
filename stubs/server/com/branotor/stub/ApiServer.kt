// Stand-in for the app's API server (base .../api/v1/), written from the app's own calls and
// models: plain HTTP on a loopback port with in-memory users, their days, words and settings.
// The course content comes from stubs/server/content.json, the UI texts from the app's own
// src/main/assets/ui_<lang>.json. Tests and the README's run start it in-process; main() starts it
// alone.
package com.branotor.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** [store] tells whether the store issued and still holds a purchase (product, token); alone, there is none. */
class ApiServer(
    private val assetsDir: File = File("src/main/assets"),
    port: Int = 0,
    private val store: (sku: String, token: String) -> Boolean = { _, _ -> false }
) {

    class Word(var word: String, var translation: String)

    class User(val deviceId: String, val systemLang: String) {
        var minutesFrom = 0
        var minutesTo = 0
        var workdaysOnly = false
        var levelId = 2
        var pairId = PAIRS[systemLang] ?: 4
        var isPremium = false
        var wasPremium = false
        var demoDayActive = false
        var demoDayUsed = false
        var pushId: String? = null
        val openDays = sortedSetOf<Int>()
        val words = LinkedHashMap<String, Word>()
    }

    private class Failure(val code: Int) : Exception()

    private val gson = Gson()
    private val content: JsonObject = ApiServer::class.java.getResourceAsStream("/content.json")!!
        .bufferedReader().use { JsonParser.parseString(it.readText()).asJsonObject }
    val users = ConcurrentHashMap<String, User>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api/v1/"

    init {
        server.createContext("/api/v1/") { exchange -> handle(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        var code = 200
        var body: Any? = null
        try {
            val path = exchange.requestURI.path.removePrefix("/api/v1/")
            val query = parseQuery(exchange.requestURI.rawQuery)
            val text = exchange.requestBody.bufferedReader().use { it.readText() }
            val json = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            body = route(exchange.requestMethod, path, query, json, exchange.requestHeaders.getFirst("Authorization"))
        } catch (f: Failure) {
            code = f.code
        } catch (e: Exception) {
            code = 500
            body = mapOf("error" to e.toString())
        }
        val bytes = (if (body == null || body == Unit) "" else gson.toJson(body)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (code == 304 || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty() && code != 304) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }

    private fun route(method: String, path: String, query: Map<String, String>, json: JsonObject, token: String?): Any? {
        if (method == "POST" && path == "register") return register(json)
        if (method == "GET" && path == "ui/translations") return translations(query)
        val user = token?.let { users[it] } ?: throw Failure(403)
        return when ("$method $path") {
            "GET user/status" -> status(user)
            "PATCH user/lang" -> {
                user.levelId = json["level_id"].asInt
                user.pairId = json["pair_id"].asInt
                Unit
            }
            "PATCH push/hours" -> {
                user.minutesFrom = json["minutes_from"].asInt
                user.minutesTo = json["minutes_to"].asInt
                user.workdaysOnly = json["workdays_only"].asBoolean
                mapOf("time" to nextPushTime(user))
            }
            "GET push/next" -> mapOf("time" to nextPushTime(user))
            "PATCH push/token" -> {
                user.pushId = json["id"].asString
                Unit
            }
            "POST user/startDay" -> startDay(user, query["type"])
            "PUT user/receipt" -> {
                val parts = json["receipt"].asString.split(";")
                // Only a purchase that the store issued and still holds; any other leaves the status.
                if (parts.size == 2 && store(parts[0], parts[1])) {
                    user.isPremium = true
                    user.wasPremium = true
                }
                status(user)
            }
            "GET user/phrases" -> phrases(user, query["dayNum"]!!.toInt(), query["phraseNum"]!!.toInt())
            "POST words" -> {
                val id = UUID.randomUUID().toString()
                user.words[id] = Word(json["word"].asString, json["translation"].asString)
                mapOf("voiceLang" to VOICE_LANG, "word_id" to id)
            }
            "PATCH words" -> {
                val word = user.words[json["word_id"].asString] ?: throw Failure(404)
                word.word = json["word"].asString
                word.translation = json["translation"].asString
                mapOf("voiceLang" to VOICE_LANG)
            }
            "DELETE words" -> {
                user.words.remove(query["word_id"]) ?: throw Failure(404)
                Unit
            }
            "GET words/translation" -> mapOf("translation" to translate(query["text"]!!, query["target_lang"]!!))
            "DELETE progress" -> {
                // Regular days close again; the demo day stays as it was used.
                user.openDays.removeAll { it != 0 }
                Unit
            }
            else -> throw Failure(404)
        }
    }

    private fun register(json: JsonObject): Map<String, String> {
        val token = UUID.randomUUID().toString()
        users[token] = User(json["device_id"].asString, json["system_lang"].asString).apply {
            minutesFrom = json["minutes_from"].asInt
            minutesTo = json["minutes_to"].asInt
            workdaysOnly = json["workdays_only"].asBoolean
        }
        return mapOf("token" to token)
    }

    private fun status(user: User) = mapOf(
        "demo_day_active" to user.demoDayActive,
        "demo_day_used" to user.demoDayUsed,
        "is_premium" to user.isPremium,
        "trial_used" to user.demoDayUsed,
        "was_premium" to user.wasPremium
    )

    /** The trial rule: the demo day once per user, further days only for a premium user. */
    private fun startDay(user: User, type: String?): Map<String, Long> {
        when (type) {
            "demo" -> {
                if (user.demoDayUsed) throw Failure(403)
                user.demoDayUsed = true
                user.demoDayActive = true
                user.openDays.add(0)
            }
            "regular" -> {
                if (!user.isPremium) throw Failure(403)
                val next = (user.openDays.maxOrNull() ?: 0) + 1
                if (next >= days(user.pairId).size) throw Failure(409)
                user.openDays.add(next)
            }
            else -> throw Failure(400)
        }
        return mapOf("time" to nextPushTime(user))
    }

    private fun days(pairId: Int) = content[pairId.toString()]?.asJsonObject?.get("days")?.asJsonArray?.map { it.asJsonObject }
        ?: emptyList()

    /** The user's open days, with the phrases that come after (dayNum, phraseNum). */
    private fun phrases(user: User, dayNum: Int, phraseNum: Int): List<Map<String, Any>> {
        val days = days(user.pairId)
        return user.openDays.filter { it < days.size && it >= dayNum }.mapNotNull { number ->
            val day = days[number]
            val phrases = day["phrases"].asJsonArray.mapIndexed { index, phrase ->
                val p = phrase.asJsonObject
                mapOf(
                    "id" to "${user.pairId}-$number-$index",
                    "original" to p["original"].asString,
                    "position" to (number + 1) * 100 + index,
                    "translation" to p["translation"].asString
                )
            }.filter { number > dayNum || (it["position"] as Int) > phraseNum }
            if (phrases.isEmpty()) null else mapOf(
                "day_num" to number,
                "id" to user.pairId * 1000 + number,
                "word_of_day" to day["word"].asString,
                "word_of_day_translation" to day["translation"].asString,
                "phrases" to phrases
            )
        }
    }

    /** Looks the text up in the course content of the pair that translates into [targetLang]. */
    private fun translate(text: String, targetLang: String): String {
        val wanted = text.trim()
        for (day in days(PAIRS[targetLang] ?: throw Failure(404))) {
            val entries = listOf(day["word"].asString to day["translation"].asString) +
                    day["phrases"].asJsonArray.map { it.asJsonObject["original"].asString to it.asJsonObject["translation"].asString }
            for ((original, translation) in entries) {
                if (original.equals(wanted, ignoreCase = true)) return translation
                if (translation.equals(wanted, ignoreCase = true)) return original
            }
        }
        throw Failure(404)
    }

    private fun translations(query: Map<String, String>): Map<String, Any> {
        val lang = UI_LANGS[query["lang"]?.toIntOrNull()] ?: "en"
        val file = File(assetsDir, "ui_$lang.json").takeIf { it.exists() } ?: File(assetsDir, "ui_en.json")
        val text = file.readText()
        val hash = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        if (query["hash"] == hash) throw Failure(304)
        return mapOf("hash" to hash, "translations" to JsonParser.parseString(text))
    }

    /**
     * The next whole minute from now that falls in the user's window (minutes after UTC midnight;
     * a window may wrap past midnight), on a weekday when the user asked for weekdays only.
     */
    fun nextPushTime(user: User, now: ZonedDateTime = ZonedDateTime.now(ZoneOffset.UTC)): Long {
        var t = now.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)
        repeat(8 * 24 * 60) {
            val minute = t.hour * 60 + t.minute
            val inWindow = if (user.minutesFrom <= user.minutesTo) minute in user.minutesFrom until user.minutesTo
            else minute >= user.minutesFrom || minute < user.minutesTo
            val dayAllowed = !user.workdaysOnly || (t.dayOfWeek != DayOfWeek.SATURDAY && t.dayOfWeek != DayOfWeek.SUNDAY)
            if (inWindow && dayAllowed) return t.toEpochSecond()
            t = t.plusMinutes(1)
        }
        return -1
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw?.split("&")?.filter { it.isNotEmpty() }?.associate {
        val (k, v) = (it.split("=", limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    } ?: emptyMap()

    companion object {
        const val VOICE_LANG = "en"
        /** LanguagePair.identifier by translation language code. */
        val PAIRS = mapOf("ru" to 1, "zh" to 2, "es" to 3, "en" to 4, "es_MX" to 5, "fr" to 7)
        /** LocalizationManager.getLocaleCode numbering. */
        val UI_LANGS = mapOf(1 to "en", 2 to "ru", 3 to "zh", 4 to "es", 5 to "es_mx", 6 to "fr")

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer(port = args.firstOrNull()?.toInt() ?: 8080).start()
            println("API stand-in listening at ${server.baseUrl}")
        }
    }
}

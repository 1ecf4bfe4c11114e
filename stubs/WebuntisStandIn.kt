/*
 * Stand-in for a school's WebUntis JSON-RPC server; not part of the library. It signs in the
 * accounts of stubs/data/accounts.json and serves their lessons from stubs/data/lessons.json.
 */
package io.github.elretro.replace.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object WebuntisStandIn {
    /** The live sessions: session id to person id. */
    val sessions = ConcurrentHashMap<String, Int>()

    /** The lessons of each person id, in WebUntis's period form. */
    private val lessons = File(dataDir, "lessons.json")

    fun jsonRpc(exchange: HttpExchange) {
        val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val reply = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", request["id"]!!)
            try {
                put("result", call(exchange, request["method"]!!.jsonPrimitive.content, request["params"]!!.jsonObject))
            } catch (e: IllegalStateException) {
                // Errors carry only a message in this stub, unlike JSON-RPC 2.0, whose error
                // objects must also hold an integer code.
                putJsonObject("error") { put("message", e.message) }
            }
        }
        exchange.reply(200, reply.toString().toByteArray(), "application/json")
    }

    private fun call(exchange: HttpExchange, method: String, params: JsonObject): JsonElement {
        if (method == "authenticate") {
            val school = Regex("(?:^|&)school=([^&]*)").find(exchange.requestURI.query.orEmpty())?.groupValues?.get(1)
            val account = accounts("webuntis").firstOrNull {
                it["school"]!!.jsonPrimitive.content == school && it["user"] == params["user"] && it["password"] == params["password"]
            } ?: error("bad credentials")
            val sessionId = UUID.randomUUID().toString()
            val person = account["personId"]!!.jsonPrimitive.int
            sessions[sessionId] = person
            return buildJsonObject {
                put("sessionId", sessionId)
                // Every account gets this same fixed personType in this stub, whereas a real
                // WebUntis server answers with the signed-in person's own type.
                put("personType", 5)
                put("personId", person)
            }
        }
        val sessionId = Regex("JSESSIONID=([^;]+)").find(exchange.requestHeaders.getFirst("Cookie").orEmpty())?.groupValues?.get(1)
        val person = sessions[sessionId.orEmpty()] ?: error("not authenticated")
        return when (method) {
            "getTimetable" -> {
                val options = params["options"]!!.jsonObject
                val element = options["element"]!!.jsonObject
                if (element["type"]!!.jsonPrimitive.int != 5 || element["id"]!!.jsonPrimitive.int != person) error("no right for timetable")
                val dates = options["startDate"]!!.jsonPrimitive.int..options["endDate"]!!.jsonPrimitive.int
                val periods = Json.parseToJsonElement(lessons.readText()).jsonObject["$person"]?.jsonArray.orEmpty()
                JsonArray(periods.filter { it.jsonObject["date"]!!.jsonPrimitive.int in dates })
            }
            "getLatestImportTime" -> JsonPrimitive(lessons.lastModified())
            "logout" -> {
                sessions.remove(sessionId)
                JsonNull
            }
            else -> error("method not found")
        }
    }
}

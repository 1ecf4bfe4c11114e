/*
 * Stand-in for the DSB server; not part of the library. GetData checks the logins against
 * stubs/data/accounts.json and answers with the menu that leads to the monitor and timetable pages
 * of stubs/data, which it serves under /dsb/.
 */
package io.github.elretro.replace.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object DsbStandIn {
    /** The monitor page, then the timetable page, in the order of the menu. */
    private val pages = listOf("monitor.html", "timetable.html")

    /** A page is dated by its file's last modification, written in UTC. */
    private val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneOffset.UTC)

    fun getData(exchange: HttpExchange) {
        val req = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject["req"]!!.jsonObject
        val data = Base64.getDecoder().decode(req["Data"]!!.jsonPrimitive.content)
        val params = Json.parseToJsonElement(GZIPInputStream(data.inputStream()).readBytes().decodeToString()).jsonObject
        val known = accounts("dsb").any { it["user"] == params["UserId"] && it["password"] == params["UserPw"] }
        val result = buildJsonObject {
            put("ResultStatusInfo", if (known) "" else "Login fehlgeschlagen")
            putJsonArray("ResultMenuItems") {
                if (known) addJsonObject { putJsonArray("Childs") { pages.forEach { add(menuChild(it)) } } }
            }
        }
        val gzipped = ByteArrayOutputStream()
        GZIPOutputStream(gzipped).use { it.write(result.toString().toByteArray()) }
        val d = buildJsonObject { put("d", Base64.getEncoder().encodeToString(gzipped.toByteArray())) }
        exchange.reply(200, d.toString().toByteArray(), "application/json")
    }

    private fun menuChild(page: String): JsonObject {
        val date = dateFormat.format(Instant.ofEpochMilli(File(dataDir, page).lastModified()))
        val leaf = """{"Detail":"https://localhost/dsb/$page","Date":"$date"}"""
        return Json.parseToJsonElement("""{"Root":{"Childs":[{"Childs":[$leaf]}]}}""").jsonObject
    }

    fun page(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/dsb/")
        if (name in pages) {
            exchange.reply(200, File(dataDir, name).readBytes(), "text/html")
        } else {
            exchange.reply(404, ByteArray(0), "text/plain")
        }
    }
}

/*
 * Fetches a substitution plan in two stages through the IncrementalPlanFetcher contract. fetchPlan
 * posts a gzip-compressed, Base64-wrapped JSON request carrying the stored logins. It reads back
 * only the detail URLs and creation times of a timetable and a monitor, packed into a
 * DsbPlanStructure. fetchEntirePlan takes that structure, downloads the timetable HTML page and
 * parses each day's table into DsbTimetableEntry rows. It returns those rows, together with the
 * monitor URL and time, as a DsbPlan. Both calls share one HttpClient held by the instance, so
 * fetchEntirePlan needs a structure first produced by fetchPlan.
 */
package io.github.elretro.replace.dsb

import com.fleeksoft.ksoup.Ksoup
import io.github.elretro.replace.domain.IncrementalPlanFetcher
import io.github.elretro.replace.dsb.model.DsbLogins
import io.github.elretro.replace.dsb.model.DsbMonitor
import io.github.elretro.replace.dsb.model.DsbPlan
import io.github.elretro.replace.dsb.model.DsbPlanStructure
import io.github.elretro.replace.dsb.model.DsbTimetable
import io.github.elretro.replace.dsb.model.DsbTimetableEntry
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.util.GZipEncoder
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readLine
import io.ktor.utils.io.toByteArray
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char
import kotlinx.datetime.parse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val DSB_API_URL = "https://app.dsbcontrol.de/JsonHandler.ashx/GetData"

class DsbPlanFetcher(
    private val logins: DsbLogins
) : IncrementalPlanFetcher<DsbPlanStructure, DsbPlan> {

    override val baseUrl: String = DSB_API_URL

    /**
     * Shared by fetchPlan and fetchEntirePlan, so both requests reuse one CIO engine.
     */
    private val httpClient = HttpClient(CIO)

    @OptIn(ExperimentalEncodingApi::class)
    override suspend fun fetchPlan(): DsbPlanStructure {
        // The same timestamp fills both Date and LastUpdate in the request, formatted as an ISO
        // date-time with offset.
        val currentTime = Clock.System.now().format(DateTimeComponents.Formats.ISO_DATE_TIME_OFFSET)
        // A new random AppId is generated on every call rather than kept per instance.
        val uuid = Uuid.random().toString()
        // credentials are embedded as escaped JSON string literals
        val params = """
            {
                "UserId":${JsonPrimitive(logins.username)},
                "UserPw":${JsonPrimitive(logins.password)},
                "AppVersion":"2.5.9",
                "Language":"de",
                "OsVersion":"28 8.0",
                "AppId":"$uuid",
                "Device":"SM-G930F",
                "BundleId":"de.heinekingmedia.dsbmobile",
                "Date":"$currentTime",
                "LastUpdate":"$currentTime"
            }
        """.trimIndent()

        // The payload is encoded in three steps, UTF-8 bytes, then gzip, then Base64, and the
        // result becomes the Data string of the outer request.
        val paramsJson = params.toByteArray(charset = Charsets.UTF_8)
        val compressedParams = GZipEncoder.encode(ByteReadChannel(paramsJson)).toByteArray()
        val gzipBase64Params = Base64.encode(compressedParams)

        // Base64 output contains no quote or backslash, so it can be interpolated into this JSON
        // literal without escaping.
        val reqJson = """{"req":{"Data":"$gzipBase64Params","DataType":1}}"""

        val resp = httpClient.post(DSB_API_URL) {
            header("Content-Type", "application/json")
            setBody(reqJson)
        }.bodyAsText()

        // The response mirrors the request: field d holds Base64 text that is gzip-decompressed
        // below, and a missing d throws through the non-null assertion.
        val base64Resp = Base64.decode(Json.parseToJsonElement(resp).jsonObject["d"]!!.jsonPrimitive.content)
        val decodedChannel = GZipEncoder.decode(ByteReadChannel(base64Resp))
        val sb = StringBuilder()
        // readLine strips line terminators, so the decompressed JSON is rebuilt as one unbroken
        // string before parsing.
        while (!decodedChannel.isClosedForRead) {
            sb.append(decodedChannel.readLine() ?: "")
        }
        val decompressedResponse = sb.toString()

        val responseJson = Json.parseToJsonElement(decompressedResponse)

        // A failed login is signalled by the status text rather than by the HTTP status, and it
        // becomes an IllegalArgumentException before any menu lookup.
        if(responseJson.jsonObject["ResultStatusInfo"]!!.jsonPrimitive.content=="Login fehlgeschlagen") {
            throw IllegalArgumentException("Incorrect logins were provided")
        }

        // The monitor entry is reached through the first child of the first menu item, taking
        // index 0 in each deeper Childs array. A missing key throws, and so does an empty array.
        val monitorRoot = responseJson.jsonObject["ResultMenuItems"]!!.jsonArray[0].jsonObject["Childs"]!!.jsonArray[0].jsonObject["Root"]!!.jsonObject["Childs"]!!.jsonArray[0].jsonObject["Childs"]!!.jsonArray[0].jsonObject
        val monitorUrl = monitorRoot["Detail"]!!.jsonPrimitive.content
        val monitorDate = monitorRoot["Date"]!!.jsonPrimitive.content
        // The date text must read day.month.year hour:minute, with day, month, hour and minute as
        // two-digit numbers.
        val monitorCreationDate = Instant.parse(
            monitorDate,
            DateTimeComponents.Format {
                day()
                char('.')
                monthNumber()
                char('.')
                year()
                char(' ')
                hour()
                char(':')
                minute()
            })

        // Same path as the monitor, except that it takes the second child (index 1) of the first
        // menu item, which holds the timetable.
        val timetableRoot = responseJson.jsonObject["ResultMenuItems"]!!.jsonArray[0].jsonObject["Childs"]!!.jsonArray[1].jsonObject["Root"]!!.jsonObject["Childs"]!!.jsonArray[0].jsonObject["Childs"]!!.jsonArray[0].jsonObject
        val timetableUrl = timetableRoot["Detail"]!!.jsonPrimitive.content
        val timetableDate = timetableRoot["Date"]!!.jsonPrimitive.content
        val timetableCreationDate = Instant.parse(
            timetableDate,
            DateTimeComponents.Format {
                day()
                char('.')
                monthNumber()
                char('.')
                year()
                char(' ')
                hour()
                char(':')
                minute()
            })

        return DsbPlanStructure(timetableCreationDate, timetableUrl,monitorCreationDate,monitorUrl)
    }

    override suspend fun fetchEntirePlan(planStructure: DsbPlanStructure): DsbPlan {
        val response = httpClient.get(planStructure.timetableUrl)
        // The page body is decoded as ISO-8859-1 whatever charset the response declares.
        val html = response.bodyAsText(Charsets.ISO_8859_1)

        val doc = Ksoup.parse(html)
        // Titles and tables are paired by position: table n takes its date from the nth title, and
        // a missing title becomes an empty string.
        val titles = doc.select("div.mon_title")
        val tables = doc.select("table.mon_list")
        val allEntries = mutableListOf<DsbTimetableEntry>()

        tables.forEachIndexed { tableIndex, table ->
            val title = titles.getOrNull(tableIndex)?.text().orEmpty()
            val parts = title.split(" ")
            // Only the first space-separated token of the title is used as the date.
            val date = parts.getOrNull(0).orEmpty()
            // Day and month accept one or two digits here. An empty or malformed date makes parse
            // throw, which aborts the whole fetch.
            val localDate = LocalDate.parse(
                date,
                LocalDate.Format {
                    day(padding = Padding.NONE)
                    char('.')
                    monthNumber(padding = Padding.NONE)
                    char('.')
                    year()
                })

            // skip header row
            val rows = table.select("tr.list").drop(1)

            val entries = rows.mapNotNull { row ->
                val cells = row.select("td.list")
                // Rows with fewer than 11 cells are skipped, and cells 0 and 10 are never read.
                if (cells.size < 11) return@mapNotNull null

                // Any non-blank text in the second column marks the entry as new.
                val isNew = cells[1].text().trim().isNotEmpty()
                val coursesText = cells[2].text().trim()
                val periodText = cells[3].text().trim()
                // "---" and blank text both become null for subject and room, while replaced
                // subject, replaced room, message and type keep their trimmed text even when
                // empty.
                val subject = cells[4].text().trim().let { println(it); if (it == "---" || it.isBlank()) null else it }
                val room = cells[5].text().trim().let { if (it == "---" || it.isBlank()) null else it }
                val replacedSubject = cells[6].text().trim()
                val replacedRoom = cells[7].text().trim()
                val message = cells[8].text().trim()
                val type = cells[9].text().trim()

                // Courses are split on commas, semicolons or whitespace, so "5a, 5b" gives [5a,
                // 5b].
                val courses = coursesText.split(Regex("[,;\\s]+")).filter { it.isNotEmpty() }
                val period = run {
                    // Whitespace is removed first, so "3 - 4" is read like "3-4" and yields [3,
                    // 4].
                    val cleaned = periodText.replace(Regex("\\s"), "")
                    when {
                        cleaned.contains("-") -> {
                            val (a, b) = cleaned.split("-", limit = 2)
                            val start = a.toIntOrNull()
                            val end = b.toIntOrNull()
                            // A range expands to every period in it, so 2-5 gives [2, 3, 4, 5]. A
                            // reversed or non-numeric range gives an empty list.
                            if (start != null && end != null && start <= end) (start..end).toList() else emptyList()
                        }
                        // Empty text yields no periods. Otherwise text such as "1,3" becomes [1,
                        // 3], and non-numeric pieces are dropped.
                        cleaned.isEmpty() -> emptyList()
                        else -> cleaned.split(Regex("[,;]")).mapNotNull { it.toIntOrNull() }
                    }
                }

                DsbTimetableEntry(
                    localDate,
                    isNew,
                    courses,
                    period,
                    subject,
                    room,
                    replacedSubject,
                    replacedRoom,
                    message,
                    type
                )
            }

            // Entries from all tables are gathered in table order into one list.
            allEntries.addAll(entries)
        }

        // Timetable and monitor take their URLs and creation times from the structure, not from
        // the downloaded page.
        val timetable = DsbTimetable(planStructure.timetableUrl,allEntries,planStructure.timetableCreationDate)
        val monitor = DsbMonitor(planStructure.monitorUrl,planStructure.monitorCreationDate)

        return DsbPlan(timetable,monitor)
    }

}

/*
 * Fetches a timetable plan from a school's WebUntis JSON-RPC endpoint using the credentials in
 * WebuntisLogins. fetchPlan first calls login to get a person id and a session id. It then posts
 * getTimetable for the range from today to seven days later, reads the latest import time and logs
 * out. Every request after login carries the session id in a JSESSIONID cookie together with the
 * school name, and call and resultOf share one envelope and error check. An error member in any
 * reply becomes an IllegalArgumentException, so a failing step stops the sequence before logout.
 */
package io.github.elretro.replace.webuntis

import io.github.elretro.replace.domain.PlanFetcher
import io.github.elretro.replace.webuntis.model.WebuntisLoginParams
import io.github.elretro.replace.webuntis.model.WebuntisLoginRequestBody
import io.github.elretro.replace.webuntis.model.WebuntisLogins
import io.github.elretro.replace.webuntis.model.WebuntisPerson
import io.github.elretro.replace.webuntis.model.WebuntisPlan
import io.github.elretro.replace.webuntis.model.WebuntisTimetableOptions
import io.github.elretro.replace.webuntis.model.WebuntisTimetableParams
import io.github.elretro.replace.webuntis.model.WebuntisTimetableRequestBody
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.buildUrl
import io.ktor.http.contentType
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

class WebuntisPlanFetcher(
    val logins: WebuntisLogins,
) : PlanFetcher<WebuntisPlan> {
    /**
     * Holds neither scheme nor school subdomain; both URL builders set HTTPS and prefix the
     * school, e.g. school abc gives host abc.webuntis.com/WebUntis/jsonrpc.do.
     */
    override val baseUrl: String = "webuntis.com/WebUntis/jsonrpc.do"

    /**
     * One client serves every request; the JSON content negotiation serializes the typed request
     * bodies passed to setBody.
     */
    private val httpClient =
        HttpClient(CIO) {
            install(ContentNegotiation) {
                json(
                    Json {
                        // Affects only the plugin's Json; replies here are parsed by hand with the
                        // default Json.
                        ignoreUnknownKeys = true
                    },
                )
            }
        }

    override suspend fun fetchPlan(): WebuntisPlan {
        // Must run first, because its session id authenticates every later request through the
        // cookie.
        val (personId, sessionId) = login()
        val url =
            buildUrl {
                protocol = URLProtocol.HTTPS
                host = "${logins.school}.$baseUrl"
                // The school goes out both as this query parameter and as the schoolname cookie.
                parameters.append("school", logins.school)
            }

        // Both dates are taken in Europe/Berlin, so the range follows that zone's calendar day
        // rather than the machine's.
        val today = Clock.System.now().toLocalDateTime(TimeZone.of("Europe/Berlin")).date
        // Adds 168 hours to the instant before converting, so endDate is normally seven calendar
        // days after startDate.
        val weekLater =
            Clock.System
                .now()
                .plus(Duration.parse("7d"))
                .toLocalDateTime(TimeZone.of("Europe/Berlin"))
                .date

        val timetableRequestBody =
            WebuntisTimetableRequestBody(
                params =
                    WebuntisTimetableParams(
                        options =
                            WebuntisTimetableOptions(
                                // Dates are sent as yyyyMMdd
                                startDate =
                                    today.format(
                                        LocalDate.Format {
                                            // The pattern pads month and day to two digits, e.g.
                                            // month 3 and day 5 become 0305 inside the string.
                                            year()
                                            monthNumber()
                                            day()
                                        },
                                    ),
                                endDate =
                                    weekLater.format(
                                        LocalDate.Format {
                                            year()
                                            monthNumber()
                                            day()
                                        },
                                    ),
                                element = WebuntisPerson(5, personId),
                            ),
                    ),
                method = "getTimetable",
                jsonrpc = "2.0",
                id = "ID",
            )

        // The typed body is serialized by content negotiation, and the cookie ties the request to
        // the login session.
        val response =
            httpClient
                .post(url) {
                    // Matches the client name sent in the authenticate call.
                    userAgent("CLIENT")
                    contentType(ContentType.Application.Json)
                    setBody(timetableRequestBody)
                    header("Cookie", "JSESSIONID=$sessionId; schoolname=${logins.school}")
                }

        // Writes a blank line, then the raw timetable reply, to standard output.
        println()
        println(response.bodyAsText())

        // The result is discarded; the call only raises an exception when the timetable reply
        // holds an error.
        resultOf(response.bodyAsText(), "getTimetable")
        // The plan is dated by the last import of the school's timetable data, in epoch milliseconds.
        val importTime = call(url, sessionId, "getLatestImportTime")!!.jsonPrimitive.long
        // Runs after the import time is read, since that request still needs the open session; its
        // result is ignored beyond the error check.
        call(url, sessionId, "logout")
        return WebuntisPlan(Instant.fromEpochMilliseconds(importTime))
    }

    /**
     * Calls the parameterless JSON-RPC [method] in the session [sessionId] and returns its result.
     */
    private suspend fun call(url: Url, sessionId: String, method: String): JsonElement? {
        val response =
            httpClient
                .post(url) {
                    userAgent("CLIENT")
                    contentType(ContentType.Application.Json)
                    // The method name is inserted without escaping, so it must contain no quote or
                    // backslash.
                    setBody("""{"params":{},"method":"$method","jsonrpc":"2.0","id":"ID"}""")
                    header("Cookie", "JSESSIONID=$sessionId; schoolname=${logins.school}")
                }
        // Null when the reply has no result member.
        return resultOf(response.bodyAsText(), method)
    }

    /**
     * Returns the result of a JSON-RPC [reply] to [method]; an "error" member is rethrown with its message.
     */
    private fun resultOf(reply: String, method: String): JsonElement? {
        // Throws when the reply is not JSON, and jsonObject throws when its top level is not an
        // object.
        val jsonResponse = Json.parseToJsonElement(reply)
        jsonResponse.jsonObject["error"]?.let {
            // An error without a message member ends in a NullPointerException instead.
            throw IllegalArgumentException("$method error: ${it.jsonObject["message"]!!.jsonPrimitive.content}")
        }
        return jsonResponse.jsonObject["result"]
    }

    /**
     * Authenticates without a cookie and returns the person id and the session id from the
     * authenticate result.
     */
    private suspend fun login(): Pair<Int, String> {
        val url =
            buildUrl {
                protocol = URLProtocol.HTTPS
                host = "${logins.school}.$baseUrl"
                parameters.append("school", logins.school)
            }

        val loginRequestBody =
            WebuntisLoginRequestBody(
                WebuntisLoginParams(
                    user = logins.username,
                    password = logins.password,
                    client = "CLIENT",
                ),
                "authenticate",
                "2.0",
                "ID",
            )

        val response =
            httpClient
                .post(url) {
                    userAgent("CLIENT")
                    contentType(ContentType.Application.Json)
                    setBody(loginRequestBody)
                }

        // Repeats resultOf's error check, but with a Login prefix on the message.
        val jsonResponse = Json.parseToJsonElement(response.bodyAsText())

        jsonResponse.jsonObject["error"]?.let {
            throw IllegalArgumentException("Login error: ${it.jsonObject["message"]!!.jsonPrimitive.content}")
        }

        // personId is read as text and parsed, so a number or a numeric string both work, while
        // anything else throws NumberFormatException.
        return Pair(
            jsonResponse.jsonObject["result"]!!
                .jsonObject["personId"]!!
                .jsonPrimitive.content
                .toInt(),
            jsonResponse.jsonObject["result"]!!
                .jsonObject["sessionId"]!!
                .jsonPrimitive.content,
        )
    }
}

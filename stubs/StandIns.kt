/*
 * Stand-in for the DSB and WebUntis servers, which can't be reached here; not part of the library.
 * One HTTPS server on 127.0.0.1:443 plays both (stubs/hosts points their host names at it, and
 * stubs/stubs.p12 holds its self-signed certificate), with its data in stubs/data.
 */
package io.github.elretro.replace.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

val dataDir = File("stubs/data")

private val password = "changeit".toCharArray()

/** The stand-ins, started once per JVM on first use. */
val standIns: HttpsServer by lazy {
    val keyStore = KeyStore.getInstance("PKCS12")
    File("stubs/stubs.p12").inputStream().use { keyStore.load(it, password) }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        .apply { init(keyStore, password) }.keyManagers
    HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        createContext("/JsonHandler.ashx/GetData", DsbStandIn::getData)
        createContext("/dsb/", DsbStandIn::page)
        createContext("/WebUntis/jsonrpc.do", WebuntisStandIn::jsonRpc)
        start()
    }
}

/** Starts the stand-ins; they serve until the process is stopped. */
fun main() {
    println("Stand-ins serving on https://127.0.0.1:${standIns.address.port}; stop with Ctrl+C")
}

/** The accounts of [service] in stubs/data/accounts.json. */
fun accounts(service: String): List<JsonObject> =
    Json.parseToJsonElement(File(dataDir, "accounts.json").readText()).jsonObject[service]!!.jsonArray.map { it.jsonObject }

fun HttpExchange.reply(status: Int, body: ByteArray, contentType: String) {
    responseHeaders.add("Content-Type", contentType)
    sendResponseHeaders(status, body.size.toLong())
    responseBody.use { it.write(body) }
}

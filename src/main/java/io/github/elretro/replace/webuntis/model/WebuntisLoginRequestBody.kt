/*
 * Holds login params with method, jsonrpc and id strings, all serializable through
 * kotlinx.serialization for a request body.
 */
package io.github.elretro.replace.webuntis.model

import kotlinx.serialization.Serializable

@Serializable
data class WebuntisLoginRequestBody(
    val params: WebuntisLoginParams, val method: String, val jsonrpc: String, val id: String
)

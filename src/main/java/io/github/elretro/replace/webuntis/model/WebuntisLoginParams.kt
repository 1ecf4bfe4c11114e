/*
 * Holds the login values as a kotlinx-serializable object with three required strings.
 */
package io.github.elretro.replace.webuntis.model

import kotlinx.serialization.Serializable

@Serializable
data class WebuntisLoginParams(
    val user: String,
    val password: String,
    val client: String
)

/*
 * Serializable pair of integers, a type and an id.
 */
package io.github.elretro.replace.webuntis.model

import kotlinx.serialization.Serializable

@Serializable
data class WebuntisPerson(val type: Int, val id: Int)

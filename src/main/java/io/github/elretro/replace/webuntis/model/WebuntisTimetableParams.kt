/*
 * Serializable wrapper that nests WebuntisTimetableOptions under a single property named options.
 */
package io.github.elretro.replace.webuntis.model

import kotlinx.serialization.Serializable

@Serializable
data class WebuntisTimetableParams(
    val options: WebuntisTimetableOptions
)

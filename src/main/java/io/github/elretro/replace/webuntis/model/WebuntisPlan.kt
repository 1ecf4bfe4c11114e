/*
 * Implements Plan with only one value, a kotlin.time Instant date.
 */
package io.github.elretro.replace.webuntis.model

import io.github.elretro.replace.domain.Plan
import kotlin.time.Instant

data class WebuntisPlan(val date: Instant) : Plan

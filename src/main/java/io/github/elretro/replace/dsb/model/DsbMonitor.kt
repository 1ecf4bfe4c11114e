/*
 * Immutable data-class implementation of Monitor that stores the URL and creation instant.
 */
package io.github.elretro.replace.dsb.model

import io.github.elretro.replace.domain.Monitor

import kotlin.time.Instant

data class DsbMonitor(
    override val url: String,
    override val creationDate: Instant
) : Monitor

/*
 * Read-only contract exposing a URL and a creation instant, implemented by DsbMonitor.
 */
package io.github.elretro.replace.domain

import kotlin.time.Instant

interface Monitor {
    val url: String
    val creationDate: Instant
}

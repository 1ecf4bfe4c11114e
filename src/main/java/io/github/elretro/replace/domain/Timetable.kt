/*
 * Read-only timetable contract: its URL, its list of entries and its creation instant.
 */
package io.github.elretro.replace.domain

import kotlin.time.Instant

interface Timetable {
    val url: String
    val entries: List<TimetableEntry>
    val creationDate: Instant
}

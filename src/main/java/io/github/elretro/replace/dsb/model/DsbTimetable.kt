/*
 * Data-class Timetable whose entries accept any TimetableEntry implementation. Its generated
 * equality compares the URL, the entries and the creation instant.
 */
package io.github.elretro.replace.dsb.model

import io.github.elretro.replace.domain.Timetable
import io.github.elretro.replace.domain.TimetableEntry

import kotlin.time.Instant

data class DsbTimetable(
    override val url: String,
    override val entries: List<TimetableEntry>,
    override val creationDate: Instant
) : Timetable

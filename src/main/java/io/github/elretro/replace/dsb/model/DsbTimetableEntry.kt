/*
 * Carries one timetable change as immutable values behind the shared TimetableEntry interface.
 */
package io.github.elretro.replace.dsb.model

import io.github.elretro.replace.domain.TimetableEntry
import kotlinx.datetime.LocalDate

/**
 * Only subject and room may be null; the replaced fields, message and type must be present.
 */
data class DsbTimetableEntry(
    override val date: LocalDate,
    override val new: Boolean,
    override val courses: List<String>,
    override val period: List<Int>,
    override val subject: String?,
    override val room: String?,
    override val replacedSubject: String,
    override val replacedRoom: String,
    override val message: String,
    override val type: String,
) : TimetableEntry

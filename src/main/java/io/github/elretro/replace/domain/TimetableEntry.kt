/*
 * One timetable row dated by a LocalDate. Subject and room are nullable, while replaced subject,
 * replaced room, message and type are not.
 */
package io.github.elretro.replace.domain

import kotlinx.datetime.LocalDate

//TODO: documentation of fields
interface TimetableEntry  {
    val date: LocalDate
    val new: Boolean
    val courses: List<String>
    val period: List<Int>
    val subject: String?
    val room: String?
    val replacedSubject: String
    val replacedRoom: String
    val message: String
    val type: String
}

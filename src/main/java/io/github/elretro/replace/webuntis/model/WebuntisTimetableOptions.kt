/*
 * Serializable timetable options: start and end dates kept as plain strings, plus one
 * WebuntisPerson element.
 */
package io.github.elretro.replace.webuntis.model

import kotlinx.serialization.Serializable

@Serializable
data class WebuntisTimetableOptions(
    val startDate:String,
    val endDate:String,
    val element: WebuntisPerson,
)

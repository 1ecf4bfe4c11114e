/*
 * Pairs one Timetable with one Monitor as a Plan. Both fields accept any implementation of those
 * domain interfaces.
 */
package io.github.elretro.replace.dsb.model

import io.github.elretro.replace.domain.Monitor
import io.github.elretro.replace.domain.Plan
import io.github.elretro.replace.domain.Timetable

data class DsbPlan(
    val timetable: Timetable,
    val monitor: Monitor
) : Plan {
}

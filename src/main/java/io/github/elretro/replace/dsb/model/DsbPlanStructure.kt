package io.github.elretro.replace.dsb.model

import io.github.elretro.replace.domain.PlanStructure

import kotlin.time.Instant

/**
 * Implements the platform dependent [PlanStructure] to the DSB plan.
 */
data class DsbPlanStructure(
    val timetableCreationDate: Instant,
    val timetableUrl: String,
    val monitorCreationDate: Instant,
    val monitorUrl: String
) : PlanStructure

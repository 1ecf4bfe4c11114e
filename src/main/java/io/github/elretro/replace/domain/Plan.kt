package io.github.elretro.replace.domain

/**
 * Holds information from the plan. The information can either be a brief overview about what is to be expected via
 * [PlanStructure] or a detailed description of the incoming changes via [Plan].
 */
interface Plan

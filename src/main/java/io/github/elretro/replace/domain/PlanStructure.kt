package io.github.elretro.replace.domain

/**
 * A digitalised course change plan of a school.
 */
interface PlanStructure: Plan

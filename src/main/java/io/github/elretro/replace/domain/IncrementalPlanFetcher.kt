package io.github.elretro.replace.domain

/**
 * A [PlanFetcher] that can lazy-load [Plan] and therefore provides information with more detail about the [Plan].
 * @param P The types of [PlanStructure]
 * @param F The types of [Plan] that are returned when expanding the [PlanStructure].
 *          This information holds more detail about the plan than the [PlanStructure].
 */
interface IncrementalPlanFetcher<P: PlanStructure, F : Plan> : PlanFetcher<P> {


    /**
     * Returns a [PlanStructure]
     *
     */
    override suspend fun fetchPlan(): P?

    /**
     * Expanding a [PlanStructure] into a [Plan]. Should return null if the plan cant be fetched to get an overall
     * picture of the currently available [Plan]s.
     */
    suspend fun fetchEntirePlan(planStructure: P): F?


}

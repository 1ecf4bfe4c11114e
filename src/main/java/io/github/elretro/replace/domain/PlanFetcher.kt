package io.github.elretro.replace.domain

/**
 * Fetches the [Plan], the information about an incoming course change.
 */
interface PlanFetcher<P: Plan> {

    /**
     * fetchPlan reads from this address; callers must handle a null result.
     */
    val baseUrl: String

    /**
     * Fetches the [Plan] from [baseUrl] and returns a corresponding [Plan]
     */
    suspend fun fetchPlan(): P?
}

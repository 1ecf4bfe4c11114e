package io.github.elretro.replace

import io.github.elretro.replace.dsb.DsbPlanFetcher
import io.github.elretro.replace.dsb.model.DsbLogins
import io.github.elretro.replace.webuntis.WebuntisPlanFetcher
import io.github.elretro.replace.webuntis.model.WebuntisLogins
import kotlinx.coroutines.runBlocking

/**
 * Uses the library as a caller would: `dsb USER PASSWORD` prints the DSB overview and every entry of
 * the full plan, `webuntis SCHOOL USER PASSWORD` prints the WebUntis plan.
 */
fun main(args: Array<String>) = runBlocking {
    when (args[0]) {
        "dsb" -> {
            val fetcher = DsbPlanFetcher(DsbLogins(args[1], args[2]))
            val structure = fetcher.fetchPlan()
            println(structure)
            val plan = fetcher.fetchEntirePlan(structure)
            println(plan.monitor)
            plan.timetable.entries.forEach(::println)
        }
        "webuntis" -> println(WebuntisPlanFetcher(WebuntisLogins(args[1], args[2], args[3])).fetchPlan())
        else -> println("usage: dsb USER PASSWORD | webuntis SCHOOL USER PASSWORD")
    }
}

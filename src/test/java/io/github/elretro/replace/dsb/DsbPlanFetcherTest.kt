package io.github.elretro.replace.dsb

import io.github.elretro.replace.dsb.model.DsbLogins
import io.github.elretro.replace.dsb.model.DsbMonitor
import io.github.elretro.replace.dsb.model.DsbTimetableEntry
import io.github.elretro.replace.stubs.dataDir
import io.github.elretro.replace.stubs.standIns
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Instant

class DsbPlanFetcherTest {
    init {
        standIns
    }

    private val fetcher = DsbPlanFetcher(DsbLogins("123456", "dsb-secret"))

    /** The stand-in dates a page by its file's last modification, to the minute. */
    private fun published(page: String) =
        Instant.fromEpochMilliseconds(File(dataDir, page).lastModified() / 60_000 * 60_000)

    @Test
    fun `fetchPlan returns the stand-in's pages and their dates`() = runBlocking {
        val structure = fetcher.fetchPlan()

        assertEquals("https://localhost/dsb/timetable.html", structure.timetableUrl)
        assertEquals(published("timetable.html"), structure.timetableCreationDate)
        assertEquals("https://localhost/dsb/monitor.html", structure.monitorUrl)
        assertEquals(published("monitor.html"), structure.monitorCreationDate)
    }

    @Test
    fun `fetchPlan rejects wrong logins`() {
        val error = assertFailsWith<IllegalArgumentException> {
            runBlocking { DsbPlanFetcher(DsbLogins("123456", "wrong")).fetchPlan() }
        }
        assertEquals("Incorrect logins were provided", error.message)
    }

    @Test
    fun `fetchEntirePlan parses the timetable page by its rules`() = runBlocking {
        val structure = fetcher.fetchPlan()
        val plan = fetcher.fetchEntirePlan(structure)

        assertEquals(DsbMonitor(structure.monitorUrl, structure.monitorCreationDate), plan.monitor)
        assertEquals(structure.timetableUrl, plan.timetable.url)
        assertEquals(structure.timetableCreationDate, plan.timetable.creationDate)
        val thursday = LocalDate(2026, 12, 17)
        val friday = LocalDate(2026, 12, 18)
        assertEquals(
            listOf(
                // header rows skipped; a mark in column 1 means new; courses split on ",", ";" and
                // whitespace; "3 - 5" is a range
                DsbTimetableEntry(thursday, true, listOf("5a", "5b", "6c"), listOf(3, 4, 5), "MA", "101", "DE", "102", "Aufgaben", "Vertretung"),
                // a falling range is empty; "---" becomes null for subject and room only
                DsbTimetableEntry(thursday, false, listOf("7b"), emptyList(), null, null, "EN", "---", "", "Entfall"),
                // each table is dated by its own title; "1,3" is a list; the short row is skipped
                DsbTimetableEntry(friday, false, listOf("9c"), listOf(1, 3), "PH", "203", "PH", "204", "Raum getauscht", "Raum-Vtr."),
            ),
            plan.timetable.entries,
        )
    }
}

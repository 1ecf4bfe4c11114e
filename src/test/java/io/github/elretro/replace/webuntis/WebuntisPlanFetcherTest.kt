package io.github.elretro.replace.webuntis

import io.github.elretro.replace.stubs.WebuntisStandIn
import io.github.elretro.replace.stubs.dataDir
import io.github.elretro.replace.stubs.standIns
import io.github.elretro.replace.webuntis.model.WebuntisLogins
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Instant

class WebuntisPlanFetcherTest {
    /**
     * Reading standIns starts the shared HTTPS server on first use, before any fetch.
     */
    init {
        standIns
    }

    @Test
    fun `fetchPlan is dated by the import time and logs out`() = runBlocking {
        val plan = WebuntisPlanFetcher(WebuntisLogins("demo", "student", "untis-secret")).fetchPlan()

        assertEquals(Instant.fromEpochMilliseconds(File(dataDir, "lessons.json").lastModified()), plan.date)
        assertTrue(WebuntisStandIn.sessions.isEmpty())
    }

    @Test
    fun `fetchPlan rejects a wrong password with the server's message`() {
        val error = assertFailsWith<IllegalArgumentException> {
            runBlocking { WebuntisPlanFetcher(WebuntisLogins("demo", "student", "wrong")).fetchPlan() }
        }
        assertEquals("Login error: bad credentials", error.message)
    }
}

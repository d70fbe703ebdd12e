/*
 * Checks that Ledger.history merges ledger entries with sessions found on disk, lists them newest
 * first, and starts over when the ledger file cannot be parsed.
 */
package com.garvano.stereo

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LedgerTest {
    @Test fun historyMergesLedgerAndDiskAndKeepsWhatUploadsDoNotSay() {
        val ctx = Rig.app
        Ledger.note(ctx, "stereo_2026-12-01_08-00-00", Ledger.Status.ON_DEVICE, sizeBytes = 4096, durationS = 12)
        Ledger.markUploaded(ctx, "stereo_2026-12-01_08-00-00")
        File(Recordings.newSession(ctx, Recordings.parsePublic("stereo_2026-12-03_08-00-00")!!), "chunk_000000").mkdirs()
        val rows = Ledger.history(ctx)
        assertEquals(listOf("stereo_2026-12-03_08-00-00", "stereo_2026-12-01_08-00-00"), rows.map { it.name })
        // markUploaded keeps the size and duration from the earlier note. This session was never
        // created on disk, so onDisk is false.
        assertEquals(Ledger.Row(rows[1].name, Recordings.parsePublic(rows[1].name)!!, 4096, 12, Ledger.Status.UPLOADED, false), rows[1])
        // A session found only on disk shows as ON_DEVICE.
        assertEquals(Ledger.Status.ON_DEVICE to true, rows[0].status to rows[0].onDisk)

        // An unreadable ledger starts over with the next note; sessions on disk still show.
        File(ctx.filesDir, "recordings_ledger.json").writeText("{not json")
        Ledger.note(ctx, "stereo_2026-12-04_08-00-00", Ledger.Status.UPLOADING)
        // The earlier ledger-only session is gone: the rewritten ledger holds only the new note,
        // and the disk scan adds the other.
        assertEquals(listOf("stereo_2026-12-04_08-00-00", "stereo_2026-12-03_08-00-00"), Ledger.history(ctx).map { it.name })
    }
}

package com.garvano.stereo

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Date

/**
 * Small JSON ledger of every recording we know about,
 * preserved when local files are deleted or unmounted.
 */
object Ledger {

    private const val FILE = "recordings_ledger.json"
    private val lock = Any()

    enum class Status { ON_DEVICE, UPLOADING, UPLOADED }

    data class Row(
        val name: String,
        val startedAt: Date,
        val sizeBytes: Long,
        val durationS: Int,
        val status: Status,
        val onDisk: Boolean,
    )

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    /**
     * Any read or parse failure yields an empty map, so the next note rewrites the file holding
     * only the rows noted from then on. A row without a name is skipped. A repeated name keeps its
     * last entry.
     */
    private fun load(ctx: Context): MutableMap<String, JSONObject> {
        val out = mutableMapOf<String, JSONObject>()
        try {
            val f = file(ctx)
            if (!f.exists()) return out
            val arr = JSONArray(f.readText())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val name = o.optString("name")
                if (name.isNotEmpty()) out[name] = o
            }
        } catch (t: Throwable) { /* swallow */ }
        return out
    }

    private fun save(ctx: Context, map: Map<String, JSONObject>) {
        try {
            val arr = JSONArray()
            map.values.forEach { arr.put(it) }
            // Written beside, then moved over the ledger, so a crash mid-write leaves the old file
            // whole.
            val tmp = File(ctx.filesDir, "$FILE.tmp").apply { writeText(arr.toString()) }
            Files.move(tmp.toPath(), file(ctx).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (t: Throwable) { CrashLog.writeException(ctx, "ledger.save", t) }
    }

    /** Insert / update a row. */
    fun note(
        ctx: Context, name: String, status: Status,
        sizeBytes: Long = -1L, durationS: Int = -1,
    ) = synchronized(lock) {
        // The whole load, modify and save runs under the lock so two concurrent notes in this
        // process don't drop each other's change.
        val m = load(ctx)
        // started_at is set only when the row is first created, from the parsed name if possible,
        // otherwise from the current time.
        val row = m[name] ?: JSONObject().put("name", name).apply {
            Recordings.parsePublic(name)?.let { put("started_at", it.time) }
                ?: put("started_at", System.currentTimeMillis())
        }
        row.put("status", status.name)
        // The -1 defaults keep stored values, so markUploaded leaves size and duration as they
        // were.
        if (sizeBytes > 0) row.put("size_bytes", sizeBytes)
        if (durationS >= 0) row.put("duration_s", durationS)
        row.put("updated_at", System.currentTimeMillis())
        m[name] = row
        save(ctx, m)
    }

    fun markUploaded(ctx: Context, name: String) = note(ctx, name, Status.UPLOADED)

    /** Merged view: ledger rows + on-disk sessions. Newest first. */
    fun history(ctx: Context): List<Row> {
        val ledger = synchronized(lock) { load(ctx) }
        val onDisk = Recordings.list(ctx).associateBy { it.name }
        val out = mutableListOf<Row>()
        val seen = LinkedHashSet<String>().apply { addAll(ledger.keys); addAll(onDisk.keys) }
        for (name in seen) {
            val entry = ledger[name]
            val file = onDisk[name]
            val status = if (entry != null) Status.valueOf(entry.optString("status", "ON_DEVICE"))
                         else Status.ON_DEVICE
            // Rows with no known start fall back to epoch 0 and sort last.
            val started = file?.startedAt ?: entry?.let { Date(it.optLong("started_at")) } ?: Date(0)
            // A positive on-disk size wins over the ledger's stored size.
            val size = (file?.sizeBytes ?: 0L).takeIf { it > 0 } ?: (entry?.optLong("size_bytes") ?: 0L)
            val duration = entry?.optInt("duration_s", -1) ?: -1
            out.add(Row(name, started, size, duration, status, onDisk = file != null))
        }
        out.sortByDescending { it.startedAt }
        return out
    }
}

package com.garvano.stereo

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Local layout for recordings:
 *
 *   recordings/
 *     stereo_<UTC yyyy-MM-dd_HH-mm-ss>/
 *       chunk_000001/
 *
 * Only `stereo_*` dirs at the root are listed as sessions; chunk dirs are `chunk_*`.
 */
object Recordings {
    /**
     * A fixed UTC pattern with US digits makes names sort chronologically as plain strings, which
     * the newest-first listing relies on.
     */
    private val utc = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** Marker file present in a session directory while it is active. */
    const val ACTIVE_MARKER = ".recording"

    fun markActive(session: File) {
        // The file holds the epoch millis when marked; write failures are ignored.
        runCatching { File(session, ACTIVE_MARKER).writeText(System.currentTimeMillis().toString()) }
    }

    fun clearActive(session: File) {
        runCatching { File(session, ACTIVE_MARKER).delete() }
    }

    fun isActive(session: File): Boolean = File(session, ACTIVE_MARKER).exists()

    /** App-specific external files root, falling back to the internal files dir. */
    fun root(ctx: Context): File =
        File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "recordings").apply { mkdirs() }

    /**
     * Two starts within the same UTC second map to the same directory.
     */
    fun newSession(ctx: Context, at: Date): File =
        File(root(ctx), "stereo_${utc.format(at)}").apply { mkdirs() }

    /**
     * Six-digit zero padding keeps name order equal to index order, e.g. 7 becomes chunk_000007.
     */
    fun chunkDir(session: File, index: Int): File =
        File(session, "chunk_%06d".format(index)).apply { mkdirs() }

    data class Session(val dir: File, val name: String, val startedAt: Date, val chunkCount: Int, val sizeBytes: Long)

    fun list(ctx: Context): List<Session> =
        root(ctx).listFiles { f -> f.isDirectory && f.name.startsWith("stereo_") }
            ?.sortedByDescending { it.name }
            ?.map { d ->
                val chunks = d.listFiles { f -> f.isDirectory && f.name.startsWith("chunk_") }?.size ?: 0
                // A name that does not parse falls back to the directory's last-modified time.
                Session(d, d.name, parseName(d.name) ?: Date(d.lastModified()), chunks, dirSize(d))
            } ?: emptyList()

    fun deleteSession(dir: File): Boolean = dir.deleteRecursively()

    /** Total size in bytes of all files under [dir]. */
    fun dirSize(dir: File): Long = dir.walkTopDown().filter { it.isFile }.map { it.length() }.sum()

    private fun parseName(name: String): Date? = try {
        utc.parse(name.removePrefix("stereo_"))
    } catch (e: Exception) { null }

    fun parsePublic(name: String): Date? = parseName(name)
}

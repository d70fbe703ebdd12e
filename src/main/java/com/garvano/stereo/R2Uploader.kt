/*
 * Sends finished sessions to an S3-style bucket, one presigned PUT per file. Session names wait in
 * a shared-preferences set, which is changed only under a lock. uploadPending works through that
 * set: a session that fully uploads is marked in the Ledger and removed, and a session that fails
 * stays in the set. A default-network callback is registered while anything is pending, and it
 * starts a new run when the network returns. The connection settings come from JVM system
 * properties, and uploading is off unless all four are set.
 */
package com.garvano.stereo

import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * Uploads finished sessions to an R2 (S3-compatible) bucket with SigV4 presigned PUTs.
 * Pending session names survive restarts in shared preferences.
 */
object R2Uploader {
    private const val TAG = "R2Uploader"
    private const val PREFS = "r2_uploads"
    private const val KEY_PENDING = "pending"
    private const val REGION = "auto"
    private const val EXPIRES_S = 3600
    /**
     * Guards the pending set's read-modify-write and the network callback field.
     */
    private val lock = Any()
    /**
     * Allows only one upload run at a time, whichever of the job or the network callback starts
     * it.
     */
    private val running = AtomicBoolean(false)
    private var networkCallback: R2UploaderNetworkCallback? = null

    // Read without a Context (BootReceiver has none to spare), blank when unset.
    private fun setting(name: String): String = System.getProperty("r2.$name", "")!!.trim()
    private val endpoint get() = setting("endpoint").trimEnd('/')
    private val bucket get() = setting("bucket")
    private val accessKeyId get() = setting("accessKeyId")
    private val secretAccessKey get() = setting("secretAccessKey")

    fun isConfigured(): Boolean =
        listOf(endpoint, bucket, accessKeyId, secretAccessKey).none { it.isEmpty() }

    fun isVideo(name: String): Boolean = name == "video.h265" || name == "video.mjpeg"

    private fun pending(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY_PENDING, null)?.toSet() ?: emptySet()

    private fun changePending(ctx: Context, change: (Set<String>) -> Set<String>) = synchronized(lock) {
        // commit() writes synchronously, so the set is on disk before the lock is released.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY_PENDING, change(pending(ctx))).commit()
    }

    fun hasPending(ctx: Context): Boolean = pending(ctx).isNotEmpty()

    fun enqueueSession(ctx: Context, dir: File) {
        if (!isConfigured()) return
        changePending(ctx) { it + dir.name }
        // The Ledger shows UPLOADING as soon as the session is queued. The job and the network
        // callback are two separate ways a run can start.
        Ledger.note(ctx, dir.name, Ledger.Status.UPLOADING)
        UploadJobService.schedule(ctx)
        waitForNetwork(ctx)
    }

    /** At launch: drops names whose folders are gone and schedules the job for the rest. */
    fun enqueueAll(ctx: Context) {
        if (!isConfigured()) return
        // A session whose folder is gone has nothing left to upload, so its name is dropped.
        changePending(ctx) { names -> names.filter { File(Recordings.root(ctx), it).isDirectory }.toSet() }
        if (hasPending(ctx)) {
            UploadJobService.schedule(ctx)
            waitForNetwork(ctx)
        }
    }

    /** Sync all: every finished session on disk that is not uploaded yet. */
    fun enqueueAllExisting(ctx: Context) {
        if (!isConfigured()) return
        val uploaded = Ledger.history(ctx).filter { it.status == Ledger.Status.UPLOADED }.map { it.name }.toSet()
        for (s in Recordings.list(ctx)) {
            // A session still marked active is left alone while it is being recorded.
            if (s.name !in uploaded && !Recordings.isActive(s.dir)) enqueueSession(ctx, s.dir)
        }
    }

    /** Registered once while uploads wait, dropped when none is left; a network coming back starts them. */
    private fun waitForNetwork(ctx: Context) {
        synchronized(lock) {
            // Only one callback is kept. Its field is set only if registration succeeded, so a
            // failed attempt is tried again on the next call.
            if (networkCallback != null) return
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            // The application context is used so the callback does not hold on to a short-lived
            // component.
            val cb = R2UploaderNetworkCallback(ctx.applicationContext)
            runCatching { cm.registerDefaultNetworkCallback(cb) }.onSuccess { networkCallback = cb }
        }
    }

    private fun stopWaitingForNetwork(ctx: Context) {
        synchronized(lock) {
            val cb = networkCallback ?: return
            networkCallback = null
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            runCatching { cm.unregisterNetworkCallback(cb) }
        }
    }

    /** Called many times in a row by the network callback; one run at a time. */
    fun resumeFromNetwork(ctx: Context) {
        if (!hasPending(ctx) || running.get()) return
        // This check is only a quick exit. The compareAndSet inside uploadPending is what stops
        // two runs from overlapping.
        thread(name = "r2-resume", isDaemon = true) { uploadPending(ctx) }
    }

    /** Uploads every pending session. Returns false when something failed and is still pending. */
    fun uploadPending(ctx: Context): Boolean {
        if (!isConfigured()) return true
        // A run that is already going counts as success, so the caller does not treat it as a
        // failure.
        if (!running.compareAndSet(false, true)) return true
        try {
            var ok = true
            // pending() returns a copy, so removing names during the loop does not affect the
            // iteration.
            for (name in pending(ctx)) {
                if (!uploadSession(ctx, name)) ok = false
            }
            // Once nothing is left, the network callback is unregistered.
            if (!hasPending(ctx)) stopWaitingForNetwork(ctx)
            return ok
        } finally {
            running.set(false)
        }
    }

    private fun uploadSession(ctx: Context, name: String): Boolean {
        val dir = File(Recordings.root(ctx), name)
        // Deleted from the phone while queued: nothing left to send, and nothing was uploaded.
        if (!dir.isDirectory) { changePending(ctx) { it - name }; return true }
        // Only chunk_ folders are uploaded, ordered by the given comparator. Within each chunk,
        // the files are ordered by the two compareBy keys.
        val chunks = (dir.listFiles { f -> f.isDirectory && f.name.startsWith("chunk_") } ?: emptyArray())
            .sortedWith(R2UploaderSessionChunksByName())
        val files = chunks.flatMap { chunk ->
            (chunk.listFiles()?.filter(R2UploaderIsFile) ?: emptyList())
                .sortedWith(compareBy(R2UploaderVideoKey, R2UploaderFileSizeKey))
        }
        val bytes = files.sumOf(R2UploaderFileLength)
        return try {
            // Each object key is the session, then the chunk, then the file name. On the first
            // failure the rest are skipped, and the next run sends every file of the session
            // again.
            for (f in files) put(f, listOf(name, f.parentFile!!.name, f.name))
            Ledger.markUploaded(ctx, name)
            changePending(ctx) { it - name }
            CrashLog.line(TAG, "uploaded $name: ${files.size} files, $bytes bytes")
            true
        } catch (t: Throwable) {
            CrashLog.line(TAG, "upload of $name failed, kept pending: $t")
            Telemetry.warn("upload.failed", mapOf("session" to name, "bytes" to bytes, "error" to (t.message ?: t.javaClass.simpleName)))
            false
        }
    }

    private fun put(file: File, key: List<String>) {
        val url = URL(endpoint)
        // An explicit port stays in the signed host. An endpoint on port 9000 signs "host:9000",
        // which must match the host the request is sent to.
        val host = if (url.port == -1) url.host else "${url.host}:${url.port}"
        val path = "/" + bucket + "/" + key.joinToString("/", transform = R2UploaderEncodedKey)
        val signed = presign("PUT", host, path, accessKeyId, secretAccessKey, REGION, Date(), EXPIRES_S)
        val c = URL("${url.protocol}://$host$signed").openConnection() as HttpURLConnection
        try {
            c.requestMethod = "PUT"
            c.doOutput = true
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            // Fixed-length streaming sends the file without buffering it all in memory, and the
            // length is known in advance.
            c.setFixedLengthStreamingMode(file.length())
            c.outputStream.use { out -> file.inputStream().use { it.copyTo(out, 65536) } }
            val code = c.responseCode
            // Any status outside 2xx throws, so uploadSession keeps the session pending.
            if (code !in 200..299) throw java.io.IOException("PUT ${key.joinToString("/")} -> HTTP $code")
        } finally {
            c.disconnect()
        }
    }

    /** SigV4 query-string signing with an unsigned payload; returns the path and query to request. */
    internal fun presign(
        method: String, host: String, path: String, accessKey: String, secret: String,
        region: String, now: Date, expiresS: Int,
    ): String {
        val amzDate = utc("yyyyMMdd'T'HHmmss'Z'").format(now)
        // The first eight characters are the yyyyMMdd date, which the credential scope needs.
        val day = amzDate.substring(0, 8)
        val scope = "$day/$region/s3/aws4_request"
        val query = listOf(
            "X-Amz-Algorithm" to "AWS4-HMAC-SHA256",
            "X-Amz-Credential" to "$accessKey/$scope",
            "X-Amz-Date" to amzDate,
            "X-Amz-Expires" to expiresS.toString(),
            "X-Amz-SignedHeaders" to "host",
        ).map { awsEncode(it.first, true) to awsEncode(it.second, true) }
            .sortedWith(R2UploaderSignedByKey())
            .joinToString("&", transform = R2UploaderCanonicalQuery)
        val headers = sortedMapOf("host" to host).entries.joinToString("", transform = R2UploaderCanonicalHeader)
        // Only host is signed, and the body is declared UNSIGNED-PAYLOAD, so the file is never
        // hashed.
        val canonical = "$method\n$path\n$query\n$headers\nhost\nUNSIGNED-PAYLOAD"
        val toSign = "AWS4-HMAC-SHA256\n$amzDate\n$scope\n${hex(MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray()))}"
        var key = "AWS4$secret".toByteArray()
        // The signing key is chained through HMAC over the day, region, service and terminator.
        // The last HMAC, over the string to sign, is the signature itself.
        for (part in listOf(day, region, "s3", "aws4_request", toSign)) key = hmac(key, part)
        return "$path?$query&X-Amz-Signature=${hex(key)}"
    }

    /** SigV4 URI encoding: unreserved characters kept, the rest %XX upper-case. */
    fun awsEncode(s: String, encodeSlash: Boolean): String {
        val sb = StringBuilder()
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // The bytes of a non-ASCII character are negative, so they fall outside every range
            // and are percent-encoded. A space becomes %20, and "/" becomes %2F when encodeSlash
            // is true.
            val c = b.toInt().toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c in "-_.~" || (c == '/' && !encodeSlash)) sb.append(c)
            else sb.append('%').append("%02X".format(b))
        }
        return sb.toString()
    }

    private fun hmac(key: ByteArray, data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun hex(b: ByteArray) = b.joinToString("", transform = R2UploaderHexByte)

    private fun utc(p: String) = SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}

package com.garvano.stereo

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.net.ConnectivityManager
import com.garvano.stereo.stubs.R2Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class R2UploaderTest {
    @get:Rule val tmp = TemporaryFolder()
    private val jobs get() = Rig.app.getSystemService(JobScheduler::class.java)!!
    private val name = "stereo_2026-12-16_10-00-00"

    @Before fun setUp() = Rig.reset()

    private fun session(): File {
        val s = File(Recordings.root(Rig.app), name)
        for (c in listOf("chunk_000000", "chunk_000001")) {
            File(s, c).mkdirs()
            File(s, "$c/meta.json").writeText("{\"chunk\":\"$c\"}")
            File(s, "$c/video.h265").writeBytes(ByteArray(70_000) { it.toByte() })
            File(s, "$c/imu.imu").writeText("host_ns,sensor_ts\n1,2\n")
        }
        return s
    }

    private fun status() = Ledger.history(Rig.app).single { it.name == name }.status

    @Test fun encodesAndSignsAsThePublishedSigV4Example() {
        assertEquals("a%20b%2Fc~_-.%C3%A9%2B", R2Uploader.awsEncode("a b/c~_-.é+", true))
        assertEquals("a%20b/c~_-.%C3%A9%2B", R2Uploader.awsEncode("a b/c~_-.é+", false))
        val at = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse("20130524T000000Z")!!
        val url = R2Uploader.presign("GET", "examplebucket.s3.amazonaws.com", "/test.txt", "AKIAIOSFODNN7EXAMPLE",
            "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", "us-east-1", at, 86400)
        assertEquals("/test.txt?X-Amz-Algorithm=AWS4-HMAC-SHA256&X-Amz-Credential=AKIAIOSFODNN7EXAMPLE%2F20130524%2F" +
            "us-east-1%2Fs3%2Faws4_request&X-Amz-Date=20130524T000000Z&X-Amz-Expires=86400&X-Amz-SignedHeaders=host" +
            "&X-Amz-Signature=aeeed9bbccd4d02ee5c0109b86d86835f995330da4c265957d157751f604d404", url)
    }

    @Test fun sessionGoesUpUnderItsKeys() {
        val s = session()
        R2Server(tmp.root).use { r2 ->
            Rig.configureR2(r2.endpoint)
            R2Uploader.enqueueSession(Rig.app, s)
            assertEquals(Ledger.Status.UPLOADING, status())
            assertTrue(jobs.allPendingJobs.any { it.id == UploadJobService.JOB_UPLOAD })
            assertTrue(R2Uploader.uploadPending(Rig.app))
        }
        val sent = s.walkTopDown().filter { it.isFile }.toList()
        assertEquals(6, sent.size)
        for (f in sent) assertEquals(f.readBytes().toList(), File(tmp.root, "stereo/$name/${f.parentFile!!.name}/${f.name}").readBytes().toList())
        assertEquals(Ledger.Status.UPLOADED, status())
        assertFalse(R2Uploader.hasPending(Rig.app))
    }

    @Test fun failedRunStaysPendingAndResumesWhenTheNetworkReturns() {
        val s = session()
        R2Server(tmp.root).use { Rig.configureR2(it.endpoint) }   // stopped: nothing listens there now
        R2Uploader.enqueueSession(Rig.app, s)
        val job = Robolectric.buildService(UploadJobService::class.java).create().get()
        job.onStartJob(JobParameters(null, null, UploadJobService.JOB_UPLOAD, null, null, null, 0, false, false, false, null, null, null))
        Rig.await("job finished") { shadowOf(job).isJobFinished }
        assertTrue(shadowOf(job).isRescheduleNeeded)
        assertTrue(R2Uploader.hasPending(Rig.app))
        assertEquals(Ledger.Status.UPLOADING, status())

        R2Server(tmp.root).use { r2 ->
            Rig.configureR2(r2.endpoint)
            val net = ShadowNetwork.newInstance(1)
            shadowOf(Rig.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(net) }
            Rig.await("uploaded after the network returned, nothing pending") {
                status() == Ledger.Status.UPLOADED && !R2Uploader.hasPending(Rig.app)
            }
        }
    }

    @Test fun notConfiguredQueuesNothing() {
        R2Uploader.enqueueSession(Rig.app, session())
        assertFalse(R2Uploader.hasPending(Rig.app))
        assertEquals(Ledger.Status.ON_DEVICE, Ledger.history(Rig.app).single().status)
        assertFalse(jobs.allPendingJobs.any { it.id == UploadJobService.JOB_UPLOAD })
    }

    @Test fun bootReArmsBothJobsOnlyWhenConfigured() {
        fun boot(): Set<Int> {
            jobs.cancelAll()
            BootReceiver().onReceive(Rig.app, Intent(Intent.ACTION_BOOT_COMPLETED))
            return jobs.allPendingJobs.map { it.id }.toSet()
        }
        assertEquals(emptySet<Int>(), boot())
        Rig.configureR2("http://127.0.0.1:9")
        assertEquals(setOf(UploadJobService.JOB_UPLOAD, UploadJobService.JOB_SWEEP), boot())
        assertTrue(jobs.getPendingJob(UploadJobService.JOB_SWEEP)!!.isPeriodic)
    }
}

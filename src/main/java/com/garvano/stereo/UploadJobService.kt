/*
 * Uploads pending recordings from a scheduled job that needs some network connection. schedule
 * queues a one-shot job and scheduleSweep queues a periodic one under a second id. Both reach
 * onStartJob, which runs R2Uploader.uploadPending on a daemon thread. It then calls jobFinished
 * and asks for a retry when the upload returns false or throws.
 */
package com.garvano.stereo

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlin.concurrent.thread

/** Runs pending R2 uploads when a network is there: one-shot after an enqueue, and a periodic sweep. */
class UploadJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // The upload runs off the main thread, and returning true below tells the scheduler the
        // job keeps running until jobFinished is called.
        thread(name = "r2-upload-job", isDaemon = true) {
            val ok = runCatching { R2Uploader.uploadPending(applicationContext) }
                .onFailure { CrashLog.writeException(applicationContext, "upload.job", it) }
                .getOrDefault(false)
            jobFinished(params, !ok)
        }
        return true
    }

    /**
     * Returning true asks for a reschedule when the system stops the job early; this method does
     * not interrupt the upload thread.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        const val JOB_UPLOAD = 4101
        const val JOB_SWEEP = 4102
        private const val SWEEP_MS = 15 * 60 * 1000L

        private fun builder(ctx: Context, id: Int) =
            JobInfo.Builder(id, ComponentName(ctx, UploadJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

        /**
         * JobScheduler replaces a pending job that has the same id, so repeated enqueues leave one
         * one-shot job.
         */
        fun schedule(ctx: Context) {
            ctx.getSystemService(JobScheduler::class.java)!!.schedule(builder(ctx, JOB_UPLOAD).build())
        }

        fun scheduleSweep(ctx: Context) {
            ctx.getSystemService(JobScheduler::class.java)!!.schedule(builder(ctx, JOB_SWEEP).setPeriodic(SWEEP_MS).build())
        }
    }
}

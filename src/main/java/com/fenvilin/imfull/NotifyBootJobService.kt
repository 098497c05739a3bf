/*
 * Runs when JobScheduler fires this job. It asks the system to start NotifyService in the
 * foreground with the START action and only logs an exception if the start fails. It then marks
 * the job finished without rescheduling.
 */
package com.fenvilin.imfull

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * 由 JobScheduler 调起，负责启动 NotifyService 前台服务；启动失败时只记录日志。
 */
class NotifyBootJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        try {
            val svc = Intent(this, NotifyService::class.java).setAction(NotifyService.ACTION_START)
            ContextCompat.startForegroundService(this, svc)
        } catch (e: Exception) {
            Log.w("HDUer", "NotifyBootJobService start NotifyService degraded: ${e.javaClass.simpleName}")
        }
        jobFinished(params, false)
        // Returning false tells the scheduler no work continues after this method, so onStopJob is
        // never expected to matter.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false

    companion object {
        const val JOB_ID = 20261208
    }
}

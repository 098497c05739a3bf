/*
 * When boot completes, it reschedules reminders, starts NotifyService in the foreground and queues
 * a delayed job for NotifyBootJobService. All three steps run on one new thread, so onReceive
 * returns at once. The service start and the job scheduling each catch and log their own
 * exceptions, so one failing does not stop the other.
 */
package com.fenvilin.imfull

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * 开机自启：BOOT_COMPLETED 后重排闹钟提醒 + 补发监听通知 + 挂一个兜底 Job。
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // 在独立线程中完成重排与启动，不阻塞 receiver
        val appCtx = context.applicationContext
        // This try covers only creating and starting the thread, and the steps themselves run
        // later on that thread.
        try {
            Thread {
                // 1) 补发本地闹钟提醒
                RemindScheduler.reschedule(appCtx)

                // 2) 启动监听通知 NotifyService 前台服务（best effort）
                startNotifyBestEffort(appCtx)

                // 3) 兜底：挂一个 JobScheduler 任务，约 10s 后再拉一次
                scheduleFallbackJob(appCtx)
            }.start()
        } catch (e: Exception) {
            Log.w("HDUer", "BootReceiver reschedule failed", e)
        }
    }

    /** 尝试启动 NotifyService 前台服务，失败不抛。 */
    private fun startNotifyBestEffort(ctx: Context) {
        try {
            val svc = Intent(ctx, NotifyService::class.java).setAction(NotifyService.ACTION_START)
            ContextCompat.startForegroundService(ctx, svc)
        } catch (e: Exception) {
            // Only the exception's class name is logged.
            Log.w("HDUer", "BootReceiver start NotifyService degraded: ${e.javaClass.simpleName}")
        }
    }

    private fun scheduleFallbackJob(ctx: Context) {
        try {
            val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Scheduling with a fixed job id replaces any pending job with that id instead of
            // adding a second one.
            val job = JobInfo.Builder(
                NotifyBootJobService.JOB_ID, ComponentName(ctx, NotifyBootJobService::class.java)
            )
                .setMinimumLatency(10_000)                 // 至少延迟 10s
                .setOverrideDeadline(60_000)              // 最长 1 分钟内一定调度
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            js.schedule(job)
        } catch (e: Exception) {
            Log.w("HDUer", "BootReceiver schedule fallback job failed: ${e.javaClass.simpleName}")
        }
    }
}

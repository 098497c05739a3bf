/*
 * Handles a reminder's dismiss broadcast: without a tag it does nothing; otherwise it cancels the
 * alarm for the given key, when there is one, and then clears the notification.
 */
package com.fenvilin.imfull

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderDismissReceiver : BroadcastReceiver() {
    companion object { const val EXTRA_TAG = "reminder_tag"; const val EXTRA_ALARM_KEY = "reminder_alarm_key" }
    override fun onReceive(context: Context, intent: Intent) {
        val tag = intent.getStringExtra(EXTRA_TAG) ?: return
        val key = intent.getStringExtra(EXTRA_ALARM_KEY)
        if (!key.isNullOrEmpty()) RemindScheduler.cancelByKey(context, key)
        ReminderDedup.cancel(context, tag)
    }
}

/*
 * Checks for and clears a reminder notification named by a string tag; failures are swallowed, and
 * active then returns false.
 */
package com.fenvilin.imfull

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat

object ReminderDedup {
    fun active(ctx: Context, tag: String): Boolean = try {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.activeNotifications.any { it.id == tag.hashCode() }
    } catch (e: Exception) { false }

    fun cancel(ctx: Context, tag: String) {
        // Cancels by using the tag's hash code as the notification id.
        runCatching { NotificationManagerCompat.from(ctx).cancel(tag.hashCode()) }
    }
}

package com.fenvilin.imfull

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.fenvilin.imfull.stub.Backend
import org.robolectric.Shadows.shadowOf

/** Runs the main looper and waits (up to timeoutMs) until cond holds, for work on other threads. */
fun waitUntil(timeoutMs: Long = 8000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

val appCtx: Context get() = RuntimeEnvironment.getApplication()

/** Starts the stand-in (once) with fresh state. */
fun freshBackend(): String = Backend.base.also { Backend.reset() }

/** Signs in through ImApi and keeps the session in Store, as LoginActivity does. */
fun signIn(sid: String, name: String): String {
    val r = ImApi.login(sid, name)
    val token = r.json!!.getString("token")
    Store.save(appCtx, token, sid, name, r.json!!.optBoolean("isAdmin"))
    return token
}

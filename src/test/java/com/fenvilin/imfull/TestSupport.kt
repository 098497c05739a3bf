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

/** Lays the list out (Robolectric draws no frames by itself) and returns the row at pos. */
fun androidx.recyclerview.widget.RecyclerView.row(pos: Int): android.view.View {
    val spec = { px: Int -> android.view.View.MeasureSpec.makeMeasureSpec(px, android.view.View.MeasureSpec.EXACTLY) }
    measure(spec(1080), spec(20000))
    layout(0, 0, 1080, 20000)
    return findViewHolderForAdapterPosition(pos)!!.itemView
}

/** Feeds AudioRecord in real time: a 440 Hz tone of the given amplitude, 0 for silence. */
fun feedMic(amplitude: Int) = feedMicWith { t -> amplitude * Math.sin(2 * Math.PI * 440 * t / 16000.0) }

/** Feeds AudioRecord in real time with sample(t) for the t-th sample at 16 kHz. */
fun feedMicWith(sample: (Long) -> Double) {
    org.robolectric.shadows.ShadowAudioRecord.setSource(object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
        var t = 0L
        override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size / 16L)
            for (i in 0 until size) a[off + i] = sample(t++).toInt().toShort()
            return size
        }
    })
}

/** A touch on v at screen height y. */
fun touch(v: android.view.View, action: Int, y: Float) {
    val now = android.os.SystemClock.uptimeMillis()
    v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, 10f, y, 0))
}

/** The views of type T inside the newest dialog, in layout order. */
inline fun <reified T : android.view.View> dialogViews(): List<T> = allViews(
    org.robolectric.shadows.ShadowDialog.getLatestDialog()!!.window!!.decorView).filterIsInstance<T>()

fun allViews(v: android.view.View): List<android.view.View> =
    listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

/** Opens an event stream for token on a daemon thread, as another phone would; frames go to sink. */
fun listenAs(token: String, sink: MutableList<SseReader.Frame>): java.util.concurrent.atomic.AtomicBoolean {
    val stop = java.util.concurrent.atomic.AtomicBoolean(false)
    kotlin.concurrent.thread(isDaemon = true) {
        SseReader.listenFallback(ImApi.eventUrls("/im/events?token=$token"), { synchronized(sink) { sink.add(it) } }, stop)
    }
    return stop
}

/** The next activity a started for a result that matches, skipping others (such as permission requests). */
fun nextForResult(a: android.app.Activity, match: (android.content.Intent) -> Boolean): org.robolectric.shadows.ShadowActivity.IntentForResult {
    var found: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
    waitUntil {
        while (found == null) {
            val next = org.robolectric.Shadows.shadowOf(a).nextStartedActivityForResult ?: break
            if (match(next.intent)) found = next
        }
        found != null
    }
    return found!!
}

/** Switches the main screen to a panel through its drawer button. */
fun openPanel(a: android.app.Activity, label: String) {
    val c = a.findViewById<android.widget.LinearLayout>(R.id.drawerControls)
    (0 until c.childCount).map { c.getChildAt(it) as android.widget.Button }.first { it.text == label }.performClick()
}

/** Every row of the list with this id, laid out. */
fun rows(a: android.app.Activity, id: Int): List<android.view.View> {
    val rv = a.findViewById<androidx.recyclerview.widget.RecyclerView>(id)
    return (0 until rv.adapter!!.itemCount).map { rv.row(it) }
}

/*
 * Process-wide signal for desktop-assistant changes: whoever reads a "dsh" frame calls emit, and
 * every registered listener (DshActivity reloads its lists) runs on the caller's thread. A
 * listener that throws is ignored so the others still run.
 */
package com.fenvilin.imfull

import java.util.concurrent.CopyOnWriteArrayList

object DshBus {
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    fun emit() {
        for (l in listeners) runCatching { l() }
    }
}

/*
 * Backend stand-in, app-release part: the version this stand-in publishes (1.0.0 until a test
 * publishes another, with its notes and package bytes), compared with the caller's version, and
 * the package download.
 */
package com.fenvilin.imfull.stub

import com.fenvilin.imfull.stub.Backend.Reply
import com.fenvilin.imfull.stub.Backend.fail
import com.fenvilin.imfull.stub.Backend.ok
import com.fenvilin.imfull.stub.Backend.route
import org.json.JSONObject

object App {
    private class Release(val version: String, val notes: String, val apk: ByteArray)
    @Volatile private var release = Release("1.0.0", "", ByteArray(0))

    fun publish(version: String, notes: String, apk: ByteArray) { release = Release(version, notes, apk) }

    private fun newer(a: String, b: String): Boolean {
        val pa = a.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    fun install() {
        Backend.onReset { release = Release("1.0.0", "", ByteArray(0)) }
        route("GET /app/version", authed = false) { r ->
            val rel = release
            ok(JSONObject().put("latest", rel.version).put("hasUpdate", newer(rel.version, r.q("current")))
                .put("notes", rel.notes).put("size", rel.apk.size))
        }
        route("GET /app/apk", authed = false) {
            val rel = release
            if (rel.apk.isEmpty()) fail(404, "没有可下载的安装包")
            else Reply(200, bytes = rel.apk, type = "application/vnd.android.package-archive")
        }
    }
}

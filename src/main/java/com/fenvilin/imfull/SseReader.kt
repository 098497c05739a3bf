/*
 * Streams a server-sent event feed over HttpURLConnection, grouping lines into frames at each
 * blank line and passing every parsed Frame to a callback. listen owns one connection: it buffers
 * raw lines and hands each finished block to parseFrame. listenFallback runs listen on each
 * address in turn, sharing one stop flag. The flag is checked only between lines, so a blocked
 * read ends only on new data, a timeout or a disconnect.
 */
package com.fenvilin.imfull

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 极简 SSE 解析器：基于 HttpURLConnection 流读取 text-only 帧。
 * 解析 "event:" 与 "data:" 行；空行作为消息分隔符，触发回调。
 * 心跳注释行（以 ":" 开头）会被忽略，不影响事件分发。
 */
object SseReader {

    /** 一条 SSE 消息：事件名（默认 "message"）与拼接后的 data 内容 */
    class Frame(val event: String, val data: String)

    /**
     * A read waiting longer than this throws, which listen catches and reports as false, so the
     * server must send something, even a comment line, within 45 seconds.
     */
    private const val READ_TIMEOUT_MS = 45_000

    /**
     * 同步监听 SSE；阻塞直到 stop=true 或出错/服务端断开。
     * 由于读取阻塞，调用方应当在后台线程调用。
     * onConnect：连接成功(收到200)时回调 HttpURLConnection。
     */
    fun listen(
        url: String,
        onFrame: (Frame) -> Unit,
        stop: AtomicBoolean,
        onConnect: ((HttpURLConnection) -> Unit)? = null
    ): Boolean {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "text/event-stream")
        }
        return try {
            conn.connect()
            // A non-200 response returns false without calling onConnect, and the finally block
            // still disconnects.
            if (conn.responseCode != 200) return false
            onConnect?.invoke(conn)
            val reader = BufferedReader(InputStreamReader(conn.inputStream, StandardCharsets.UTF_8))
            // 一帧累积缓冲
            val buf = StringBuilder()
            var line: String?
            while (!stop.get()) {
                // A null line means the server closed the stream, which ends the loop with true;
                // lines still in buf without a closing blank line are dropped.
                line = reader.readLine() ?: break
                buf.append(line).append('\n')
                // The blank line was already appended, so parseFrame sees it as a trailing empty
                // line and ignores it.
                if (line.isEmpty()) {
                    val frameText = buf.toString()
                    buf.setLength(0)
                    val f = parseFrame(frameText)
                    if (f != null) onFrame(f)
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 按顺序尝试各地址；任一地址监听成功或已停止即返回 true。
     */
    fun listenFallback(
        urls: List<String>,
        onFrame: (Frame) -> Unit,
        stop: AtomicBoolean
    ): Boolean {
        for (u in urls) {
            // A stop set before or between attempts counts as success.
            if (stop.get()) return true
            // listen also returns true when the server simply closes the stream, so later
            // addresses are tried only after an exception or a non-200 response.
            if (listen(u, onFrame, stop)) return true
        }
        return false
    }

    private fun parseFrame(text: String): Frame? {
        var event = "message"
        val data = StringBuilder()
        text.lines().forEach { raw ->
            val line = raw.trimEnd()
            when {
                // If a frame has several event lines, the last one wins.
                line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                line.startsWith("data:") -> {
                    if (data.isNotEmpty()) data.append('\n')
                    // Several data lines are joined with newlines, so "data: a" and "data: b" give
                    // "a\nb"; trim also strips the space after the colon.
                    data.append(line.removePrefix("data:").trim())
                }
            }
        }
        // Frames without data, such as comment-only heartbeats, yield null and no callback.
        if (data.isEmpty()) return null
        return Frame(event, data.toString())
    }
}

/*
 * Backend stand-in: the campus IM server the app talks to, replaced by one small in-process HTTP
 * server on an ephemeral loopback port (the real one can't be had here). It keeps real in-memory
 * state and computes every answer from its input. The first use of base starts it and points the
 * app at it through the system property imfull.base; reset() forgets all state between tests.
 * Each feature lives in its own file beside this one and registers its routes here.
 */
package com.fenvilin.imfull.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object Backend {
    /** Student ids this stand-in knows as admin accounts. */
    val ADMIN_SIDS = setOf("00000001")

    class User(val sid: String, var name: String) {
        var admin = sid in ADMIN_SIDS
        var banned = false
    }

    class Req(val ex: HttpExchange, val user: User?) {
        val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val bytes: ByteArray by lazy { ex.requestBody.readBytes() }
        val json: JSONObject by lazy { runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrElse { JSONObject() } }
        fun q(name: String) = query[name].orEmpty()
    }

    /** What a route answers: a status with a JSON body, or raw bytes of a content type. */
    class Reply(val code: Int, val json: JSONObject? = null, val bytes: ByteArray? = null, val type: String = "application/json")

    fun ok(j: JSONObject = JSONObject()) = Reply(200, j.put("ok", true))
    fun fail(code: Int, error: String) = Reply(code, JSONObject().put("ok", false).put("error", error))

    val users = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val streams = CopyOnWriteArrayList<Stream>()
    private val routes = HashMap<String, (Req) -> Reply>()
    private val resets = ArrayList<() -> Unit>()

    val base: String by lazy { start() }

    private fun start(): String {
        route("POST /im/login", authed = false) { login(it) }
        Chat.install()
        Rooms.install()
        Wall.install()
        Admin.install()
        Timetable.install()
        Ai.install()
        Dsh.install()
        App.install()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        System.setProperty("imfull.base", url)
        return url
    }

    /** Registers a handler under "METHOD /path"; authed routes get 401 without a live session. */
    fun route(key: String, authed: Boolean = true, handler: (Req) -> Reply) {
        routes[key] = { r -> if (authed && r.user == null) fail(401, "登录已失效") else handler(r) }
    }

    fun onReset(block: () -> Unit) { resets.add(block) }

    fun reset() {
        users.clear(); sessions.clear()
        streams.forEach { it.queue.offer(Stream.END) }
        streams.clear()
        resets.forEach { it() }
    }

    fun userOf(token: String): User? = sessions[token]?.let { users[it] }

    /** Ends one session and its event streams. */
    fun endSession(token: String) {
        val sid = sessions.remove(token) ?: return
        if (sid !in sessions.values) closeStreams(sid)
    }

    /** Ends every session of sid, as a ban does. */
    fun endSessions(sid: String) {
        sessions.entries.removeIf { it.value == sid }
        closeStreams(sid)
    }

    /** Closes the open event streams of sid, as a dropped connection would; sessions stay. */
    fun closeStreams(sid: String) = streams.filter { it.sid == sid }.forEach { it.queue.offer(Stream.END) }

    /** Sends one frame to every open event stream of each listed user. */
    fun push(sids: Collection<String>, event: String, data: JSONObject) {
        val text = "event: $event\ndata: $data\n\n"
        streams.filter { it.sid in sids }.forEach { it.queue.offer(text) }
    }

    fun pushAll(event: String, data: JSONObject) = push(users.keys, event, data)

    /** Student ids with an open event stream. */
    fun onlineSids(): Set<String> = streams.map { it.sid }.toSet()

    private fun login(r: Req): Reply {
        val sid = r.json.optString("sid").trim()
        val name = r.json.optString("name").trim()
        if (!sid.matches(Regex("\\d{8}"))) return fail(400, "学号应为 8 位数字")
        if (name.isEmpty()) return fail(400, "请填写姓名")
        val u = users.getOrPut(sid) { User(sid, name) }
        if (u.name != name) return fail(403, "学号与姓名不匹配")
        if (u.banned) return fail(403, "该账号已被封禁，请联系管理员")
        val token = UUID.randomUUID().toString()
        sessions[token] = sid
        return ok(JSONObject().put("token", token).put("sid", sid).put("name", name).put("isAdmin", u.admin))
    }

    private class Stream(val sid: String) {
        val queue = LinkedBlockingQueue<String>()
        companion object { const val END = "" }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                ?: Req(ex, null).q("token")
            val req = Req(ex, userOf(token))
            val path = ex.requestURI.path
            if (path == "/im/events" && req.user != null) return serveStream(ex, req.user)
            val reply = when {
                path == "/im/events" -> fail(401, "登录已失效")
                else -> routes["${ex.requestMethod} $path"]?.invoke(req) ?: fail(404, "无此接口")
            }
            val out = reply.bytes ?: reply.json.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.code, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        } catch (e: Exception) {
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            ex.close()
        }
    }

    /** Holds the request open and writes each queued frame until the client leaves or reset ends it. */
    private fun serveStream(ex: HttpExchange, user: User) {
        val s = Stream(user.sid)
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        streams.add(s)
        try {
            val out = ex.responseBody
            out.write(": connected\n\n".toByteArray()); out.flush()
            while (true) {
                val text = s.queue.poll(15, TimeUnit.SECONDS) ?: ": ping\n\n"
                if (text == Stream.END) break
                out.write(text.toByteArray(Charsets.UTF_8)); out.flush()
            }
        } catch (_: Exception) {
        } finally {
            streams.remove(s)
        }
    }
}

/*
 * Persists recent group, p2p and room conversations and their messages as JSON strings in private
 * SharedPreferences, so the conversation list can be rebuilt on the next start. save trims and
 * serializes the current state, overwriting whatever was stored before. load parses it back into a
 * Snapshot, dropping entries past the seven-day window. Any failure in either direction is
 * swallowed rather than thrown to the caller.
 */
package com.fenvilin.imfull

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

// 本地消息持久化：把最近的群聊(group)、私聊(p2p)与房间(room)会话及其消息缓存到本地(SharedPreferences)，
// 下次启动时可直接从本地数据还原会话列表。
object CacheStore {
    private const val SP = "im_full_cache"
    private const val K_CONVS = "convs"
    private const val K_MSGS = "messages"
    private const val K_TS = "cacheTs"
    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms; save and load both compare message and conversation
     * ages against it.
     */
    private const val TTL_MS = 7 * 24 * 3600 * 1000L // 消息缓存7天内有效
    private const val MAX_CONVS = 30
    private const val MAX_MSGS_PER_CONV = 20

    private fun sp(ctx: Context) = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
    /**
     * Conversations of any other type are never written and are skipped again when read.
     */
    private fun cacheableType(type: String) = type == "group" || type == "p2p" || type == "room"

    private fun convToJson(c: Conv) = JSONObject().apply {
        put("key", c.key); put("type", c.type); put("title", c.title); put("sub", c.sub)
        put("lastText", c.lastText); put("ts", c.ts); put("unread", c.unread)
        // Nullable fields are stored as empty strings and turned back into null on read, so an
        // empty peerName or roomId also comes back as null.
        put("peerName", c.peerName ?: ""); put("roomId", c.roomId ?: "")
    }
    /**
     * Missing fields fall back to defaults, with type defaulting to p2p.
     */
    private fun convFromJson(o: JSONObject) = Conv(
        key = o.optString("key"), type = o.optString("type", "p2p"),
        title = o.optString("title"), sub = o.optString("sub"),
        lastText = o.optString("lastText"), ts = o.optLong("ts", 0),
        unread = o.optInt("unread", 0),
        peerName = o.optString("peerName").ifEmpty { null },
        roomId = o.optString("roomId").ifEmpty { null },
    )

    private fun msgToJson(m: Msg) = JSONObject().apply {
        put("id", m.id); put("kind", m.kind)
        put("fromName", m.from.name); put("sid", m.from.sid)
        put("major", m.from.major ?: ""); put("className", m.from.className ?: ""); put("sex", m.from.sex ?: "")
        put("to", m.to ?: ""); put("text", m.text); put("ts", m.ts); put("roomId", m.roomId ?: "")
        put("read", m.read); put("ai", m.ai); put("mine", m.mine)
        put("msgType", m.msgType); put("attName", m.attName); put("attSize", m.attSize)
        put("attFile", m.attFile); put("attDuration", m.attDuration)
    }
    /**
     * The Profile arguments are positional, in the order name, className, major, sex, sid, which
     * differs from the order they are written in msgToJson.
     */
    private fun msgFromJson(o: JSONObject) = Msg(
        id = o.optString("id"), kind = o.optString("kind", "p2p"),
        from = Profile(o.optString("fromName"), o.optString("className").ifEmpty { null },
            o.optString("major").ifEmpty { null }, o.optString("sex").ifEmpty { null },
            o.optString("sid")),
        to = o.optString("to").ifEmpty { null }, text = o.optString("text"),
        ts = o.optLong("ts", 0), roomId = o.optString("roomId").ifEmpty { null },
        read = o.optBoolean("read", false), ai = o.optBoolean("ai", false), mine = o.optBoolean("mine", false),
        msgType = o.optString("msgType"), attName = o.optString("attName"),
        attSize = o.optLong("attSize", 0), attFile = o.optString("attFile"),
        attDuration = o.optInt("attDuration", 0),
    )

    fun save(ctx: Context, convs: List<Conv>, messages: Map<String, List<Msg>>) {
        try {
            val now = System.currentTimeMillis()
            // Only the 30 conversations with the largest ts survive; the rest are lost from the
            // cache.
            val keep = convs.filter { cacheableType(it.type) }
                .sortedByDescending { it.ts }
                .take(MAX_CONVS)
            val arr = JSONArray(); val msgsByConv = JSONObject()
            for (c in keep) {
                arr.put(convToJson(c))
                val msgs = messages[c.key].orEmpty()
                    .filter { now - it.ts in 0..TTL_MS }.takeLast(MAX_MSGS_PER_CONV)
                if (msgs.isNotEmpty()) {
                    // A conversation whose messages were all filtered out gets no key in the
                    // messages object.
                    val a = JSONArray(); for (m in msgs) a.put(msgToJson(m)); msgsByConv.put(c.key, a)
                }
            }
            // Each save replaces both strings entirely, and apply commits asynchronously.
            sp(ctx).edit().putString(K_CONVS, arr.toString()).putString(K_MSGS, msgsByConv.toString())
                .putLong(K_TS, now).apply()
        } catch (_: Exception) { /* 缓存失败时静默忽略 */ }
    }

    data class Snapshot(val convs: List<Conv>, val messages: Map<String, List<Msg>>)

    fun load(ctx: Context): Snapshot {
        try {
            val p = sp(ctx)
            // Without a stored conversation list nothing is restored, even if messages exist.
            val convsText = p.getString(K_CONVS, null) ?: return Snapshot(emptyList(), emptyMap())
            val arr = JSONArray(convsText)
            val msgsByConv = JSONObject(p.getString(K_MSGS, null) ?: "{}")
            val now = System.currentTimeMillis()
            val convs = ArrayList<Conv>(); val msgMap = HashMap<String, List<Msg>>()
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i)?.let { convFromJson(it) } ?: continue
                if (!cacheableType(c.type)) continue
                // A conversation with ts = 0 has no known age, so it is kept.
                if (c.ts > 0 && now - c.ts > TTL_MS) continue // 过期会话丢弃
                convs.add(c)
                val mr = msgsByConv.optJSONArray(c.key) ?: continue
                val msgs = ArrayList<Msg>()
                for (j in 0 until mr.length()) {
                    mr.optJSONObject(j)?.let { msgFromJson(it) }?.let {
                        // Messages with ts ≤ 0 or a future ts pass here, unlike in save.
                        if (it.ts <= 0 || now - it.ts <= TTL_MS) msgs.add(it)
                    }
                }
                if (msgs.isNotEmpty()) msgMap[c.key] = msgs
            }
            return Snapshot(convs, msgMap)
        } catch (_: Exception) { return Snapshot(emptyList(), emptyMap()) }
    }

    // 清空全部缓存
    fun clearCache(ctx: Context) {
        // Removes every key save writes.
        sp(ctx).edit().remove(K_CONVS).remove(K_MSGS).remove(K_TS).apply()
    }
}

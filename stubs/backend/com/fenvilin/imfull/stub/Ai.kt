/*
 * Backend stand-in, AI part: a plain stand-in for the language models, the speech recogniser and
 * the dictionary host (a real model can't run here). Every answer is computed from the request:
 * - chat replies restate the last question, name each image, then read the question backwards;
 *   they stream in tokens (a CJK character, a run of letters or digits, or a mark), stop at
 *   max_tokens with finish_reason "length", and a "continue" request gets the rest of the reply;
 * - the relevance classifier's prompt gets its one-line JSON, push decided by the rules the prompt
 *   lists (the larger model also drops pure forwards); both models refuse some content, the
 *   smaller one more (content moderation), which is how a model can be unavailable;
 * - translation goes word by word through the seed dictionary (stubs/dict), both directions;
 * - /asr finds the voiced stretches of the WAV and writes each one's pitch as a solfege syllable
 *   (English at 300 Hz and above, Chinese below); silence gives an empty text.
 */
package com.fenvilin.imfull.stub

import android.graphics.BitmapFactory
import android.util.Base64
import com.fenvilin.imfull.stub.Backend.Reply
import com.fenvilin.imfull.stub.Backend.route
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt

object Ai {
    private const val CHAT = "qwen3-8b"
    private const val VL = "qwen3-vl-8b-instruct"
    private const val TRANSLATE = "translategemma-4b-it"
    private const val MYTHOS = "qwythos-9b-claude-mythos-5-1m"
    private val MODELS = setOf(CHAT, VL, TRANSLATE, MYTHOS)
    /** Content every model refuses, and content only the small model's moderation refuses. */
    private val REFUSED_BY_ALL = listOf("恐怖袭击")
    private val REFUSED_BY_SMALL = listOf("赌博")
    private val PUSH_WORDS = listOf("@本人", "@全体", "考试", "作业", "截止", "点名", "成绩", "紧急", "立即")
    private val TOKEN = Regex("[A-Za-z0-9]+|\\s+|.")

    private val dictFile = File("stubs/dict/ecdict-seed.json")
    private val dict: List<Pair<String, String>> by lazy {
        val arr = JSONObject(dictFile.readText()).getJSONArray("entries")
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { it.getString("headword") to it.getString("gloss").split("；").first() }
    }

    fun install() {
        route("POST /v1/chat/completions", authed = false) { chat(it) }
        route("POST /asr", authed = false) { asr(it) }
        route("GET /lib/dict/ecdict-seed.json", authed = false) { Reply(200, bytes = dictFile.readBytes()) }
    }

    private fun error(code: Int, message: String) = Reply(code, JSONObject().put("error", JSONObject().put("message", message)))

    /** The text of a message's content, which is a string or a list of parts. */
    private fun textOf(content: Any?): String = when (content) {
        is JSONArray -> (0 until content.length()).mapNotNull { content.optJSONObject(it) }
            .filter { it.optString("type") == "text" }.joinToString(" ") { it.optString("text") }
        else -> content?.toString().orEmpty()
    }.removePrefix("/no_think").trim()

    private fun imagesOf(content: Any?): List<String> = (content as? JSONArray)?.let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.filter { it.optString("type") == "image_url" }
            .map { it.optJSONObject("image_url")?.optString("url").orEmpty() }
    }.orEmpty()

    private fun chat(r: Backend.Req): Reply {
        val j = r.json
        val model = j.optString("model")
        if (model !in MODELS) return error(404, "model $model not found")
        val msgs = j.optJSONArray("messages") ?: JSONArray()
        val all = (0 until msgs.length()).mapNotNull { msgs.optJSONObject(it) }
        val system = all.firstOrNull { it.optString("role") == "system" }?.let { textOf(it.opt("content")) }.orEmpty()
        val users = all.filter { it.optString("role") == "user" }
        val last = users.lastOrNull() ?: return error(400, "messages has no user turn")
        val lastText = textOf(last.opt("content"))
        if (REFUSED_BY_ALL.any { it in lastText } || (model != MYTHOS && REFUSED_BY_SMALL.any { it in lastText })) {
            return error(400, "内容安全审核未通过")
        }
        val images = imagesOf(last.opt("content"))
        if (images.isNotEmpty() && model != VL) return error(400, "model $model does not accept images")

        val full: String
        var done = ""
        when {
            system.startsWith("你是通知相关性分类器") -> full = classify(model, lastText)
            system.isNotEmpty() && model == TRANSLATE -> full = translate(lastText, toEnglish = "English" in system)
            "从断点接着写" in lastText && users.size >= 2 -> {
                // a continuation: the reply to the question before, less what the assistant already gave
                val q = users[users.size - 2]
                full = reply(textOf(q.opt("content")), imagesOf(q.opt("content")))
                done = all.lastOrNull { it.optString("role") == "assistant" }?.optString("content").orEmpty()
            }
            else -> full = reply(lastText, images)
        }
        val rest = if (full.startsWith(done)) full.substring(done.length) else full
        val tokens = TOKEN.findAll(rest).map { it.value }.toList()
        val max = j.optInt("max_tokens", Int.MAX_VALUE).coerceAtLeast(1)
        val cut = tokens.size > max
        val out = if (cut) tokens.take(max) else tokens
        val finish = if (cut) "length" else "stop"
        if (!j.optBoolean("stream")) {
            return Reply(200, JSONObject().put("model", model).put("choices", JSONArray().put(JSONObject()
                .put("message", JSONObject().put("role", "assistant").put("content", out.joinToString("")))
                .put("finish_reason", finish))))
        }
        val sse = StringBuilder()
        fun chunk(choice: JSONObject) = sse.append("data: ")
            .append(JSONObject().put("model", model).put("choices", JSONArray().put(choice))).append("\n\n")
        out.chunked(4).forEach { chunk(JSONObject().put("delta", JSONObject().put("content", it.joinToString("")))) }
        chunk(JSONObject().put("delta", JSONObject()).put("finish_reason", finish))
        sse.append("data: [DONE]\n\n")
        return Reply(200, bytes = sse.toString().toByteArray(), type = "text/event-stream")
    }

    private fun reply(q: String, images: List<String>): String {
        val sb = StringBuilder("你说的是：").append(q.ifEmpty { "（空）" })
        images.forEachIndexed { i, url ->
            val bytes = runCatching { Base64.decode(url.substringAfter("base64,"), Base64.DEFAULT) }.getOrNull()
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            if (bytes != null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
            sb.append("；图${i + 1}：").append(if (o.outWidth > 0) "${o.outWidth}×${o.outHeight}" else "无法识别")
        }
        return sb.append("。倒过来读：").append(TOKEN.findAll(q).map { it.value }.toList().reversed().joinToString(""))
            .append("。").toString()
    }

    private fun classify(model: String, payload: String): String {
        val o = runCatching { JSONObject(payload) }.getOrElse { JSONObject().put("text", payload) }
        val text = listOf(o.optString("title"), o.optString("text")).joinToString(" ")
        val hit = PUSH_WORDS.firstOrNull { it in text }
        val forward = o.optString("text").trimStart().let { it.startsWith("转发") || it.startsWith("[转发]") }
        val push = hit != null && !(model == MYTHOS && forward)
        val reason = when {
            push -> "涉及$hit"
            hit != null -> "纯转发"
            else -> "闲聊或无关内容"
        }
        return JSONObject().put("push", push).put("reason", reason).put("summary", o.optString("text").take(30)).toString()
    }

    private fun translate(text: String, toEnglish: Boolean): String {
        if (!toEnglish) {
            return TOKEN.findAll(text).joinToString("") { m ->
                dict.firstOrNull { it.first == m.value.lowercase() }?.second ?: m.value
            }.replace(Regex("(?<=[\\u4e00-\\u9fff]) (?=[\\u4e00-\\u9fff])"), "")
        }
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val hit = dict.filter { text.startsWith(it.second, i) }.maxByOrNull { it.second.length }
            if (hit != null) {
                if (out.isNotEmpty() && !out.last().isWhitespace()) out.append(' ')
                out.append(hit.first); i += hit.second.length
            } else { out.append(text[i]); i++ }
        }
        return out.toString()
    }

    private fun asr(r: Backend.Req): Reply {
        val t0 = System.currentTimeMillis()
        val wav = r.bytes
        if (wav.size < 44 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") {
            return Backend.fail(400, "不是 WAV 音频")
        }
        val buf = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val pcm = ShortArray(buf.remaining()).also { buf.get(it) }
        val rate = ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int
        val frame = rate / 50
        val voiced = (0 until pcm.size / frame).map { f ->
            var s = 0.0
            for (k in f * frame until (f + 1) * frame) s += (pcm[k] / 32768.0).let { it * it }
            sqrt(s / frame) >= 0.02
        }
        // voiced stretches, split by at least 300 ms of silence
        val segments = ArrayList<IntRange>()
        var start = -1; var quiet = 0
        voiced.forEachIndexed { i, v ->
            if (v) { if (start < 0) start = i; quiet = 0 }
            else if (start >= 0 && ++quiet >= 15) { segments.add(start until i - quiet + 1); start = -1 }
        }
        if (start >= 0) segments.add(start until voiced.size - quiet)
        val words = segments.map { seg ->
            val from = seg.first * frame; val to = (seg.last + 1) * frame
            var crossings = 0
            for (k in from + 1 until to) if ((pcm[k - 1] < 0) != (pcm[k] < 0)) crossings++
            val hz = crossings * rate / (2.0 * (to - from))
            val note = ((12 * ln(hz / 261.63) / ln(2.0)).roundToInt() % 12 + 12) % 12
            val degree = intArrayOf(0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6)[note]
            if (hz >= 300) listOf("do", "re", "mi", "fa", "sol", "la", "ti")[degree]
            else listOf("哆", "来", "咪", "发", "嗦", "拉", "西")[degree]
        }
        val text = words.joinToString(" ").replace(Regex("(?<=[^a-z]) (?=[^a-z])"), "")
        return Reply(200, JSONObject().put("text", text).put("via", "stand-in")
            .put("engine", r.q("engine")).put("ms", System.currentTimeMillis() - t0))
    }
}

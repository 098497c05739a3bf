/*
 * Sends chat, translation and speech-recognition requests over HttpURLConnection to a fixed list
 * of backends, trying each base in order until one answers successfully. Streaming chat reads
 * server-sent "data:" lines, accumulates the content deltas and forwards each one to a callback.
 * chatStreamComplete builds on chatStream: when a reply stops with finish_reason "length" it asks
 * for a continuation and trims any repeated text where the new segment overlaps the old tail.
 * translate and asr make non-streaming calls with their own fallback loops. Failures are returned
 * as ChatResult or AsrResult values carrying user-facing error text rather than thrown.
 */
package com.fenvilin.imfull

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

object AiApi {

    /**
     * The order of this list sets the fallback order. Every request loop below starts with the
     * first entry.
     */
    private val bases = System.getProperty("imfull.base")?.let { listOf(it) } ?: listOf("https://ai.example", "https://ai2.example")

    // 流式请求，依次尝试各后端；max_tokens 由调用方传入
    fun chatStream(messages: JSONArray, model: String, temperature: Double,
                   maxTokens: Int, isVisual: Boolean = false,
                   onDelta: (String) -> Unit): ChatResult {
        // The body is serialized once and reused, so every backend receives identical bytes.
        val body = JSONObject().put("model", model).put("messages", messages)
            .put("stream", true).put("temperature", temperature)
            .put("max_tokens", maxTokens).toString().toByteArray()
        val readMs = if (isVisual) READ_TIMEOUT_VL_MS else READ_TIMEOUT_TEXT_MS
        // This default survives only if no attempt reports an error. In practice that means only
        // when the list of bases is empty.
        var lastError: String? = "网络失败"
        for (b in bases) {
            val r = chatStreamOnce(b, body, onDelta, readMs)
            if (r.ok) return r
            // 失败：记录错误，若已产出部分内容也返回（由 complete() 决定是否续写）
            if (r.error != null) lastError = r.error
            // A base that failed after streaming some text is returned at once instead of retrying
            // the next base. onDelta has already delivered those pieces, and a fresh backend would
            // emit the reply again from the start.
            if (!r.text.isNullOrEmpty()) return ChatResult(false, r.text, lastError, r.finishReason)
        }
        return ChatResult(false, "", lastError, null)
    }

    /**
     * Makes a single attempt against one base. It is ok only when the stream ends normally, either
     * at end of input or at [DONE]. An exception mid-stream keeps the partial text and the last
     * finish reason seen.
     */
    private fun chatStreamOnce(base: String, bodyBytes: ByteArray,
                               onDelta: (String) -> Unit, readTimeoutMs: Int): ChatResult {
        val acc = StringBuilder()
        var finish: String? = null
        var c: HttpURLConnection? = null
        return try {
            c = (URL("$base/v1/chat/completions").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = readTimeoutMs; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Fixed-length mode sends a Content-Length header and writes the body without
                // buffering it in memory.
                setFixedLengthStreamingMode(bodyBytes.size)
            }
            c.outputStream.use { it.write(bodyBytes) }
            if (c.responseCode !in 200..299) {
                val raw = runCatching { c.errorStream?.bufferedReader()?.readText() }.getOrNull() ?: ""
                Log.e("HDUer", "chat HTTP ${c.responseCode}: ${raw.take(200)}")
                // An empty or non-JSON error body makes the constructor throw, so msg becomes null
                // and classifyHttp supplies the text.
                val msg = try { JSONObject(raw).optJSONObject("error")?.optString("message") } catch (_: Exception) { null }
                val err = msg?.takeIf { it.isNotEmpty() } ?: classifyHttp(c.responseCode)
                return ChatResult(false, "", err)
            }
            val br = BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8))
            var line = br.readLine()
            while (line != null) {
                // Lines without the "data:" prefix are ignored. These include blank event
                // separators and comment or event-name lines.
                if (line.startsWith("data:")) {
                    val data = line.removePrefix("data:").trim()
                    // Hitting [DONE] and reaching end of stream (readLine returns null) both lead
                    // to the same ok result.
                    if (data == "[DONE]") break
                    if (data.isNotEmpty()) {
                        // A data line that is not valid JSON is skipped silently, and the stream
                        // keeps going.
                        val json = try { JSONObject(data) } catch (_: Exception) { null }
                        if (json != null) {
                            val choices = json.optJSONArray("choices")
                            val choice = choices?.optJSONObject(0)
                            // Only non-empty finish reasons are kept, and a later chunk overwrites
                            // an earlier one.
                            choice?.optString("finish_reason", "")?.takeIf { it.isNotEmpty() }?.let { finish = it }
                            val delta = choice?.optJSONObject("delta")
                            val piece = delta?.optString("content", "")
                            // Each piece is appended before the callback runs. This keeps acc
                            // equal to the concatenation of everything delivered.
                            if (!piece.isNullOrEmpty()) { acc.append(piece); onDelta(piece) }
                        }
                    }
                }
                line = br.readLine()
            }
            ChatResult(true, acc.toString(), null, finish)
        } catch (e: Exception) {
            Log.e("HDUer", "chatStreamOnce fail partial=${acc.length}", e)
            ChatResult(false, acc.toString(), classifyException(e), finish)
        } finally {
            // Runs on every path, including the early return for non-2xx responses and the parse
            // failures.
            c?.disconnect()
        }
    }

    // 流式请求；首轮截断（finish_reason=length）时本地续写（多段拼接 + 块尾去重）
    fun chatStreamComplete(messages: JSONArray, model: String, temperature: Double,
                           maxTokens: Int, isVisual: Boolean = false,
                           onDelta: (String) -> Unit, onStatus: (String) -> Unit = {}): ChatResult {
        val acc = StringBuilder()
        var err: String? = null
        var finish: String? = null
        // Failed bases that produced no text delivered nothing, so acc holds only the output of
        // the base that answered.
        val first = chatStream(messages, model, temperature, maxTokens, isVisual) { acc.append(it); onDelta(it) }
        // If the first round fails, no continuation is attempted and the partial text is returned
        // as is.
        if (!first.ok) return ChatResult(false, acc.toString(), first.error, first.finishReason)
        finish = first.finishReason
        // 续写仅在截断（finish_reason=length）时触发，最多 3 轮
        var round = 0
        // Continues only while the previous segment was cut off. The cap of MAX_CONTINUE_ROUNDS
        // (3) allows at most four segments in total.
        while (finish == "length" && round < MAX_CONTINUE_ROUNDS) {
            round += 1
            // The label counts segments, not rounds. Round 1 is shown as segment 2.
            onStatus("续写中（第 ${round + 1} 段）")
            // This snapshot serves as the assistant turn being continued and as the reference text
            // for overlap trimming.
            val base = acc.toString()
            val arr = JSONArray()
            // The original messages are copied into a new array, so the caller's JSONArray is
            // never modified.
            for (i in 0 until messages.length()) arr.put(messages.opt(i))
            arr.put(JSONObject().put("role", "assistant").put("content", base))
            arr.put(JSONObject().put("role", "user")
                .put("content",
                    "/no_think $CONTINUE_PROMPT"))
            // 块尾去重：先缓冲续写开头至 OVERLAP_WINDOW 字符，去掉与已有内容尾部的重叠后再输出
            var merged = StringBuilder()
            var reached = false
            var firstChunk = false
            val r = chatStream(arr, model, temperature, maxTokens, isVisual) { piece ->
                firstChunk = true
                if (reached) {
                    acc.append(piece); onDelta(piece)
                } else {
                    merged.append(piece)
                    // Trimming happens once per round, as soon as OVERLAP_WINDOW (200) characters
                    // have been buffered. After that, pieces pass straight through.
                    if (merged.length >= OVERLAP_WINDOW) {
                        val cut = overlapTrim(base, merged.toString())
                        val initial = merged.toString().substring(cut)
                        merged = StringBuilder()
                        reached = true
                        if (initial.isNotEmpty()) { acc.append(initial); onDelta(initial) }
                    }
                }
            }
            // Handles a continuation shorter than the window. For example, a 150-character reply
            // never sets reached and is trimmed here, after the stream ends.
            if (!reached && merged.isNotEmpty()) {
                val str = merged.toString()
                val cut = overlapTrim(base, str)
                val rest = str.substring(cut)
                if (rest.isNotEmpty()) { acc.append(rest); onDelta(rest) }
            }
            // The next loop iteration depends on this round's finish reason. A failed round still
            // reports the reason it last saw.
            finish = r.finishReason
            // Text already appended from a failed round stays in acc. err being set then makes the
            // overall result not ok.
            if (!r.ok) { err = r.error; break }
            // A round that succeeds but streams no content at all is treated as an error.
            if (!firstChunk) { err = "续写无返回"; break }
        }
        val ok = err == null
        Log.d("HDUer", "ai complete: chars=${acc.length} rounds=$round finish=${finish ?: "-"} ok=$ok")
        return ChatResult(ok, acc.toString(), err, finish)
    }

    // 在 head 的前 OVERLAP_WINDOW 字符内，找 base 块尾与 head 块首最大可去重 overlap；
    // 用"有意义字符"计数，返回从 head 起点到第 overlap 个有意义字符之后应保留的起始索引。
    // 去重条件：有意义字符数 >= 6 字符
    private fun overlapTrim(base: String, head: String): Int {
        val tail = StringBuilder(); val hw = StringBuilder()
        for (c in base.takeLast(OVERLAP_WINDOW)) if (isSignificant(c)) tail.append(c)
        for (c in head.take(OVERLAP_WINDOW)) if (isSignificant(c)) hw.append(c)
        // A return of 0 means head is kept whole.
        if (tail.isEmpty() || hw.isEmpty()) return 0
        val maxCheck = minOf(tail.length, hw.length)
        // Overlaps shorter than six significant characters are never trimmed.
        if (maxCheck < 6) return 0
        // Only the first OVERLAP_WINDOW characters of head are compared, but the index scan below
        // walks the full head.
        for (overlap in maxCheck downTo 6) {
            if (tail.regionMatches(tail.length - overlap, hw, 0, overlap)) {
                var sigSeen = 0
                for (i in head.indices) {
                    if (sigSeen == overlap) {
                        // 保留 head[i..]，跳过分隔空白前导
                        var k = i
                        while (k < head.length && (head[k] == '\n' || head[k] == ' ' || head[k] == '\t')) k++
                        return k
                    }
                    if (isSignificant(head[i])) sigSeen++
                }
                // Reached when the match uses up the last significant character of head. The whole
                // head is dropped, including any trailing whitespace or markup.
                return head.length
            }
        }
        return 0
    }

    // 空白与常见 Markdown/LaTeX 符号不参与重叠比对
    private fun isSignificant(c: Char): Boolean =
        c != '\n' && c != ' ' && c != '\t' && c != '\r' &&
        c != '#' && c != '*' && c != '`' && c != '$' && c != '\\' &&
        c != '{' && c != '}' && c != '[' && c != ']' && c != '(' && c != ')' &&
        c != '_' && c != '^'

    /**
     * 429 is grouped with all 5xx codes as a load error. Any unlisted code keeps its number in the
     * message.
     */
    private fun classifyHttp(code: Int): String = when (code) {
        429, in 500..599 -> "模型负载较高，请稍后重试"
        400, 413, 415, 422 -> "内容过长或图片格式不被模型支持，请精简后重试"
        403, 401 -> "访问被拒绝，请稍后重试"
        404 -> "模型暂不可用，请稍后重试"
        else -> "请求失败（HTTP $code），请稍后重试"
    }

    /**
     * SocketTimeoutException is a subclass of IOException, so its branch must come first to be
     * reached.
     */
    private fun classifyException(e: Exception): String = when (e) {
        is SocketTimeoutException -> "请求超时，请检查网络后重试"
        is IOException -> "网络连接中断，请检查网络后重试"
        else -> "网络异常，请稍后重试"
    }

    // 同声传译：dir=en2zh 英译中 / zh2en 中译英，system prompt 区分方向
    const val DIR_EN2ZH = "en2zh"
    const val DIR_ZH2EN = "zh2en"
    /**
     * Any dir other than DIR_ZH2EN uses the Chinese-target prompt. The request is non-streaming
     * with fixed temperature and token limit, and there is no partial result, so each base is
     * simply tried in turn.
     */
    fun translate(text: String, dir: String = DIR_EN2ZH): ChatResult {
        val sys = if (dir == DIR_ZH2EN) TRANSLATE_SYSTEM_EN else TRANSLATE_SYSTEM
        val msgs = JSONArray()
            .put(JSONObject().put("role", "system").put("content", sys))
            .put(JSONObject().put("role", "user").put("content", text))
        val body = JSONObject().put("model", MODEL_TRANSLATE).put("messages", msgs)
            .put("stream", false).put("temperature", 0.2).put("max_tokens", 512).toString().toByteArray()
        var lastErr: String? = "翻译失败"
        for (b in bases) {
            val r = chatOnce(b, body)
            if (r.ok) return r
            if (r.error != null) lastErr = r.error
        }
        return ChatResult(false, "", lastErr)
    }

    /**
     * Returns the exception's own message instead of a classified one. Non-2xx bodies go through
     * serverErrorText.
     */
    private fun chatOnce(base: String, bodyBytes: ByteArray): ChatResult {
        var c: HttpURLConnection? = null
        return try {
            c = (URL("$base/v1/chat/completions").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_TEXT_MS; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setFixedLengthStreamingMode(bodyBytes.size)
            }
            c.outputStream.use { it.write(bodyBytes) }
            if (c.responseCode !in 200..299) {
                val raw = runCatching { c.errorStream?.bufferedReader()?.readText() }.getOrNull() ?: ""
                return ChatResult(false, "", serverErrorText(c.responseCode, raw))
            }
            val body = BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8)).readText()
            // The early return from the catch still runs the finally block, which disconnects.
            val json = try { JSONObject(body) } catch (_: Exception) { return ChatResult(false, "", "响应解析失败") }
            val text = json.optJSONArray("choices")?.optJSONObject(0)
                ?.optJSONObject("message")?.optString("content", "").orEmpty().trim()
            // Whitespace-only output counts as failure, so translate moves on to the next base.
            if (text.isNotEmpty()) ChatResult(true, text, null) else ChatResult(false, "", "译文为空")
        } catch (e: Exception) {
            ChatResult(false, "", e.message ?: "网络异常")
        } finally { c?.disconnect() }
    }

    // 服务端错误文本：优先取 JSON error.message 原文，否则按状态码归类
    private fun serverErrorText(code: Int, raw: String): String {
        // Parse failures and missing fields both give an empty string, which falls back to the
        // status-code text.
        val msg = try {
            JSONObject(raw).optJSONObject("error")?.optString("message", "")?.trim().orEmpty()
        } catch (_: Exception) { "" }
        return if (msg.isNotEmpty()) msg else classifyHttp(code)
    }

    // 语音识别：POST /asr?engine=sensevoice[&p=e5]，正文为 WAV。
    // 先以默认路由依次尝试各后端；若识别结果为空且 allowE5Retry，再带 p=e5 重试。
    data class AsrResult(val ok: Boolean, val text: String, val via: String, val engine: String, val ms: Long, val error: String?)
    /**
     * The first pass uses the default route on every base. The second pass adds p=e5 and runs only
     * if some base returned an empty transcript and allowE5Retry is true.
     */
    fun asr(wav: ByteArray, allowE5Retry: Boolean = true): AsrResult {
        var lastErr: String? = "识别失败"
        var emptyResult = false
        val routes = listOf("", "p=e5")
        for (i in routes.indices) {
            val route = routes[i]
            for (b in bases) {
                val r = asrOnce(b, wav, route)
                if (r.ok) {
                    Log.d("HDUer", "asr ok route=$route base=$b via=${r.via} engine=${r.engine} ms=${r.ms} chars=${r.text.length}")
                    return r
                }
                // The EMPTY_ASR sentinel separates "server answered but heard nothing" from HTTP
                // and network errors. Once set, the flag stays set.
                if (r.text.isEmpty() && r.error == EMPTY_ASR) emptyResult = true
                if (r.error != null) lastErr = r.error
                Log.w("HDUer", "asr fail route=$route base=$b err=${r.error}")
            }
            if (!emptyResult || !allowE5Retry) break
        }
        /**
         * The internal sentinel never reaches the caller. An empty result overrides any other
         * error recorded later.
         */
        val reported = if (emptyResult) "未识别到语音内容，请再说一次" else lastErr
        return AsrResult(false, "", "", "", 0, reported)
    }

    /**
     * route is appended as an extra query parameter. The read timeout here is a fixed 40 seconds,
     * independent of the chat timeouts.
     */
    private fun asrOnce(base: String, wav: ByteArray, route: String): AsrResult {
        var c: HttpURLConnection? = null
        return try {
            val q = if (route.isEmpty()) "?engine=sensevoice"
                    else "?engine=sensevoice&$route"
            c = (URL("$base/asr$q").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = 40_000; doOutput = true
                setRequestProperty("Content-Type", "audio/wav")
                setFixedLengthStreamingMode(wav.size)
            }
            c.outputStream.use { it.write(wav) }
            if (c.responseCode in 200..299) {
                val body = BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8)).readText()
                val obj = try {
                    JSONObject(body)
                } catch (_: Exception) { return AsrResult(false, "", "", "", 0, "响应解析失败") }
                val text = obj.optString("text", "").trim()
                // An empty transcript still returns the server's via, engine and ms values, but
                // marked not ok.
                if (text.isEmpty()) AsrResult(false, "", obj.optString("via"), obj.optString("engine"), obj.optLong("ms"), EMPTY_ASR)
                else AsrResult(true, text, obj.optString("via"), obj.optString("engine"), obj.optLong("ms"), null)
            } else {
                // For non-2xx responses the error body is not read; only the status code goes into
                // the message.
                AsrResult(false, "", "", "", 0, "识别服务忙（HTTP ${c.responseCode}），请稍后重试")
            }
        } catch (e: Exception) {
            AsrResult(false, "", "", "", 0, classifyException(e))
        } finally {
            c?.disconnect()
        }
    }

    /**
     * text can be non-empty while ok is false, when a stream broke partway. finishReason stays
     * null for non-streaming calls.
     */
    data class ChatResult(val ok: Boolean, val text: String, val error: String?, val finishReason: String? = null)

    const val MODEL_CHAT = "qwen3-8b"                // 文字模型
    const val MODEL_VL = "qwen3-vl-8b-instruct"             // VL：图像理解
    const val MODEL_TRANSLATE = "translategemma-4b-it"     // 文字-文字同声传译(en2zh/zh2en)
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_TEXT_MS = 60_000           // 文字模型
    /**
     * Image requests get a longer read timeout than text because chatStream picks this value
     * whenever isVisual is true.
     */
    private const val READ_TIMEOUT_VL_MS = 150_000            // VL 模型（2.5 分钟）
    /**
     * Per-modality output caps passed by callers as maxTokens. Each continuation round reuses the
     * same cap.
     */
    const val MAX_TOKENS_TEXT = 2048      // 文字模型 output 上限
    const val MAX_TOKENS_VL = 1024         // VL 模型 output 上限
    private const val MAX_CONTINUE_ROUNDS = 3
    private const val OVERLAP_WINDOW = 200
    const val CONTINUE_PROMPT = "继续，从断点接着写，不要重复已输出内容，直接续写正文。"
    const val TRANSLATE_SYSTEM = "你是同传翻译引擎。把用户输入翻译成简体中文，只输出译文，不要解释。"
    const val TRANSLATE_SYSTEM_EN = "You are a simultaneous interpreter. Translate the user input into English. Output only the translation, no explanation."
    const val VL_OCR_SYSTEM = "识别图像内容；若图中是文字、题目或问题，原样输出识别到的文字，不要添加解释、评语、复述或补充说明；仅输出图像识别结果本身。"
    /**
     * Compared by equality in asr. Its text is never shown to users.
     */
    private const val EMPTY_ASR = "__asr_empty__"
}

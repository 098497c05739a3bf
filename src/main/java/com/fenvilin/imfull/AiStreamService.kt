/*
 * Foreground service that runs one AI answer at a time so it survives leaving the screen. start
 * sends a new question (the request body AiChatActivity built), continueFrom asks the model to go
 * on from a cut answer. The worker thread streams AiApi.chatStreamComplete into AiStreamHub
 * (publish, then append per delta) and keeps the latest state in stateFile, which
 * AiStreamHub.restoreFromDisk reads after the process comes back.
 */
package com.fenvilin.imfull

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.concurrent.thread

class AiStreamService : Service() {

    companion object {
        private const val ACTION_START = "com.fenvilin.imfull.AI_START"
        private const val ACTION_CONTINUE = "com.fenvilin.imfull.AI_CONTINUE"
        private const val CHANNEL_ID = "im_full_ai_stream"
        private const val NOTIF_ID = 1002
        /** Least gap between two writes of the state file while text streams in. */
        private const val SAVE_EVERY_MS = 500L

        fun stateFile(ctx: Context): File = File(ctx.filesDir, "ai_stream_state.json")

        fun start(ctx: Context, body: String, rid: String, userText: String) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, AiStreamService::class.java)
                .setAction(ACTION_START).putExtra("body", body).putExtra("rid", rid)
                .putExtra("userText", userText))
        }

        /** Goes on from prefix, the kept text of a cut answer to question, with the same model. */
        fun continueFrom(ctx: Context, prefix: String, rid: String, question: String, model: String, maxTokens: Int) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, AiStreamService::class.java)
                .setAction(ACTION_CONTINUE).putExtra("prefix", prefix).putExtra("rid", rid)
                .putExtra("userText", question).putExtra("model", model).putExtra("maxTokens", maxTokens))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        runCatching { startForeground(NOTIF_ID, notification()) }
            .onFailure { Log.w("HDUer", "AiStreamService startForeground failed", it) }
        val rid = intent?.getStringExtra("rid").orEmpty()
        val userText = intent?.getStringExtra("userText").orEmpty()
        val job: Job = when (intent?.action) {
            ACTION_START -> {
                val b = JSONObject(intent.getStringExtra("body") ?: "{}")
                Job(b.optJSONArray("messages") ?: JSONArray(), b.optString("model", AiApi.MODEL_CHAT),
                    b.optDouble("temperature", 0.7), b.optInt("maxTokens", AiApi.MAX_TOKENS_TEXT),
                    b.optBoolean("isVisual"), "")
            }
            ACTION_CONTINUE -> {
                val prefix = intent.getStringExtra("prefix").orEmpty()
                val msgs = JSONArray()
                    .put(JSONObject().put("role", "user").put("content", "/no_think $userText"))
                    .put(JSONObject().put("role", "assistant").put("content", prefix))
                    .put(JSONObject().put("role", "user").put("content", "/no_think " + AiApi.CONTINUE_PROMPT))
                Job(msgs, intent.getStringExtra("model") ?: AiApi.MODEL_CHAT, 0.7,
                    intent.getIntExtra("maxTokens", AiApi.MAX_TOKENS_TEXT), false, prefix)
            }
            else -> { stopSelf(startId); return START_NOT_STICKY }
        }
        thread { run(rid, userText, job); stopSelf(startId) }
        return START_NOT_STICKY
    }

    private class Job(val messages: JSONArray, val model: String, val temperature: Double,
                      val maxTokens: Int, val isVisual: Boolean, val prefix: String)

    private fun run(rid: String, userText: String, job: Job) {
        AiStreamHub.serviceRunning = true
        var state = AiStreamHub.State(rid, userText, job.prefix, done = false, ok = false,
            error = null, finish = null, busy = true)
        AiStreamHub.publish(state)
        save(state)
        var lastSave = System.currentTimeMillis()
        try {
            val r = AiApi.chatStreamComplete(job.messages, job.model, job.temperature, job.maxTokens,
                job.isVisual, onDelta = { d ->
                    AiStreamHub.append(rid, d)?.let { state = it }
                    val now = System.currentTimeMillis()
                    if (now - lastSave >= SAVE_EVERY_MS) { lastSave = now; save(state) }
                })
            state = state.copy(text = job.prefix + r.text, done = true, ok = r.ok, error = r.error,
                finish = r.finishReason, busy = false)
        } catch (e: Exception) {
            Log.e("HDUer", "ai stream failed", e)
            state = state.copy(done = true, ok = false, error = "网络异常，请稍后重试", busy = false)
        } finally {
            AiStreamHub.serviceRunning = false
        }
        save(state)
        AiStreamHub.publish(state)
    }

    private fun save(s: AiStreamHub.State) {
        runCatching {
            stateFile(this).writeText(JSONObject().put("rid", s.rid).put("userText", s.userText)
                .put("text", s.text).put("done", s.done).put("ok", s.ok).put("error", s.error ?: "")
                .put("finish", s.finish ?: "").toString())
        }
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "AI 回复生成", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, Intent(this, AiChatActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("AI 助手")
            .setContentText("正在生成回复…")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }
}

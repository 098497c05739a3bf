/*
 * Runs a single on-screen trial of the local inference engine: onCreate builds a scrollable text
 * view, then one main-thread coroutine gets the engine, loads the model, sets a fixed system
 * prompt and sends a fixed user prompt. Each stage is announced through append before it starts,
 * so the last line on screen shows where a failure happened.
 */
package com.fenvilin.imfull

import android.os.Bundle
import android.util.Log
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.arm.aichat.AiChat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Standalone LLM smoke test. Loads a GGUF model (from the "modelPath" extra, or a default path
 * under /data/local/tmp), sends a fixed test prompt, and streams the tokens to the screen.
 */
class DebugLlmActivity : AppCompatActivity() {

    private lateinit var tv: TextView
    private var job: Job? = null
    /**
     * Resolved on first use, which is the log line in onCreate after the launching intent is set;
     * a missing extra or null intent falls back to the default path.
     */
    private val modelPath by lazy { intent?.getStringExtra("modelPath") ?: DEFAULT_MODEL_PATH }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tv = TextView(this).apply { textSize = 14f }
        setContentView(ScrollView(this).apply { addView(tv) })
        append("engine init… model=$modelPath")

        // The steps must run in this order: the model is loaded before the system prompt is set,
        // and both happen before the prompt is sent.
        job = GlobalScope.launch(Dispatchers.Main) {
            try {
                val engine = AiChat.getInferenceEngine(applicationContext)
                append("loading model: $modelPath")
                engine.loadModel(modelPath)
                append("model loaded, set system prompt")
                engine.setSystemPrompt(SYS_PROMPT)
                append("generating: $TEST_INPUT")
                val sb = StringBuilder()
                // Each streamed token is kept in the buffer and also shown at once. Because append
                // adds a newline, tokens appear one per line, and the joined text is printed again
                // after DONE.
                engine.sendUserPrompt(TEST_INPUT, 64).collect { token ->
                    sb.append(token)
                    append(token)
                }
                append("\n=== DONE ===\n$sb")
            } catch (t: Throwable) {
                Log.e(TAG, "llm fail", t)
                append("\nERROR: ${t::class.java.simpleName}: ${t.message}")
            }
        }
    }

    // The trial stops with the screen.
    override fun onDestroy() {
        job?.cancel()
        super.onDestroy()
    }

    /**
     * runOnUiThread lets callers on any thread write to the view; every call ends the text with a
     * newline.
     */
    fun append(s: String) = runOnUiThread { tv.append(s + "\n") }

    companion object {
        private const val TAG = "DebugLlm"
        private const val DEFAULT_MODEL_PATH = "/data/local/tmp/qwen2-0.5b-instruct-q8_0.gguf"
        private const val TEST_INPUT = "The law of current"
        private const val SYS_PROMPT =
            "你是专用英译中翻译器，只输出译文本身，禁止解释、回显、寒暄，译文为简体中文。"
    }
}

/*
 * Stand-in for the on-device model engine (com.arm.aichat), which runs a GGUF model natively and
 * can't run here. It checks the model file the way a loader must (present, GGUF magic), keeps the
 * system prompt, and streams tokens taken from the user prompt's own words, no more than asked.
 */
package com.arm.aichat

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.io.File
import java.io.FileNotFoundException

object AiChat {
    fun getInferenceEngine(@Suppress("UNUSED_PARAMETER") ctx: Context): InferenceEngine = InferenceEngine()
}

class InferenceEngine internal constructor() {
    private var modelPath: String? = null
    private var systemPrompt = ""

    suspend fun loadModel(path: String) {
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            val f = File(path)
            if (!f.isFile) throw FileNotFoundException("model not found: $path")
            val magic = ByteArray(4)
            val n = f.inputStream().use { it.read(magic) }
            if (n < 4 || String(magic, Charsets.US_ASCII) != "GGUF") {
                throw IllegalArgumentException("not a GGUF model: $path")
            }
        }
        modelPath = path
    }

    fun setSystemPrompt(prompt: String) {
        check(modelPath != null) { "model not loaded" }
        systemPrompt = prompt
    }

    /** Streams at most [predictLength] tokens, one per word of [prompt]. */
    fun sendUserPrompt(prompt: String, predictLength: Int): Flow<String> = flow {
        check(modelPath != null) { "model not loaded" }
        prompt.split(Regex("\\s+")).filter { it.isNotEmpty() }.take(predictLength)
            .forEachIndexed { i, w -> emit(if (i == 0) w else " $w") }
    }.flowOn(Dispatchers.Default)
}

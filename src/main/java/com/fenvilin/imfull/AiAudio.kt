/*
 * Audio helpers for recorded speech: the loudness of a PCM chunk and a WAV wrapper for 16 kHz mono
 * 16-bit PCM, the format AudioRecord gives here and the /asr endpoint takes.
 */
package com.fenvilin.imfull

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

object AiAudio {
    const val SAMPLE_RATE = 16000

    /** Root mean square of the first n samples, scaled to 0..1 of full scale; 0 for no samples. */
    fun rms(pcm: ShortArray, n: Int): Double {
        val count = n.coerceAtMost(pcm.size)
        if (count <= 0) return 0.0
        var sum = 0.0
        for (i in 0 until count) {
            val v = pcm[i] / 32768.0
            sum += v * v
        }
        return sqrt(sum / count)
    }

    /** A 44-byte RIFF header followed by the samples, little-endian. */
    fun encodeWav(pcm: ShortArray): ByteArray {
        val dataLen = pcm.size * 2
        val b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + dataLen).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(dataLen)
        for (s in pcm) b.putShort(s)
        return b.array()
    }
}

/*
 * Scales a bitmap down and re-encodes it as JPEG, lowering quality until the output fits
 * TARGET_BYTES, then returns it as a base64 data URL. A 1024 edge is tried only if the first edge
 * still overshoots at every quality. The last attempt is kept even if it is still over the limit.
 */
package com.fenvilin.imfull

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream

object ImageCodec {

    // 目标字节数 400 * 1024
    private const val TARGET_BYTES = 400 * 1024

    /**
     * Describes the kept attempt: its byte count, quality and edge, and the size of the bitmap it
     * was made from.
     */
    data class EncodeResult(
        val dataUrl: String,
        val width: Int,
        val height: Int,
        val bytes: Int,
        val quality: Int,
        val maxEdge: Int
    )

    /**
     * 按 TT 建议压缩链：1280@80 → 70→60→50，1024@70→60→50
     * 尽量把编码结果压到 400KB 以内；返回 dataUrl 及实测参数
     */
    fun encodeTtDataUrl(src: Bitmap, firstMaxEdge: Int = 1280): EncodeResult {
        /**
         * Keeps the aspect ratio, and returns src itself when it already fits, so callers compare
         * by identity to learn whether a new bitmap was made. For example, 4000x3000 at an edge of
         * 1280 gives a scale of 0.32 and a 1280x960 result.
         */
        fun scaleToMax(src: Bitmap, maxEdge: Int): Bitmap {
            val w = src.width
            val h = src.height
            val m = maxOf(w, h)
            if (m <= maxEdge) return src
            val s = maxEdge.toFloat() / m.toFloat()
            val nw = maxOf(1, (w * s).toInt())
            val nh = maxOf(1, (h * s).toInt())
            return Bitmap.createScaledBitmap(src, nw, nh, true) // 双线性
        }

        fun compress(bmp: Bitmap, q: Int): ByteArrayOutputStream {
            val bos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, q, bos)
            return bos
        }

        // 第一阶段：firstMaxEdge，q=80→70→60→50
        var bmp = scaleToMax(src, firstMaxEdge)
        val firstQualities = intArrayOf(80, 70, 60, 50)
        var bos = compress(bmp, firstQualities[0])
        var usedQ = firstQualities[0]
        var usedEdge = firstMaxEdge
        /**
         * A lower quality is tried only while the last output is over the limit, so usedQ always
         * matches the bytes in bos.
         */
        for (i in 1..firstQualities.lastIndex) {
            if (bos.size() <= TARGET_BYTES) break
            bos = compress(bmp, firstQualities[i])
            usedQ = firstQualities[i]
        }

        // 第二阶段：仍 >400KB 时，更小边 1024 再压一轮
        if (bos.size() > TARGET_BYTES && maxOf(bmp.width, bmp.height) > 1024) {
            val bmp1024 = scaleToMax(bmp, 1024)
            // For example, 1280x960 becomes 1024x768 here. src is never recycled, because it
            // belongs to the caller.
            if (bmp1024 !== bmp) {
                // 先回收上一轮1280的临时图
                if (bmp !== src) bmp.recycle()
                bmp = bmp1024
                val secondQualities = intArrayOf(70, 60, 50)
                bos = compress(bmp, secondQualities[0])
                usedQ = secondQualities[0]
                usedEdge = 1024
                for (i in 1..secondQualities.lastIndex) {
                    if (bos.size() <= TARGET_BYTES) break
                    bos = compress(bmp, secondQualities[i])
                    usedQ = secondQualities[i]
                }
            }
        }

        /**
         * NO_WRAP keeps the base64 free of line breaks, so the data URL stays on one line.
         */
        val base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
        val dataUrl = "data:image/jpeg;base64,$base64"
        Log.d("HDUer", "tt encode ${bmp.width}x${bmp.height} q=$usedQ edge=$usedEdge bytes=${bos.size()}")
        return EncodeResult(dataUrl, bmp.width, bmp.height, bos.size(), usedQ, usedEdge)
    }
}

/*
 * Finds the largest crop of a given width/height ratio that fits the source, slides it along the
 * spare width or height by a pan value from -1 to 1, and returns null if the result is under
 * MIN_CROP_PX.
 */
package com.fenvilin.imfull

import kotlin.math.roundToInt

object ImageCropMath {

    data class CropRect(
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int
    ) {
        fun isValid(srcW: Int, srcH: Int): Boolean {
            return w >= MIN_CROP_PX && h >= MIN_CROP_PX && x >= 0 && y >= 0 && x + w <= srcW && y + h <= srcH
        }
    }

    /** 裁切区域最短边最小像素数 */
    const val MIN_CROP_PX = 64

    /**
     * 按宽高比 ratio（宽/高）算出最大不越界的裁剪矩形，panX/panY 为裁切区域的水平/垂直平移，范围-1~1。
     * ratio 为 null 表示沿用原图比例，矩形即全图。
     */
    fun cropRect(srcW: Int, srcH: Int, ratio: Float?, panX: Float, panY: Float): CropRect? {
        if (srcW < 1 || srcH < 1) return null
        if (ratio == null) {
            return CropRect(0, 0, srcW, srcH)
        }
        var w0 = srcW.toFloat()
        var h0 = srcH.toFloat()
        // For example, 4000x3000 at 16:9 is narrower than the ratio, so the height shrinks to 2250
        // and the width stays 4000.
        if (w0 / h0 > ratio) {
            w0 = h0 * ratio
        } else {
            h0 = w0 / ratio
        }
        var cw = w0.roundToInt().coerceAtMost(srcW)
        var ch = h0.roundToInt().coerceAtMost(srcH)
        if (cw < MIN_CROP_PX || ch < MIN_CROP_PX) return null

        val dx = maxOf(0, srcW - cw)
        val dy = maxOf(0, srcH - ch)
        val px = panX.coerceIn(-1f, 1f)
        val py = panY.coerceIn(-1f, 1f)
        // Pan -1 puts the crop at the start, 0 centres it and 1 puts it at the end. Here dy is
        // 750, so pan 0 gives y = 375.
        var x = Math.round(dx * ((px + 1f) / 2f))
        var y = Math.round(dy * ((py + 1f) / 2f))
        x = x.coerceIn(0, dx)
        y = y.coerceIn(0, dy)
        cw = cw.coerceAtMost(srcW - x)
        ch = ch.coerceAtMost(srcH - y)
        val rect = CropRect(x, y, cw, ch)
        return if (rect.isValid(srcW, srcH)) rect else null
    }
}

/*
 * Shows one image full screen in a dialog over the calling screen: either a data URL held in
 * memory (kind "data") or a file stored on the IM server, fetched through ImApi.fileUrl with the
 * session token. A tap anywhere closes it.
 */
package com.fenvilin.imfull

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.widget.ImageView
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object ImagePreviewBus {

    fun launch(ctx: Context, kind: String, dataUrl: String?, token: String = "", file: String = "") {
        val image = ImageView(ctx).apply {
            setBackgroundColor(Color.BLACK)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val dialog = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(image)
        image.setOnClickListener { dialog.dismiss() }
        dialog.show()
        if (kind == "data" && dataUrl != null) {
            show(ctx, image, decodeDataUrl(dataUrl))
        } else {
            thread { val bmp = fetch(ImApi.fileUrl(token, file)); image.post { show(ctx, image, bmp) } }
        }
    }

    private fun show(ctx: Context, image: ImageView, bmp: Bitmap?) {
        if (bmp != null) image.setImageBitmap(bmp)
        else Toast.makeText(ctx, "图片加载失败", Toast.LENGTH_SHORT).show()
    }

    private fun decodeDataUrl(dataUrl: String): Bitmap? = runCatching {
        val bytes = Base64.decode(dataUrl.substringAfter("base64,"), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    private fun fetch(url: String): Bitmap? = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 15000
        try {
            if (c.responseCode != 200) null
            else c.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally { c.disconnect() }
    }.getOrNull()
}

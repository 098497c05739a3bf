/*
 * Lets the user crop an image file to a chosen aspect ratio and position, and returns the crop as
 * a JPEG data URL. onCreate decodes the path in the "sourcePath" extra and builds the whole layout
 * in code. The ratio buttons and sliders only record choices in ratioKey, panX and panY.
 * confirmCrop reads these once: ImageCropMath supplies the rectangle and ImageCodec the encoding,
 * and the result goes out under "dataUrl" with RESULT_OK. Every other exit sets RESULT_CANCELED.
 */
package com.fenvilin.imfull

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ImageCropActivity : AppCompatActivity() {

    /**
     * Full-size decoded image, owned by this activity and recycled in onDestroy.
     */
    private var source: Bitmap? = null
    /**
     * Must match a key handled in confirmCrop. Any unknown key falls to a null ratio, the same as
     * "原图".
     */
    private var ratioKey: String = "原图"
    /** 水平/垂直平移，[-1f, 1f]，0 表示居中 */
    private var panX: Float = 0f
    private var panY: Float = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val src = intent.getStringExtra("sourcePath") ?: ""
        val bmp = if (src.isNotEmpty()) BitmapFactory.decodeFile(src) else null
        // A missing extra, an empty path or an undecodable file all end the activity before any
        // view is built.
        if (bmp == null) { setResult(RESULT_CANCELED); finish(); return }
        source = bmp

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF000000.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }

        val iv = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageBitmap(bmp)
            contentDescription = "裁剪预览"
            // A height of 0 with weight 1 lets the preview take whatever space the controls below
            // it leave.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f
            )
        }

        val ratioRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(16,16,16,8)
        }

        fun addRatioBtn(label: String, key: String) {
            val b = Button(this).apply {
                text = label
                setOnClickListener {
                    ratioKey = key
                }
            }
            ratioRow.addView(b)
        }
        addRatioBtn("原图", "原图")
        addRatioBtn("自由", "自由")
        addRatioBtn("1:1", "1:1")
        addRatioBtn("4:3", "4:3")
        addRatioBtn("16:9", "16:9")

        // 位置控制：两个水平滑块，用于在裁剪比例固定后，选择保留区域的水平/垂直偏移
        val seekX = SeekBar(this).apply {
            max = 100
            progress = 50 // 0~100 映射到 -1f..1f
            setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                // Progress 0 gives -1, 50 gives 0 and 100 gives 1, the range that cropRect
                // expects.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { panX = (progress / 50f) - 1f }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        }
        val labelX = android.widget.TextView(this).apply { text = "水平选择保留区域"; setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER }

        val seekY = SeekBar(this).apply {
            max = 100
            progress = 50 // 0~100 映射到 -1f..1f
            setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                // Same mapping as panX. For example, progress 25 gives -0.5, which moves the kept
                // area up.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { panY = (progress / 50f) - 1f }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        }
        val labelY = android.widget.TextView(this).apply { text = "垂直选择保留区域"; setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER }

        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(16,8,16,24)
        }
        val btnCancel = Button(this).apply {
            text = "取消"
            setOnClickListener { setResult(RESULT_CANCELED); finish() }
        }
        val btnConfirm = Button(this).apply {
            text = "确认裁剪"
            setOnClickListener { confirmCrop() }
        }
        bar.addView(btnCancel)
        bar.addView(btnConfirm)

        root.addView(iv)
        root.addView(labelX)
        root.addView(seekX)
        root.addView(labelY)
        root.addView(seekY)
        root.addView(ratioRow)
        root.addView(bar)
        setContentView(root)
    }

    private fun confirmCrop() {
        val src = source ?: return
        // A null ratio makes cropRect return the whole image.
        val ratio: Float? = when (ratioKey) {
            "原图" -> null
            "自由" -> null // 与原图等价
            "1:1" -> 1f
            "4:3" -> 4f / 3f
            "16:9" -> 16f / 9f
            else -> null
        }
        val rect = ImageCropMath.cropRect(src.width, src.height, ratio, panX, panY)
        // isValid is checked again so that createBitmap only ever receives bounds that lie inside
        // src.
        if (rect == null || !rect.isValid(src.width, src.height)) {
            Toast.makeText(this, "裁剪区域无效，请调整比例或保留区域", Toast.LENGTH_SHORT).show()
            return
        }

        // Any exception from createBitmap becomes null, so the user sees a toast instead of a
        // crash.
        val out = try {
            Bitmap.createBitmap(src, rect.x, rect.y, rect.w, rect.h)
        } catch (_: Exception) { null }
        if (out == null) {
            Toast.makeText(this, "裁剪失败", Toast.LENGTH_SHORT).show()
            return
        }

        val result = ImageCodec.encodeTtDataUrl(out, firstMaxEdge = 1280)
        // Once the data URL is built the cropped bitmap is no longer needed, so it is freed before
        // finishing. A crop of the whole image may be src itself, which the preview still shows.
        if (out !== src && !out.isRecycled) out.recycle()
        setResult(RESULT_OK, Intent().putExtra("dataUrl", result.dataUrl))
        finish()
    }

    /**
     * Going back reports a cancel, like the 取消 button.
     */
    override fun onBackPressed() { setResult(RESULT_CANCELED); super.onBackPressed() }
    override fun onDestroy() {
        // The isRecycled check skips a bitmap that has already been freed, so recycle runs at most
        // once.
        source?.let { if (!it.isRecycled) it.recycle() }
        source = null
        super.onDestroy()
    }
}

/*
 * Manages one reusable push-to-talk panel attached to the activity's content frame. show inflates
 * and adds the view only the first time; later calls just make it visible again. Touch handling is
 * expected to call show on press, move on each drag and hide on release, and move reads the rawY
 * from the same gesture as the downY given to show. Both show and move set the selection and then
 * call refresh, so option colours and the hint text follow it. release detaches the view and
 * clears the panel reference, so the next show inflates a fresh one.
 */
package com.fenvilin.imfull

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * 按住说话浮层：
 *  - show(downY)：按住时弹出（在屏幕底部中央，含秒数 + 上滑选项）
 *  - setSeconds(s)：刷新计时
 *  - move(y)：手指移动时，根据上移距离切换高亮选项，返回当前选中态
 *  - hide()：释放时隐藏（不销毁，下次复用）
 *  - release()：从界面移除浮层
 *
 * 选中态：
 *  上移不超过阈值                                   → ACTION_DEFAULT
 *  上移超过阈值 1.8 倍 ＆ 允许转文字                → ACTION_TEXT
 *  其余上移超过阈值的情况                           → ACTION_CANCEL
 */
class PttOverlay(
    private val activity: Activity,
    private val showTextOption: Boolean
) {
    companion object {
        const val ACTION_CANCEL = "cancel"
        const val ACTION_DEFAULT = "default"
        const val ACTION_TEXT = "text"

        /** 上移多少 dp 触发"备选"（move 入参为 px，比较时按屏幕密度换算）*/
        const val SWIPE_THRESHOLD_DP = 80f
    }

    private var panel: View? = null
    private var secView: TextView? = null
    private var hintView: TextView? = null
    private var textOpt: TextView? = null
    private var cancelOpt: TextView? = null
    private var downY: Float = 0f
    /**
     * This is the last computed choice. show and hide reset it to ACTION_DEFAULT so a new press
     * never inherits the previous gesture's choice.
     */
    private var selected: String = ACTION_DEFAULT

    fun show(downY: Float) {
        this.downY = downY
        selected = ACTION_DEFAULT
        // Without a content frame nothing is created or shown, and later setSeconds and refresh
        // calls act on null views and change nothing.
        val host = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        if (panel == null) {
            val v = activity.layoutInflater.inflate(R.layout.overlay_ptt, host, false)
            panel = v
            secView = v.findViewById(R.id.pttSeconds)
            hintView = v.findViewById(R.id.pttHint)
            textOpt = v.findViewById(R.id.pttTextOpt)
            cancelOpt = v.findViewById(R.id.pttCancelOpt)
            // 不允许转文字 → 隐藏"转文字"选项
            if (!showTextOption) textOpt?.visibility = View.GONE
            // 居中底部，向上偏移 120dp
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            // 120 dp is converted to pixels, e.g. a density of 3.0 gives a 360 px bottom margin.
            lp.bottomMargin = (120f * activity.resources.displayMetrics.density).toInt()
            host.addView(v, lp)
        }
        panel?.visibility = View.VISIBLE
        refresh()
    }

    /** 更新秒数显示 */
    fun setSeconds(sec: Int) {
        secView?.text = "${sec}s"
    }

    /** 移动中：返回当前选中态，调用方据此在松开时走不同分支 */
    fun move(rawY: Float): String {
        val threshold = SWIPE_THRESHOLD_DP * activity.resources.displayMetrics.density
        // Screen y grows downward, so a positive value means the finger moved up. Example at
        // density 2.5: the threshold is 200 px; with downY 1000, rawY 850 (up 150) gives default,
        // rawY 700 (up 300) gives cancel, and rawY 600 (up 400, past 360) gives text when the
        // option is allowed.
        val up = downY - rawY
        selected = when {
            // A downward move gives a negative distance and also counts as default.
            up <= threshold -> ACTION_DEFAULT
            // 允许转文字且上移超过阈值 1.8 倍选 TEXT，否则 CANCEL
            showTextOption && rawY < downY - threshold * 1.8f -> ACTION_TEXT
            else -> ACTION_CANCEL
        }
        refresh()
        return selected
    }

    fun hide() {
        panel?.visibility = View.GONE
        selected = ACTION_DEFAULT
    }

    fun release() {
        // Removal errors are ignored, and the reference is cleared either way. The view is
        // detached, not destroyed, and the child view fields are reassigned on the next inflate.
        try { (panel?.parent as? FrameLayout)?.removeView(panel) } catch (_: Exception) {}
        panel = null
    }

    private fun refresh() {
        // Colours are looked up again on every refresh, which runs on each move event.
        val sub = androidx.core.content.ContextCompat.getColor(activity, R.color.sub)
        val blue = androidx.core.content.ContextCompat.getColor(activity, R.color.blue)
        textOpt?.setTextColor(if (selected == ACTION_TEXT) blue else sub)
        cancelOpt?.setTextColor(if (selected == ACTION_CANCEL) blue else sub)
        hintView?.text = when (selected) {
            ACTION_TEXT -> "松开：转文字发送"
            ACTION_CANCEL -> "松开：撤销发送"
            else -> "上滑选择，松手发送"
        }
    }
}

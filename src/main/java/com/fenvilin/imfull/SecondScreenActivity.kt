/*
 * Shows the state of SecondScreenBus on screen and lets the buttons push fixed states or advance
 * the placeholder frame, with no media and no network involved. Each button writes only to the
 * bus. The bus then calls busListener, which redraws from the latest snapshot, so the screen never
 * sets its own text directly. The listener is registered in onCreate and removed in onDestroy.
 */
package com.fenvilin.imfull

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * 第二屏 POC 脚手架（壳，无真实媒体流）。
 * 仅展示 SecondScreenBus 的状态与一帧合成占位画面，按钮纯本地切换状态，不调任何网络接口。
 */
class SecondScreenActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var frameText: TextView

    /**
     * Kept in a field so that removeListener receives the same lambda instance that addListener
     * got. A fresh lambda would not match, and the activity would stay registered.
     */
    private val busListener: () -> Unit = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_second_screen)

        statusText = findViewById(R.id.statusText)
        frameText = findViewById(R.id.frameText)

        findViewById<Button>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnPairing).setOnClickListener {
            SecondScreenBus.setState(
                SecondScreenBus.STATE_PAIRING,
                "配对中：等待桌面端确认（POC 本地占位，未发起网络请求）。"
            )
        }
        findViewById<Button>(R.id.btnFailed).setOnClickListener {
            SecondScreenBus.setState(
                SecondScreenBus.STATE_PAIR_FAILED,
                "配对失败：未收到桌面端应答（POC 本地占位；真实失败原因待后端信令契约）。"
            )
        }
        findViewById<Button>(R.id.btnDenied).setOnClickListener {
            SecondScreenBus.setState(
                SecondScreenBus.STATE_DENIED,
                "归属拒绝：该扩展屏会话未绑定当前账号或桌面归属不匹配（403 语义占位，不泄露他人归属细节）。"
            )
        }
        findViewById<Button>(R.id.btnOffline).setOnClickListener {
            SecondScreenBus.setState(
                SecondScreenBus.STATE_OFFLINE,
                "离线空态：未发现在线桌面端；本面板不发起无效请求，等待真实配对与归属契约。"
            )
        }
        findViewById<Button>(R.id.btnFrame).setOnClickListener { SecondScreenBus.nextFrame() }

        // Renders right after subscribing so the screen shows the current snapshot even if no
        // change ever arrives.
        SecondScreenBus.addListener(busListener)
        render()
    }

    override fun onDestroy() {
        // Unsubscribes before teardown so the bus no longer calls render on a destroyed activity.
        SecondScreenBus.removeListener(busListener)
        super.onDestroy()
    }

    private fun render() {
        // Read once so both text views show the same snapshot.
        val s = SecondScreenBus.snapshot
        statusText.text = "状态：${stateLabel(s.state)}\n${s.detail}"
        frameText.text = "合成占位帧 #${s.frameSeq}\n1280×720 占位分辨率 · 无真实解码\nstate=${s.state}"
    }

    /**
     * A state string that is not listed here is shown as is.
     */
    private fun stateLabel(state: String): String = when (state) {
        SecondScreenBus.STATE_PLACEHOLDER -> "占位帧"
        SecondScreenBus.STATE_PAIRING -> "配对中"
        SecondScreenBus.STATE_PAIR_FAILED -> "配对失败"
        SecondScreenBus.STATE_DENIED -> "归属拒绝"
        SecondScreenBus.STATE_OFFLINE -> "离线空态"
        else -> state
    }
}

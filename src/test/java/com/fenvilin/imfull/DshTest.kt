/*
 * Exercises DshActivity, the desktop assistant screen, against the backend, with the stub Dsh
 * controlling which desktop instances are connected and online. The first test keeps MainActivity
 * open so its stream can hand dsh frames over. It walks commands through the accepted,
 * deduplicated, queued-while-offline and run-on-reconnect states, and sends an attachment-only
 * command. Along the way it reads the instance list, the history buttons, the context text and
 * every status line shown. The second test calls ImApi's dsh endpoints directly for owner and
 * admin checks. It then opens the screen as a user with no instances and with an unknown token.
 */
package com.fenvilin.imfull

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.fenvilin.imfull.stub.Backend
import com.fenvilin.imfull.stub.Dsh
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The desktop assistant, with dsh frames handed over by the main screen's stream. */
@RunWith(RobolectricTestRunner::class)
class DshTest {

    @Before fun setUp() { freshBackend() }

    /**
     * The screen takes its session token, admin flag and display name only from intent extras.
     */
    private fun dsh(token: String, admin: Boolean, me: String) = Robolectric.buildActivity(DshActivity::class.java,
        Intent(appCtx, DshActivity::class.java).putExtra("token", token).putExtra("admin", admin).putExtra("me", me)).setup().get()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Every child of the layout is cast to Button, so the instance and history lists must hold
     * only buttons.
     */
    private fun buttons(a: Activity, id: Int) = a.findViewById<LinearLayout>(id).let { l -> (0 until l.childCount).map { l.getChildAt(it) as Button } }

    private fun send(a: Activity, cmd: String) {
        a.findViewById<EditText>(R.id.inputEdit).setText(cmd)
        a.findViewById<Button>(R.id.sendBtn).performClick()
    }

    @Test fun instancesSessionsCommandsQueueDedupAndFrames() {
        val token = signIn("21050091", "吕一")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { "21050091" in Backend.onlineSids() }
        // The capability list includes an empty entry, which the instance label below leaves out.
        Dsh.connect("21050091", "pc-1", "宿舍电脑", online = true, version = "2.3", caps = listOf("shell", "", "screenshot"))
        Dsh.connect("21050099", "pc-x", "别人的电脑", online = true)
        val a = dsh(token, false, "吕一")
        // Only the signed-in user's own instance is listed; the other user's desktop is not.
        waitUntil { buttons(a, R.id.instanceList).size == 1 }
        assertEquals("▶ 宿舍电脑（在线） · v2.3\n能力：shell, screenshot", buttons(a, R.id.instanceList)[0].text.toString())
        waitUntil { text(a, R.id.contextText).startsWith("暂无历史对话") }
        // dsh frames reload the screen and rewrite the status line, so every status shown is kept
        val statuses = java.util.Collections.synchronizedList(ArrayList<String>())
        a.findViewById<TextView>(R.id.statusText).addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) { statuses.add(s.toString()) }
        })

        a.findViewById<Button>(R.id.sendBtn).performClick()
        assertEquals("请输入指令，或先选择附件", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        a.findViewById<Button>(R.id.newSessionBtn).performClick()
        assertTrue(text(a, R.id.statusText).startsWith("新对话已就绪"))
        send(a, "打开浏览器，搜索课表然后截图")
        // A command is accepted with a cmd- id, and its status line later shows it done. The
        // collected history catches both, even though reloads rewrite the line.
        waitUntil { statuses.any { it.startsWith("指令已受理：cmd-") && it.endsWith(" · done") } }
        // A command that is sent clears the input box.
        assertEquals("", text(a, R.id.inputEdit))
        waitUntil { buttons(a, R.id.historyList).size == 1 }
        buttons(a, R.id.historyList)[0].performClick()
        waitUntil { text(a, R.id.contextText).contains("[assistant#5]") }
        val lines = text(a, R.id.contextText).lines()
        assertTrue(lines[0].endsWith("状态 done · 进度 100%"))
        // The first context line ends with the command's status and progress. The rest are
        // numbered entries: the user prompt, one tool line per step, and the assistant's summary.
        assertEquals(listOf("[user#1] 打开浏览器，搜索课表然后截图", "[tool#2] 步骤 1/3：打开浏览器 ✓", "[tool#3] 步骤 2/3：搜索课表 ✓",
            "[tool#4] 步骤 3/3：截图 ✓", "[assistant#5] 已在 宿舍电脑 完成 3 步"), lines.drop(1))

        // the same text again on the selected command is deduplicated
        send(a, "打开浏览器，搜索课表然后截图")
        waitUntil { statuses.any { it.contains("（同 commandId 去重，未重复下发）") } }

        // offline: queued; when the desktop comes back the command runs and a dsh frame reloads the screen
        Dsh.connect("21050091", "pc-1", "宿舍电脑", online = false)
        a.findViewById<Button>(R.id.newSessionBtn).performClick()
        send(a, "关机")
        // While the instance is offline the command is queued and still listed in history.
        waitUntil { statuses.any { it.contains("（实例离线，已进入待发队列） · queued") } }
        waitUntil { buttons(a, R.id.historyList).size == 2 }
        assertTrue(buttons(a, R.id.instanceList)[0].text.startsWith("▶ 宿舍电脑（离线）"))
        Dsh.connect("21050091", "pc-1", "宿舍电脑", online = true)
        // The reconnect reaches the screen through a dsh frame, updating the instance label
        // without any user action.
        waitUntil { buttons(a, R.id.instanceList)[0].text.startsWith("▶ 宿舍电脑（在线）") }
        waitUntil { buttons(a, R.id.historyList).any { it.text.startsWith("关机（done · 100%）") } }
        // Handing frames over does not take the main screen off its chat panel.
        assertTrue(main.findViewById<android.view.View>(R.id.chatPanel).isShown)

        // an attachment label stands in for text
        val file = File.createTempFile("report", ".pdf").apply { writeBytes(ByteArray(3000)) }
        a.findViewById<Button>(R.id.pickBtn).performClick()
        val pick = nextForResult(a) { it.action == Intent.ACTION_GET_CONTENT }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The picked file's name, followed by an opening parenthesis, stands in the reference
        // label.
        assertTrue(text(a, R.id.refText).startsWith(file.name + "（"))
        // sent with an empty text box, the label goes as the command's reference and is then cleared
        a.findViewById<Button>(R.id.newSessionBtn).performClick()
        send(a, "")
        waitUntil { text(a, R.id.refText).isEmpty() }
        // The history entry for the text-less command starts with the temp file's name prefix.
        waitUntil { buttons(a, R.id.historyList).any { it.text.startsWith("report") } }
    }

    @Test fun ownershipAndStatusTexts() {
        val token = signIn("21050092", "施二")
        Dsh.connect("21050092", "pc-2", "实验室", online = true)
        Dsh.connect("21050093", "pc-3", "别人的", online = true)
        assertEquals(403, ImApi.dshSessions(token, false, "pc-3").code)
        assertEquals(403, ImApi.dshCommand(token, false, "pc-3", "prompt", "ls", null, null, null, null).code)
        // Unknown instances and unknown command ids give 404, while another user's instance gives
        // 403.
        assertEquals(404, ImApi.dshHistory(token, false, "pc-none", null).code)
        assertEquals(404, ImApi.dshContext(token, false, "pc-2", "cmd-none").code)

        val admin = signIn(Backend.ADMIN_SIDS.first(), "管理员")
        val seesAll = dsh(admin, true, "管理员")
        waitUntil { buttons(seesAll, R.id.instanceList).size == 2 }
        assertEquals(200, ImApi.dshSessions(admin, true, "pc-3").code)
        // Passing admin true opens another user's instance, but the same admin account with the
        // flag false gets 403. The flag decides access, not the sid alone.
        assertEquals(403, ImApi.dshSessions(admin, false, "pc-3").code)

        val none = dsh(signIn("21050094", "张四"), false, "张四")
        // A user without instances gets a status saying no visible desktop assistant instance
        // exists.
        waitUntil { text(none, R.id.statusText).startsWith("暂无可见的桌面助手实例") }
        val expired = dsh("no-such-token", false, "")
        // An unknown token yields the sign-in-expired message instead of any list.
        waitUntil { text(expired, R.id.statusText) == "登录已失效，请重新登录后再使用桌面助手。" }
    }
}

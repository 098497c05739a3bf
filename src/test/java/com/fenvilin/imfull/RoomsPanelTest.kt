/*
 * Tests the rooms panel and the online-users panel of MainActivity against the stub backend, with
 * a second account acting through ImApi and sometimes listening on its stream. The helpers find
 * room rows by title, read section headers and drive the long-press manage dialog, retrying
 * because the list reloads off the main thread. One test follows a group from creation through
 * apply, approve, kick and invite into its chat, one covers the online list's search and random
 * matching, and one checks RoomPanelAdapter's sections and button labels directly.
 */
package com.fenvilin.imfull

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenvilin.imfull.stub.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Rooms and online users and random match, through the main screen. */
@RunWith(RobolectricTestRunner::class)
class RoomsPanelTest {

    private lateinit var tokenB: String

    @Before fun setUp() {
        freshBackend()
        // The second account only needs a token; "郑一" is the one signed in on the screen.
        tokenB = ImApi.login("21050022", "吴二").json!!.getString("token")
        signIn("21050021", "郑一")
    }

    private fun roomRow(a: Activity, name: String) =
        rows(a, R.id.roomsList).first { it.findViewById<TextView?>(R.id.roomTitle)?.text == name }

    private fun headers(a: Activity) =
        rows(a, R.id.roomsList).mapNotNull { (it as? TextView)?.text?.toString() }

    /** Long-presses the room until its manage dialog offers label (the list reloads on its own thread), then picks it. */
    private fun manage(a: Activity, room: String, label: String) = waitUntil {
        // Dismissing a dialog that lacks the label keeps it from being picked up by the next
        // attempt, and the lambda's result reports whether the label was found.
        roomRow(a, room).performLongClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val items = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
        if (label in items) d.listView.performItemClick(null, items.indexOf(label), 0) else d.dismiss()
        label in items
    }

    @Test fun createApplyApproveOpenKickAndInvite() {
        ImApi.createRoom(tokenB, "跑步圈", "circle", "早上六点")
        ImApi.createRoom(tokenB, "读书会", "group", "")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openPanel(main, "圈子与群组")
        // No room is joined yet, so only the "圈子" and "群组" sections show.
        waitUntil { headers(main) == listOf("圈子", "群组") }

        // Joining a circle takes effect at once and brings up the "我的房间" section; joining a group
        // only files an application.
        roomRow(main, "跑步圈").findViewById<Button>(R.id.roomAction).performClick()
        waitUntil { headers(main).firstOrNull() == "我的房间" }
        roomRow(main, "读书会").findViewById<Button>(R.id.roomAction).performClick()
        waitUntil { roomRow(main, "读书会").findViewById<Button>(R.id.roomAction).text == "已申请" }
        assertFalse(roomRow(main, "读书会").findViewById<Button>(R.id.roomAction).isEnabled)
        // The host's own room list reports it as a member.
        assertTrue(ImApi.rooms(tokenB).json!!.toString().contains("\"myStatus\":\"member\""))

        // a member who is not the host leaves on long press
        roomRow(main, "跑步圈").performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After leaving, the "我的房间" section is gone again.
        waitUntil { headers(main) == listOf("圈子", "群组") }

        // create a group, the other user applies, the host approves, opens, kicks and invites
        main.findViewById<Button>(R.id.actionBtn).performClick()
        dialogViews<EditText>()[0].setText("自习室")
        // The second radio button picks the group type, which is why the row's subtitle starts
        // with "群组".
        dialogViews<RadioButton>()[1].isChecked = true
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { rows(main, R.id.roomsList).any { it.findViewById<TextView?>(R.id.roomTitle)?.text == "自习室" } }
        assertTrue(roomRow(main, "自习室").findViewById<TextView>(R.id.roomSub).text.startsWith("群组"))
        val roomId = ImApi.rooms(tokenB).json!!.getJSONArray("rooms").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("name") == "自习室" }.getString("id") }
        ImApi.joinRoom(tokenB, roomId)
        main.findViewById<Button>(R.id.refreshBtn).performClick()
        // The host's manage dialog offers an approve item naming the applicant with their student
        // number.
        manage(main, "自习室", "通过 吴二（21050022）")
        waitUntil { roomRow(main, "自习室").findViewById<TextView>(R.id.roomSub).text.contains("2 人") }
        // Maps 200 to 0 so a failure shows its actual status code.
        assertEquals(0, ImApi.sendMessage(tokenB, "room:$roomId", "报到", null).code.let { if (it == 200) 0 else it })

        manage(main, "自习室", "${main.getString(R.string.kick)} 吴二")
        waitUntil { roomRow(main, "自习室").findViewById<TextView>(R.id.roomSub).text.contains("1 人") }
        // After the kick the stub refuses the former member's room message with 403.
        assertEquals(403, ImApi.sendMessage(tokenB, "room:$roomId", "还在吗", null).code)

        manage(main, "自习室", main.getString(R.string.invite))
        dialogViews<EditText>()[0].setText("21050022")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { roomRow(main, "自习室").findViewById<TextView>(R.id.roomSub).text.contains("2 人") }

        roomRow(main, "自习室").performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.chatPanel).visibility)
        assertEquals("自习室", main.findViewById<TextView>(R.id.titleText).text.toString())
        // Only "报到" is in the room's history, since "还在吗" was refused.
        waitUntil { (main.findViewById<RecyclerView>(R.id.msgList).adapter as MsgAdapter).items.map { it.text } == listOf("报到") }
    }

    @Test fun onlineListSearchAndRandomMatch() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openPanel(main, "在线同学")
        // Nobody else is online yet, so the panel shows empty_online.
        waitUntil { main.findViewById<TextView>(R.id.subText).text == main.getString(R.string.empty_online) }

        val framesB = ArrayList<SseReader.Frame>()
        val stopB = listenAs(tokenB, framesB)
        val tokenC = ImApi.login("21050023", "冯三").json!!.getString("token")
        val stopC = listenAs(tokenC, ArrayList())
        waitUntil { Backend.onlineSids().containsAll(listOf("21050022", "21050023")) }
        main.findViewById<Button>(R.id.refreshBtn).performClick()
        // Two rows once both other accounts listen, so the signed-in user is not listed.
        waitUntil { rows(main, R.id.directList).size == 2 }
        main.findViewById<EditText>(R.id.directSearch).setText("冯")
        // The search filters on name and on student number.
        assertEquals(listOf("冯三"), rows(main, R.id.directList).map { it.findViewById<TextView>(R.id.convTitle).text.toString() })
        main.findViewById<EditText>(R.id.directSearch).setText("21050022")
        assertEquals(listOf("吴二"), rows(main, R.id.directList).map { it.findViewById<TextView>(R.id.convTitle).text.toString() })
        rows(main, R.id.directList)[0].performClick()
        assertEquals("吴二", main.findViewById<TextView>(R.id.titleText).text.toString())

        openPanel(main, "在线同学")
        val action = main.findViewById<Button>(R.id.actionBtn)
        assertEquals(main.getString(R.string.match_start), action.text.toString())
        action.performClick()
        assertEquals(main.getString(R.string.match_cancel), action.text.toString())
        assertEquals(main.getString(R.string.match_waiting), main.findViewById<TextView>(R.id.subText).text.toString())
        Thread.sleep(300)
        action.performClick()                       // cancel: nobody is paired with a user who left
        Thread.sleep(300)
        // After the cancel, C finds no one waiting and is queued itself.
        assertEquals(false, ImApi.matchStart(tokenC).json!!.getBoolean("matched"))
        action.performClick()                       // now C waits: the two are paired
        waitUntil { main.findViewById<View>(R.id.chatPanel).visibility == View.VISIBLE }
        assertEquals("冯三", main.findViewById<TextView>(R.id.titleText).text.toString())
        // Random matching paired the user with C only, so B never got a matched frame.
        assertFalse(synchronized(framesB) { framesB.any { it.event == "matched" } })
        stopB.set(true); stopC.set(true)
    }

    @Test fun sectionsWithoutRoomsAreHiddenAndActionFollowsMembership() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Empty callbacks, so only the adapter's rendering is tested.
        val adapter = RoomPanelAdapter({}, {}, {})
        val rv = main.findViewById<RecyclerView>(R.id.roomsList)
        rv.adapter = adapter
        fun room(status: String, type: String) = RoomInfo("id$status$type", "$status-$type", "", false, false, emptyList(),
            type, "", 3, status)
        adapter.submit(listOf(RoomPanelAdapter.Section("空", emptyList()),
            RoomPanelAdapter.Section("全部", listOf(room("member", "group"), room("applied", "group"),
                room("none", "circle"), room("none", "group")))))
        // One header plus four rooms: the section with no rooms adds no header row.
        assertEquals(5, adapter.itemCount)
        assertEquals("全部", (rv.row(0) as TextView).text.toString())
        val actions = (1..4).map { rv.row(it).findViewById<Button>(R.id.roomAction) }
        // member→"进入", applied→"已申请", none in a circle→"加入", none in a group→"申请加入"; only the
        // applied button is disabled.
        assertEquals(listOf("进入", "已申请", "加入", "申请加入"), actions.map { it.text.toString() })
        assertEquals(listOf(true, false, true, true), actions.map { it.isEnabled })
    }
}

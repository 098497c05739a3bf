/*
 * Exercises the campus wall and the admin panel through MainActivity, while other accounts act
 * straight through ImApi against the reset Backend. Rows are found by their text rather than by
 * position. Admin rows expose up to four buttons under fixed ids, and labels and click read only
 * the visible ones, so a row's allowed actions appear as its label list. Switching users goes
 * through signIn, which replaces the stored session, and a new MainActivity is then built for that
 * user.
 */
package com.fenvilin.imfull

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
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
import org.robolectric.shadows.ShadowToast

/** Campus wall and admin panel, through the main screen. */
@RunWith(RobolectricTestRunner::class)
class WallAdminTest {

    @Before fun setUp() { freshBackend() }



    /**
     * Lays out every wall row and returns the first whose body matches, throwing if none does.
     */
    private fun post(a: Activity, body: String) = rows(a, R.id.wallList).first { it.findViewById<TextView>(R.id.wallBody).text == body }

    private fun okDialog() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test fun postLikeReplyAndAdminDelete() {
        // The other account logs in only through ImApi, leaving Store to the phone's user, and
        // listens on the event stream as a second phone would.
        val tokenB = ImApi.login("21050032", "陈二").json!!.getString("token")
        val framesB = ArrayList<SseReader.Frame>()
        val stopB = listenAs(tokenB, framesB)
        ImApi.wallPost(tokenB, "图书馆今晚开到几点？")
        signIn("21050031", "褚一")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openPanel(main, main.getString(R.string.tab_wall))
        waitUntil { rows(main, R.id.wallList).size == 1 }

        // Pressing post with an empty input sends nothing, so the count awaited next is two, not
        // three.
        main.findViewById<Button>(R.id.wallPostBtn).performClick()          // empty: not posted
        main.findViewById<EditText>(R.id.wallInput).setText("食堂新菜不错")
        main.findViewById<Button>(R.id.wallPostBtn).performClick()
        waitUntil { rows(main, R.id.wallList).size == 2 }
        // The newest post is listed first.
        assertEquals("食堂新菜不错", rows(main, R.id.wallList)[0].findViewById<TextView>(R.id.wallBody).text.toString())
        // The author sees an edit button on their own post, and a non-admin sees no delete button
        // on someone else's post.
        assertEquals(View.VISIBLE, post(main, "食堂新菜不错").findViewById<View>(R.id.editBtn).visibility)
        assertEquals(View.GONE, post(main, "图书馆今晚开到几点？").findViewById<View>(R.id.delBtn).visibility)

        // The row is looked up anew on each call rather than held, so every check reads the
        // current binding.
        val like = { post(main, "图书馆今晚开到几点？").findViewById<TextView>(R.id.likeBtn) }
        like().performClick()
        waitUntil { like().text.endsWith(" 1") }
        // A liked post shows its count in the blue colour, and an unliked one in the sub colour.
        assertEquals(main.getColor(R.color.blue), like().currentTextColor)
        like().performClick()
        waitUntil { like().text.endsWith(" 0") }
        assertEquals(main.getColor(R.color.sub), like().currentTextColor)

        post(main, "图书馆今晚开到几点？").findViewById<View>(R.id.replyBtn).performClick()
        val input = dialogViews<EditText>()[0]
        // The reply dialog's single input carries the reply hint. Its text appears under the post
        // as the replier's name, a full-width colon and the text, and the other account's stream
        // receives a wall-reply event containing it.
        assertEquals(main.getString(R.string.reply_hint), input.hint.toString())
        input.setText("十点半")
        okDialog()
        waitUntil { post(main, "图书馆今晚开到几点？").findViewById<LinearLayout>(R.id.repliesBox).childCount == 1 }
        assertEquals("褚一：十点半", (post(main, "图书馆今晚开到几点？").findViewById<LinearLayout>(R.id.repliesBox)
            .getChildAt(0) as TextView).text.toString())
        waitUntil { synchronized(framesB) { framesB.any { it.event == "wall-reply" && it.data.contains("十点半") } } }
        // Stops the listener thread, which would otherwise keep reading as a daemon until the JVM
        // exits.
        stopB.set(true)

        post(main, "食堂新菜不错").findViewById<View>(R.id.editBtn).performClick()
        dialogViews<EditText>()[0].setText("食堂新菜很不错")
        okDialog()
        waitUntil { rows(main, R.id.wallList).any { it.findViewById<TextView>(R.id.wallBody).text == "食堂新菜很不错" } }

        // an admin may delete anyone's post
        signIn(Backend.ADMIN_SIDS.first(), "管理员")
        val admin = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openPanel(admin, admin.getString(R.string.tab_wall))
        waitUntil { rows(admin, R.id.wallList).size == 2 }
        post(admin, "图书馆今晚开到几点？").findViewById<View>(R.id.delBtn).performClick()
        okDialog()
        waitUntil { rows(admin, R.id.wallList).size == 1 }
        assertEquals(1, ImApi.wall(tokenB).json!!.getJSONArray("posts").length())
    }

    /**
     * Returns the first admin row with this title, throwing if the list has none yet.
     */
    private fun adminRow(a: Activity, title: String) =
        rows(a, R.id.adminList).first { it.findViewById<TextView>(R.id.adminTitle).text == title }

    /**
     * Only a visible button with the label is clicked, so an action the row does not offer fails
     * the test.
     */
    private fun click(a: Activity, title: String, label: String) {
        val row = adminRow(a, title)
        listOf(R.id.btnSend, R.id.btnRdp, R.id.btnBan, R.id.btnUnban).map { row.findViewById<Button>(it) }
            .first { it.visibility == View.VISIBLE && it.text == label }.performClick()
    }

    private fun labels(a: Activity, title: String): List<String> {
        val row = adminRow(a, title)
        return listOf(R.id.btnSend, R.id.btnRdp, R.id.btnBan, R.id.btnUnban).map { row.findViewById<Button>(it) }
            .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
    }

    /**
     * Each kind of admin row offers a fixed set of actions. A student account can be edited,
     * deleted or banned; the first canteen window can only be banned; the organisation row can
     * only be disabled; a device row can be kicked, opened remotely or banned. The device row is
     * titled with Store.deviceName and appears after the account registers a push token.
     */
    @Test fun adminActsOnEachCategory() {
        signIn("21050042", "卫二")
        val tokenB = Store.token(appCtx)
        PushRegistrar.onTokenAvailable(appCtx, "push-weier")
        val tokenC = ImApi.login("21050043", "蒋三").json!!.getString("token")
        val device = Store.deviceName(appCtx)
        signIn(Backend.ADMIN_SIDS.first(), "管理员")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openPanel(main, "账号管理")
        waitUntil { rows(main, R.id.adminList).any { it.findViewById<TextView>(R.id.adminTitle).text == device } }
        assertEquals(listOf("编辑", "删除", "封禁"), labels(main, "卫二"))
        assertEquals(listOf("封禁"), labels(main, "一食堂 · 3 号窗口"))
        assertEquals(listOf("编辑", "删除", "封禁"), labels(main, "二食堂 · 面馆"))
        assertEquals(listOf("停用"), labels(main, "西湖数据科技"))
        assertEquals(listOf("踢下线", "远程", "封禁"), labels(main, device))

        click(main, device, "踢下线")
        // Kicking the device ends its session, so the account's token gets 401 until it logs in
        // again.
        waitUntil { ImApi.wall(tokenB).code == 401 }
        val tokenB1 = ImApi.login("21050042", "卫二").json!!.getString("token")

        click(main, "卫二", "封禁")
        waitUntil { labels(main, "卫二").contains("解封") }
        // A ban rejects new logins with this message and ends the existing session; after the
        // unban, a fresh login succeeds.
        assertEquals("该账号已被封禁，请联系管理员", ImApi.login("21050042", "卫二").error)
        assertEquals(401, ImApi.wall(tokenB1).code)
        click(main, "卫二", "解封")
        waitUntil { labels(main, "卫二").contains("封禁") }
        val tokenB2 = ImApi.login("21050042", "卫二").json!!.getString("token")

        // Disabling flips the only action to 启用, and banning the window flips its only action to
        // 解封.
        click(main, "西湖数据科技", "停用")
        waitUntil { labels(main, "西湖数据科技") == listOf("启用") }
        click(main, "一食堂 · 3 号窗口", "封禁")
        waitUntil { labels(main, "一食堂 · 3 号窗口") == listOf("解封") }

        click(main, "二食堂 · 面馆", "编辑")
        dialogViews<EditText>()[0].setText("二食堂 · 拉面")
        okDialog()
        waitUntil { rows(main, R.id.adminList).any { it.findViewById<TextView>(R.id.adminTitle).text == "二食堂 · 拉面" } }

        click(main, "蒋三", "删除")
        okDialog()
        waitUntil { rows(main, R.id.adminList).none { it.findViewById<TextView>(R.id.adminTitle).text == "蒋三" } }
        // Deleting an account also makes its existing token fail with 401.
        assertEquals(401, ImApi.wall(tokenC).code)

        click(main, device, "远程")
        // The remote button only shows a toast.
        assertEquals("远程桌面不在此版本中", ShadowToast.getTextOfLatestToast())

        // Long-pressing an account row and confirming makes it an admin. Its subtitle then ends
        // with 管理员, login reports isAdmin, and the token taken before the change is not refused
        // with 403.
        adminRow(main, "卫二").performLongClick()
        okDialog()
        waitUntil { adminRow(main, "卫二").findViewById<TextView>(R.id.adminSub).text.endsWith("管理员") }
        assertTrue(ImApi.login("21050042", "卫二").json!!.getBoolean("isAdmin"))
        assertFalse(ImApi.adminAccounts(tokenB2).code == 403)
    }
}

/*
 * Drives the app's login screen, main screen and sign-out through Robolectric against the stub
 * backend, asserting on started activities and services, broadcasts, view visibility and what
 * Store keeps. Each test starts from freshBackend(), then either signs in through LoginActivity's
 * own views or uses signIn() before building MainActivity. Most checks read the shadow's queue of
 * started intents, so an assertion takes the next intent in order, and sign-in and update checks
 * run off the main thread, which is why the tests poll with waitUntil before asserting.
 */
package com.fenvilin.imfull

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.fenvilin.imfull.stub.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in, sign-out and the main screen's hub. */
@RunWith(RobolectricTestRunner::class)
class HubTest {

    /**
     * Runs before every test so accounts, sessions and devices from one test cannot leak into the
     * next.
     */
    @Before fun setUp() { freshBackend() }

    /**
     * Pops the next queued started-activity intent from the shadow, so calling it twice returns
     * two different launches, in launch order.
     */
    private fun nextActivity(a: Activity): Intent = shadowOf(a).nextStartedActivity

    @Test fun signInOpensMainScreenAndRefusalShowsReason() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no stored session, MainActivity's first action is to hand over to LoginActivity.
        assertEquals(LoginActivity::class.java.name, nextActivity(first).component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.sidInput).setText("21050001")
        login.findViewById<EditText>(R.id.nameInput).setText("林一")
        login.findViewById<Button>(R.id.loginBtn).performClick()
        // The login request completes asynchronously; the activity only finishes after success, so
        // the checks below wait for that.
        waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, nextActivity(login).component!!.className)
        assertEquals("林一", Store.me(appCtx))
        assertEquals("21050001", Store.sid(appCtx))
        assertFalse(Store.admin(appCtx))

        // Wiping Store makes the second attempt a fresh login, so a student number already bound
        // to "林一" is now paired with another name.
        Store.clear(appCtx)
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        again.findViewById<EditText>(R.id.sidInput).setText("21050001")
        again.findViewById<EditText>(R.id.nameInput).setText("王二")
        again.findViewById<Button>(R.id.loginBtn).performClick()
        val error = again.findViewById<TextView>(R.id.errorText)
        waitUntil { error.visibility == View.VISIBLE }
        // A refused login keeps the screen open and shows the reason "学号与姓名不匹配" in errorText.
        assertEquals("学号与姓名不匹配", error.text.toString())
        assertFalse(again.isFinishing)
        // An empty token is how Store reads when nobody is signed in, so the refused attempt
        // stored no session.
        assertEquals("", Store.token(appCtx))
    }

    @Test fun adminAccountGetsAdminPanel() {
        // Calls the API directly first, so the isAdmin flag is checked at the source before
        // checking its effect on the drawer.
        val r = ImApi.login(Backend.ADMIN_SIDS.first(), "管理员")
        assertTrue(r.json!!.getBoolean("isAdmin"))
        signIn(Backend.ADMIN_SIDS.first(), "管理员")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Reads each child Button's label in drawerControls; the cast assumes every child of that
        // layout is a Button.
        val labels = main.findViewById<android.widget.LinearLayout>(R.id.drawerControls).let { c ->
            (0 until c.childCount).map { (c.getChildAt(it) as Button).text.toString() }
        }
        assertTrue(labels.contains("账号管理"))
    }

    @Test fun hubOpensDrawerToolsAndPanels() {
        signIn("21050002", "周三")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val app = shadowOf(main.application)
        // Opening the main screen starts NotifyService with ACTION_START and broadcasts
        // ACTION_CLEAR_UNREAD to this package only.
        val started = app.nextStartedService
        assertEquals(NotifyService::class.java.name, started.component!!.className)
        assertEquals(NotifyService.ACTION_START, started.action)
        assertTrue(app.broadcastIntents.any {
            it.action == NotifyService.ACTION_CLEAR_UNREAD && it.`package` == main.packageName })

        val drawer = main.findViewById<View>(R.id.drawerPanel)
        main.findViewById<View>(R.id.menuBtn).performClick()
        assertEquals(View.VISIBLE, drawer.visibility)
        assertEquals("周三", main.findViewById<TextView>(R.id.userNameText).text.toString())
        assertEquals("21050002", main.findViewById<TextView>(R.id.userIdText).text.toString())
        // Tapping the scrim outside the drawer is what closes it again.
        main.findViewById<View>(R.id.scrim).performClick()
        assertEquals(View.GONE, drawer.visibility)

        val tools = main.findViewById<View>(R.id.toolGroupContainer)
        main.findViewById<View>(R.id.toolGroupBtn).performClick()
        assertEquals(View.VISIBLE, tools.visibility)
        for ((id, cls) in listOf(R.id.aiChatBtn to AiChatActivity::class.java,
                R.id.dshBtn to DshActivity::class.java, R.id.quantBtn to QuantPanelActivity::class.java,
                R.id.secondScreenBtn to SecondScreenActivity::class.java)) {
            main.findViewById<View>(id).performClick()
            val i = nextActivity(main)
            assertEquals(cls.name, i.component!!.className)
            // Only DshActivity and QuantPanelActivity get the session token and admin flag; the
            // default of true for "admin" makes the check fail if the extra is missing rather than
            // false.
            if (cls != SecondScreenActivity::class.java && cls != AiChatActivity::class.java) {
                assertEquals(Store.token(appCtx), i.getStringExtra("token"))
                assertFalse(i.getBooleanExtra("admin", true))
            }
            if (cls == DshActivity::class.java) assertEquals("周三", i.getStringExtra("me"))
        }
        main.findViewById<View>(R.id.toolGroupBtn).performClick()
        assertEquals(View.GONE, tools.visibility)
        main.findViewById<View>(R.id.checkUpdateBtn).performClick()
        val check = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // The update check answers asynchronously into the latest dialog's message, which must end
        // with "已是最新 v1.0.0".
        waitUntil { check.findViewById<TextView>(android.R.id.message).text.endsWith("已是最新 v1.0.0") }
        check.dismiss()
        // For this non-admin account these five panels and buttons stay hidden.
        for (id in listOf(R.id.rdpPanel, R.id.trainPanel, R.id.cppBtn, R.id.pdfConvBtn, R.id.ballToggleBtn)) {
            assertEquals(View.GONE, main.findViewById<View>(id).visibility)
        }

        val controls = main.findViewById<android.widget.LinearLayout>(R.id.drawerControls)
        val labels = (0 until controls.childCount).map { (controls.getChildAt(it) as Button).text.toString() }
        assertFalse(labels.contains("账号管理"))
        (controls.getChildAt(labels.indexOf(main.getString(R.string.tab_wall))) as Button).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.wallPanel).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.chatPanel).visibility)
        assertEquals(main.getString(R.string.tab_wall), main.findViewById<TextView>(R.id.titleText).text.toString())

        // A new intent with open=tt switches the already open screen to the timetable panel and
        // hides the wall.
        controller.newIntent(Intent(main, MainActivity::class.java).putExtra("open", "tt"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ttPanel).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.wallPanel).visibility)
    }

    @Test fun signOutClearsSessionAndStopsNotifications() {
        signIn("21050003", "赵四")
        // Registering a push token adds a device on the stub, so sign-out can be seen removing it.
        PushRegistrar.onTokenAvailable(appCtx, "push-1")
        waitUntil { com.fenvilin.imfull.stub.Admin.devices.isNotEmpty() }
        CacheStore.save(appCtx, listOf(Conv("p2p:x", "p2p", "x", "", "hi", System.currentTimeMillis(), 0, "x", null)), emptyMap())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = shadowOf(main.application)
        // Drains services started during setup, so the next started service read after sign-out is
        // the stop request.
        while (app.peekNextStartedService() != null) app.nextStartedService
        main.findViewById<View>(R.id.logoutBtn).performClick()
        assertEquals("", Store.token(appCtx))
        // Sign-out removes the device registration asynchronously, so this waits for it.
        waitUntil { com.fenvilin.imfull.stub.Admin.devices.isEmpty() }
        // The cached conversation saved before sign-out must be gone too.
        assertTrue(CacheStore.load(appCtx).convs.isEmpty())
        val stop = app.nextStartedService
        assertNotNull(stop)
        assertEquals(NotifyService.ACTION_STOP, stop.action)
        assertEquals(LoginActivity::class.java.name, nextActivity(main).component!!.className)
        assertTrue(main.isFinishing)
    }
}

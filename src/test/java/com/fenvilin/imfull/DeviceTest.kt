/*
 * Checks device-level paths outside any single screen. The first test covers what a boot broadcast
 * sets up. The second covers how the push token is tied to signed-in sessions in the backend's
 * device list. The third covers how UpdateManager's automatic and manual checks prompt, skip and
 * verify a download. Results are read back through Robolectric shadows of the application,
 * JobScheduler, AlarmManager and dialogs, and through the stub Admin and App objects.
 */
package com.fenvilin.imfull

import android.app.Activity
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.fenvilin.imfull.stub.Admin
import com.fenvilin.imfull.stub.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Boot, updates, push registration. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {

    @Before fun setUp() { freshBackend() }

    @Test fun bootReschedulesStartsNotificationsAndSchedulesTheJob() {
        signIn("21050081", "许一")
        // One saved course is the timetable for which the boot path is expected to set exactly one
        // alarm.
        TtStore.saveSnapshot(appCtx, listOf(Course("c1", 1, "08:00", "09:35", "英语", "", "", "", false)), emptyList(), emptyMap())
        // setPackage makes the boot broadcast explicit, so the app's own receiver gets it.
        appCtx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(appCtx.packageName))
        val app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
        val jobs = appCtx.getSystemService(JobScheduler::class.java)
        waitUntil { jobs.allPendingJobs.any { it.id == NotifyBootJobService.JOB_ID } }
        assertEquals(NotifyService.ACTION_START, app.nextStartedService.action)
        assertEquals(1, shadowOf(appCtx.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.size)
        val job = jobs.allPendingJobs.first()
        assertEquals(NotifyBootJobService::class.java.name, job.service.className)
        // The boot job waits at least 10 seconds before it may run.
        assertTrue(job.minLatencyMillis >= 10_000)

        val svc = Robolectric.setupService(NotifyBootJobService::class.java)
        // onStartJob returns false, telling the scheduler no work continues in the background. It
        // starts NotifyService instead.
        assertFalse(svc.onStartJob(null))
        assertEquals(NotifyService::class.java.name, app.nextStartedService.component!!.className)
    }

    @Test fun pushTokenRegistersTheDeviceAndSignOutRemovesIt() {
        PushRegistrar.onTokenAvailable(appCtx, "push-xu")           // no session yet: only kept
        PushRegistrar.onTokenAvailable(appCtx, "")                  // empty: ignored
        assertEquals("push-xu", PushRegistrar.currentToken(appCtx))
        Thread.sleep(200)
        // Without a session, the kept token registers no device even after a short wait.
        assertTrue(Admin.devices.isEmpty())
        val token = signIn("21050082", "何二")
        PushRegistrar.attach(appCtx, token)
        waitUntil { Admin.devices.isNotEmpty() }
        val d = Admin.devices.values.single()
        // The device record joins the installation's id and name, the signed-in sid and the kept
        // push token.
        assertEquals(listOf(Store.deviceId(appCtx), Store.deviceName(appCtx), "21050082", "push-xu"),
            listOf(d.id, d.name, d.sid, d.pushToken))
        PushRegistrar.detach(appCtx, token)
        // Detaching with the same session token removes the device record.
        waitUntil { Admin.devices.isEmpty() }
        // the push token belongs to the installation: the next sign-in registers the device again
        PushRegistrar.attach(appCtx, signIn("21050082", "何二"))
        waitUntil { Admin.devices.values.singleOrNull()?.pushToken == "push-xu" }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString().orEmpty()
    /**
     * Clicks a dialog button and then lets pending main-thread work run.
     */
    private fun press(which: Int) { dialog().getButton(which).performClick(); waitUntil { true } }

    @Test fun autoAndManualChecksPromptDownloadAndVerify() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        a.setTheme(R.style.Theme_ImFull)
        // Version 1.1.0 is published with bytes that are not a valid package, so a later download
        // must fail verification.
        App.publish("1.1.0", "修复若干问题", "not a package".toByteArray())
        UpdateManager.checkAuto(a)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("修复若干问题", message())
        // The automatic prompt shows the release notes and three buttons: update now, later, and
        // ignore this version.
        assertEquals(listOf("立即更新", "稍后", "忽略此版本"), listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL).map { dialog().getButton(it).text.toString() })
        press(DialogInterface.BUTTON_NEUTRAL)
        // Ignoring stores the offered version as skipped.
        assertEquals("1.1.0", UpdateManager.skippedVersion(a))

        // inside 30 minutes nothing is asked; past them a skipped version is not offered again
        val shown = ShadowDialog.getShownDialogs().size
        UpdateManager.checkAuto(a)
        // Zeroing last_check_ts in the im_full preferences makes the next automatic check run as
        // if the wait had passed.
        a.getSharedPreferences("im_full", 0).edit().putLong("last_check_ts", 0L).commit()
        UpdateManager.checkAuto(a)
        Thread.sleep(500); waitUntil { true }
        // Neither automatic check shows a dialog: the first is too soon, the second meets a
        // skipped version.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        // a manual check still offers it; the download is checked before install
        UpdateManager.checkManual(a)
        // A manual check still offers the skipped version, with the update button relabelled to
        // say it was ignored.
        waitUntil { dialog().getButton(DialogInterface.BUTTON_POSITIVE)?.text == "已忽略 · 仍要更新" }
        press(DialogInterface.BUTTON_POSITIVE)
        // Choosing to update anyway clears the skipped version.
        assertEquals("", UpdateManager.skippedVersion(a))
        waitUntil { ShadowToast.getTextOfLatestToast() == "无法解析安装包" }
        // A package that fails to parse is deleted, not kept for install.
        assertFalse(File(a.filesDir, "update/hdu-im.apk").exists())


        App.publish("1.0.0", "", ByteArray(0))
        UpdateManager.checkManual(a)
        // With 1.0.0 published, the manual check reports the app as up to date.
        waitUntil { message().endsWith("已是最新 v1.0.0") }
        // Missing parts count as zero and compare numerically, so 1.2 is less than 1.10.0 and
        // equal to 1.2.0. A leading v is ignored, so v2 is greater than 1.9.9. A dash suffix is
        // ignored, so 3-beta equals 3. An empty string equals 0.
        assertEquals(listOf(-1, 0, 1, 0, 0), listOf(UpdateManager.compareSemver("1.2", "1.10.0"), UpdateManager.compareSemver("1.2", "1.2.0"),
            UpdateManager.compareSemver("v2", "1.9.9"), UpdateManager.compareSemver("3-beta", "3"), UpdateManager.compareSemver("", "0")))
    }
}

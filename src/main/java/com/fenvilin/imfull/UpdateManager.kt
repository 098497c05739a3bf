/*
 * Checks a server for a newer app version, asks the user whether to update, then downloads,
 * verifies and hands the package to the system installer. Checks run on worker threads, and
 * results return to the UI through runOnUiThread or mainHandler. Both checkAuto and checkManual
 * end in promptUpdate, which leads to startDownload, then verifyApk, then installApk. State shared
 * across calls is kept in private SharedPreferences: the time of the last check and one version
 * the user chose to ignore.
 */
package com.fenvilin.imfull

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import kotlin.concurrent.thread

object UpdateManager {
    private const val SP = "im_full"
    private const val SKIP_VERSION = "skip_version"
    private const val LAST_CHECK = "last_check_ts"

    /**
     * Thirty minutes, the least gap between automatic checks, measured from the stored last-check
     * time.
     */
    private const val AUTO_INTERVAL_MS = 30L * 60L * 1000L
    private const val PERIODIC_INTERVAL_MS = 6L * 60L * 60L * 1000L

    /**
     * Download progress arrives on the worker thread, so dialog updates are posted through this
     * main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The "0.0.0" fallback makes compareSemver rank any published version above the current one.
     */
    fun versionName(ctx: Context): String = try {
        val pm = ctx.packageManager
        val pkg = ctx.packageName
        pm.getPackageInfo(pkg, 0).versionName ?: "0.0.0"
    } catch (e: Exception) { "0.0.0" }

    fun versionCode(ctx: Context): Int = try {
        val pm = ctx.packageManager
        val pkg = ctx.packageName
        val info = pm.getPackageInfo(pkg, 0)
        // Narrowed to Int, then compared in verifyApk against the archive's long version code.
        info.longVersionCode.toInt()
    } catch (e: Exception) { 0 }

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)

    fun skippedVersion(ctx: Context): String =
        sp(ctx).getString(SKIP_VERSION, "").orEmpty()

    private fun markLastCheck(ctx: Context) {
        sp(ctx).edit().putLong(LAST_CHECK, System.currentTimeMillis()).apply()
    }

    private fun lastCheckText(ctx: Context): String {
        val ts = sp(ctx).getLong(LAST_CHECK, 0L)
        // A stored 0 means no check has been recorded yet.
        if (ts <= 0L) return "尚未检查"
        val f = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
        return f.format(java.util.Date(ts))
    }

    /**
     * Segments are compared numerically after stripping non-digits, and missing segments count as
     * 0. For example, "v1.2" becomes [1,2] and "1.10.0" becomes [1,10,0], so index 1 gives 2 < 10
     * and the result is negative. "1.2" and "1.2.0" compare equal, and "3-beta" reads as 3.
     */
    fun compareSemver(a: String, b: String): Int {
        fun parts(s: String): List<Int> =
            s.trim().removePrefix("v").removePrefix("V").split('.').map {
                it.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0
            }

        val pa = parts(a)
val pb = parts(b)
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val x = pa.getOrElse(i) { 0 }
val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    fun checkAuto(activity: Activity) {
        val ctx = activity.applicationContext
        val last = sp(ctx).getLong(LAST_CHECK, 0L)
        // The timestamp is written after every attempt, including failed ones, so a failed check
        // also waits the full interval.
        if (System.currentTimeMillis() - last < AUTO_INTERVAL_MS) return
        thread {
            val current = versionName(ctx)
            val info = ImApi.checkUpdate(current)
            markLastCheck(ctx)
            info ?: return@thread
            val latest = info.latest
            // An update is offered when the server flags one or when latest compares higher than
            // the installed version.
            if (!info.hasUpdate && compareSemver(latest, current) <= 0) return@thread
            // Only automatic checks drop a skipped version; manual checks still show it, with
            // different buttons.
            if (latest == skippedVersion(ctx)) return@thread
            activity.runOnUiThread {
                // The network call may finish after the activity closes, and showing a dialog on a
                // finishing activity would fail.
                if (activity.isFinishing) return@runOnUiThread
                promptUpdate(activity, info, latest, manual = false)
            }
        }
    }

    fun checkManual(activity: Activity) {
        val ctx = activity.applicationContext
        val current = versionName(ctx)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("检查更新")
            .setCancelable(true)
            .setNegativeButton("稍后", null)
        // Declared before the button listener so the listener can dismiss the dialog once it is
        // assigned below.
        var d: AlertDialog? = null
        dialog.setMessage("当前版本 v$current\n上次检查：${lastCheckText(ctx)}\n\n正在检查…")
        // Re-running the check replaces the current dialog with a fresh one
        dialog.setPositiveButton("立即检查") { _, _ ->
            d?.dismiss(); checkManual(activity)
        }
        d = dialog.create()
        d.show()
        thread {
            val info = ImApi.checkUpdate(current)
            markLastCheck(ctx)
            activity.runOnUiThread {
                if (activity.isFinishing) return@runOnUiThread
                // On failure the dialog stays open so the user can press the retry button.
                if (info == null) { d?.setMessage("当前版本 v$current\n上次检查：${lastCheckText(ctx)}\n\n检查失败：网络或服务异常（可重试）"); return@runOnUiThread }
                val latest = info.latest
                if (!info.hasUpdate && compareSemver(latest, current) <= 0) {
                    d?.setMessage("当前版本 v$current\n上次检查：${lastCheckText(ctx)}\n\n已是最新 v$current")
                    return@runOnUiThread
                }
                // The progress dialog is closed before the update prompt replaces it.
                d?.dismiss()
                promptUpdate(activity, info, latest, manual = true)
            }
        }
    }

    private fun promptUpdate(activity: Activity, info: ImApi.VersionInfo, latest: String, manual: Boolean) {
        val ctx = activity.applicationContext
        // For a skipped version there is no ignore button, and accepting the update clears the
        // skip mark.
        val isSkipped = latest == skippedVersion(ctx)
        val notes = if (info.notes.isEmpty()) "有新版本可用，是否立即更新？" else info.notes
        val btn = if (isSkipped) "已忽略 · 仍要更新" else "立即更新"
        val b = AlertDialog.Builder(activity)
            .setTitle("发现新版本 $latest")
            .setMessage(notes)
            .setPositiveButton(btn) { _, _ ->
                if (isSkipped) sp(ctx).edit().remove(SKIP_VERSION).apply()
                startDownload(activity)
            }
            .setNegativeButton("稍后", null)
            .setCancelable(true)
        if (!isSkipped) {
            b.setNeutralButton("忽略此版本") { _, _ ->
                sp(ctx).edit().putString(SKIP_VERSION, latest).apply()
                Toast.makeText(ctx, "已忽略 $latest", Toast.LENGTH_SHORT).show()
            }
        }
        b.show()
    }

    private fun startDownload(activity: Activity) {
        val ctx = activity.applicationContext
        // The file lives under filesDir. FileProvider.getUriForFile later throws if this path is
        // not among the provider's configured paths.
        val updateDir = File(ctx.filesDir, "update")
        val apk = File(updateDir, "hdu-im.apk")
        val dialog = AlertDialog.Builder(activity)
            .setTitle("下载更新包")
            .setMessage("准备下载…")
            .setCancelable(false)
            .create()
        dialog.show()
        thread {
            val ok = ImApi.downloadApk(apk) { got, total ->
                mainHandler.post {
                    if (total > 0L) {
                        // For example, got=512000 and total=2048000 give 25%, with 500 KB shown.
                        val pct = (got * 100 / total).coerceIn(0, 100)
                        dialog.setMessage("下载中 ${pct}%（${got / 1024} KB）")
                    } else {
                        dialog.setMessage("下载中 ${got / 1024} KB…")
                    }
                }
            }
            // The handler is FIFO, so this runs after any progress messages already queued.
            mainHandler.post {
                // The activity may be gone by now, and its window with it.
                if (dialog.isShowing && !activity.isDestroyed) dialog.dismiss()
                // A false result, a missing file or an empty file counts as a failed download.
                if (ok && apk.exists() && apk.length() > 0L) {
                    val err = verifyApk(ctx, apk)
                    if (err != null) {
                        // A rejected archive is deleted so it is never installed later.
                        runCatching { apk.delete() }
                        Toast.makeText(ctx, err, Toast.LENGTH_LONG).show()
                        return@post
                    }
                    installApk(ctx, apk)
                } else {
                    Toast.makeText(ctx, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Returns an error message, or null when the archive may be installed
    private fun verifyApk(ctx: Context, apk: File): String? {
        val pm = ctx.packageManager
        // Checks run in order: the archive must parse, have the same package name, have a higher
        // version code, and carry signatures.
        val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES or PackageManager.GET_ACTIVITIES) ?: return "无法解析安装包"
        if (archive.packageName != ctx.packageName) return "包名不一致，已取消"
        if (archive.longVersionCode <= versionCode(ctx)) return "版本不高于当前，已取消"
        val archiveSigs = archive.signatures?.map { it.toCharsString() }?.toSet() ?: emptySet<String>()
        if (archiveSigs.isEmpty()) return "安装包缺少签名信息，已取消"
        val installed = try { pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES) } catch (_: Exception) { null }
        val installedSigs = installed?.signatures?.map { it.toCharsString() }?.toSet() ?: emptySet<String>()
        // The archive is accepted when at least one installed signature matches. If the installed
        // signatures cannot be read, the archive is rejected.
        if (installedSigs.isNotEmpty() && installedSigs.any { archiveSigs.contains(it) }) return null
        return "签名不一致，已取消"
    }

    private fun installApk(ctx: Context, apk: File) {
        // The authority must match the FileProvider declared for this package, or the call throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is required because the installer is started from an application Context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }
}

/*
 * Keeps the login session, a per-install device id and one switch in the private SharedPreferences
 * file "im_full". save writes the token, sid, name and admin flag in one batch, and clear removes
 * exactly that batch. The device id and the dismiss switch are left alone, so they survive logout.
 * Readers return "" or false for absent keys, and every write goes through apply, which commits
 * asynchronously.
 */
package com.fenvilin.imfull

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.Locale
import java.util.UUID

object Store {
    private const val SP = "im_full"
    private const val K_TOKEN = "token"
    private const val K_ME = "me"
    private const val K_SID = "sid"
    private const val K_ADMIN = "isAdmin"
    private const val K_DEVICE_ID = "deviceId"
    private const val K_DISMISS_SWITCH = "ext_auto_dismiss"
    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)

    /**
     * isAdmin defaults to false, so a save without it resets an earlier admin flag.
     */
    fun save(ctx: Context, token: String, sid: String, name: String, isAdmin: Boolean = false) {
        sp(ctx).edit()
            .putString(K_TOKEN, token)
            .putString(K_SID, sid)
            .putString(K_ME, name)
            .putBoolean(K_ADMIN, isAdmin)
            .apply()
    }
    fun token(ctx: Context) = sp(ctx).getString(K_TOKEN, "") ?: ""
    fun me(ctx: Context) = sp(ctx).getString(K_ME, "") ?: ""
    fun sid(ctx: Context) = sp(ctx).getString(K_SID, "") ?: ""
    /** 该用户是否为超管 */
    fun admin(ctx: Context): Boolean = sp(ctx).getBoolean(K_ADMIN, false)
    /** 本机唯一设备标识：首次生成后持久化复用 */
    fun deviceId(ctx: Context): String {
        val p = sp(ctx)
        val cur = p.getString(K_DEVICE_ID, "") ?: ""
        // A stored empty string counts as absent, so a fresh UUID replaces it.
        if (cur.isNotEmpty()) return cur
        val id = UUID.randomUUID().toString()
        p.edit().putString(K_DEVICE_ID, id).apply()
        return id
    }
    /** 机型文本：首字母大写的厂商名 + 型号（型号已含厂商名时只用型号） */
    fun deviceName(@Suppress("UNUSED_PARAMETER") ctx: Context): String {
        val maker = Build.MANUFACTURER.let {
            // Only the first character is uppercased, so "abc" becomes "Abc".
            if (it.isNotEmpty()) it[0].toString().uppercase(Locale.ROOT) + it.substring(1) else ""
        }
        val model = Build.MODEL ?: ""
        // The match ignores case, so maker "Abc" with model "abc X1" returns "abc X1", while model
        // "X1" gives "Abc X1"; an empty maker always matches, leaving the model alone.
        return if (model.startsWith(maker, true)) model else "$maker $model"
    }
    /** 自动消除开关，默认关闭 */
    fun dismissEnabled(ctx: Context): Boolean = sp(ctx).getBoolean(K_DISMISS_SWITCH, false)
    fun setDismissEnabled(ctx: Context, enabled: Boolean) {
        sp(ctx).edit().putBoolean(K_DISMISS_SWITCH, enabled).apply()
    }
    fun clear(ctx: Context) {
        sp(ctx).edit()
            .remove(K_TOKEN)
            .remove(K_ME)
            .remove(K_SID)
            .remove(K_ADMIN)
            .apply()
    }
}

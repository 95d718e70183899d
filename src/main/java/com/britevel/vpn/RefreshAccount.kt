/*
 * Fetches the account on the IO dispatcher, then back on the caller's context saves the nodes and
 * redraws. quiet hides routine toasts but not the expiry warning or the forced logout.
 */
package com.britevel.vpn

import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.runRefreshAccount(auth: String, quiet: Boolean) {
    val r = withContext(Dispatchers.IO) {
        fetchAccount(auth)
    }
    r.onSuccess { a ->
        prefs.nodesJson = a.nodesJSON
        renderAccount(a.hasPlan, a.planName, a.used, a.total, a.expiredAt, a.resetDay)
        renderNodes()
        if (!quiet) toast("已刷新")
        if (!expiringWarned && Account.expiringSoon(a.expiredAt)) {
            expiringWarned = true
            // Rounds the remaining seconds up to whole days, minimum 1; for example, 90000 s gives
            // (90000+86399)/86400 = 2.
            val days = ((a.expiredAt - System.currentTimeMillis() / 1000 + 86399) / 86400).coerceAtLeast(1)
            Toast.makeText(this, "套餐还有 ${days} 天到期，记得续费", Toast.LENGTH_LONG).show()
        }
    }
    r.onFailure { e ->
        val m = e.message ?: ""
        if (m.contains("登录已过期") || m.contains("未登录")) {
            BritevelVpnService.stop(this)
            prefs.logout()
            toast("登录已过期，请重新登录")
            showLogin()
        } else if (!quiet) {
            toast(m.ifEmpty { "刷新失败" })
        }
    }
}

/*
 * Pure plan-state checks on epoch-second timestamps; callers may pass now to reuse one clock
 * reading.
 */
package com.britevel.vpn

/**
 * 账号状态的纯函数判定。
 */
object Account {
    /** 距到期不足 3 天（且未过期）。 */
    fun expiringSoon(expiredAt: Long, now: Long = System.currentTimeMillis() / 1000): Boolean =
        expiredAt > now && expiredAt - now < 3 * 86_400

    /** 套餐不可用：到期时间有效且已过期，或总流量已用尽（若存在）。 */
    fun unusable(expiredAt: Long, used: Long, total: Long, now: Long = System.currentTimeMillis() / 1000): Boolean {
        // An expiredAt of 0 or below falls outside 1..now, so it never counts as expired.
        if (expiredAt in 1..now) return true
        return total >= 1 && used >= total
    }

    /** 总流量已用尽（且存在总流量）。 */
    fun usedUp(used: Long, total: Long): Boolean = total >= 1 && used >= total
}

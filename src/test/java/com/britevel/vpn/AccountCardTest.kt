package com.britevel.vpn

import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AccountCardTest : AppTest() {
    private val gb = 1L shl 30

    @Test fun cardShowsPlanAndLinks() {
        users("used" to 3 * gb, "total" to 10 * gb, "expiredAt" to now + 10 * 86400 + 60, "resetDay" to 12)
        launchSignedIn(); settle { "月付" in texts() }
        assertTrue(texts().containsAll(listOf("已用 3.0 GB / 10.0 GB  ·  12 天后重置", "续费 / 升级套餐")))
        assertTrue(texts().any { it.startsWith("到期时间 ") && it.endsWith("（剩 11 天）") })
        assertEquals(300, (views().first { it is ProgressBar } as ProgressBar).progress)
        click("续费 / 升级套餐")
        assertEquals(MainActivity.SITE + "/user/#/plan", shadowOf(activity).nextStartedActivity.dataString)
        click("使用帮助")
        assertEquals(MainActivity.SITE + "/user/#/knowledge", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun noPlanThenRefreshToPlanWithoutExpiry() {
        users("hasPlan" to false)
        launchSignedIn(); settle { "未购买套餐" in texts() }
        assertTrue(texts().containsAll(listOf("购买套餐后即可使用", "购买套餐")))
        users("expiredAt" to 0)
        click("刷新"); settle { "长期有效" in texts() }
        assertEquals("已刷新", toast())
        assertTrue("" in texts())  // no total: the traffic line stays blank
    }

    @Test fun expiringSoonWarnsOnce() {
        users("expiredAt" to now + 90_000)
        launchSignedIn(); settle { toast() != null }
        assertEquals("套餐还有 2 天到期，记得续费", toast())
        click("刷新"); settle { toast() == "已刷新" }
        assertEquals(2, ShadowToast.shownToastCount())  // the warning, then 已刷新 alone
    }

    @Test fun expiredSessionLogsOutToLogin() {
        launchSignedIn(); settle { "月付" in texts() }
        users("email" to "other@b.c")
        click("刷新"); settle { "登录你的账号" in texts() }
        assertEquals("登录已过期，请重新登录", toast())
        assertEquals("", prefs.auth)
        assertEquals(BritevelVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}

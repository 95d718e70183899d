package com.britevel.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LogoutTest : AppTest() {
    @Test fun logoutAfterConfirmationKeepsEmailNodeAndMode() {
        launchSignedIn(); settle { prefs.nodes().size == 2 }
        prefs.nodeName = "日本 02"; click("全局代理")
        click("退出登录"); dialogClick("取消")
        assertTrue(prefs.auth.isNotEmpty())
        click("退出登录"); dialogClick("退出")
        assertTrue("登录你的账号" in texts())
        assertEquals(listOf("", "[]", "a@b.c", "日本 02", true), listOf(prefs.auth, prefs.nodesJson, prefs.email, prefs.nodeName, prefs.global))
        assertTrue("a@b.c" in texts())
    }
}

package com.britevel.vpn

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {
    @Test fun withoutSessionShowsLogin() {
        launch()
        assertTrue(texts().containsAll(listOf("登录你的账号", "登录", "注册账号")))
        assertFalse("退出登录" in texts())
    }

    @Test fun withSessionShowsMain() {
        launchSignedIn()
        settle { "月付" in texts() }
        assertTrue(texts().containsAll(listOf("退出登录", "未连接", "a@b.c", "v1.0.0")))
    }
}

package com.britevel.vpn

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {
    @Test fun signInSavesSessionAndShowsMain() {
        launch(); type("邮箱", "a@b.c"); type("密码", "pw"); click("登录")
        settle { "退出登录" in texts() }
        assertEquals("a@b.c", prefs.email)
        assertTrue(prefs.auth.isNotEmpty())
    }

    @Test fun emptyFieldAsks() {
        launch(); type("邮箱", "a@b.c"); click("登录")
        assertTrue("请输入邮箱和密码" in texts())
    }

    @Test fun refusedLoginShowsCoreMessageAndRestoresButton() {
        launch(); type("邮箱", "a@b.c"); type("密码", "wrong"); click("登录")
        settle { "邮箱或密码错误" in texts() }
        assertTrue(view("登录").isEnabled)
        assertEquals("", prefs.auth)
    }

    @Test fun linksOpenSitePagesOrToastWithoutBrowser() {
        launch()
        click("注册账号")
        assertEquals(MainActivity.SITE + "/login/#register", shadowOf(activity).nextStartedActivity.dataString)
        click("忘记密码")
        val i = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to MainActivity.SITE + "/login/#forget", i.action to i.dataString)
        shadowOf(app).checkActivities(true)
        click("注册账号")
        assertEquals("无法打开浏览器", toast())
    }
}

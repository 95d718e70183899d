package com.britevel.vpn

import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Against a release server on 127.0.0.1, reached as SITE_FALLBACK after SITE fails. */
class UpdateTest : AppTest() {
    private lateinit var server: HttpServer
    private var release = ""
    private val apk = ByteArray(200_000) { it.toByte() }
    /** Holds back the second half of the package until the test has seen the progress. */
    private val gate = CountDownLatch(1)
    @Volatile private var missingHits = 0

    private fun HttpExchange.send(body: ByteArray) { sendResponseHeaders(200, body.size.toLong()); responseBody.write(body); close() }

    @Before fun serve() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app/release.json") { it.send(release.toByteArray()) }
        server.createContext("/app/britevel.apk") {
            it.sendResponseHeaders(200, apk.size.toLong())
            it.responseBody.write(apk, 0, 100_000); it.responseBody.flush()
            gate.await(5, TimeUnit.SECONDS)
            it.responseBody.write(apk, 100_000, 100_000); it.close()
        }
        server.createContext("/app/missing.apk") { missingHits++; it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        Updater.sites = listOf("http://127.0.0.1:1", "http://127.0.0.1:${server.address.port}")
    }

    @After fun stop() { gate.countDown(); server.stop(0) }

    private fun release(code: Int, url: String = "/app/britevel.apk") {
        release = """{"version":"1.1.0","code":$code,"url":"$url","notes":"修复若干问题"}"""
    }

    private fun newerReleaseDialogThenUpdate(url: String = "/app/britevel.apk") {
        release(2, url); launchSignedIn(); settle { "发现新版本 v1.1.0" in dialogTexts() }
        dialogClick("立即更新")
    }

    private fun assertInstallIntent() {
        settle { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(listOf("content", "com.britevel.vpn.fileprovider", "application/vnd.android.package-archive"),
            listOf(i.data!!.scheme, i.data!!.authority, i.type))
        assertArrayEquals(apk, File(app.cacheDir, "britevel-1.1.0.apk").readBytes())
    }

    @Test fun silentCheckShowsNothingAndManualCheckToastsCurrentVersion() {
        release(1); launchSignedIn(); settle()
        assertNull(dialog())
        click("检查更新"); settle { toast() == "已是最新版本（v1.0.0）" }
    }

    @Test fun newerReleaseDownloadsWithProgressAndInstalls() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        newerReleaseDialogThenUpdate()
        settle { "正在下载 97.7 KB / 195 KB" in dialogTexts() }
        assertTrue("正在更新 v1.1.0" in dialogTexts())
        gate.countDown()
        assertInstallIntent()
    }

    @Test fun installNotAllowedGoesToSettingsAndResumes() {
        gate.countDown()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        newerReleaseDialogThenUpdate(); settle { "需要允许安装" in dialogTexts() }
        dialogClick("去开启")
        val s = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:com.britevel.vpn", s.action to s.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        assertInstallIntent()
    }

    @Test fun failedDownloadOffersRetry() {
        newerReleaseDialogThenUpdate("/app/missing.apk"); settle { "更新失败" in dialogTexts() }
        assertTrue("HTTP 404" in dialogTexts())
        dialogClick("重试"); settle { missingHits == 2 && "更新失败" in dialogTexts() }
    }
}

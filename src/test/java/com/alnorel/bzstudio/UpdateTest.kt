/*
 * Runs the app's startup update check and its APK download against three fake mirror hosts, all
 * served by one MockWebServer over HTTPS. Each request is logged in `asked` and answered from the
 * `routes` map keyed by host plus path, so tests can assert which mirrors and files were fetched
 * and in what order. The proxy selector and trust-store properties are JVM-wide, so `restore` puts
 * them back after each test. Tests poll with `await`, because the network work runs off the main
 * looper while dialogs, toasts and started activities appear on it.
 */
package com.alnorel.bzstudio

import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * The update mirrors are reached through a JVM-wide ProxySelector that sends only their host names to a local
 * MockWebServer acting as an HTTPS tunnel proxy; its test CA is trusted through javax.net.ssl.trustStore.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    /**
     * Concurrent collections because the server dispatches on its own threads while the test
     * thread reads them.
     */
    private val routes = ConcurrentHashMap<String, MockResponse>()
    private val asked = CopyOnWriteArrayList<String>()
    private val server = MockWebServer()
    private val mirrors = listOf("update-a.example", "update-b.example", "update-c.example")
    private val trustProperties = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
    /**
     * Captured when the instance is built, before `serveMirrors` overwrites the properties, so
     * `restore` can put back or clear the originals.
     */
    private val savedProperties = trustProperties.associateWith { System.getProperty(it) }
    private val savedSelector = ProxySelector.getDefault()

    @Before
    fun serveMirrors() {
        // A CA allowing no intermediates signs one site certificate whose alternative names cover
        // all three mirror hosts.
        val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        val site = HeldCertificate.Builder().signedBy(ca)
            .apply { mirrors.forEach { addSubjectAlternativeName(it) } }.build()
        // The `true` argument makes the server act as a tunnel proxy, accepting CONNECT before
        // switching to TLS.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(site).build().sslSocketFactory(), true)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            // Every response is marked to upgrade the socket to TLS at its end, so after the empty
            // CONNECT reply the tunnel speaks HTTPS with the site certificate.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method == "CONNECT") return MockResponse()
                // Keys take the form "update-a.example/update/Android/version.json"; any unknown
                // key gets a 404.
                val url = request.getHeader("Host") + request.path
                asked += url
                return routes[url] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()

        val store = File.createTempFile("mirrors", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            // Loading with null creates an empty store, which then holds only the test CA.
            load(null)
            setCertificateEntry("ca", ca.certificate)
            store.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        ProxySelector.setDefault(object : ProxySelector() {
            // Only mirror hosts go through the local proxy; every other URI connects directly.
            override fun select(uri: URI) = listOf(
                if (uri.host in mirrors) Proxy(Proxy.Type.HTTP, InetSocketAddress(server.hostName, server.port))
                else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
    }

    @After
    fun restore() {
        ProxySelector.setDefault(savedSelector)
        savedProperties.forEach { (key, value) ->
            if (value == null) System.clearProperty(key) else System.setProperty(key, value)
        }
        server.shutdown()
    }

    private fun json(body: String) = MockResponse().setBody(body)

    private fun version(mirror: Char, response: MockResponse) =
        routes.put("update-$mirror.example/update/Android/version.json", response)

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun <T> await(what: () -> T?): T {
        // Up to 2500 rounds of 20 ms, roughly 50 s, which outlasts the throttled download of about
        // 32 s.
        repeat(2500) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out; mirrors asked: $asked")
    }

    /**
     * The cast to a nullable type lets `await` keep polling until a dialog exists.
     */
    private fun dialog() = await { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? }

    @Test
    fun newerVersionOnSecondMirrorShowsDialog() {
        version('a', MockResponse().setResponseCode(500))
        version('b', json("""{"versionCode":4,"apkUrls":["https://update-b.example/4.apk"],"changelog":"修复问题"}"""))
        start()
        val shown = shadowOf(dialog())
        assertEquals("发现新版本", shown.title)
        assertEquals("修复问题", shown.message)
        // Mirror a fails with 500, so b is tried; c is never asked once b yields a newer version.
        assertEquals(mirrors.take(2).map { "$it/update/Android/version.json" }, asked)
    }

    @Test
    fun emptyMirrorIsSkippedAndApkUrlWithBlankChangelogIsAccepted() {
        version('a', json(""))
        version('b', json("""{"versionCode":4,"apkUrl":"https://update-b.example/4.apk","changelog":" "}"""))
        start()
        // An empty body is skipped, a single `apkUrl` is accepted, and a blank changelog falls
        // back to a default message.
        assertEquals("是否更新到最新版本？", shadowOf(dialog()).message)
    }

    @Test
    fun mirrorWithoutApkUrlsIsSkippedAndSameVersionShowsNoDialog() {
        // Mirror a has no APK URLs and is skipped. Mirror b's versionCode 3 counts as not newer
        // and ends the search, so c's version 9 is never fetched.
        version('a', json("""{"versionCode":9,"changelog":"no apk"}"""))
        version('b', json("""{"versionCode":3,"apkUrls":["https://update-b.example/3.apk"]}"""))
        version('c', json("""{"versionCode":9,"apkUrls":["https://update-c.example/9.apk"]}"""))
        start()
        await { asked.takeIf { it.size == 2 } }
        // Gives a late dialog or request time to appear before asserting that none did.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(2, asked.size)
    }

    private fun offer(vararg apkUrls: String, sha256: String = ""): MainActivity {
        val urls = apkUrls.joinToString(",") { "\"$it\"" }
        // An empty `sha256` still sends an `apkSha256` field, but as an empty string.
        version('a', json("""{"versionCode":4,"apkUrls":[$urls],"apkSha256":"$sha256"}"""))
        return start()
    }

    private fun apk(bytes: ByteArray) = MockResponse().setBody(Buffer().write(bytes))

    @Test
    fun updateDownloadsFromFirstGoodMirrorAndOpensInstaller() {
        val good = Random.nextBytes(150 * 1024)
        routes["update-a.example/err.apk"] = MockResponse().setResponseCode(503)
        routes["update-c.example/other.apk"] = apk(Random.nextBytes(150 * 1024))
        // Served over about 32 s, longer than a 30 s limit on the whole call
        routes["update-b.example/good.apk"] = apk(good).throttleBody(16 * 1024, 3600, TimeUnit.MILLISECONDS)
        // The hash is hex-encoded lowercase and then sent uppercase, so the check must ignore
        // case.
        val sha = MessageDigest.getInstance("SHA-256").digest(good).joinToString("") { "%02x".format(it) }
        val activity = offer("https://update-a.example/err.apk", "https://update-c.example/other.apk",
            "https://update-b.example/good.apk", sha256 = sha.uppercase())
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)

        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val install = await { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString, install.dataString!!.startsWith("content://com.alnorel.bzstudio.provider/"))
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // err.apk fails with 503 and other.apk downloads but does not match the hash, so good.apk
        // from mirror b is used; the first logged request is version.json.
        assertEquals(listOf("err.apk", "other.apk", "good.apk"), asked.drop(1).map { it.substringAfter('/') })
        val saved = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        // The accepted bytes are saved as update.apk in the app's external downloads directory.
        assertArrayEquals(good, saved.readBytes())
    }

    @Test
    fun updateWithoutInstallPermissionOpensSettings() {
        val activity = offer("https://update-a.example/good.apk")
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val settings = await { shadowOf(activity).nextStartedActivity }
        // Without install permission, the app opens the unknown-sources settings page before
        // fetching anything, so only version.json is requested.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.alnorel.bzstudio", settings.dataString)
        assertEquals(1, asked.size)
    }

    @Test
    fun updateShowsToastWhenEveryApkUrlFails() {
        routes["update-b.example/small.apk"] = apk(Random.nextBytes(99 * 1024))
        val activity = offer("https://update-a.example/missing.apk", "https://update-b.example/small.apk")
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { ShadowToast.getTextOfLatestToast().takeIf { it == "更新下载失败，请稍后重试" } }
        assertNull(shadowOf(activity).nextStartedActivity)
        // Three requests: version.json, the 404 for missing.apk, and small.apk, whose 99 KiB body
        // is still counted as a failure.
        assertEquals(3, asked.size)
    }
}

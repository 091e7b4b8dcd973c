/*
 * Drives the app's main screen in Robolectric through its WebView shadow, so each test can fire
 * WebViewClient and WebChromeClient callbacks directly and read back what was loaded, started or
 * shown. The tests cover several areas: stepping through the loader pages a, b, c and then the
 * offline page; page and video fullscreen control over orientation; back-key handling;
 * photo-picker and document-picker uploads; and URL overrides for payment and intent links. The
 * `native` helper reaches the same JavaScript bridge a page would call, so page-driven paths are
 * tested without running script.
 */
package com.alnorel.bzstudio

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit builds a new test instance for every test, so each test gets a freshly set-up activity
     * that has gone through create, start and resume.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The test expects the WebView to be the first child of the content root, not one nested in a
     * layout.
     */
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val client = shadowOf(webView).webViewClient
    private val chrome = shadowOf(webView).webChromeClient

    /**
     * A getter rather than a stored value, so each read reflects the latest loadUrl made by the
     * activity.
     */
    private val loaded get() = shadowOf(webView).lastLoadedUrl

    /**
     * Calls a method on the object registered as "Native" by reflection. It picks the first public
     * method with that name, so arguments must match that method's parameters exactly.
     */
    private fun native(name: String, vararg args: Any?): Any? {
        val bridge = shadowOf(webView).getJavascriptInterface("Native")
        val method = bridge.javaClass.methods.first { it.name == name }
        method.isAccessible = true
        return method.invoke(bridge, *args)
    }

    /**
     * A minimal GET request; `mainFrame` defaults to true because most tests simulate failures of
     * the top-level document.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * -2 is WebViewClient.ERROR_HOST_LOOKUP, which pairs with the name-not-resolved description.
     */
    private val hostLookupError = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Always fails whatever URL is currently loaded, so chained calls walk the loader sequence one
     * step at a time.
     */
    private fun failMainFrame() = client.onReceivedError(webView, request(loaded), hostLookupError)

    /**
     * Only the prefix is checked because loader URLs carry a `_t=` query value that changes per
     * load.
     */
    private fun assertLoader(letter: Char) =
        assertTrue(loaded, loaded.startsWith("https://loader-$letter.example/loader.html?_t="))

    @Test
    fun startShowsWebViewWithFirstLoader() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.allowFileAccess)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertNotNull(shadowOf(webView).getJavascriptInterface("Native"))
        assertLoader('a')
        assertEquals(false, activity.supportActionBar?.isShowing)
    }

    @Test
    fun mainFrameErrorsMoveToNextLoaderThenOffline() {
        // Three main-frame failures take a to b, b to c, then c to the offline asset. Further
        // failures leave the offline page in place.
        failMainFrame()
        assertLoader('b')
        // The deprecated four-argument error callback is expected to advance the sequence just
        // like the request-based one.
        client.onReceivedError(webView, -2, "legacy", loaded)
        assertLoader('c')
        failMainFrame()
        assertEquals(OFFLINE, loaded)
        failMainFrame()
        assertEquals(OFFLINE, loaded)
    }

    @Test
    fun loadTimeoutMovesOnUnlessThePageFinished() {
        client.onPageStarted(webView, loaded, null)
        // Starting a page is expected to inject a script that mentions
        // `String.prototype.replaceAll`.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("String.prototype.replaceAll"))
        client.onPageFinished(webView, loaded)
        // Once onPageFinished has run, waiting 13 s must not switch loaders, so the timer is
        // cancelled or ignored after finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        assertLoader('a')

        client.onPageStarted(webView, loaded, null)
        // Without a finish, 12 s of idle time is enough to move to loader b, so the timeout fires
        // within 12 s of the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertLoader('b')
    }

    @Test
    fun subresourceOutsideStageAndSslErrorsSwitchNothing() {
        // A failed subresource of the loader must not switch loaders, and neither must an SSL
        // error, which is answered only with cancel().
        client.onReceivedError(webView, request("https://loader-a.example/app.js", mainFrame = false), hostLookupError)
        var cancelled = false
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, loaded))
        assertTrue(cancelled)
        assertLoader('a')

        // After navigating off the loader hosts, a main-frame failure is left alone and the URL
        // stays as it was.
        webView.loadUrl("https://app.example/home")
        failMainFrame()
        assertEquals("https://app.example/home", loaded)
    }

    @Test
    fun offlinePageRetryStartsOverAndConfigFailFallsBack() {
        // The bundled offline page must call the bridge's retry method, which is the only way back
        // from it.
        activity.assets.open("offline.html").bufferedReader().use {
            assertTrue(it.readText().contains("window.Native.retry()"))
        }
        repeat(3) { failMainFrame() }
        assertEquals(OFFLINE, loaded)

        native("retry")
        // Retry restarts at loader a, and here the URL is loaded without the `_t` suffix.
        assertEquals("https://loader-a.example/loader.html", loaded)
        // A config failure reported by the page advances the sequence like a load error, so two
        // more failures reach offline.
        native("reportConfigFail", "x")
        assertLoader('b')
        failMainFrame()
        assertLoader('c')
        failMainFrame()
        assertEquals(OFFLINE, loaded)
    }

    @Test
    fun pageDrivenFullscreenControlsOrientation() {
        native("enterFakeFullscreen", "portrait-lock")
        // "portrait-lock" pins portrait, while "landscape" unlocks to FULL_USER so the sensor can
        // rotate.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        native("enterFakeFullscreen", "landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.requestedOrientation)
        // The requested orientation must survive pause and resume.
        controller.pause().resume()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.requestedOrientation)

        val landscape = Configuration(activity.resources.configuration)
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE
        controller.configurationChange(landscape)
        // The same activity instance must remain after a configuration change, meaning the
        // rotation is handled in place and the WebView is not recreated.
        assertSame(activity, controller.get())
        assertEquals(true, native("isLandscape"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.requestedOrientation)

        native("exitFakeFullscreen")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // Clearing the orientation behind the activity's back checks that resume reapplies
        // portrait when not in fullscreen.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        controller.pause().resume()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun nativeVideoFullscreenAndBackRestorePortrait() {
        val video = View(activity)
        var hidden = 0
        // The counter records how often the custom-view callback is invoked so the back press can
        // be checked to hide it exactly once.
        chrome.onShowCustomView(video) { hidden++ }
        assertSame(activity.window.decorView, video.parent)
        assertEquals(View.GONE, webView.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.requestedOrientation)

        var refused = false
        // A second custom view while one is already shown is refused at once through its own
        // callback.
        chrome.onShowCustomView(View(activity)) { refused = true }
        assertTrue(refused)

        // Back while a video is fullscreen leaves fullscreen: the view is detached, the WebView is
        // shown again, portrait is restored, and the activity does not finish.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(1, hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backGoesBackInHistoryThenLeaves() {
        // Back first goes back in WebView history, and only finishes the activity when there is no
        // history left.
        shadowOf(webView).setCanGoBack(true)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    private fun chooser(mode: Int, vararg accept: String): () -> Array<Uri>? {
        // Starts as an empty array rather than null, so a null result proves the chooser
        // explicitly delivered null (cancel or replaced).
        var result: Array<Uri>? = arrayOf()
        chrome.onShowFileChooser(webView, { result = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        })
        // Returns a getter because the callback fires later, when the picker result arrives.
        return { result }
    }

    @Test
    fun imageUploadUsesPhotoPicker() {
        val one = chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*")
        var started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_PICK_IMAGES, started.action)
        val photo = Uri.parse("content://media/picker/0/1")
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), one())

        val many = chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        started = shadowOf(activity).nextStartedActivityForResult.intent
        // Multiple selection with no accept types asks the picker for at most 20 images.
        assertEquals(20, started.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        val photo2 = Uri.parse("content://media/picker/0/2")
        val clip = ClipData.newRawUri(null, photo).apply { addItem(ClipData.Item(photo2)) }
        // Multi-select results come back through clipData, and their order is kept in the returned
        // array.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(arrayOf(photo, photo2), many())

        val cancelled = chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/png")
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled picker must deliver null so the page's file input is released.
        assertNull(cancelled())
    }

    @Test
    fun otherUploadUsesDocumentPickerAndEndsUnfinishedChooser() {
        val first = chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*")
        val pdf = chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf")
        // Opening a second chooser ends the pending one with null before the new picker starts.
        assertNull(first())

        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.action)
        // Non-image types use the document picker, with the accept types passed as its MIME
        // filter.
        assertArrayEquals(arrayOf("application/pdf"), started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val doc = Uri.parse("content://docs/1")
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(doc))
        assertArrayEquals(arrayOf(doc), pdf())
    }

    private fun override(url: String) = client.shouldOverrideUrlLoading(webView, request(url))

    @Test
    fun paymentLinksOpenInSystemOrToast() {
        // Payment-scheme URLs are consumed (true) and handed to the system as ACTION_VIEW with the
        // exact URL.
        assertTrue(override("weixin://wap/pay?prepayid=1"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("weixin://wap/pay?prepayid=1", started.dataString)

        // With activity checking on, starting an unresolved intent fails, so the second scheme
        // falls back to a toast instead.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(override("alipays://platformapi/startapp"))
        assertEquals("请安装相关应用", ShadowToast.getTextOfLatestToast())
        // Ordinary https links return false so the WebView loads them itself.
        assertFalse(override("https://app.example/page"))
    }

    @Test
    fun intentLinksStartTargetFallbackUrlOrStore() {
        val scan = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"
        // Registers a handler for the parsed intent with BROWSABLE added, so the link resolves
        // only if the activity adds that category too.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent.parseUri(scan, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.example.scanner"; name = "Scan" }
            })
        assertTrue(override(scan))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("zxing://scan/", started.dataString)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))

        assertTrue(override("intent://x#Intent;scheme=foo;package=com.example.none;" +
            "S.browser_fallback_url=https%3A%2F%2Fapp.example%2Ffallback;end"))
        // With no matching activity, the URL-encoded fallback is decoded and loaded in the
        // WebView, and nothing is started.
        assertEquals("https://app.example/fallback", loaded)
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(override("intent://x#Intent;scheme=foo;package=com.example.none;end"))
        // With no fallback either, the app opens the store page for the package named in the link.
        assertEquals("market://details?id=com.example.none", shadowOf(activity).nextStartedActivity.dataString)
    }

    companion object {
        const val OFFLINE = "file:///android_asset/offline.html"
    }
}

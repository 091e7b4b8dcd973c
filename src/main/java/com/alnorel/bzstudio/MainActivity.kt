/*
 * Runs a single-activity shell around a full-screen WebView that loads a remote loader page. On
 * main-frame errors, a 12-second load timeout or a failure reported from JavaScript, it steps
 * through an ordered list of fallback URLs, ending at a bundled offline page. A JavaScript bridge
 * named Native lets the page restart that chain and switch a fake fullscreen that governs screen
 * orientation. The chrome client handles native video fullscreen and file inputs, routing file
 * inputs to the photo picker or the document picker through one pending upload callback shared by
 * four result launchers. At startup it reads a version JSON from mirrors on an IO coroutine; when
 * the server version is newer, a dialog offers an APK download with mirror failover and optional
 * SHA-256 check, followed by the system installer via a FileProvider.
 */
package com.alnorel.bzstudio

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Orientation stays locked to portrait except while isInFullscreenVideo is true, and onResume,
 * onConfigurationChanged and both fullscreen paths all read or set that flag.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate; onBackPressed checks isInitialized before touching it, since back can
     * arrive before setup finishes.
     */
    private lateinit var webView: WebView
    /**
     * Kept as a field so onBackPressed can call onHideCustomView directly to leave video
     * fullscreen.
     */
    private lateinit var chromeClient: WebChromeClient

    // 原生全屏视频播放
    private var fullScreenView: View? = null
    /**
     * Handed over by the WebView with the custom view; onHideCustomView invokes it so the page
     * learns that the fullscreen view is gone.
     */
    private var fullScreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Set by both native video fullscreen and the bridge's fake fullscreen; while true, onResume
     * and onConfigurationChanged leave the orientation alone.
     */
    private var isInFullscreenVideo = false

    // 页面加载超时
    private var loadTimeoutJob: Job? = null

    // ====== ✅ 最多换两次 loader源 ======
    private var loaderIndex = 0
    /**
     * Counts fallback steps since the last reset in onCreate or retry; compared against
     * maxLoaderSwitches before each further step.
     */
    private var loaderSwitchCount = 0
    /**
     * With 2: index 0 fails → index 1, count 1; fails again → index 2, count 2; a third failure
     * finds count ≥ 2 and jumps to the offline page. So fallback only ever reaches the first three
     * entries of loaderUrls.
     */
    private val maxLoaderSwitches = 2
    /**
     * Window armed on every onPageStarted and cancelled in onPageFinished; expiry during the
     * loader stage counts as a failure.
     */
    private val loadTimeoutMs = 12_000L

    // ====== ✅ 升级弹窗防重入（很重要） ======
    @Volatile private var updateDialogShown = false

    // ====== ✅ 更新 JSON 多镜像 ======
    private val updateUrls = listOf(
        "https://update-a.example/update/Android/version.json",
        "https://update-b.example/update/Android/version.json",
        "https://update-c.example/update/Android/version.json"
    )

    // ====== ✅ APK 下载用 OkHttp（可控超时，不会一直卡住） ======
    private val updateHttpClient: OkHttpClient by lazy {
        // Built on first use, which happens on the IO coroutine in checkForUpdate;
        // downloadApkWithFallback derives a copy through newBuilder, which keeps these connect,
        // read and redirect settings.
        OkHttpClient.Builder()
            .callTimeout(30, TimeUnit.SECONDS) // 整个请求最长 30 秒（APK 下载不设此限）
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    // ====== ✅ 离线页 ======
    private val offlineUrl = "file:///android_asset/offline.html"

    /**
     * FileProvider.getUriForFile in installApkFile resolves files through this authority; if no
     * provider is registered under it, the call throws and the catch there shows a toast.
     */
    private val fileProviderAuthority = "com.alnorel.bzstudio.provider"

    // ✅ loader 源（按顺序尝试，最后是离线页）
    private val loaderUrls = listOf(
        "https://loader-a.example/loader.html",
       "https://loader-b.example/loader.html",

        "https://loader-c.example/loader.html",
         "https://loader-a.example/fonts/font.min.woff2",
         "https://loader-b.example/fonts/font.min.woff2",
       "https://loader-c.example/fonts/font.min.woff2",
        offlineUrl
    )

    // =========================
    // ✅ ImagePicker：消息框“+”优先相册
    // =========================
    private var uploadCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Each launcher takes uploadCallback and clears it before delivering, so a given WebView
     * callback receives exactly one value. A cancelled picker yields null, which is passed on as
     * null so the page's file input resets instead of staying pending.
     */
    private val pickSingleMedia =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
            val cb = uploadCallback
            uploadCallback = null
            if (cb == null) return@registerForActivityResult
            if (uri == null) cb.onReceiveValue(null) else cb.onReceiveValue(arrayOf(uri))
        }

    /**
     * Allows up to 20 images; an empty or null result list is reported to the page as null, not as
     * an empty array.
     */
    private val pickMultipleMedia =
        registerForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(maxItems = 20)
        ) { uris ->
            val cb = uploadCallback
            uploadCallback = null
            if (cb == null) return@registerForActivityResult
            if (uris.isNullOrEmpty()) cb.onReceiveValue(null) else cb.onReceiveValue(uris.toTypedArray())
        }

    /**
     * Document-picker fallback for single selection; launched with the MIME array computed in
     * onShowFileChooser.
     */
    private val openSingleDocument =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            val cb = uploadCallback
            uploadCallback = null
            if (cb == null) return@registerForActivityResult
            if (uri == null) cb.onReceiveValue(null) else cb.onReceiveValue(arrayOf(uri))
        }

    /**
     * This contract returns a non-null list, so only emptiness needs checking here.
     */
    private val openMultipleDocuments =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
            val cb = uploadCallback
            uploadCallback = null
            if (cb == null) return@registerForActivityResult
            if (uris.isEmpty()) cb.onReceiveValue(null) else cb.onReceiveValue(uris.toTypedArray())
        }

    // ✅ 全屏时允许转屏
    private fun unlockOrientationForFullscreen() {
        // FULL_USER permits all four orientations, still subject to the user's system rotation
        // lock.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    // ✅ 默认锁竖屏
    private fun lockPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Everything the first load depends on (settings, bridge, both clients) is installed before
     * the initial loadUrl, which is posted so it runs only after onCreate returns. The result
     * launchers are field initializers, so they are registered before the activity starts, as
     * registerForActivityResult requires.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ✅ 隐藏 ActionBar（原生标题栏）
        supportActionBar?.hide()

        // The WebView is the whole content view; native fullscreen video is added on top of it in
        // the decor view instead of replacing it.
        webView = WebView(this)
        setContentView(webView)

        webView.settings.apply {
            // JavaScript is required both for the loader page and for the Native bridge added
            // below.
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            // Lets media start without a tap, so the loader or page can autoplay.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // An https page may not load http subresources; such requests are blocked rather than
            // reported as main-frame errors.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // 初始化 loader 状态
        loaderSwitchCount = 0
      
       
      // ===== ✅ JS Bridge（注入 window.Native）=====
      webView.addJavascriptInterface(object {

        // ✅ 给 loader 用：由 loader 触发重试，从第一个 loader 重新开始
        @JavascriptInterface
        fun retry() {
            // JavascriptInterface methods are called on a WebView background thread, so every
            // method here that touches the WebView or activity state hops to the UI thread first.
            // Retry resets both counters and reloads entry 0 without the withNoCache timestamp the
            // first launch adds.
            runOnUiThread {
                loaderIndex = 0
                loaderSwitchCount = 0
                webView.loadUrl(loaderUrls[loaderIndex])
            }
        }
        // ✅ 上报 loader 判定配置失败
        @JavascriptInterface
        fun reportConfigFail(reason: String?) {
            runOnUiThread {
                // A null reason is logged as "unknown"; the step goes through the same fallback
                // rules as network errors and timeouts.
                fallbackToNextLoader("config_fail:${reason ?: "unknown"}")
            }
        }

        // ✅ 允许 JS 直接进入假全屏
        // mode = "portrait-lock"：锁竖屏；其它：允许随传感器转屏
        @JavascriptInterface
        fun enterFakeFullscreen(mode: String?) {
            // Only the exact string "portrait-lock" keeps portrait; null or any other value frees
            // rotation. Either way the flag is set, so onResume and onConfigurationChanged stop
            // forcing portrait until exitFakeFullscreen.
            runOnUiThread {
                isInFullscreenVideo = true
                if (mode == "portrait-lock") {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                }
            }
        }

        @JavascriptInterface
        fun exitFakeFullscreen() {
            // Clears the flag before relocking, so later configuration changes return to enforcing
            // portrait.
            runOnUiThread {
                isInFullscreenVideo = false
                lockPortrait()
            }
        }

        // ✅ 给页面查询当前屏幕是否横屏
        @JavascriptInterface
        fun isLandscape(): Boolean {
            // Answered synchronously on the bridge thread straight from the current configuration,
            // so the page gets a boolean back without waiting on the UI thread.
            return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        }

      }, "Native")
      // ===== ✅ Bridge 注入结束 =====

        chromeClient = object : WebChromeClient() {

            // ====== 原生全屏视频 ======
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // Only one custom view is shown at a time; a second request is declined at once by
                // telling its callback the view is hidden.
                if (fullScreenView != null) {
                    callback?.onCustomViewHidden()
                    return
                }

                // Both are stored before the view is attached so onHideCustomView and
                // onBackPressed can undo this later.
                fullScreenView = view
                fullScreenCallback = callback

                (window.decorView as FrameLayout).addView(
                    view, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                // The WebView is hidden rather than removed, so its page state survives while the
                // video covers the decor view.
                webView.visibility = View.GONE
                // FLAG_FULLSCREEN hides the status bar for the duration of the video.
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)

                // ✅ 全屏视频：必须允许转屏
                isInFullscreenVideo = true
                unlockOrientationForFullscreen()
            }

            // Also reached from onBackPressed. With no custom view present, the null checks make
            // it just restore visibility, window flags and portrait.
            override fun onHideCustomView() {
                val decor = window.decorView as FrameLayout
                fullScreenView?.let { decor.removeView(it) }
                fullScreenView = null
                // The callback is notified only after the view is detached, then dropped, so it
                // cannot be invoked twice.
                fullScreenCallback?.onCustomViewHidden()
                fullScreenCallback = null

                webView.visibility = View.VISIBLE
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)

                // ✅ 退出全屏恢复默认锁竖屏
                isInFullscreenVideo = false
                lockPortrait()
            }

            // ====== <input type="file"> 支持 ======
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // 结束上一次未完成的选择
                uploadCallback?.onReceiveValue(null)
                // Any earlier chooser that never received a result is first completed with null,
                // because WebView does not open a new chooser while a previous callback is still
                // pending.
                uploadCallback = filePathCallback

                // 单选/多选
                val isMultiple =
                    fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

                // ✅ 目的：消息框“+”点一下就走 PhotoPicker（相册/最近项目）
                // 我们只在“可能是图片”的情况下走 PhotoPicker；否则用 SAF（文件管理器/任意类型）
                val acceptTypes = fileChooserParams?.acceptTypes?.filterNotNull()?.filter { it.isNotBlank() }?.toTypedArray()
                    ?: emptyArray()

                // Blank types were filtered out above, so an input with no accept attribute counts
                // as image-capable. ["image/png"] → true, ["application/pdf"] → false, [] → true.
                val acceptsImage =
                    acceptTypes.isEmpty() || acceptTypes.any { t ->
                        t == "image/*" || t.startsWith("image/")
                    }

                if (acceptsImage && isPhotoPickerAvailableSafe()) {
                    if (isMultiple) {
                        pickMultipleMedia.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    } else {
                        pickSingleMedia.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    }
                    // Returning true tells WebView that the app now owns the callback and will
                    // complete it from a launcher result.
                    return true
                }

                // ✅ Fallback：SAF（选图/选文件都能用；不会丢回调）
                val mime = when {
                    // Reached when images are accepted but the photo picker is unavailable; the
                    // document picker is then limited to images.
                    acceptsImage -> arrayOf("image/*")
                    acceptTypes.isEmpty() -> arrayOf("*/*")
                    else -> acceptTypes
                }

                if (isMultiple) {
                    // The accept list is passed to the document picker as MIME types unchanged
                    // when no image type is involved.
                    openMultipleDocuments.launch(mime)
                } else {
                    openSingleDocument.launch(mime)
                }
                return true
            }
        }
        webView.webChromeClient = chromeClient

        webView.webViewClient = object : WebViewClient() {

      // ★★★ 原生 Intent 处理部分 ★★★
      override fun shouldOverrideUrlLoading(
          view: WebView?,
          request: WebResourceRequest?
      ): Boolean {
          // A missing request returns false, leaving the load to WebView.
          val uri = request?.url ?: return false
          val url = uri.toString()

          // 1. ★★★ 微信/支付宝支付拦截 ★★★
          // --------------------------------------------------------
          // 作用：当前端尝试打开 "weixin://" 时，直接在这里吃掉，不让 WebView 报错
          if (url.startsWith("weixin://") || url.startsWith("alipays://")) {
              // tryOpenExternal always returns true, so WebView never tries to load these
              // payment-app schemes itself, even when no app can handle them.
              return tryOpenExternal(uri)
          }

          // 2. ★★★ 通用 Intent 处理 ★★★
          // --------------------------------------------------------
          // 作用：处理 intent:// 协议
          if (url.startsWith("intent://")) {
              // The return value comes from handleIntentUrl; false lets WebView attempt the URL
              // itself.
              return handleIntentUrl(url)
          }

          // Returning false keeps http, https and file navigation inside this WebView.
          return false // 其他所有情况，交给 WebView 自己加载网页
      }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                  // Runs for every page start, including the offline page and non-loader pages;
                  // the timeout decides only when it fires whether the page counts as loader
                  // stage.
                  super.onPageStarted(view, url, favicon)

          // 旧内核缺少 String.prototype.replaceAll，页面加载前先补上
      view?.evaluateJavascript("""
          if (!String.prototype.replaceAll) {
              String.prototype.replaceAll = function(search, replacement) {
                  return this.split(search).join(replacement);
              };
          }
      """.trimIndent(), null)
          // With a null view, the timeout is not armed at all.
          startLoadTimeout(view ?: return)
          }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A finished load disarms the pending timeout, so a page that loads within 12 s
                // never triggers a fallback.
                cancelLoadTimeout()
            }


            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // Every certificate error is logged and then cancelled, so the affected resource
                // is not loaded.
                Log.w("BZT_Debug", "ssl error ignored for fallback, current=${view.url}, primary=${error.primaryError}")
                // ❗不要 proceed，遇到证书错误时直接 cancel
                handler.cancel()
            }

            // Subresource failures are only logged; only a main-frame failure during the loader
            // stage advances the fallback chain.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // 只处理主框架错误，忽略图片 / css / js 等子资源
                if (!request.isForMainFrame) {
                    Log.w(
                        "BZT_Debug",
                        "subresource error ignored, current=${view.url}, " +
                            "code=${error.errorCode}, req=${request.url}"
                    )
                    return
                }

                // Stage is judged by the page URL the WebView currently reports, not by the
                // failing request's URL.
                val failingUrl = view.url
                
                
                // ★ 只有在加载 loader 阶段出错，才切换源
                if (isLoaderStageUrl(failingUrl)) {
            	 fallbackToNextLoader("net_error:${error.errorCode}")
        	} else {
                  Log.w("BZT_Debug", "main frame error ignored outside loader stage, current=$failingUrl, code=${error.errorCode}, req=${request.url}")
         	}
            }

            // Legacy overload used on older platform versions; it applies the same loader-stage
            // rule, with its own reason tag in the log.
            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)

                val current = view.url
                
                // ★ 同样只在 loader 阶段切换源
                if (isLoaderStageUrl(current)) {
            	fallbackToNextLoader("net_error_legacy:$errorCode")
        	} else {
             	Log.w("BZT_Debug", "legacy error ignored outside loader stage, current=$current, code=$errorCode, failing=$failingUrl")
        	}
            }
        }

        // ✅ 启动第一个 loader
        webView.post {
            // The first launch appends a timestamp query via withNoCache so an HTTP-cached loader
            // page is bypassed.
            webView.loadUrl(withNoCache(loaderUrls[loaderIndex]))
        }

        // ✅ 检查更新
        checkForUpdate()
    }

    /**
     * Back first leaves video fullscreen, then walks WebView history, and only then falls through
     * to the default behaviour.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 如果原生全屏 View 存在，先退出全屏视频
        if (fullScreenView != null) {
            chromeClient.onHideCustomView()
            return
        }

        // ✅ WebView 能后退则后退
        if (::webView.isInitialized && webView.canGoBack()) {
            // goBack moves one entry back in the WebView's own history; the activity stays open.
            webView.goBack()
        } else {
            super.onBackPressed() // 退出 App
        }
    }

    override fun onResume() {
        // Rotation may have been unlocked while in the background; unless a video or fake
        // fullscreen is active, portrait is re-locked on each return.
        super.onResume()
        // 回到前台时，如果不是全屏视频，就保证是竖屏锁
        if (!isInFullscreenVideo) lockPortrait()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // During video or fake fullscreen the free rotation requested earlier is kept; otherwise
        // portrait is reasserted on every change.
        super.onConfigurationChanged(newConfig)
        // ✅ 防方向变化打断全屏视频
        if (isInFullscreenVideo) return
        lockPortrait()
    }

    override fun onDestroy() {
        // The timeout coroutine's scope is not tied to the activity, so it is cancelled here;
        // otherwise it could fire after destruction and call loadUrl on a destroyed WebView.
        cancelLoadTimeout()
        super.onDestroy()
    }

    // ===== 下一级 loader =====
    private fun fallbackToNextLoader(reason: String) {
        // Shared by the network error handlers, the timeout and the bridge's reportConfigFail; the
        // reason string only feeds the log.
        Log.w(
            "BZT_Debug",
            "fallbackToNextLoader reason=$reason index=$loaderIndex switches=$loaderSwitchCount"
        )

        // ✅ 如果当前就在 offline（index 已是 offlineUrl），直接不处理（避免重入/反复 reload）
        if (loaderUrls.getOrNull(loaderIndex) == offlineUrl) {
            // Once on the offline page, further failures (for example the offline page's own
            // timeout or errors) are ignored, which prevents reload loops.
            return
        }

        // ✅ 已经换过两次 loader 源，再有错误一律去 offline
        if (loaderSwitchCount >= maxLoaderSwitches) {
            // Pointing the index at the last entry makes the offline check above stop any later
            // calls.
            loaderIndex = loaderUrls.lastIndex // 指向 offline
            // 不清 WebView 数据，只走离线页即可
            webView.loadUrl(offlineUrl)
            return
        }

        // Example: index 1, count 1 → index 2, count 2, and the next entry loads with a fresh
        // timestamp.
        if (loaderIndex < loaderUrls.size - 1) {
            loaderIndex++
            loaderSwitchCount++
            val nextLoader = loaderUrls[loaderIndex]

           if (nextLoader == offlineUrl) {
                webView.loadUrl(offlineUrl)
            } else {
                webView.loadUrl(withNoCache(nextLoader))
            }
        } else {
            // 没有更多 loader，直接 offline
          // ✅ 同样不清 WebView 数据
            webView.loadUrl(offlineUrl)
        }
    }

    private fun withNoCache(url: String): String {
        // Local file URLs are returned untouched, so the offline asset is loaded without a query
        // string.
        if (url.startsWith("file://")) return url
        // "…/loader.html" becomes "…/loader.html?_t=<millis>"; a URL that already has "?a=1" gets
        // "&_t=<millis>" instead.
        val sep = if (url.contains("?")) "&" else "?"
        return "$url${sep}_t=${System.currentTimeMillis()}"
    }

// 判断某个 URL 是否属于 loader 阶段（去掉 # 与 ? 之后与 loader/字体地址完全相同）
private fun isLoaderStageUrl(url: String?): Boolean {
  // Null or blank URLs are never loader stage. Fragment and query are stripped first, so
  // "loader.html?_t=5#top" still matches and the withNoCache timestamp does not break detection.
  // This list mirrors the non-offline entries of loaderUrls and must be kept in step with it.
  if (url.isNullOrBlank()) return false
  val u = url.substringBefore("#").substringBefore("?")
  return u == "https://loader-a.example/loader.html" ||
    u == "https://loader-b.example/loader.html" ||
    u == "https://loader-c.example/loader.html" ||
    u == "https://loader-a.example/fonts/font.min.woff2" ||
    u == "https://loader-b.example/fonts/font.min.woff2" ||
    u == "https://loader-c.example/fonts/font.min.woff2"
}
    // ✅ 清除 WebView Cache/Cookies/WebStorage
    private fun clearWebViewData() {
        try {
            webView.clearCache(true)
            webView.clearHistory()
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                removeAllCookies(null)
                flush()
            }
            WebStorage.getInstance().deleteAllData()
        } catch (e: Exception) {
            Log.w("BZT_Debug", "clearWebViewData failed: ${e.message}")
        }
    }

    // PhotoPicker 是否可用（查询失败视为不可用）
    private fun isPhotoPickerAvailableSafe(): Boolean {
        return try {
            // Any Throwable from the availability check is treated as "unavailable", which sends
            // onShowFileChooser to the document picker.
            ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this)
        } catch (_: Throwable) {
            false
        }
    }

    // =========================
    // ✅ 超时（12 秒没加载完 -> 下一级）
    // =========================
    private fun startLoadTimeout(view: WebView) {
        // Cancelling the previous job keeps at most one timer alive; every page start restarts the
        // full 12-second window.
        loadTimeoutJob?.cancel()
        loadTimeoutJob = CoroutineScope(Dispatchers.Main).launch {
            delay(loadTimeoutMs)
            // The URL is read when the delay ends, not when the load started, so a redirect or a
            // later navigation decides whether this counts as loader stage.
            val cur = view.url ?: ""
            // Prefix match, so the offline page with any fragment or query is excluded too.
            if (cur.startsWith(offlineUrl)) return@launch
            // ★ 只有在 loader 阶段超时，才强制切源
            if (isLoaderStageUrl(cur)) {
                 Log.w("BZT_Debug", "load timeout in loader stage: $cur")
        	fallbackToNextLoader("timeout")
    	    } else {
          	Log.w("BZT_Debug", "load timeout ignored outside loader stage: $cur")
    	 }
        }
    }

    private fun cancelLoadTimeout() {
        // Nulling the reference after cancel makes repeated calls from onPageFinished and
        // onDestroy no-ops.
        loadTimeoutJob?.cancel()
        loadTimeoutJob = null
    }

    // ===== 支付/外链：一律交给系统处理 =====
    private fun tryOpenExternal(uri: Uri): Boolean {
        try {
            // ACTION_VIEW on the raw URI lets the system pick whichever installed app registered
            // the scheme.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // When no app handles the scheme, the user gets a toast asking them to install the
            // relevant app, and the WebView stays on its current page.
            Toast.makeText(this, "请安装相关应用", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /**
     * Resolution order: start a matching browsable activity; otherwise load browser_fallback_url
     * in the WebView; otherwise open the named package's store listing; otherwise return false so
     * WebView handles the URL. Any parse or launch exception is logged and also yields false.
     */
    private fun handleIntentUrl(url: String): Boolean {
        return try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing the component and selector means the intent is resolved only through intent
            // filters, so the URL cannot aim at a specific activity directly.
            intent.component = null
            intent.selector = null
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
                true
            } else {
                intent.getStringExtra("browser_fallback_url")?.let { fallback ->
                    if (fallback.isNotBlank()) {
                        // A non-blank fallback URL stays inside the WebView instead of opening a
                        // browser.
                        webView.loadUrl(fallback)
                        return true
                    }
                }

                intent.`package`?.takeIf { it.isNotBlank() }?.let { pkg ->
                    try {
                        // If no app handles the market scheme, the store's web page is tried; if
                        // that also throws, the outer catch returns false.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
                    } catch (_: Exception) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
                    }
                    return true
                }
                false
            }
        } catch (e: Exception) {
            Log.w("BZT_Debug", "handleIntentUrl failed: ${e.message}")
            false
        }
    }

    // ===== 升级检查：任一镜像失败会自动换下一个；命中升级会弹窗并可下载 APK =====
    data class UpdateInfo(
        val serverVersionCode: Int,
        val apkUrls: List<String>,
        val changelog: String,
        val apkSha256: String? = null
    )

    private fun checkForUpdate() {
        /**
         * Runs off the main thread, with a scope not tied to the activity. Mirrors are tried in
         * order, and the first one yielding usable JSON ends the whole coroutine, whether or not
         * an update is needed.
         */
        CoroutineScope(Dispatchers.IO).launch {
            val localVersionCode = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getPackageInfo(packageName, 0).versionCode
                }
            } catch (_: Exception) {
                // If the package lookup fails, the local version counts as 1, so any server
                // versionCode above 1 triggers the dialog.
                1
            }

            var lastErr: String? = null

            for (url in updateUrls) {
                try {
                    val req = Request.Builder()
                        .url(url)
                        .header("Cache-Control", "no-cache")
                        .build()

                    // use closes the response on every exit; return@use leaves only this block, so
                    // the for loop moves on to the next mirror.
                    updateHttpClient.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) {
                            lastErr = "HTTP ${resp.code} @ $url"
                            return@use
                        }

                        val body = resp.body?.string()?.trim().orEmpty()
                        if (body.isEmpty()) {
                            lastErr = "Empty body @ $url"
                            return@use
                        }

                        // A malformed body throws a JSON exception, which the catch below records
                        // before trying the next mirror.
                        val jo = JSONObject(body)

                        // A missing versionCode reads as -1, which fails the validity check below.
                        val serverVersionCode = jo.optInt("versionCode", -1)
                        val changelog = jo.optString("changelog", "")
                        val apkSha256 = jo.optString("apkSha256", "").takeIf { it.isNotBlank() }

                        // Blank array entries are dropped; only if none remain is the single
                        // apkUrl field used. {"apkUrls":[" "],"apkUrl":"x"} → ["x"].
                        val apkUrls = buildList {
                            val arr = jo.optJSONArray("apkUrls")
                            if (arr != null) {
                                for (i in 0 until arr.length()) {
                                    val u = arr.optString(i).trim()
                                    if (u.isNotBlank()) add(u)
                                }
                            }
                            if (isEmpty()) {
                                val single = jo.optString("apkUrl", "").trim()
                                if (single.isNotBlank()) add(single)
                            }
                        }

                        if (serverVersionCode > 0 && apkUrls.isNotEmpty()) {
                            if (serverVersionCode > localVersionCode) {
                                // The dialog must be built on the main thread, so the IO coroutine
                                // switches context just for this call.
                                withContext(Dispatchers.Main) {
                                    showUpdateDialog(
                                        UpdateInfo(
                                            serverVersionCode = serverVersionCode,
                                            apkUrls = apkUrls,
                                            changelog = changelog,
                                            apkSha256 = apkSha256
                                        )
                                    )
                                }
                            }
                            // Returning from launch skips both the remaining mirrors and the final
                            // "all failed" log.
                            return@launch
                        } else {
                            // Valid JSON with bad fields is recorded as the last error and the
                            // loop continues with the next mirror.
                            lastErr = "Invalid json fields @ $url"
                        }
                    }
                } catch (e: Exception) {
                    lastErr = "${e::class.simpleName}: ${e.message} @ $url"
                    Log.w("BZT_Debug", "Update source failed: $lastErr")
                }
            }

            // Logged only when every mirror failed or returned unusable data.
            Log.w("BZT_Debug", "All version.json sources failed. last=$lastErr")
        }
    }

    private fun showUpdateDialog(info: UpdateInfo) {
        // The flag stops a second dialog from stacking; the dismiss listener clears it again after
        // either button or a cancel.
        if (updateDialogShown) return
        updateDialogShown = true

        // A blank changelog falls back to a generic prompt.
        val msg = if (info.changelog.isBlank()) "是否更新到最新版本？" else info.changelog

        AlertDialog.Builder(this)
            .setTitle("发现新版本")
            .setMessage(msg)
            .setPositiveButton("更新") { _, _ ->
                // ✅ 开始下载安装
                downloadAndInstallApkOkHttp(info)
            }
            .setNegativeButton("取消", null)
            .setOnDismissListener { updateDialogShown = false }
            .show()
    }

    /**
     * ✅ 真正下载 APK 的实现（OkHttp streaming + 多镜像 failover + 可选 SHA256 校验 + 完成后调起安装）
     */
    private fun downloadAndInstallApkOkHttp(info: UpdateInfo) {
        // Runs on the main thread so toasts and startActivity can be called directly; only the
        // download itself moves to IO.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Android 8+ 需要“允许安装未知应用”权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Without install permission the settings screen is opened and the coroutine
                    // ends; the download does not resume on return, and the dialog has already
                    // been dismissed.
                    val canInstall = packageManager.canRequestPackageInstalls()
                    if (!canInstall) {
                        Toast.makeText(this@MainActivity, "请先允许“安装未知应用”权限", Toast.LENGTH_LONG).show()
                        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                            data = Uri.parse("package:$packageName")
                        }
                        startActivity(intent)
                        return@launch
                    }
                }

                Toast.makeText(this@MainActivity, "开始下载更新…", Toast.LENGTH_SHORT).show()

                // Blocking network and file I/O stays off the main thread; a null result means
                // every mirror failed.
                val apkFile = withContext(Dispatchers.IO) {
                    downloadApkWithFallback(info.apkUrls, info.apkSha256)
                }

                if (apkFile == null) {
                    Toast.makeText(this@MainActivity, "更新下载失败，请稍后重试", Toast.LENGTH_LONG).show()
                    return@launch
                }

                // Reached only with a file that passed the size check and, when a hash was
                // supplied, the SHA-256 check.
                installApkFile(apkFile)
            } catch (e: Exception) {
                Log.e("BZT_Update", "downloadAndInstallApkOkHttp failed", e)
                Toast.makeText(this@MainActivity, "更新失败：${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * ✅ 逐镜像尝试下载 APK -> 保存到 app 外部私有目录 -> (可选) SHA256 校验 -> 返回 File
     */
   private fun downloadApkWithFallback(urls: List<String>, expectedSha256: String?): File? {
       // Both files sit in the app's external Downloads directory, or in internal filesDir when
       // that directory is unavailable. Downloads go to the temporary name and are moved to
       // update.apk only after validation.
       val outFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir, "update.apk")
       val tmpFile = File(
          getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir,
          "update.apk.download"
      )

       var lastErr: String? = null

      for (url in urls) {
          try {
               // Each mirror starts from an empty temp file, so bytes from a failed earlier
               // attempt never mix in.
               if (tmpFile.exists()) tmpFile.delete()

             val req = Request.Builder()
                  .url(url)
                  .header("Cache-Control", "no-cache")
                  .build()

             // callTimeout 0 removes the overall 30-second cap for large APKs while keeping the
             // connect and read timeouts, so a stalled stream still fails.
             updateHttpClient.newBuilder().callTimeout(0, TimeUnit.SECONDS).build().newCall(req).execute().use { resp ->
                  if (!resp.isSuccessful) {
                      lastErr = "HTTP ${resp.code} @ $url"
                   // ✅ failover 关键点：明确进入下一轮 for
                      Log.w("BZT_Debug", "APK download failed: $lastErr")
                      return@use
                  }

                  val body = resp.body
                  if (body == null) {
                      lastErr = "Empty body @ $url"
                      Log.w("BZT_Debug", "APK download failed: $lastErr")
                      return@use
                  }

                  // The hash is fed while streaming, so the file never has to be read a second
                  // time for verification.
                  val digest = MessageDigest.getInstance("SHA-256")

                  body.byteStream().use { input ->
                      FileOutputStream(tmpFile).use { output ->
                          val buffer = ByteArray(64 * 1024)
                          while (true) {
                              val n = input.read(buffer)
                              // read returns -1 at end of stream; a zero-length read is treated as
                              // the end too.
                              if (n <= 0) break
                              digest.update(buffer, 0, n)
                              output.write(buffer, 0, n)
                          }
                          output.flush()
                      }
                  }

                 // ✅ 粗略防“下载到 0KB / 错误页”
                  if (!tmpFile.exists() || tmpFile.length() < 100 * 1024) {
                      // The threshold is 102,400 bytes: a 50 KB error page fails here and the next
                      // mirror is tried.
                      lastErr = "File too small (${tmpFile.length()}) @ $url"
                    // ✅ failover 关键点：明确进入下一轮 for
                      Log.w("BZT_Debug", "APK download failed: $lastErr")
                      return@use
                  }

                 // 如果提供了 sha256，就强校验
                  if (!expectedSha256.isNullOrBlank()) {
                       // The expected hash is trimmed and lowercased, so an uppercase hex value
                       // from the JSON still matches this lowercase output.
                       val sha = toHexLower(digest.digest())
                      val want = expectedSha256.trim().lowercase(Locale.ROOT)
                      if (sha != want) {
                          lastErr = "SHA256 mismatch @ $url"
                        // ✅ failover 关键点：明确进入下一轮 for
                          Log.w("BZT_Debug", "APK download failed: $lastErr")
                          return@use
                      }
                  }

                  // 替换为正式文件
                  if (outFile.exists()) outFile.delete()
                  tmpFile.renameTo(outFile)

                  // A non-local return through the inline use blocks: the response is closed and
                  // the function ends with the final file.
                  return outFile
              }
          } catch (e: Exception) {
              // Network, I/O and timeout exceptions are recorded and the loop continues with the
              // next mirror.
              lastErr = "${e::class.simpleName}: ${e.message} @ $url"
              Log.w("BZT_Debug", "APK download exception: $lastErr")
              // ✅ failover 关键点：继续 for，试下一个 url
          }
       }

        Log.w("BZT_Debug", "All APK urls failed. last=$lastErr")
         // Null tells downloadAndInstallApkOkHttp to show the download-failed toast.
         return null
        }

    /**
     * ✅ 用 FileProvider 调起系统安装器
     */
    private fun installApkFile(apkFile: File) {
        try {
            // A content URI replaces a file path, because the installer runs in another process
            // and needs permission to read the file.
            val apkUri: Uri = FileProvider.getUriForFile(this, fileProviderAuthority, apkFile)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The package-archive MIME type routes the intent to the system package installer.
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Grants the installer temporary read access to the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            startActivity(intent)
        } catch (e: Exception) {
            Log.w("BZT_Debug", "installApkFile failed: ${e.message}")
            Toast.makeText(this, "无法打开安装器：${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Each byte is masked to 0–255 and padded to two digits: -1 → 0xFF → "ff", 5 → "05". A 32-byte
     * SHA-256 gives 64 characters.
     */
    private fun toHexLower(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            if (v < 0x10) sb.append('0')
            sb.append(Integer.toHexString(v))
        }
        return sb.toString()
    }
}

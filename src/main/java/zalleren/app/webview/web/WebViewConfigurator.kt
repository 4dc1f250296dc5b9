package zalleren.app.webview.web

import android.app.ActivityManager
import android.os.Build
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.content.ContextCompat
import zalleren.app.webview.ZallerenConfig

/**
 * Configures the [WebView]'s settings, renderer, download listener and cookies.
 */
object WebViewConfigurator {

    fun configure(webView: WebView, downloads: DownloadListener) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true

            // Let the site's own video/audio start without a user gesture.
            mediaPlaybackRequiresUserGesture = false

            // Use the network cache by default.
            cacheMode = WebSettings.LOAD_DEFAULT

            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            allowFileAccess = false

            // Viewport behaviour: respect the page's own meta viewport.
            useWideViewPort = true
            // Pages without a meta viewport are zoomed out to fit the screen width.
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false

            // Prompts still reach onGeolocationPermissionsShowPrompt for the app to answer.
            setGeolocationEnabled(true)

            // Identify the app to the site.
            userAgentString = ZallerenConfig.USER_AGENT

            // Pre-raster offscreen content only where the device is not low on RAM.
            offscreenPreRaster = ContextCompat.getSystemService(
                webView.context,
                ActivityManager::class.java,
            )?.isLowRamDevice == false
        }

        webView.isVerticalScrollBarEnabled = false
        // Important only while visible; in the background the renderer may be killed under memory
        // pressure.
        webView.setRendererPriorityPolicy(
            WebView.RENDERER_PRIORITY_IMPORTANT,
            /* waivedWhenNotVisible */ true,
        )
        webView.setDownloadListener(downloads)

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are a per-WebView setting, hence the instance argument.
            setAcceptThirdPartyCookies(webView, true)
            // Let the site tell it is running inside the Android app.
            setCookie(ZallerenConfig.SITE_URL, "DEVICE=android")
            // E.g. "DEV_API=34" on API level 34; both cookies are scoped to the site URL only.
            setCookie(ZallerenConfig.SITE_URL, "DEV_API=${Build.VERSION.SDK_INT}")
        }
    }
}

/*
 * Hosts the site in one WebView and joins it to the app's features. Navigation passes through
 * PageClient, which asks the router where a URL belongs and lets the action handler decide whether
 * the WebView keeps it. The chrome client calls back into the Listener methods here for progress,
 * file inputs, geolocation, media permissions and fullscreen video. Shared flags tie the pieces
 * together: pageLoaded and splashTimedOut drive the splash condition, and fullscreen holds the
 * open custom view so back presses and hide calls agree on it. onCreate must assign binding before
 * anything reads it.
 */
package zalleren.app.webview

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.CustomViewCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import zalleren.app.webview.databinding.ActivityMainBinding
import zalleren.app.webview.feature.Connectivity
import zalleren.app.webview.feature.Downloader
import zalleren.app.webview.feature.FileChooser
import zalleren.app.webview.feature.LocationHelper
import zalleren.app.webview.feature.Permissions
import zalleren.app.webview.feature.ReviewPrompt
import zalleren.app.webview.web.UrlActionHandler
import zalleren.app.webview.web.UrlRouter
import zalleren.app.webview.web.WebViewConfigurator
import zalleren.app.webview.web.ZallerenChromeClient

/** The one screen: the site in a WebView, joined to the features in feature/ and web/. */
class MainActivity : ComponentActivity(), ZallerenChromeClient.Listener {

    /**
     * Assigned in onCreate before any view work. The Permissions lambda reads it only when it is
     * called, so that helper can be declared before the assignment.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Built in code and added as the only child of binding.content, so the tests find it there by
     * position.
     */
    private lateinit var webView: WebView

    // These register for activity results, so they are built while the activity is created.
    private val permissions = Permissions(this) { binding.root }
    /**
     * fileChooser, location and the Downloader made in onCreate all share this one Permissions
     * instance.
     */
    private val fileChooser = FileChooser(this, permissions)
    private val location = LocationHelper(this, permissions)

    /**
     * Both shouldOverrideUrlLoading and linkOf ask the router: the first for a route to act on,
     * the second for a deep-link conversion or an internal check.
     */
    private val router = UrlRouter(
        ZallerenConfig.SITE_URL,
        ZallerenConfig.DEEP_LINK_SCHEME,
        ZallerenConfig.OPEN_EXTERNAL_LINKS_IN_BROWSER,
    )
    private val actions = UrlActionHandler(this)
    /**
     * Built only on first use, and both uses are gated by ENABLE_RATING_PROMPT, so it is never
     * built when the prompt is off.
     */
    private val reviewPrompt by lazy { ReviewPrompt(this) }

    // The splash stays up until the first page has finished, or for its longest.
    private var pageLoaded = false
    private var splashTimedOut = false
    /**
     * Non-null exactly while a custom view is shown. BackCallback checks it first, and
     * onHideFullscreen clears it.
     */
    private var fullscreen: CustomViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate, as the splash library requires. The condition is
        // checked before each draw, so setting either flag releases the splash with no further
        // call.
        installSplashScreen().setKeepOnScreenCondition { !pageLoaded && !splashTimedOut }
        super.onCreate(savedInstanceState)
        if (ZallerenConfig.LOCK_PORTRAIT) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The timer only sets the flag. With SPLASH_MAX_DURATION_MS at 3000, the splash lets go
        // after three seconds even if no page has finished.
        binding.root.postDelayed({ splashTimedOut = true }, ZallerenConfig.SPLASH_MAX_DURATION_MS)
        fitSystemBars()

        webView = WebView(this)
        binding.content.addView(webView)
        // The configuration, including the download handler, is applied before the clients are set
        // and before any URL loads.
        WebViewConfigurator.configure(webView, Downloader(this, permissions))
        webView.webViewClient = PageClient()
        webView.webChromeClient = ZallerenChromeClient(this)

        binding.swipeRefresh.isEnabled = ZallerenConfig.ENABLE_PULL_TO_REFRESH
        // The refresh gesture may start only at the top of the page. Any scrollY above zero counts
        // as the child still able to scroll up.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 }
        binding.swipeRefresh.setOnRefreshListener { reload() }
        binding.offline.offlineRetry.setOnClickListener { reload() }
        onBackPressedDispatcher.addCallback(this, BackCallback())

        // Runs in lifecycleScope, so collection ends with the activity. A reconnect reloads only
        // while the offline view shows, so a connection that returns under a working page causes
        // no reload.
        lifecycleScope.launch {
            Connectivity(this@MainActivity).changes().collect { online ->
                if (!online) showOffline(R.string.offline_title, R.string.offline_message)
                else if (binding.offline.root.isVisible) reload()
            }
        }
        if (ZallerenConfig.ENABLE_RATING_PROMPT) reviewPrompt.recordLaunch()
        if (ZallerenConfig.ENABLE_LOCATION && ZallerenConfig.ASK_LOCATION_ON_LAUNCH) {
            lifecycleScope.launch { location.ensureReady() }
        }
        // A VIEW intent naming an allowed page wins. With no intent link, or a link outside the
        // site, the home page loads.
        webView.loadUrl(linkOf(intent) ?: ZallerenConfig.SITE_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent with no usable link leaves the current page as it is.
        linkOf(intent)?.let(webView::loadUrl)
    }

    /** The page a VIEW intent points at: a deep link as its https URL, a site link as it is. */
    private fun linkOf(intent: Intent?): String? {
        // Any action other than VIEW, or an intent with no data, gives null.
        val url = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString ?: return null
        return router.deepLinkToHttps(url) ?: url.takeIf(router::isInternal)
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop. When the flag is on, the WebView runs only while the activity is
        // visible.
        if (ZallerenConfig.PAUSE_IN_BACKGROUND) webView.onResume()
    }

    override fun onStop() {
        if (ZallerenConfig.PAUSE_IN_BACKGROUND) webView.onPause()
        super.onStop()
    }

    /**
     * Hides the offline view before reloading, so retry, pull-to-refresh and reconnects all start
     * from the page. A new main-frame error shows it again through onReceivedError.
     */
    private fun reload() {
        binding.offline.root.isVisible = false
        webView.reload()
    }

    private fun showOffline(@StringRes title: Int, @StringRes message: Int) {
        // Stops any refresh spinner so it does not keep turning above the offline view.
        binding.swipeRefresh.isRefreshing = false
        binding.offline.offlineTitle.setText(title)
        binding.offline.offlineMessage.setText(message)
        binding.offline.root.isVisible = true
    }

    /** The app draws behind the system bars; the two fills take their place and colour. */
    private fun fitSystemBars() {
        // The content is laid out under the bars. The listener below gives that space back as fill
        // heights and margins.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val light = resources.getBoolean(R.bool.light_system_bars)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }
        // On each pass, the fills take the bar sizes and the progress bar and swipe area are
        // pushed in by the same amounts. With insets of 24 top and 48 bottom, the status fill is
        // 24 tall and the swipe area gets margins of 24 and 48.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.statusBarFill.updateLayoutParams { height = bars.top }
            binding.navigationBarFill.updateLayoutParams { height = bars.bottom }
            binding.progress.updateLayoutParams<MarginLayoutParams> { topMargin = bars.top }
            binding.swipeRefresh.updateLayoutParams<MarginLayoutParams> {
                topMargin = bars.top
                bottomMargin = bars.bottom
            }
            // Returned as received, so the listener does not consume the insets.
            insets
        }
    }

    /** Colours the fills with the page's theme-color, or the app's own where it has none. */
    private fun followPageColour() {
        // The result arrives as JSON, so a string comes back quoted and the quotes are trimmed. A
        // page without the meta tag gives null, which parseColor rejects, so the app colour is
        // used. For "#ff0000" both fills turn red.
        webView.evaluateJavascript(THEME_COLOR_SCRIPT) { result ->
            val color = runCatching { Color.parseColor(result.trim('"')) }
                .getOrDefault(getColor(R.color.system_bar_background))
            binding.statusBarFill.setBackgroundColor(color)
            binding.navigationBarFill.setBackgroundColor(color)
        }
    }

    private inner class PageClient : WebViewClient() {
        /**
         * True keeps the WebView from loading the URL itself. The action handler decides this for
         * the route the router picked.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            actions.handle(view, router.route(request.url.toString()))

        override fun onPageFinished(view: WebView, url: String) {
            binding.swipeRefresh.isRefreshing = false
            // Worked out again on every finished page, so one listed path turns the gesture off
            // and the next unlisted page turns it back on.
            binding.swipeRefresh.isEnabled = ZallerenConfig.ENABLE_PULL_TO_REFRESH &&
                Uri.parse(url).path !in ZallerenConfig.PULL_TO_REFRESH_DISABLED_ON
            // Runs before the first-load check, so every page, not just the first, can recolour
            // the bars.
            if (ZallerenConfig.SYSTEM_BARS_FOLLOW_PAGE) followPageColour()
            // Everything below runs once per activity: it releases the splash and starts the
            // review check.
            if (pageLoaded) return
            pageLoaded = true
            if (ZallerenConfig.ENABLE_RATING_PROMPT) {
                lifecycleScope.launch { reviewPrompt.maybeAsk(this@MainActivity) }
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures replace the page. A failed image or script inside a working
            // page changes nothing.
            if (request.isForMainFrame) showOffline(R.string.error_title, R.string.error_message)
        }
    }

    private inner class BackCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            when {
                // Order matters. An open fullscreen view closes before history is used, and
                // history is used before the app leaves.
                fullscreen != null -> onHideFullscreen()
                webView.canGoBack() -> webView.goBack()
                else -> {
                    // Leaves as usual: the dispatcher falls back to the activity's own back.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    // Re-enabled at once, so if the activity stays, the next back press comes here
                    // again.
                    isEnabled = true
                }
            }
        }
    }

    override fun onProgress(progress: Int) {
        if (!ZallerenConfig.SHOW_PROGRESS_BAR) return
        binding.progress.progress = progress
        // Hidden at 100, so the bar disappears when a load completes and shows again as soon as
        // the next load reports less.
        binding.progress.isVisible = progress < 100
    }

    override fun onShowFileChooser(callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean =
        ZallerenConfig.ENABLE_FILE_UPLOAD && fileChooser.show(callback, params)

    override fun onGeolocationRequest(origin: String, callback: GeolocationPermissions.Callback) {
        // With location off, the page is refused at once and the answer is not retained.
        if (!ZallerenConfig.ENABLE_LOCATION) return callback.invoke(origin, false, false)
        // ensureReady may suspend while a dialog is up, so the page is answered from a coroutine.
        // Retain is false, so the page asks again next time. Cookies are updated only after access
        // is granted.
        lifecycleScope.launch {
            val ready = location.ensureReady()
            callback.invoke(origin, ready, false)
            if (ready) location.updateCookies()
        }
    }

    override fun onMediaPermissionRequest(request: PermissionRequest) {
        lifecycleScope.launch {
            // Resources missing from MEDIA_PERMISSIONS are never asked for. Their lookup gives
            // null, so the filter below drops them too. A request for video and audio with only
            // CAMERA granted gets video alone, and with neither granted it is denied.
            val wanted = request.resources.mapNotNull { MEDIA_PERMISSIONS[it] }
            val granted = permissions.request(*wanted.toTypedArray())
            val allowed = request.resources.filter { MEDIA_PERMISSIONS[it] in granted }
            if (allowed.isEmpty()) request.deny() else request.grant(allowed.toTypedArray())
        }
    }

    override fun onShowFullscreen(view: View, callback: CustomViewCallback) {
        // Kept so that a back press or a hide call can close this view.
        fullscreen = callback
        binding.fullscreenContainer.addView(view)
        binding.fullscreenContainer.isVisible = true
    }

    override fun onHideFullscreen() {
        // Cleared first: telling the callback makes the WebView hide the view again.
        val callback = fullscreen ?: return
        fullscreen = null
        binding.fullscreenContainer.removeAllViews()
        binding.fullscreenContainer.isVisible = false
        callback.onCustomViewHidden()
    }

    private companion object {
        /**
         * Optional chaining gives undefined when the tag is missing, and evaluateJavascript
         * reports that as null.
         */
        const val THEME_COLOR_SCRIPT = "document.querySelector('meta[name=\"theme-color\"]')?.content"

        /** The page's media resources and the permission each needs. */
        val MEDIA_PERMISSIONS = mapOf(
            PermissionRequest.RESOURCE_VIDEO_CAPTURE to CAMERA,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE to RECORD_AUDIO,
        )
    }
}

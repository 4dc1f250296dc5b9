/*
 * Drives MainActivity under Robolectric through the entry points Android and WebView use. Each
 * test builds an activity from an intent, then calls the WebView's client and chrome client
 * directly and reads results back through Robolectric shadows. The @Before hook marks the network
 * validated, because several checks expect the page, not the offline view, at launch. Hand-built
 * request, file-input and permission objects supply the inputs and record the answers. Work the
 * activity launches in lifecycleScope runs on the main looper, so tests idle it before asserting.
 */
package zalleren.app.webview

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** One test a job of ../shared/JOBS.md, each through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Permissions granted and checkActivities set on this application apply to every activity
     * built afterwards in the same test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun deviceIsOnline() = markDeviceOnline()

    /**
     * setup() takes the activity through create, start and resume, so it is in the state Android
     * would show.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The WebView is not in the layout. MainActivity adds it as the first child of content, so it
     * is found by position.
     */
    private val MainActivity.webView get() = requireViewById<FrameLayout>(R.id.content).getChildAt(0) as WebView
    /**
     * Robolectric keeps the clients MainActivity set, so tests call them as the WebView would.
     */
    private val WebView.client get() = shadowOf(this).webViewClient
    private val WebView.chrome get() = shadowOf(this).webChromeClient

    /**
     * Runs queued main-thread work, including coroutines that lifecycleScope dispatches to the
     * main thread.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The camera's capture file is made on the IO dispatcher, so the camera starts a little later. */
    private fun awaitStartedForResult(activity: Activity): Intent {
        // Polls up to 100 times, 20 ms apart, about two seconds, idling the looper each round so
        // the launch that follows the IO work can run.
        repeat(100) {
            idle()
            shadowOf(activity).nextStartedActivityForResult?.let { return it.intent }
            Thread.sleep(20)
        }
        throw AssertionError("nothing was started")
    }

    /**
     * PageClient reads only the URL and the main-frame flag; the other answers are fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Single-file open mode. Each test picks the accept type and the capture flag.
     */
    private fun fileInput(accept: String, capture: Boolean = false) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    /**
     * Records how MainActivity answers: granted holds the resources given, and denied says whether
     * deny was called.
     */
    private class MediaRequest(private vararg val wanted: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse(ZallerenConfig.SITE_URL)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    /**
     * Gathers the text of every TextView under a view, depth first, so a message can be found
     * anywhere in the window.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun launcherLoadsTheSiteWithProgress() {
        val activity = launch().get()
        val web = activity.webView
        assertEquals(ZallerenConfig.SITE_URL, shadowOf(web).lastLoadedUrl)
        assertEquals(ZallerenConfig.USER_AGENT, web.settings.userAgentString)
        // Besides the URL, this checks the user agent and the portrait lock. Both depend on the
        // ZallerenConfig values in this build.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        val progress = activity.requireViewById<LinearProgressIndicator>(R.id.progress)
        // At 40 the bar shows 40. At 100 it hides.
        web.chrome.onProgressChanged(web, 40)
        assertTrue(progress.isVisible)
        assertEquals(40, progress.progress)
        web.chrome.onProgressChanged(web, 100)
        assertFalse(progress.isVisible)
    }

    /** True while the splash screen holds back the first frame. */
    private fun Activity.splashKept() = window.decorView.viewTreeObserver.dispatchOnPreDraw()

    @Test
    fun splashStaysUntilTheFirstPageOrItsLongest() {
        val activity = launch().get()
        assertTrue(activity.splashKept())
        // The first finished page sets pageLoaded, which releases the splash.
        activity.webView.client.onPageFinished(activity.webView, ZallerenConfig.SITE_URL)
        assertFalse(activity.splashKept())

        // A second activity, with no page finished, is released by the timer alone once the full
        // duration has passed.
        val waiting = launch().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ZallerenConfig.SPLASH_MAX_DURATION_MS))
        assertFalse(waiting.splashKept())
    }

    @Test
    fun linksStayOnTheSiteOrLeaveTheApp() {
        val activity = launch().get()
        val web = activity.webView
        // A site URL stays in the WebView (false). Another host goes to an external VIEW activity.
        // A zalleren: deep link is rewritten to https and loaded in place.
        assertFalse(web.client.shouldOverrideUrlLoading(web, request("https://site.example/feed")))

        assertTrue(web.client.shouldOverrideUrlLoading(web, request("https://othersite.example/")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://othersite.example/", started.dataString)

        assertTrue(web.client.shouldOverrideUrlLoading(web, request("zalleren://site.example/b")))
        assertEquals("https://site.example/b", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun linkNoAppTakesFallsBackOrSaysSo() {
        // With checkActivities on, starting an intent no activity resolves fails, so the no-app
        // path is taken.
        shadowOf(app).checkActivities(true)
        val web = launch().get().webView
        val fallback = "intent://scan/#Intent;scheme=zxing;" +
            "S.browser_fallback_url=https%3A%2F%2Fsite.example%2Fscan;end"
        assertTrue(web.client.shouldOverrideUrlLoading(web, request(fallback)))
        assertEquals("https://site.example/scan", shadowOf(web).lastLoadedUrl)

        // A tel: link has no fallback, so the user is told by toast.
        assertTrue(web.client.shouldOverrideUrlLoading(web, request("tel:123")))
        assertEquals(app.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun viewIntentsLoadTheirPage() {
        // A cold start from a deep link loads its https form. Later intents go through
        // onNewIntent: a site link loads, and a link elsewhere is ignored, so q stays loaded.
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("zalleren://site.example/p")))
        val web = controller.get().webView
        assertEquals("https://site.example/p", shadowOf(web).lastLoadedUrl)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/q")))
        assertEquals("https://site.example/q", shadowOf(web).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://othersite.example/")))
        assertEquals("https://site.example/q", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun fullscreenVideoShowsAndBackClosesItThenGoesBackThenLeaves() {
        val activity = launch().get()
        val web = activity.webView
        val container = activity.requireViewById<FrameLayout>(R.id.fullscreen_container)
        var hidden = 0
        // The lambda is the CustomViewCallback, and hidden counts how often the activity reported
        // the view closed.
        web.chrome.onShowCustomView(View(activity)) { hidden++ }
        assertTrue(container.isVisible)
        web.chrome.onHideCustomView()
        assertFalse(container.isVisible)
        assertEquals(1, hidden)

        web.chrome.onShowCustomView(View(activity)) { hidden++ }
        // With history available, the first back press must still close fullscreen and not
        // navigate: hidden reaches 2 and goBack is untouched.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, container.childCount)
        assertEquals(2, hidden)
        assertEquals(0, shadowOf(web).goBackInvocations)

        // The second press navigates back. With no history left, the third finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pullToRefreshReloadsExceptOnDisabledPaths() {
        val activity = launch().get()
        val web = activity.webView
        val swipe = activity.requireViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The listener field is private, so reflection fetches it to fire a refresh without a
        // gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)

        // The test expects /reels among the disabled paths. A later page on another path turns the
        // gesture back on.
        web.client.onPageFinished(web, "https://site.example/reels")
        assertFalse(swipe.isEnabled)
        web.client.onPageFinished(web, "https://site.example/feed")
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun offlineShowsTheViewAndReloadsWhenBackOnline() {
        val activity = launch().get()
        val web = activity.webView
        val offline = activity.requireViewById<View>(R.id.offline)
        assertFalse(offline.isVisible)

        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        // The Connectivity helper registered the only callback, and feeding it capabilities
        // imitates a network change.
        val callback = shadowOf(manager).networkCallbacks.single()
        // Capabilities with neither internet nor validation lead to the offline view once the
        // looper runs the collector.
        callback.onCapabilitiesChanged(manager.activeNetwork!!, ShadowNetworkCapabilities.newInstance())
        idle()
        assertTrue(offline.isVisible)
        assertEquals(app.getString(R.string.offline_title), activity.requireViewById<TextView>(R.id.offline_title).text)

        // Going back online while the offline view shows gives exactly one reload.
        callback.onCapabilitiesChanged(manager.activeNetwork!!, onlineCapabilities())
        idle()
        assertFalse(offline.isVisible)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun failedPageShowsTheErrorAndRetryReloads() {
        val activity = launch().get()
        val web = activity.webView
        val offline = activity.requireViewById<View>(R.id.offline)
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed subresource leaves the page alone. The main-frame failure fills the offline
        // view with the error texts.
        web.client.onReceivedError(web, request("https://site.example/x.png", mainFrame = false), error)
        assertFalse(offline.isVisible)
        web.client.onReceivedError(web, request(ZallerenConfig.SITE_URL), error)
        assertTrue(offline.isVisible)
        assertEquals(app.getString(R.string.error_title), activity.requireViewById<TextView>(R.id.offline_title).text)

        activity.requireViewById<View>(R.id.offline_retry).performClick()
        assertFalse(offline.isVisible)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun fileInputOpensThePickerAndThePageGetsTheFileOrNull() {
        val activity = launch().get()
        val web = activity.webView
        // Starts as an empty array, not null, so the final null check proves the callback really
        // ran.
        var files: Array<Uri>? = emptyArray()
        // An image-only input goes straight to the system photo picker.
        assertTrue(web.chrome.onShowFileChooser(web, { files = it }, fileInput("image/*")))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        val picked = Uri.parse("content://media/picker/1")
        // Delivers the picked URI as if the picker had returned it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), files)

        // Any file offers the photo and document pickers; dismissing the dialog answers null.
        web.chrome.onShowFileChooser(web, { files = it }, fileInput("*/*"))
        // Cancel, then idle, so the dialog's cancel handling answers the page before the check.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.cancel()
        idle()
        assertNull(files)
    }

    @Test
    fun cameraCaptureReachesThePageThroughTheFileProvider() {
        // Camera permission is granted up front and a camera activity is registered, so capture
        // reaches the camera intent without a dialog.
        shadowOf(app).grantPermissions(CAMERA)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } },
        )
        val activity = launch().get()
        val web = activity.webView
        var files: Array<Uri>? = null
        web.chrome.onShowFileChooser(web, { files = it }, fileInput("image/*", capture = true))
        val camera = awaitStartedForResult(activity)
        // The output URI must carry the app's FileProvider authority, since the camera app writes
        // through it.
        val uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("${BuildConfig.APPLICATION_ID}.fileprovider", uri.authority)
        // Writes into the single file the activity created under cache/camera, as the camera
        // would, before the result arrives.
        File(activity.cacheDir, "camera").listFiles()!!.single().writeText("jpeg")
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(uri), files)
    }

    @Test
    fun pageDownloadsGoToTheDownloadManager() {
        val activity = launch().get()
        val web = activity.webView
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The arguments are the URL, user agent, content disposition, MIME type and length.
        shadowOf(web).downloadListener.onDownloadStart(
            "https://site.example/files/report.pdf", "UA", "attachment; filename=report.pdf", "application/pdf", 10,
        )
        idle()
        assertEquals(1, downloads.requestCount)
        val headers = shadowOf(downloads.getRequest(0)).requestHeaders.associate { it.first to it.second }
        // The request must carry a cookie containing DEVICE=android and the page's user agent. The
        // toast names the file taken from the content disposition.
        assertTrue(headers.getValue("Cookie").contains("DEVICE=android"))
        assertEquals("UA", headers["User-Agent"])
        assertEquals(app.getString(R.string.download_started, "report.pdf"), ShadowToast.getTextOfLatestToast())

        // An ftp URL adds no request, and only the failure toast shows.
        shadowOf(web).downloadListener.onDownloadStart("ftp://site.example/f", "UA", null, null, 1)
        assertEquals(1, downloads.requestCount)
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun geolocationRequestIsAnswered() {
        // Permissions are granted and location is switched on, so ensureReady can answer true
        // without any dialog.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val web = launch().get().webView
        var allowed: Boolean? = null
        // The prompt reaches onGeolocationRequest, and idle lets its coroutine answer.
        web.chrome.onGeolocationPermissionsShowPrompt(ZallerenConfig.SITE_URL) { _, allow, _ -> allowed = allow }
        idle()
        assertEquals(true, allowed)
    }

    @Test
    fun mediaRequestIsGrantedWhatWasAllowed() {
        shadowOf(app).grantPermissions(CAMERA)
        val web = launch().get().webView
        // With CAMERA already granted, video capture is granted without asking.
        val request = MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        web.chrome.onPermissionRequest(request)
        idle()
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), request.granted)
    }

    @Test
    fun permissionRefusedForGoodDeniesAndPointsToSettings() {
        val activity = launch().get()
        val request = MediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        activity.webView.chrome.onPermissionRequest(request)
        idle()
        // RECORD_AUDIO is not granted, so a real request is made. Answering it DENIED imitates the
        // user refusing.
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        idle()
        assertTrue(request.denied)
        // The denial message is searched for among every text in the window.
        assertTrue(app.getString(R.string.permission_denied) in activity.window.decorView.texts())
    }

    @Test
    fun launchesAreCountedAndReviewIsAskedOnceAPageHasLoaded() {
        val prefs = app.getSharedPreferences("review_prompt", Context.MODE_PRIVATE)
        // Seeds an early install time and nine launches, so the launch counted in onCreate makes
        // ten.
        prefs.edit().putLong("installed_at", 1L).putInt("launches", 9).commit()
        val web = launch().get().webView
        assertEquals(10, prefs.getInt("launches", 0))
        // Nothing has been asked at launch. Only the first finished page starts maybeAsk, and idle
        // lets it record the time.
        assertEquals(0L, prefs.getLong("last_asked_at", 0L))
        web.client.onPageFinished(web, ZallerenConfig.SITE_URL)
        idle()
        assertNotEquals(0L, prefs.getLong("last_asked_at", 0L))
    }

    @Test
    fun barFillsTakeTheInsetsAndThePageColourAndTheWebViewPausesInTheBackground() {
        val controller = launch()
        val activity = controller.get()
        val web = activity.webView
        val status = activity.requireViewById<View>(R.id.status_bar_fill)
        val navigation = activity.requireViewById<View>(R.id.navigation_bar_fill)
        // Insets of 24 top and 48 bottom go to the root, where the listener set in fitSystemBars
        // sizes the fills.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(activity.requireViewById(R.id.root), insets)
        assertEquals(24, status.layoutParams.height)
        assertEquals(48, navigation.layoutParams.height)
        assertEquals(
            activity.resources.getBoolean(R.bool.light_system_bars),
            WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars,
        )

        web.client.onPageFinished(web, ZallerenConfig.SITE_URL)
        // The quoted JSON colour turns the fills red. A null result falls back to the app's bar
        // colour.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"#ff0000\"")
        assertEquals(Color.RED, (navigation.background as ColorDrawable).color)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals(activity.getColor(R.color.system_bar_background), (status.background as ColorDrawable).color)

        // Stopping runs onStop, which pauses the WebView when PAUSE_IN_BACKGROUND is on.
        controller.pause().stop()
        assertTrue(shadowOf(web).wasOnPauseCalled())
    }
}

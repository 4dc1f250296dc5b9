package zalleren.app.webview

/**
 * Feature flags and settings for the app wrapping the Zalleren site at [SITE_URL].
 */
object ZallerenConfig {

    /** The Zalleren web app loaded by the shell. */
    const val SITE_URL = "https://site.example/"

    /** Base scheme for deep links. */
    const val DEEP_LINK_SCHEME = "zalleren"

    // --- Feature flags -----------------------------------------------------
    const val SHOW_PROGRESS_BAR = true
    /**
     * All flags here are compile-time constants inlined where read, so changing one needs a
     * rebuild, not a runtime toggle.
     */
    const val ENABLE_PULL_TO_REFRESH = true
    /** Paths where pull-to-refresh is disabled. */
    val PULL_TO_REFRESH_DISABLED_ON = listOf("/reels")
    const val ENABLE_FILE_UPLOAD = true
    const val ENABLE_CAMERA_UPLOAD = true
    const val ENABLE_LOCATION = true
    const val ENABLE_ZOOM = false
    const val ENABLE_TEXT_SELECTION = true
    const val OPEN_EXTERNAL_LINKS_IN_BROWSER = true
    const val LOCK_PORTRAIT = true
    const val CAMERA_ONLY = false
    const val USER_AGENT = "ZallerenAndroid"
    const val APPEND_TO_DEFAULT_USER_AGENT = false
    const val PAUSE_IN_BACKGROUND = true
    const val ENABLE_RATING_PROMPT = true

    /** Longest time the splash screen stays up. */
    const val SPLASH_MAX_DURATION_MS = 4_000L
    /** System bar colors follow the page. */
    const val SYSTEM_BARS_FOLLOW_PAGE = true
    /** Ask for location on launch. */
    const val ASK_LOCATION_ON_LAUNCH = false

    // --- Push (OneSignal) ---------------------------------------------------
    /** OneSignal app id. */
    const val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"
    /** Ask for the notification permission. */
    const val ASK_NOTIFICATION_PERMISSION = true

    // --- In-app rating prompt ----------------------------------------------
    /** Minimum app opens before the first prompt. */
    const val RATING_MIN_LAUNCHES = 10
    /** Minimum days since first open before the first prompt. */
    const val RATING_MIN_DAYS = 3
    /** Days to wait after "Remind me later" before prompting again. */
    const val RATING_REMIND_DAYS = 2
}

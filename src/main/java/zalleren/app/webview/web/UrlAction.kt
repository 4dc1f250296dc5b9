package zalleren.app.webview.web

/**
 * What the shell should do when the web content points somewhere. [UrlRouter] turns a raw URL into
 * one of these; [UrlActionHandler] executes it. Keeping the two apart means "what does this link
 * mean" is a pure function and the "how do we open it" half deals with intents, share sheets and
 * the store.
 */
sealed interface UrlAction {
    /** A URL this WebView should load (e.g. a deep link converted to https). */
    data class Load(val url: String) : UrlAction

    /** Open in the user's default browser. */
    data class OpenExternally(val url: String) : UrlAction

    /** A bare `intent://` URI — resolve it to an app, with browser fallback. */
    data class OpenIntent(val url: String) : UrlAction

    /** Share [url] via the system sheet. */
    data class Share(val url: String) : UrlAction

    /** Open this app's store page (rate). */
    data object RateApp : UrlAction

    /** Exit the app (move to background). */
    data object Exit : UrlAction

    /** Load the site root when [home] is set, otherwise reload the current page. */
    data class Reload(val home: Boolean) : UrlAction

    /** The WebView handles it itself (about:, data:, …). */
    data object Default : UrlAction
}

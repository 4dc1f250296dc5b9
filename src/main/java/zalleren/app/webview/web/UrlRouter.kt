package zalleren.app.webview.web

import java.net.URI

/**
 * Classifies a URL reported by the WebView and decides what to do with it.
 *
 * @param siteUrl     the site origin, e.g. `https://site.example/`.
 * @param deepLinkScheme the app's private scheme. Links of the form `scheme://host/path` are
 *   converted to the https URL when the host belongs to the site.
 * @param openExternalLinksInBrowser when true, off-origin http(s) links leave the app.
 */
class UrlRouter(
    siteUrl: String,
    private val deepLinkScheme: String,
    private val openExternalLinksInBrowser: Boolean,
) {
    /**
     * Null when siteUrl has no parsable host; isInternal is then always false, so deep links open
     * externally.
     */
    private val siteHost: String? = hostOf(siteUrl)

    /** Decide the action for [url]. */
    fun route(url: String): UrlAction {
        val scheme = schemeOf(url)

        // App control schemes the web side uses: refresh / share / rate / exit / intent.
        when (scheme) {
            // Checked before the control words, so a deep-link scheme equal to one of them takes
            // this branch.
            deepLinkScheme -> {
                // A deep link back into the site becomes its https URL.
                val https = deepLinkToHttps(url) ?: return UrlAction.OpenExternally(url)
                return UrlAction.Load(https)
            }
            "refresh" -> return UrlAction.Reload(home = url.substringAfter(':').equals("URL", ignoreCase = true))
            "share" -> return UrlAction.Share(url.substringAfter(':'))
            "rate" -> return UrlAction.RateApp
            "exit" -> return UrlAction.Exit
            "intent" -> return UrlAction.OpenIntent(url)
        }

        return when (scheme) {
            "http", "https" -> when {
                // Off-origin links leave the app only when the settings ask for it.
                openExternalLinksInBrowser && !isInternal(url) -> UrlAction.OpenExternally(url)
                else -> UrlAction.Default
            }

            // about:, data:, blob:, javascript:, file: and relative URLs are the WebView's own.
            in WEB_SCHEMES -> UrlAction.Default

            // mailto:, tel:, geo:, market: and the like — somebody else's job.
            else -> UrlAction.OpenExternally(url)
        }
    }

    /** Whether [url] points at the site origin or a subdomain (ignoring a leading `www.`). */
    fun isInternal(url: String): Boolean {
        val host = hostOf(url) ?: return false
        val site = siteHost ?: return false
        // The dot keeps "othersite.example" from matching "site.example", while "m.site.example"
        // matches.
        return host == site || host.endsWith(".$site")
    }

    /** Convert `scheme://host/path` to `https://host/path`, or null if it is not one of ours. */
    fun deepLinkToHttps(url: String): String? {
        if (schemeOf(url) != deepLinkScheme) return null
        val https = "https://" + url.substringAfter("://")
        return if (isInternal(https)) https else null
    }

    companion object {
        val WEB_SCHEMES = setOf("http", "https", "about", "data", "blob", "javascript", "file", "")

        /**
         * No colon gives "", treated as relative and in WEB_SCHEMES; lowercasing makes "HTTPS:"
         * match "https".
         */
        fun schemeOf(url: String): String = url.substringBefore(':', "").trim().lowercase()

        fun hostOf(url: String): String? = runCatching {
            URI(url.trim()).host?.lowercase()?.removePrefix("www.")
        }.getOrNull()
    }
}

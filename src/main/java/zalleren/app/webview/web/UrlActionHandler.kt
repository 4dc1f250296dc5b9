package zalleren.app.webview.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebView
import android.widget.Toast
import androidx.core.net.toUri
import zalleren.app.webview.R
import zalleren.app.webview.ZallerenConfig

/**
 * Executes a [UrlAction]. Stateless apart from the [activity] it can start intents on.
 */
class UrlActionHandler(private val activity: Activity) {

    /**
     * Carry out [action], returning true when it was consumed (so callers know whether to hand the
     * URL back to the WebView instead).
     */
    fun handle(webView: WebView, action: UrlAction): Boolean = when (action) {
        is UrlAction.Load -> true.also { webView.loadUrl(action.url) }
        is UrlAction.Reload -> true.also {
            // Loads the fixed site root instead of reloading the current page.
            if (action.home) webView.loadUrl(ZallerenConfig.SITE_URL)
            else webView.reload()
        }
        is UrlAction.OpenExternally -> true.also { openExternally(action.url) }
        is UrlAction.OpenIntent -> true.also { openIntent(webView, action.url) }
        is UrlAction.Share -> true.also { share(webView.title, action.url) }
        UrlAction.RateApp -> true.also { rateApp() }
        UrlAction.Exit -> true.also { activity.moveTaskToBack(true) }
        // False lets the WebView load the URL itself.
        UrlAction.Default -> false
    }

    /** Opens [url] in whatever handles a generic view intent. */
    fun openExternally(url: String) {
        // BROWSABLE limits resolution to activities that accept links from a browser.
        val intent = Intent(Intent.ACTION_VIEW, url.toUri())
            .addCategory(Intent.CATEGORY_BROWSABLE)
        start(intent)
    }

    private fun openIntent(webView: WebView, url: String) {
        // URI_INTENT_SCHEME parses the `#Intent` block, including its extras. Component and
        // selector are cleared so only a browsable activity is resolved.
        val intent = runCatching { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) }.getOrNull()
            ?: return
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null

        try {
            activity.startActivity(intent)
            // Skips the fallback chain once an app took the intent.
            return
        } catch (_: ActivityNotFoundException) {
            // No app can take it: use the embedded http(s) fallback when present…
            val fallback = intent.getStringExtra("browser_fallback_url")
                ?.takeIf { UrlRouter.schemeOf(it) == "http" || UrlRouter.schemeOf(it) == "https" }
            if (fallback != null) {
                webView.loadUrl(fallback)
                return
            }
            // …otherwise send the user to the store page for the declared package, or say so.
            val pkg = intent.getPackage()
            // The package comes from the `package=` part of the intent URI.
            if (pkg != null) openStore(pkg) else toast(R.string.no_app_for_link)
        }
    }

    private fun share(title: String?, url: String) {
        // A null title drops out, so the text is then just the visit line; otherwise
        // "Title\n<visit line>".
        val text = listOfNotNull(title, activity.getString(R.string.share_visit, url))
            .joinToString("\n")
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text)
        start(Intent.createChooser(send, activity.getString(R.string.share_via)))
    }

    private fun rateApp() {
        openStore(activity.packageName)
    }

    /** Opens the Play Store page for [pkg], degrading to an https store link if no Store is here. */
    private fun openStore(pkg: String) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, "market://details?id=$pkg".toUri()),
            )
        } catch (_: ActivityNotFoundException) {
            openExternally("https://play.google.com/store/apps/details?id=$pkg")
        }
    }

    private fun start(intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            toast(R.string.no_app_for_link)
        }
    }

    private fun toast(message: Int) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}

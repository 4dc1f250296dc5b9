/*
 * Checks that UrlRouter keeps site pages in the WebView and sends other links outside. It also
 * checks that the custom deep-link scheme is turned into a site load, and that the control schemes
 * map to their UrlAction values. The router is built from ZallerenConfig, so these cases depend on
 * the configured site and scheme.
 */
package zalleren.app.webview.web

import org.junit.Assert.assertEquals
import org.junit.Test
import zalleren.app.webview.ZallerenConfig

class UrlRouterTest {

    private val router = UrlRouter(
        ZallerenConfig.SITE_URL,
        ZallerenConfig.DEEP_LINK_SCHEME,
        ZallerenConfig.OPEN_EXTERNAL_LINKS_IN_BROWSER,
    )

    @Test
    fun siteLinksStayAndOthersLeave() {
        // The www and m subdomains count as the site, and about:blank also stays on the Default
        // path.
        assertEquals(UrlAction.Default, router.route("https://www.site.example/feed"))
        assertEquals(UrlAction.Default, router.route("https://m.site.example/"))
        assertEquals(UrlAction.Default, router.route("about:blank"))
        assertEquals(UrlAction.OpenExternally("https://othersite.example/"), router.route("https://othersite.example/"))
        assertEquals(UrlAction.OpenExternally("mailto:a@site.example"), router.route("mailto:a@site.example"))
        // With the external-links flag off, off-site links fall back to Default instead of opening
        // outside.
        assertEquals(
            UrlAction.Default,
            UrlRouter(ZallerenConfig.SITE_URL, "zalleren", false).route("https://othersite.example/"),
        )
    }

    @Test
    fun deepLinksLoadOnlyTheSite() {
        // The deep-link scheme is swapped for https, and the path and query are kept.
        assertEquals(UrlAction.Load("https://site.example/p?q=1"), router.route("zalleren://site.example/p?q=1"))
        // A deep link to another host is not loaded. It goes out unchanged.
        assertEquals(UrlAction.OpenExternally("zalleren://evil.example/"), router.route("zalleren://evil.example/"))
    }

    @Test
    fun controlSchemes() {
        assertEquals(UrlAction.Reload(home = false), router.route("refresh:"))
        // Scheme matching ignores case, and any text after "refresh:" asks for a reload of the
        // home page.
        assertEquals(UrlAction.Reload(home = true), router.route("REFRESH:url"))
        assertEquals(UrlAction.Share("https://site.example/a"), router.route("share:https://site.example/a"))
        assertEquals(UrlAction.RateApp, router.route("rate:"))
        assertEquals(UrlAction.Exit, router.route("exit:"))
        val intent = "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"
        // Intent URIs are handed on whole, without being parsed here.
        assertEquals(UrlAction.OpenIntent(intent), router.route(intent))
    }
}

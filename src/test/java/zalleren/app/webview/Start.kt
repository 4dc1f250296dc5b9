package zalleren.app.webview

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.isVisible
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The capabilities of a working, validated connection. */
internal fun onlineCapabilities(): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

/** Robolectric's default network is not validated, so the host marks its device online. */
internal fun markDeviceOnline() {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, onlineCapabilities())
}

/**
 * Starts the app under Robolectric, its host here, as Android starts it: from the launcher intent,
 * or from a VIEW intent for -Durl, and prints what it shows. Not a test: it asserts nothing, and
 * the normal test run leaves it out. README.md gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        markDeviceOnline()

        val url = System.getProperty("url").orEmpty()
        val intent = if (url.isEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(target) as Class<Activity>, intent).setup().get()

        val web = activity.requireViewById<FrameLayout>(R.id.content).getChildAt(0) as WebView
        println("started: $target for $intent")
        println("loaded: ${shadowOf(web).lastLoadedUrl}")
        println("shows: " + if (activity.requireViewById<View>(R.id.offline).isVisible) "offline view" else "page")
    }
}

/*
 * Runs under Robolectric to check that the application has started the OneSignal push SDK, and
 * that the main and offline view-binding layouts inflate and show their string resources.
 */
package zalleren.app.webview

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zalleren.app.webview.databinding.ActivityMainBinding
import zalleren.app.webview.databinding.ViewOfflineBinding

@RunWith(RobolectricTestRunner::class)
class ZallerenAppTest {

    @Test
    fun appStartsPushAndLayoutsInflate() {
        // Robolectric builds the manifest's application before the test runs, so this cast fails
        // if that class is not ZallerenApp.
        val app = RuntimeEnvironment.getApplication() as ZallerenApp
        assertTrue(OneSignal.isInitialized)

        // Inflating through a wrapper with the app theme lets theme attributes used in the layouts
        // resolve.
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_Zalleren))
        val main = ActivityMainBinding.inflate(inflater)
        assertSame(main.root, main.getRoot())
        assertEquals(app.getString(R.string.retry), main.offline.offlineRetry.text.toString())
        // This uses the overload that takes a parent, adding the view to a throwaway FrameLayout.
        val offline = ViewOfflineBinding.inflate(inflater, FrameLayout(app), true)
        assertEquals(app.getString(R.string.offline_title), offline.offlineTitle.text.toString())
    }
}

/*
 * Application that lazily builds the shared PushNotifications instance and calls its init when the
 * process starts.
 */
package zalleren.app.webview

import android.app.Application
import zalleren.app.webview.push.PushNotifications

class ZallerenApp : Application() {

    val push: PushNotifications by lazy { PushNotifications(this) }

    override fun onCreate() {
        super.onCreate()
        push.init()
    }
}

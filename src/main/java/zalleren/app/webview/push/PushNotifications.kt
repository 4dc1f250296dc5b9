package zalleren.app.webview.push

import android.content.Context
import com.onesignal.OneSignal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import zalleren.app.webview.ZallerenConfig

/** Starts OneSignal push for [ZallerenConfig.ONESIGNAL_APP_ID]. */
class PushNotifications(private val context: Context) {

    fun init() {
        OneSignal.initWithContext(context, ZallerenConfig.ONESIGNAL_APP_ID)
        if (ZallerenConfig.ASK_NOTIFICATION_PERMISSION) {
            // Suspends until the user answers the system dialog, so it runs off the main thread.
            CoroutineScope(Dispatchers.IO).launch { OneSignal.Notifications.requestPermission(false) }
        }
    }
}

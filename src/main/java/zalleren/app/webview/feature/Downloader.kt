/*
 * Hands WebView downloads to the system DownloadManager. onDownloadStart rejects non-network URLs,
 * then launches in the activity's lifecycle scope, where it may wait for the storage permission
 * before calling enqueue. enqueue builds a request carrying the page's cookies and user agent and
 * reports the outcome by toast.
 */
package zalleren.app.webview.feature

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import zalleren.app.webview.R

/** Delegates WebView downloads to the system DownloadManager (notification + Downloads dir). */
class Downloader(
    private val activity: ComponentActivity,
    private val permissions: Permissions,
) : DownloadListener {

    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long,
    ) {
        if (!URLUtil.isNetworkUrl(url)) {
            toast(activity.getString(R.string.download_failed))
            return
        }
        activity.lifecycleScope.launch {
            // Android 10 and later skip the storage permission. Older versions enqueue only if the
            // result of permissions.request contains WRITE_EXTERNAL_STORAGE; otherwise nothing is
            // downloaded and no message is shown.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P ||
                permissions.request(WRITE_EXTERNAL_STORAGE)
                    .contains(WRITE_EXTERNAL_STORAGE)
            ) {
                enqueue(url, userAgent, contentDisposition, mimeType)
            }
        }
    }

    private fun enqueue(
        url: String,
        userAgent: String,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                // WebView cookies for the URL are forwarded so downloads behind a login share the
                // page's session. No Cookie header is added when there are none.
                CookieManager.getInstance().getCookie(url)
                    ?.let { addRequestHeader("Cookie", it) }
                addRequestHeader("User-Agent", userAgent)
                setTitle(filename)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            }

            ContextCompat.getSystemService(activity, DownloadManager::class.java)!!.enqueue(request)
            toast(activity.getString(R.string.download_started, filename))
        } catch (_: Exception) {
            toast(activity.getString(R.string.download_failed))
        }
    }

    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}

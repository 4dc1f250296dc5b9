package zalleren.app.webview.web

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * [WebChromeClient] that passes page progress, file chooser requests, geolocation prompts,
 * media permission requests and fullscreen video on to the [Listener].
 */
class ZallerenChromeClient(
    private val listener: Listener,
) : WebChromeClient() {

    interface Listener {
        /** Page load progress, 0–100. */
        fun onProgress(progress: Int)

        /** Page requested a file picker. Return false if it could not be shown. */
        fun onShowFileChooser(
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams,
        ): Boolean

        /** A site asked for geolocation. */
        fun onGeolocationRequest(origin: String, callback: GeolocationPermissions.Callback)

        /** A site requested camera/microphone access. */
        fun onMediaPermissionRequest(request: PermissionRequest)

        /** HTML5 video entered fullscreen; show [view]. */
        fun onShowFullscreen(view: View, callback: CustomViewCallback)

        /** Fullscreen video closed. */
        fun onHideFullscreen()
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        listener.onProgress(newProgress)
    }

    /**
     * Returning true obliges the listener to call filePathCallback.onReceiveValue later, with null
     * on cancel, or the page gets no further file chooser.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean = listener.onShowFileChooser(filePathCallback, fileChooserParams)

    /**
     * The listener must answer through callback.invoke(origin, allow, retain), otherwise the
     * site's geolocation request stays pending.
     */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback,
    ) = listener.onGeolocationRequest(origin, callback)

    /**
     * The listener must call grant or deny on the request; leaving it unanswered keeps the page
     * waiting.
     */
    override fun onPermissionRequest(request: PermissionRequest) =
        listener.onMediaPermissionRequest(request)

    override fun onShowCustomView(view: View, callback: CustomViewCallback) =
        listener.onShowFullscreen(view, callback)

    override fun onHideCustomView() = listener.onHideFullscreen()

    /** Returns a blank 1×1 transparent poster. */
    override fun getDefaultVideoPoster(): Bitmap = TRANSPARENT_POSTER

    private companion object {
        /**
         * Created once and returned on every call, so no bitmap is allocated per video element.
         */
        val TRANSPARENT_POSTER: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }
}

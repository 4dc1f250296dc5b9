package zalleren.app.webview.feature

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withCreated
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import zalleren.app.webview.R
import zalleren.app.webview.ZallerenConfig

/**
 * Opens the native chooser when a page requests a file, per the HTML `accept` attribute — images
 * and videos offer the system photo picker, files the document picker, and capture sources a live
 * camera.
 */
class FileChooser(
    private val activity: ComponentActivity,
    private val permissions: Permissions,
) {
    // [deliver] answers every request exactly once — a later show() answers any earlier call
    // still pending.
    private var callback: ValueCallback<Array<Uri>>? = null
    private var captureFile: File? = null

    /**
     * Result launchers are registered as property initialisers because registration has to happen
     * before the activity is started, so this class must be built during activity creation.
     */
    private val pickOne = activity.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        deliver(listOfNotNull(uri))
    }
    private val pickMany = activity.registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris -> deliver(uris) }
    private val openOne = activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        deliver(listOfNotNull(uri))
    }
    private val openMany = activity.registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        deliver(uris)
    }
    private val takePicture = activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        onCaptured(saved)
    }
    private val captureVideo = activity.registerForActivityResult(ActivityResultContracts.CaptureVideo()) { saved ->
        onCaptured(saved)
    }

    init {
        // Once the activity is created, clears aged capture files left over from earlier requests.
        activity.lifecycleScope.launch {
            // This suspends until the lifecycle is at least CREATED, so the cleanup never runs
            // earlier.
            activity.lifecycle.withCreated { }
            withContext(Dispatchers.IO) { deleteOldCaptures() }
        }
    }

    internal val captureDir: File get() = File(activity.cacheDir, "camera")

    /** Shows the chooser for [params]. Always claims the request so it never defaults silently. */
    fun show(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        // This must run before the new callback is stored; otherwise it would answer the new
        // request at once with no file.
        deliver(emptyList())
        this.callback = callback

        val mimeTypes = normalise(params.acceptTypes)
        val kind = MediaKind.of(mimeTypes)
        val multiple = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        val sources = UploadOptions.sources(
            kind = kind,
            cameraEnabled = ZallerenConfig.ENABLE_CAMERA_UPLOAD,
            cameraAvailable = hasCameraApp(),
            cameraOnly = ZallerenConfig.CAMERA_ONLY,
            captureRequested = params.isCaptureEnabled,
        )
        // A single source skips the dialog and launches directly.
        if (sources.size == 1) {
            launch(sources.single(), kind, mimeTypes, multiple)
        } else {
            val labels = sources
                .map { activity.getString(it.label) }
                .toTypedArray()
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.upload_title)
                .setItems(labels) { _, which -> launch(sources[which], kind, mimeTypes, multiple) }
                .setOnCancelListener { deliver(emptyList()) }
                .show()
        }
        return true
    }

    private val UploadSource.label: Int
        @StringRes get() = when (this) {
            UploadSource.Gallery -> R.string.upload_gallery
            UploadSource.TakePhoto -> R.string.upload_take_photo
            UploadSource.RecordVideo -> R.string.upload_record_video
            UploadSource.Files -> R.string.upload_files
        }

    private fun launch(source: UploadSource, kind: MediaKind, mimeTypes: List<String>, multiple: Boolean) {
        // A failed launch degrades to "no file" instead of an uncaught exception.
        try {
            when (source) {
                UploadSource.Gallery -> (if (multiple) pickMany else pickOne)
                    .launch(PickVisualMediaRequest(mediaType(kind)))
                UploadSource.Files -> (if (multiple) openMany else openOne)
                    .launch(mimeTypes.ifEmpty { listOf("*/*") }.toTypedArray())
                UploadSource.TakePhoto -> capture(".jpg") { takePicture.launch(it) }
                UploadSource.RecordVideo -> capture(".mp4") { captureVideo.launch(it) }
            }
        } catch (e: ActivityNotFoundException) {
            deliver(emptyList())
        }
    }

    /** Opens the camera app into a private temp file, asking for CAMERA first. */
    private fun capture(extension: String, open: (Uri) -> Unit) = activity.lifecycleScope.launch {
        // A refused CAMERA permission ends the request with no file.
        if (Manifest.permission.CAMERA !in permissions.request(Manifest.permission.CAMERA)) {
            deliver(emptyList())
            return@launch
        }
        val file = withContext(Dispatchers.IO) {
            captureDir.mkdirs()
            File.createTempFile("capture_", extension, captureDir)
        }
        captureFile = file
        try {
            open(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file))
        } catch (e: ActivityNotFoundException) {
            // A missing camera app is handled as a failed capture, so the empty temp file is
            // deleted and the request answered.
            onCaptured(false)
        }
    }

    private fun onCaptured(saved: Boolean) {
        // With no pending capture file, the request is still answered, with no file.
        val file = captureFile ?: return deliver(emptyList())
        // The file is released before its result is checked, so a second camera result cannot
        // deliver or delete the same file.
        captureFile = null
        if (UploadOptions.isCaptureUsable(saved, file.length())) {
            deliver(listOf(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)))
        } else {
            file.delete() // cancelled or failed capture: nothing must linger
            deliver(emptyList())
        }
    }

    private fun deliver(uris: List<Uri>) {
        val cb = callback ?: return
        // The callback is cleared before it is invoked, so any nested or later deliver() call
        // returns early and each request is answered exactly once.
        callback = null
        // An empty result is passed as null rather than an empty array, which WebView treats as a
        // cancelled chooser.
        cb.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
    }

    private fun hasCameraApp(): Boolean =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(activity.packageManager) != null

    /** Deletes capture files last touched more than a day ago. */
    internal fun deleteOldCaptures() {
        // This cutoff is now minus 86,400,000 ms, so only files untouched for over 24 hours are
        // removed.
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        // listFiles() returns null when the directory does not exist yet, and then nothing is
        // deleted.
        captureDir.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }

    private companion object {
        /**
         * Normalises raw HTML `accept` tokens to MIME types: extensions (`.pdf`) are translated via
         * [MimeTypeMap], already-MIME entries pass through, and anything unknown is dropped rather
         * than widening the request.
         */
        fun normalise(acceptTypes: Array<String>?): List<String> =
            (acceptTypes ?: emptyArray())
                .flatMap { it.split(',') }
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }
                .mapNotNull { token ->
                    if (token.startsWith('.')) {
                        // The token was lowercased and the dot is dropped, so ".PDF" looks up
                        // "pdf" and gives "application/pdf". An unknown extension yields null and
                        // is dropped by mapNotNull.
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(token.drop(1))
                    } else token
                }
                .distinct()

        /** Maps a [MediaKind] onto the Photo Picker's visual-media filter. */
        fun mediaType(kind: MediaKind): ActivityResultContracts.PickVisualMedia.VisualMediaType = when (kind) {
            MediaKind.Images -> ActivityResultContracts.PickVisualMedia.ImageOnly
            MediaKind.Videos -> ActivityResultContracts.PickVisualMedia.VideoOnly
            else -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
        }
    }
}

package zalleren.app.webview.feature

/**
 * Pure decision logic for which sources the chooser should offer.
 */
object UploadOptions {

    fun sources(
        kind: MediaKind,
        cameraEnabled: Boolean,
        cameraAvailable: Boolean,
        cameraOnly: Boolean,
        captureRequested: Boolean,
    ): List<UploadSource> {
        // Capture actions come first and need the camera to be both enabled and available.
        val leading = buildList {
            if (cameraEnabled && cameraAvailable) {
                if (kind.allowsImages) add(UploadSource.TakePhoto)
                if (kind.allowsVideos) add(UploadSource.RecordVideo)
            }
        }
        val showAll = !cameraOnly && !captureRequested
        // Camera-only or capture requests offer just the capture actions; when there
        // are none, fall through to pickers so the sheet is never empty.
        if (!showAll && leading.isNotEmpty()) return leading
        // Example: cameraOnly with no camera gives an empty leading list, so the gallery pickers
        // are shown instead.
        return leading + gallery(kind)
    }

    /** A capture only counts if it succeeded and wrote a non-empty file. */
    fun isCaptureUsable(success: Boolean, fileLength: Long): Boolean =
        success && fileLength > 0L

    private fun gallery(kind: MediaKind): List<UploadSource> = when (kind) {
        // Only MediaKind.Any also offers the generic file picker.
        MediaKind.Any -> listOf(UploadSource.Gallery, UploadSource.Files)
        else -> listOf(UploadSource.Gallery)
    }
}

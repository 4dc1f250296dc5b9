package zalleren.app.webview.feature

// What kinds of media a file chooser accepts, derived from its MIME types.
// `Any` means no/unknown filter.
enum class MediaKind {
    Images, Videos, ImagesAndVideos, Any;

    val allowsImages: Boolean get() = this == Images || this == ImagesAndVideos || this == Any
    val allowsVideos: Boolean get() = this == Videos || this == ImagesAndVideos || this == Any

    companion object {
        fun of(mimeTypes: List<String>): MediaKind {
            if (mimeTypes.isEmpty() || mimeTypes.any { it == "*/*" }) return Any
            val images = mimeTypes.all { it.startsWith("image/") }
            val videos = mimeTypes.all { it.startsWith("video/") }
            return when {
                images -> Images
                videos -> Videos
                // A list such as ["image/png", "video/mp4"] ends up here, because the all-image
                // and all-video checks run first.
                mimeTypes.all { it.startsWith("image/") || it.startsWith("video/") } -> ImagesAndVideos
                else -> Any // unknown mix (e.g. image/* + application/pdf): fall back to generic
            }
        }
    }
}

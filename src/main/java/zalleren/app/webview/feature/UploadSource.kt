package zalleren.app.webview.feature

/** A source the upload chooser can offer. */
enum class UploadSource {
    /**
     * UploadOptions.sources places capture entries ahead of the picker entries.
     */
    TakePhoto,
    RecordVideo,
    Gallery,
    Files,
}

/*
 * Checks how MIME types from a file input collapse into a MediaKind, and which upload sources
 * UploadOptions offers for a kind. The sources depend on two device flags, a camera-only flag and
 * a capture request. It also checks when a capture result counts as usable.
 */
package zalleren.app.webview.feature

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import zalleren.app.webview.feature.UploadSource.Files
import zalleren.app.webview.feature.UploadSource.Gallery
import zalleren.app.webview.feature.UploadSource.RecordVideo
import zalleren.app.webview.feature.UploadSource.TakePhoto

class UploadRulesTest {

    @Test
    fun mediaKindFromMimeTypes() {
        // An empty list or any wildcard gives Any, because nothing narrows the request.
        assertEquals(MediaKind.Any, MediaKind.of(emptyList()))
        assertEquals(MediaKind.Any, MediaKind.of(listOf("image/png", "*/*")))
        assertEquals(MediaKind.Images, MediaKind.of(listOf("image/png", "image/*")))
        assertEquals(MediaKind.Videos, MediaKind.of(listOf("video/mp4")))
        assertEquals(MediaKind.ImagesAndVideos, MediaKind.of(listOf("image/png", "video/mp4")))
        // One type that is neither image nor video widens the whole result to Any.
        assertEquals(MediaKind.Any, MediaKind.of(listOf("image/*", "application/pdf")))
    }

    @Test
    fun sourcesOffered() {
        assertEquals(
            listOf(TakePhoto, RecordVideo, Gallery, Files),
            UploadOptions.sources(MediaKind.Any, true, true, cameraOnly = false, captureRequested = false),
        )
        // With the first flag false, no capture source is offered. For a kind other than Any,
        // Files is also left out.
        assertEquals(
            listOf(Gallery),
            UploadOptions.sources(MediaKind.Images, false, true, cameraOnly = false, captureRequested = false),
        )
        // A capture request narrows the offer to the single capture source that matches the kind.
        assertEquals(
            listOf(RecordVideo),
            UploadOptions.sources(MediaKind.Videos, true, true, cameraOnly = false, captureRequested = true),
        )
        // Camera only with no camera app still offers the picker.
        assertEquals(
            listOf(Gallery),
            UploadOptions.sources(MediaKind.Images, true, false, cameraOnly = true, captureRequested = false),
        )
    }

    @Test
    fun captureUsableOnlyWhenSavedAndWritten() {
        // The result is usable only when it was saved and more than zero bytes were written.
        assertTrue(UploadOptions.isCaptureUsable(true, 1))
        assertFalse(UploadOptions.isCaptureUsable(true, 0))
        assertFalse(UploadOptions.isCaptureUsable(false, 10))
    }
}

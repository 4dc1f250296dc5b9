package zalleren.app.webview.feature

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CompletableDeferred
import zalleren.app.webview.R

/**
 * Single point that owns runtime permission grants for the website's features.
 * This class centralises the request lifecycle and the
 * "permanently denied" fallback to a Settings prompt.
 */
class Permissions(
    private val activity: ComponentActivity,
    private val snackbarAnchor: () -> View,
) {
    /**
     * Registering in the constructor is required because registerForActivityResult must run before
     * the activity is started. The result map is ignored: grants are re-read with isGranted
     * afterwards.
     */
    private val launcher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            pending?.complete(Unit)
            pending = null
        }

    /**
     * Non-null only while one dialog is in flight, so at most one launch runs at a time.
     */
    private var pending: CompletableDeferred<Unit>? = null

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    suspend fun request(vararg permissions: String): Set<String> {
        val missing = permissions.filterNot(::isGranted)
        // With nothing missing, or another request already waiting, this returns the current
        // grants without prompting or waiting.
        if (missing.isEmpty() || pending != null) return permissions.filter(::isGranted).toSet()

        val deferred = CompletableDeferred<Unit>()
        pending = deferred
        launcher.launch(missing.toTypedArray())
        deferred.await()

        // Counts as granted if any one of the missing permissions was accepted.
        val granted = missing.any(::isGranted)
        // If nothing was granted and no rationale is to be shown (don't ask again
        // ticked), the dialog refuses to appear again; surface a snackbar so the
        // user is not silently dead-ended.
        if (!granted && missing.none { activity.shouldShowRequestPermissionRationale(it) }) {
            showSettingsHint()
        }

        // Returns only the requested permissions held now, so the set may be partial or empty.
        return permissions.filter(::isGranted).toSet()
    }

    /**
     * The action opens this app's own details page in system Settings.
     */
    private fun showSettingsHint() {
        Snackbar.make(snackbarAnchor(), R.string.permission_denied, Snackbar.LENGTH_LONG)
            .setAction(R.string.open_settings) {
                activity.startActivity(
                    Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .apply { data = Uri.parse("package:${activity.packageName}") },
                )
            }
            .show()
    }
}

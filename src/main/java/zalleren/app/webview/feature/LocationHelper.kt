package zalleren.app.webview.feature

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority.PRIORITY_BALANCED_POWER_ACCURACY
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import zalleren.app.webview.ZallerenConfig
import java.util.concurrent.CancellationException

class LocationHelper(
    private val activity: ComponentActivity,
    private val permissions: Permissions,
) {
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(activity) }

    // Set while a location-settings resolution dialog is awaiting a result.
    // Completed by the activity-result `resolution` launcher.
    private var pendingResolution: CompletableDeferred<Boolean>? = null

    /**
     * Registration must happen while the activity is initializing, before it is started, so this
     * helper has to be constructed early.
     */
    private val resolution = activity.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        pendingResolution?.complete(result.resultCode == Activity.RESULT_OK)
        // Cleared so a later result cannot complete a deferred that has already been answered.
        pendingResolution = null
    }

    val hasPermission: Boolean
        get() = permissions.isGranted(ACCESS_FINE_LOCATION) ||
                permissions.isGranted(ACCESS_COARSE_LOCATION)

    // Guards against showing the "turn on location" dialog more than once.
    private var askedToEnable = false

    // Granted + on = true. The "turn on location" dialog is shown at most once
    // per instance.
    suspend fun ensureReady(): Boolean {
        // Both permissions are requested, but either one is enough, so coarse-only access still
        // counts as granted.
        permissions.request(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        if (!hasPermission) return false
        if (isLocationOn()) return true
        // Once the dialog has been shown, later calls return false without asking again, even if
        // the user declined.
        if (askedToEnable) return false
        askedToEnable = true
        return requestLocationOn()
    }

    suspend fun updateCookies() {
        // Nothing to do without permission or with location turned off.
        if (!hasPermission) return
        if (!isLocationOn()) return

        // With no location at all, no cookies are written and any earlier ones stay as they were.
        val loc = currentLocation() ?: return
        val cm = CookieManager.getInstance()
        cm.setCookie(ZallerenConfig.SITE_URL, "lat=${loc.latitude}")
        cm.setCookie(ZallerenConfig.SITE_URL, "long=${loc.longitude}")
    }

    private fun isLocationOn(): Boolean {
        val lm = ContextCompat.getSystemService(activity, LocationManager::class.java)
        // A missing LocationManager is treated as location being off.
        return lm != null && LocationManagerCompat.isLocationEnabled(lm)
    }

    /**
     * Show the location-settings resolution dialog. Returns true if the settings
     * are already satisfied or the user accepted the dialog. The dialog's response
     * arrives through the activity-result launcher, so it is awaited via
     * [pendingResolution].
     */
    private suspend fun requestLocationOn(): Boolean {
        val request = LocationSettingsRequest.Builder()
            .addLocationRequest(
                LocationRequest.Builder(PRIORITY_BALANCED_POWER_ACCURACY, 10_000L).build()
            )
            .build()
        return try {
            LocationServices.getSettingsClient(activity)
                .checkLocationSettings(request)
                .await()
            true
        } catch (e: ResolvableApiException) {
            val deferred = CompletableDeferred<Boolean>()
            pendingResolution = deferred
            resolution.launch(IntentSenderRequest.Builder(e.resolution).build())
            // Suspends until the `resolution` callback completes this with the dialog's outcome.
            deferred.await()
        } catch (e: CancellationException) {
            throw e  // never swallow coroutine cancellation
        } catch (e: Exception) {
            // Any other failure: the dialog can't be shown.
            false
        }
    }

    private suspend fun currentLocation(): Location? {
        val cts = CancellationTokenSource()
        return try {
            // Fall back to the last known location if no fix arrives in time.
            withTimeoutOrNull(10_000L) {
                fused.getCurrentLocation(PRIORITY_BALANCED_POWER_ACCURACY, cts.token)
                    .await()
            } ?: fused.lastLocation.await()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } finally {
            // Cancels any pending fused request, for example after a timeout.
            cts.cancel()
        }
    }
}

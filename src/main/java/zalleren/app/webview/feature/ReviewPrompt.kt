package zalleren.app.webview.feature

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.android.play.core.ktx.launchReview
import com.google.android.play.core.ktx.requestReview
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.concurrent.CancellationException
import zalleren.app.webview.ZallerenConfig

/**
 * Asks for an in-app review through the native In-App Review API:
 *  - never within the first few days / launches,
 *  - at most one ask per reminder period.
 */
class ReviewPrompt(context: Context) {

    private val prefs = context.getSharedPreferences("review_prompt", Context.MODE_PRIVATE)
    private val policy = ReviewPolicy(
        minDays = ZallerenConfig.RATING_MIN_DAYS,
        minLaunches = ZallerenConfig.RATING_MIN_LAUNCHES,
        remindDays = ZallerenConfig.RATING_REMIND_DAYS,
    )

    /** Call once per launch to build the session/install history. */
    fun recordLaunch() {
        // The install time is written only on the first call. The launch count grows by one on
        // every call.
        prefs.edit {
            if (!prefs.contains(KEY_INSTALLED_AT)) putLong(KEY_INSTALLED_AT, System.currentTimeMillis())
            putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1)
        }
    }

    /** Ask if the policy allows. Best-effort: failures are swallowed. */
    suspend fun maybeAsk(activity: Activity) {
        val now = System.currentTimeMillis()
        // With no recorded launch, installedAt falls back to now, so daysInstalled is 0 and
        // nothing is asked.
        val installedAt = prefs.getLong(KEY_INSTALLED_AT, now)
        val launches = prefs.getInt(KEY_LAUNCHES, 0)
        val lastAskedAt = prefs.getLong(KEY_LAST_ASKED_AT, 0L)

        if (!policy.shouldAsk(installedAt, launches, lastAskedAt, now)) return
        // This is stored before the flow runs, so a failed or unavailable flow still waits
        // remindDays before the next ask.
        prefs.edit { putLong(KEY_LAST_ASKED_AT, now) }

        try {
            val manager = ReviewManagerFactory.create(activity)
            val info = manager.requestReview()
            manager.launchReview(activity, info)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Review flow unavailable: ignore quietly.
        }
    }

    /**
     * These keys live in the "review_prompt" file; renaming one resets that history.
     */
    private companion object {
        const val KEY_INSTALLED_AT = "installed_at"
        const val KEY_LAUNCHES = "launches"
        const val KEY_LAST_ASKED_AT = "last_asked_at"
    }
}

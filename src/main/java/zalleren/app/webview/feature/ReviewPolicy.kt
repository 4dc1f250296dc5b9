/*
 * Decides whether to ask for a review: only after enough days and launches since install, and only
 * on a first ask or once the reminder gap has passed.
 */
package zalleren.app.webview.feature

import java.util.concurrent.TimeUnit

/**
 * Pure decision logic.
 */
class ReviewPolicy(
    private val minDays: Int,
    private val minLaunches: Int,
    private val remindDays: Int,
) {
    fun shouldAsk(installedAt: Long, launches: Int, lastAskedAt: Long, now: Long): Boolean {
        // toDays truncates, so 47 hours since install counts as 1 day.
        val daysInstalled = TimeUnit.MILLISECONDS.toDays(now - installedAt)
        val daysSinceAsk = TimeUnit.MILLISECONDS.toDays(now - lastAskedAt)
        return daysInstalled >= minDays &&
            launches >= minLaunches &&
            (lastAskedAt == 0L || daysSinceAsk >= remindDays)
    }
}

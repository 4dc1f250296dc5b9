/*
 * Checks ReviewPolicy.shouldAsk on each side of its three limits: the age of the first timestamp,
 * the launch count, and the time since the last reminder.
 */
package zalleren.app.webview.feature

import java.util.concurrent.TimeUnit.DAYS
import java.util.concurrent.TimeUnit.HOURS
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReviewPolicyTest {

    private val policy = ReviewPolicy(minDays = 3, minLaunches = 10, remindDays = 2)
    /**
     * Now is day 100, so every offset subtracted from it stays positive.
     */
    private val now = DAYS.toMillis(100)

    @Test
    fun asksOnlyAfterEnoughDaysLaunchesAndReminder() {
        assertTrue(policy.shouldAsk(now - DAYS.toMillis(3), 10, 0L, now))
        // 71 hours is one hour short of the 3-day minimum.
        assertFalse(policy.shouldAsk(now - HOURS.toMillis(71), 10, 0L, now))
        assertFalse(policy.shouldAsk(now - DAYS.toMillis(30), 9, 0L, now))
        assertFalse(policy.shouldAsk(now - DAYS.toMillis(30), 50, now - DAYS.toMillis(1), now))
        // A reminder exactly 2 days old passes, so the reminder limit is inclusive.
        assertTrue(policy.shouldAsk(now - DAYS.toMillis(30), 50, now - DAYS.toMillis(2), now))
    }
}

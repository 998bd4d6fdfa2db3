/*
 * Tests RateMath on glucose points built in seconds. It covers collapsing repeated readings, rate
 * and delta from the newest pair, recent per-interval rates, classing a rate series as consistent,
 * noisy or decelerating, and projecting forward with a rate that decays toward zero. It also
 * checks kalmanEstimate on a steady rise.
 */
package org.sollano.ratemath

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RateMathTest {

    private fun p(sec: Long, sgv: Int) = RatePoint(sec * 1000, sgv)

    private fun traj(vararg r: Double) = RateMath.assessRateTrajectory(r.toList())

    @Test
    fun collapseDuplicatesKeepsNewestOfRunWithinWindow() {
        val out = RateMath.collapseDuplicates(
            listOf(p(0, 100), p(60, 100), p(120, 100), p(210, 100), p(301, 100), p(330, 101))
        )
        // The four equal readings up to 210 s collapse to the newest; the equal reading at 301 s
        // stays separate, and 101 differs in value.
        assertEquals(listOf(p(210, 100), p(301, 100), p(330, 101)), out)
    }

    @Test
    fun rateAndDeltaUseNewestTwoAfterSortingAndCollapsing() {
        val pts = listOf(p(600, 110), p(0, 100), p(540, 110), p(300, 105))
        // Sorted, the points are 100, 105, 110, 110 at 0, 300, 540 and 600 s; the two 110s
        // collapse to the one at 600, so the newest pair is 105 to 110 over 5 minutes, giving rate
        // 1.0 and delta 5.
        assertEquals(1.0, RateMath.ratePerMinute(pts)!!, 1e-9)
        assertEquals(5, RateMath.delta(pts))
        assertEquals(-2, RateMath.delta(listOf(p(300, 98), p(0, 100))))
        assertNull(RateMath.ratePerMinute(listOf(p(0, 100), p(60, 100))))
        assertNull(RateMath.delta(listOf(p(0, 100))))
    }

    @Test
    fun recentRatesAreOldestFirstAndLimitedByCount() {
        val pts = listOf(p(900, 118), p(0, 100), p(300, 110), p(600, 115))
        // Sorted intervals give 10/5 = 2.0, 5/5 = 1.0 and 3/5 = 0.6 per minute; a count of 2 keeps
        // the newest two, still oldest first.
        assertEquals(listOf(1.0, 0.6), RateMath.recentRates(pts, 2))
        assertEquals(listOf(2.0, 1.0, 0.6), RateMath.recentRates(pts, 10))
        // Two readings at the same time are expected to leave no rates at all, even though the
        // first interval alone would give 2.0.
        assertTrue(RateMath.recentRates(listOf(p(0, 100), p(300, 110), p(300, 112)), 5).isEmpty())
    }

    @Test
    fun assessRateTrajectoryRules() {
        assertEquals(TrajectoryKind.CONSISTENT, traj(3.0, 1.0).kind)
        assertEquals(TrajectoryKind.NOISY, traj(1.0, 1.0, -1.0).kind)
        // After two rates of 2.0, a drop to 0.9 is noisy while 1.0 is consistent; a zero rate or a
        // sign change is noisy as well.
        assertEquals(TrajectoryKind.NOISY, traj(2.0, 2.0, 0.9).kind)
        assertEquals(TrajectoryKind.NOISY, traj(1.0, 0.0, 0.5).kind)
        assertEquals(TrajectoryKind.CONSISTENT, traj(2.0, 2.0, 1.0).kind)
        // Shrinking rates are decelerating, with deceleration (1.5-3.0)/2 = -0.75, opposite in
        // sign to the rate.
        assertEquals(Trajectory(TrajectoryKind.DECELERATING, -0.75), traj(3.0, 2.0, 1.5))
        assertEquals(Trajectory(TrajectoryKind.DECELERATING, 0.75), traj(-3.0, -2.0, -1.5))
    }

    @Test
    fun projectWithDecayBendsRateTowardZero() {
        // Each 5-minute step adds rate times minutes, then lowers the rate by the deceleration:
        // 110, then 1.25 gives 116.25 (116), then 0.5 gives 118.75 (119). A 12-minute horizon ends
        // with a 2-minute step at 0.5, 117.25 (117).
        assertEquals(
            listOf(DecayedPoint(5, 110), DecayedPoint(10, 116), DecayedPoint(15, 119)),
            RateMath.projectWithDecay(100, 2.0, -0.75, 15)
        )
        assertEquals(listOf(5, 10, 12), RateMath.projectWithDecay(100, 2.0, -0.75, 12).map { it.minutesAhead })
        assertEquals(117, RateMath.projectWithDecay(100, 2.0, -0.75, 12).last().value)
        // The rate is expected to stop at zero rather than change sign: after -2.0 it stays at 90,
        // and with -1.5 the total reaches 112.5 (113) and then holds. A deceleration with the
        // rate's own sign is not applied, so the result stays linear at 130.
        assertEquals(listOf(90, 90, 90), RateMath.projectWithDecay(100, -2.0, 3.0, 15).map { it.value })
        assertEquals(113, RateMath.projectWithDecay(100, 2.0, -1.5, 15).last().value)
        assertEquals(130, RateMath.projectWithDecay(100, 2.0, 1.0, 15).last().value)
        assertTrue(RateMath.projectWithDecay(100, 2.0, -0.75, 0).isEmpty())
        assertEquals(119, RateMath.project(100, 1.25, 15))
    }

    @Test
    fun kalmanEstimateTracksSteadyRise() {
        assertNull(kalmanEstimate(emptyList()))
        val pts = (0L until 8L).map { p(it * 300, 100 + 10 * it.toInt()) }
        // Points are passed newest first, and the estimate is still expected to follow the rise to
        // about 170 at 2.0 per minute.
        val est = kalmanEstimate(pts.reversed())!!
        assertEquals(2.0, est.ratePerMinute, 0.05)
        assertEquals(170.0, est.value, 2.0)
    }
}

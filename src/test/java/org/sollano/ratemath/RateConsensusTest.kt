/*
 * Tests RateConsensus, which estimates a per-minute rate three ways (newest two points,
 * least-squares fit, Kalman filter), measures how far the estimates spread and takes their median
 * as the consensus.
 */
package org.sollano.ratemath

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RateConsensusTest {

    private fun p(min: Long, sgv: Int) = RatePoint(min * 60_000, sgv)

    @Test
    fun linearRegressionRateFitsLastPoints() {
        // The six points from minute 5 to 30 rise 15 per 5 minutes, which is 3.0 per minute. The
        // exact 3.0 shows the outlying 400 at minute 0 is left out of the fit. Two points at the
        // same time have no spread in time, so there is no slope.
        val line = listOf(p(0, 400)) + (1L..6L).map { p(it * 5, 100 + 15 * it.toInt()) }
        assertEquals(3.0, RateConsensus.linearRegressionRate(line)!!, 1e-9)
        assertNull(RateConsensus.linearRegressionRate(listOf(p(0, 100))))
        assertNull(RateConsensus.linearRegressionRate(listOf(p(5, 100), p(5, 120))))
    }

    @Test
    fun voteFillsAllThreeEstimates() {
        val pts = listOf(p(0, 100), p(5, 110), p(10, 125))
        val vote = RateConsensus.vote(pts)
        // The two-point rate is (125-110)/5 = 3.0; the fit over all three points has x mean 5, Sxy
        // 125 and Sxx 50, giving 2.5.
        assertEquals(3.0, vote.twoPointRate!!, 1e-9)
        assertEquals(2.5, vote.regressionRate!!, 1e-9)
        assertEquals(kalmanEstimate(pts)!!.ratePerMinute, vote.kalmanRate!!, 0.0)
    }

    @Test
    fun disagreementAndAgreementTolerance() {
        val single = RateVote(1.0, null, null)
        assertNull(RateConsensus.maxDisagreement(single))
        // Fewer than two estimates cannot disagree, so they agree even at zero tolerance. A spread
        // of 1.5 fails the default tolerance but passes at exactly 1.5, and a spread of 1.0 passes
        // the default.
        assertTrue(RateConsensus.estimatesAgree(single, 0.0))
        val spread = RateVote(1.0, 2.0, 0.5)
        assertEquals(1.5, RateConsensus.maxDisagreement(spread)!!, 0.0)
        assertFalse(RateConsensus.estimatesAgree(spread))
        assertTrue(RateConsensus.estimatesAgree(spread, 1.5))
        assertTrue(RateConsensus.estimatesAgree(RateVote(1.0, 2.0, null)))
    }

    @Test
    fun consensusRateIsMedian() {
        assertEquals(0.5, RateConsensus.consensusRate(RateVote(3.0, -1.0, 0.5))!!, 0.0)
        // With one estimate missing, the median of the other two is their mean: (3.0+0.5)/2 =
        // 1.75.
        assertEquals(1.75, RateConsensus.consensusRate(RateVote(3.0, null, 0.5))!!, 0.0)
        assertNull(RateConsensus.consensusRate(RateVote(null, null, null)))
    }
}

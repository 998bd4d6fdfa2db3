/*
 * Tests SeverityEngine.classify, which takes a current value and rate, plus optional recent rates,
 * excursion length, a low-recovery flag and an agreement flag. It returns "red", "yellow" or
 * "none" with a 15-minute projection, an extended projection and whether the result was dampened.
 */
package org.sollano.ratemath

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SeverityEngineTest {

    private fun sev(value: Int, rate: Double?) = SeverityEngine.classify(value, rate).severity

    @Test
    fun severeFloorAndPostHypoRebound() {
        // 60 is red even while rising; the projections are 60+2×15 = 90 and 60+2×30 = 120.
        val floor = SeverityEngine.classify(60, 2.0, recoveringFromLow = true)
        assertEquals("red", floor.severity)
        assertEquals(90, floor.projected15m)
        assertEquals(120, floor.projectedExtended)
        // A rise out of a low toward 130 is dampened to none, while 230 on the same path still
        // warns.
        val rebound = SeverityEngine.classify(100, 2.0, recoveringFromLow = true)
        assertEquals("none", rebound.severity)
        assertEquals(130, rebound.projected15m)
        assertTrue(rebound.isDampened)
        assertEquals("yellow", SeverityEngine.classify(230, 2.0, recoveringFromLow = true).severity)
    }

    @Test
    fun redFromProjection() {
        assertEquals("red", sev(100, -3.0))
        assertEquals("red", sev(240, 1.0))
    }

    @Test
    fun brakingSafelyIsDampenedNone() {
        val rates = listOf(4.0, 3.0, 2.5)
        // Rates 4.0, 3.0, 2.5 decelerate by 0.75 per step, bending 170 to 196.25 (196), so none.
        // With zero excursion time the projection stays linear at 207.5 (208) and warns.
        val braking = SeverityEngine.classify(170, 2.5, rates)
        assertEquals("none", braking.severity)
        assertEquals(196, braking.projected15m)
        assertTrue(braking.isDampened)
        assertEquals(TrajectoryKind.DECELERATING, braking.trajectory.kind)
        val early = SeverityEngine.classify(170, 2.5, rates, excursionDurationMinutes = 0L)
        assertEquals("yellow", early.severity)
        assertEquals(208, early.projected15m)
    }

    @Test
    fun atOrBelowRedLowWithoutRedIsYellow() {
        // 65 falling 1.0 projects to 50, below the 55 that is red elsewhere, but disagreeing
        // estimates hold it at yellow.
        assertEquals("yellow", SeverityEngine.classify(65, -1.0, ratesAgree = false).severity)
        val noisy = SeverityEngine.classify(68, 1.0, listOf(1.0, 1.0, -1.0))
        assertEquals("yellow", noisy.severity)
        // 53 is 68-15, so the noisy series, not the passed rate of 1.0, drives this projection.
        assertEquals(53, noisy.projected15m)
        assertEquals("yellow", sev(70, 1.0))
    }

    @Test
    fun fastMovesAlertOnlyWhenVulnerable() {
        // Falling, 1.5 per minute at 140 warns but 2.0 at 150 does not; rising 2.5, 160 warns and
        // 159 does not.
        assertEquals("yellow", sev(140, -1.5))
        assertEquals("none", sev(150, -2.0))
        assertEquals("yellow", sev(160, 2.5))
        assertEquals("none", sev(159, 2.5))
    }

    @Test
    fun projectedYellowElseNone() {
        assertEquals("yellow", sev(185, 1.0))
        assertEquals("yellow", sev(100, -1.0))
        val calm = SeverityEngine.classify(120, 0.5)
        assertEquals("none", calm.severity)
        assertFalse(calm.isDampened)
        assertEquals(135, calm.projectedExtended)
    }
}

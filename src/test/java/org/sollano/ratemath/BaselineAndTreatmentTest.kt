/*
 * Tests PersonalBaseline, which groups readings by hour of day into mean, standard deviation and
 * sample count and scores a value against its hour. It also tests TreatmentEffectWindow, which
 * measures how long the latest excursion has lasted and turns that into a confidence that scales
 * how hard a projection bends. Times are whole minutes from epoch zero in UTC, so minute 0 is hour
 * 0 and minute 60 is hour 1.
 */
package org.sollano.ratemath

import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BaselineAndTreatmentTest {

    private val utc = ZoneOffset.UTC

    private fun p(min: Long, sgv: Int) = RatePoint(min * 60_000, sgv)

    @Test
    fun hourlyBaselineUsesPopulationStdDevAndMinimumSamples() {
        // 100, 110, 120, 130 and 140 give mean 120 and squared deviations summing to 1000;
        // dividing by 5, not 4, gives the expected sqrt(200). Hour 1 has only four readings and is
        // expected to get no entry.
        val hour0 = (0L..4L).map { p(it, 100 + 10 * it.toInt()) }
        val hour1 = (60L..63L).map { p(it, 150) }
        val baseline = PersonalBaseline.buildHourlyBaseline(hour0 + hour1, utc)
        assertEquals(24, baseline.size)
        val stats = baseline[0]!!
        assertEquals(120.0, stats.mean, 1e-9)
        assertEquals(Math.sqrt(200.0), stats.stdDev, 1e-9)
        assertEquals(5, stats.sampleCount)
        assertNull(baseline[1])
    }

    @Test
    fun zScoreFloorsStdDev() {
        val baseline = mapOf(0 to HourlyStats(120.0, 2.0, 10), 1 to HourlyStats(120.0, 10.0, 10))
        // 135 is 15 above the mean; with stdDev 2.0 the expected 3.0 means the divisor was raised
        // to 5, while 10.0 is used as is, giving 1.5. Hour 2 has no stats, so the score is null.
        assertEquals(3.0, PersonalBaseline.zScore(135, 0L, baseline, utc)!!, 1e-9)
        assertEquals(1.5, PersonalBaseline.zScore(135, 3_600_000L, baseline, utc)!!, 1e-9)
        assertNull(PersonalBaseline.zScore(135, 7_200_000L, baseline, utc))
    }

    @Test
    fun classifyTiers() {
        assertEquals(PersonalAnomalyTier.INSUFFICIENT_HISTORY, PersonalBaseline.classify(null))
        // The cut points come from these pairs: 1.49 is typical and 1.5 is not, 2.49 and 2.5
        // straddle the top tier, and -1.5 shows that the sign is ignored.
        assertEquals(PersonalAnomalyTier.TYPICAL, PersonalBaseline.classify(1.49))
        assertEquals(PersonalAnomalyTier.SOMEWHAT_UNUSUAL, PersonalBaseline.classify(-1.5))
        assertEquals(PersonalAnomalyTier.SOMEWHAT_UNUSUAL, PersonalBaseline.classify(2.49))
        assertEquals(PersonalAnomalyTier.HIGHLY_UNUSUAL, PersonalBaseline.classify(2.5))
    }

    @Test
    fun excursionDurationOfLatestInBandRun() {
        assertNull(TreatmentEffectWindow.excursionDurationMinutes(emptyList(), isLow = true))
        // The newest reading is out of band, so the run is empty and gives 0, while an empty list
        // gives null.
        assertEquals(0L, TreatmentEffectWindow.excursionDurationMinutes(listOf(p(0, 65), p(5, 90)), true))
        // The newest low-band run is 68, 65, 60 from minute 10 to 25, so 15; the 90 at minute 5
        // ends the older run. In the high list 170 is expected outside the band, so the run spans
        // minutes 5 to 15.
        val low = listOf(p(0, 65), p(5, 90), p(10, 68), p(15, 65), p(25, 60))
        assertEquals(15L, TreatmentEffectWindow.excursionDurationMinutes(low, isLow = true))
        val high = listOf(p(0, 170), p(5, 180), p(15, 190))
        assertEquals(10L, TreatmentEffectWindow.excursionDurationMinutes(high, isLow = false))
    }

    @Test
    fun actionConfidenceRampsAndClamps() {
        // 15 minutes into a low and 45 into a high both give half confidence; 120 into a high is
        // capped at 1.0 and negative time at 0.0.
        assertEquals(0.5, TreatmentEffectWindow.actionConfidence(15, isLow = true), 1e-9)
        assertEquals(0.5, TreatmentEffectWindow.actionConfidence(45, isLow = false), 1e-9)
        assertEquals(1.0, TreatmentEffectWindow.actionConfidence(120, isLow = false), 0.0)
        assertEquals(0.0, TreatmentEffectWindow.actionConfidence(-5, isLow = true), 0.0)
        assertEquals(1.0, TreatmentEffectWindow.actionConfidence(0, true, lowWindowMinutes = 0), 0.0)
    }

    @Test
    fun physiologicalDecayScalesDecelerationByConfidence() {
        // Zero minutes in means zero confidence, so the -0.75 deceleration is dropped and the rise
        // stays linear: 110, 120, 130. Thirty minutes into a low is expected to reach full
        // confidence and match the plain decay projection exactly.
        val none = TreatmentEffectWindow.projectWithPhysiologicalDecay(100, 2.0, -0.75, 15, 0L, isLow = false)
        assertEquals(listOf(110, 120, 130), none.map { it.value })
        assertEquals(
            RateMath.projectWithDecay(100, 2.0, -0.75, 15),
            TreatmentEffectWindow.projectWithPhysiologicalDecay(100, 2.0, -0.75, 15, 30L, isLow = true)
        )
    }
}

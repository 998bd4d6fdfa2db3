/*
 * Builds per-hour-of-day statistics of readings in a time zone, then scores a new reading against
 * its hour's statistics and buckets the absolute score. Call buildHourlyBaseline first, pass its
 * map to zScore, and pass the result to classify. An hour with too few samples maps to null, and
 * that null carries through to INSUFFICIENT_HISTORY.
 */
package org.sollano.ratemath

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.sqrt

object PersonalBaseline {

    private const val SOMEWHAT_UNUSUAL_Z = 1.5
    private const val HIGHLY_UNUSUAL_Z = 2.5

    const val MIN_SAMPLES_FOR_CONFIDENCE = 5
    /**
     * Keeps z finite for flat hours: if every reading is 120, the std dev of 0 becomes 5, so 130
     * scores 2.0.
     */
    const val MIN_STD_DEV_FLOOR = 5.0

    fun buildHourlyBaseline(
        points: List<RatePoint>,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Map<Int, HourlyStats?> {
        val grouped = points.groupBy { point ->
            Instant.ofEpochMilli(point.epochMillis)
                .atZone(zoneId)
                .hour
        }

        // All 24 hours become keys, and hours with fewer than 5 samples map to null.
        return (0..23).associateWith { hour ->
            val values = grouped[hour].orEmpty().map { it.sgv.toDouble() }
            if (values.size < MIN_SAMPLES_FOR_CONFIDENCE) {
                null
            } else {
                val mean = values.average()
                // Population variance: the sum of squared deviations is divided by n, not n−1.
                val variance = values.fold(0.0) { acc, value ->
                    val delta = value - mean
                    acc + delta * delta
                } / values.size
                HourlyStats(mean = mean, stdDev = sqrt(variance), sampleCount = values.size)
            }
        }
    }

    fun zScore(
        currentValue: Int,
        epochMillis: Long,
        baseline: Map<Int, HourlyStats?>,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Double? {
        val hour = Instant.ofEpochMilli(epochMillis).atZone(zoneId).hour
        // A missing key and a null entry both return null.
        val stats = baseline[hour] ?: return null
        val clampedStd = stats.stdDev.coerceAtLeast(MIN_STD_DEV_FLOOR)
        return (currentValue - stats.mean) / clampedStd
    }

    fun classify(zScore: Double?): PersonalAnomalyTier {
        if (zScore == null) return PersonalAnomalyTier.INSUFFICIENT_HISTORY
        val magnitude = abs(zScore)
        // Thresholds are inclusive and the higher is tested first, so exactly 2.5 is
        // HIGHLY_UNUSUAL and exactly 1.5 is SOMEWHAT_UNUSUAL.
        return when {
            magnitude >= HIGHLY_UNUSUAL_Z -> PersonalAnomalyTier.HIGHLY_UNUSUAL
            magnitude >= SOMEWHAT_UNUSUAL_Z -> PersonalAnomalyTier.SOMEWHAT_UNUSUAL
            else -> PersonalAnomalyTier.TYPICAL
        }
    }
}

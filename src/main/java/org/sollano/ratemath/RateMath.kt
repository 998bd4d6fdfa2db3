package org.sollano.ratemath

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Pure, Android-free glucose rate math. Readings are plain (epochMillis, sgv)
 * pairs so this logic has no Room or Android dependency.
 */
object RateMath {

    /**
     * Default projection step length in minutes.
     */
    private const val STEP_MINUTES = 5

    /** Readings within this window of an identical value collapse into one. */
    const val DUPLICATE_MERGE_WINDOW_SECONDS = 90L

    /**
     * Collapse readings that repeat the same sgv within [mergeWindowSeconds]
     * of the prior kept reading, keeping the newest timestamp of that run.
     * Input must be sorted ascending by epochMillis.
     */
    fun collapseDuplicates(
        points: List<RatePoint>,
        mergeWindowSeconds: Long = DUPLICATE_MERGE_WINDOW_SECONDS
    ): List<RatePoint> {
        val out = mutableListOf<RatePoint>()
        val windowMs = mergeWindowSeconds * 1000L
        for (p in points) {
            val prev = out.lastOrNull()
            if (prev != null && prev.sgv == p.sgv &&
                abs(p.epochMillis - prev.epochMillis) <= windowMs
            ) {
                // Replacing instead of skipping moves the comparison point forward, so 100 at 0s,
                // 60s and 120s collapses to one point at 120s.
                out[out.lastIndex] = p
            } else {
                out.add(p)
            }
        }
        return out
    }

    /** Rate in sgv units per minute between two points; null if non-increasing time. */
    private fun rate(prev: RatePoint, cur: RatePoint): Double? {
        // Readings five minutes apart going from 100 to 110 give 2.0 per minute.
        val minutes = (cur.epochMillis - prev.epochMillis) / 60000.0
        if (minutes <= 0.0) return null
        return (cur.sgv - prev.sgv) / minutes
    }

    fun ratePerMinute(points: List<RatePoint>): Double? {
        // Sorting first means input order does not matter. The result is null when fewer than two
        // readings survive collapsing.
        val clean = collapseDuplicates(points.sortedBy { it.epochMillis })
        if (clean.size < 2) return null
        return rate(clean[clean.size - 2], clean[clean.size - 1])
    }

    fun delta(points: List<RatePoint>): Int? {
        val clean = collapseDuplicates(points.sortedBy { it.epochMillis })
        if (clean.size < 2) return null
        return clean[clean.size - 1].sgv - clean[clean.size - 2].sgv
    }

    /**
     * Up to [count] per-interval rates over the most recent readings, oldest
     * first. Each rate is (sgv[k] - sgv[k-1]) / minutes spanning timestamps
     * k-1 -> k; the list stops early at the first non-positive interval,
     * leaving fewer entries than [count]. Empty when fewer than 2 readings.
     */
    fun recentRates(points: List<RatePoint>, count: Int): List<Double> {
        val clean = collapseDuplicates(points.sortedBy { it.epochMillis })
        val out = mutableListOf<Double>()
        for (seq in 0 until count) {
            val curIndex = clean.size - 1 - seq
            if (curIndex < 1) break
            val r = rate(clean[curIndex - 1], clean[curIndex]) ?: break
            // Inserting at the front keeps the result oldest first while the loop walks backwards.
            out.add(0, r)
        }
        return out
    }

    /**
     * Classify a rate history (oldest first). Under 3 rates is CONSISTENT.
     * NOISY on a sign flip between the last two rates or a >50% step between
     * them. Otherwise DECELERATING when all rates share one non-zero sign and
     * |rate| falls monotonically (indices 1..end), with the mean inter-step
     * change as the decay factor; else CONSISTENT.
     */
    fun assessRateTrajectory(rates: List<Double>): Trajectory {
        if (rates.size < 3) return Trajectory(TrajectoryKind.CONSISTENT, 0.0)
        val prev = rates[rates.size - 2]
        val last = rates[rates.size - 1]
        val signFlip = prev.sign != 0.0 && last.sign != 0.0 && prev.sign != last.sign
        // A zero previous rate gives no ratio, so any non-zero last rate counts as a big step.
        // With prev 2.0 and last 0.9 the step is 55%, giving NOISY.
        val bigStep = if (abs(prev) == 0.0) last != 0.0 else abs(last - prev) / abs(prev) > 0.5
        if (signFlip || bigStep) return Trajectory(TrajectoryKind.NOISY, 0.0)

        // Zero rates fail this check, so any zero entry rules out DECELERATING.
        val sameSign = rates.all { it.sign == rates[0].sign && it != 0.0 }
        val monotonic = sameSign &&
            rates.indices.all { it == 0 || abs(rates[it]) < abs(rates[it - 1]) }
        if (monotonic) {
            var sum = 0.0
            // The sum telescopes to last minus first. Rates 3.0, 2.0, 1.5 give -1.5 / 2 = -0.75.
            for (i in 1 until rates.size) sum += rates[i] - rates[i - 1]
            return Trajectory(TrajectoryKind.DECELERATING, sum / (rates.size - 1))
        }
        return Trajectory(TrajectoryKind.CONSISTENT, 0.0)
    }

    /**
     * Project [currentValue] forward [minutes] minutes in steps of
     * [stepMinutes], applying velocity bending: each step the value advances
     * at the current rate, then the rate is moved by avgDelta but clamped
     * between 0 and its current value, so it never grows in magnitude and
     * never crosses zero.
     */
    fun projectWithDecay(
        currentValue: Int,
        currentRate: Double,
        avgDeltaPerStep: Double,
        minutes: Int,
        stepMinutes: Int = STEP_MINUTES
    ): List<DecayedPoint> {
        val out = mutableListOf<DecayedPoint>()
        var value = currentValue.toDouble()
        var r = currentRate
        var elapsed = 0
        var remaining = minutes
        while (remaining > 0) {
            // The last step shrinks to the remainder, so 12 minutes gives steps of 5, 5 and 2.
            // Zero or negative minutes yields an empty list.
            val step = min(stepMinutes, remaining)
            // The value moves before the rate is adjusted, so the first step uses currentRate
            // unchanged.
            value += step * r
            r = when {
                // avgDeltaPerStep applies whole, even on a shorter final step. From 100 at 2.0
                // with -0.75 over 15 minutes the points are 110, 116 and 119, and the rate ends at
                // 0.
                r > 0.0 -> max(0.0, min(r, r + avgDeltaPerStep))
                r < 0.0 -> min(0.0, max(r, r + avgDeltaPerStep))
                else -> r
            }
            elapsed += step
            remaining -= step
            out.add(DecayedPoint(elapsed, value.roundToInt()))
        }
        return out
    }

    /** Projected value, rounded to a whole number, [minutesAhead] minutes from now. */
    fun project(currentValue: Int, ratePerMinute: Double, minutesAhead: Int): Int =
        (currentValue + minutesAhead * ratePerMinute).roundToInt()
}

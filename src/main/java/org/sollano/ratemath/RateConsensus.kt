/*
 * Gathers three per-minute rate estimates for the same readings: RateMath's two-point rate, the
 * Kalman filter's rate and a least-squares slope. vote bundles them into a RateVote.
 * maxDisagreement, estimatesAgree and consensusRate each read that vote's estimates list and
 * decide nothing when it is too short.
 */
package org.sollano.ratemath

// Three independent rate estimators run side by side.
object RateConsensus {

    const val DEFAULT_AGREEMENT_TOLERANCE_MGDL_PER_MIN = 1.0

    /**
     * Ordinary least-squares slope over up to the last [maxPoints] collapsed
     * samples, in mg/dL per minute.
     */
    fun linearRegressionRate(points: List<RatePoint>, maxPoints: Int = 6): Double? {
        val clean = RateMath
            .collapseDuplicates(points.sortedBy { it.epochMillis })
            .takeLast(maxPoints)
        if (clean.size < 2) return null

        val origin = clean.first().epochMillis
        // Times are in minutes from the first kept sample, so the slope is in value units per
        // minute; readings of 100, 110 and 120 at 0, 5 and 10 minutes give 100/50 = 2.0.
        val xs = clean.map { (it.epochMillis - origin).toDouble() / 60_000.0 }
        val ys = clean.map { it.sgv.toDouble() }

        val xMean = xs.average()
        val yMean = ys.average()

        val numerator = xs.indices.sumOf { i -> (xs[i] - xMean) * (ys[i] - yMean) }
        val denominator = xs.sumOf { x -> (x - xMean) * (x - xMean) }
        // A zero spread of times leaves the slope undefined, so null is returned.
        if (denominator == 0.0) return null

        return numerator / denominator
    }

    fun vote(points: List<RatePoint>, regressionMaxPoints: Int = 6): RateVote {
        // The Kalman rate uses every point, while the regression uses only the last
        // regressionMaxPoints.
        val kalman = kalmanEstimate(points)
        return RateVote(
            twoPointRate = RateMath.ratePerMinute(points),
            kalmanRate = kalman?.ratePerMinute,
            regressionRate = linearRegressionRate(points, regressionMaxPoints),
        )
    }

    fun maxDisagreement(vote: RateVote): Double? {
        val estimates = vote.estimates
        if (estimates.size < 2) return null
        // The spread is max minus min; with fewer than two estimates there is nothing to compare.
        return estimates.max() - estimates.min()
    }

    fun estimatesAgree(
        vote: RateVote,
        toleranceMgdlPerMin: Double = DEFAULT_AGREEMENT_TOLERANCE_MGDL_PER_MIN,
    ): Boolean = maxDisagreement(vote)?.let { it <= toleranceMgdlPerMin } ?: true

    /**
     * The consensus rate: the median of the available estimates — robust to
     * one outlier voting alongside the other two.
     */
    fun consensusRate(vote: RateVote): Double? {
        val sorted = vote.estimates.sorted()
        if (sorted.isEmpty()) return null
        // Odd counts take the middle value, so [1.0, 1.5, 4.0] gives 1.5, while even counts
        // average the two middle values, so [1.0, 2.0] gives 1.5.
        val middle = sorted.size / 2
        return if (sorted.size % 2 == 0) {
            (sorted[middle - 1] + sorted[middle]) / 2.0
        } else {
            sorted[middle]
        }
    }
}

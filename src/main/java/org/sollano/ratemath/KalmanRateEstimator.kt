/*
 * Tracks a reading's level and per-minute rate with a two-state constant-velocity Kalman filter.
 * The first update seeds the state, and each later update predicts forward by the elapsed minutes
 * and then corrects against the new reading. Value, rate, the covariance entries and the last
 * timestamp persist between calls, so readings must arrive in increasing time order.
 * kalmanEstimate sorts and collapses a point list, then feeds it through a fresh filter and
 * returns the final estimate.
 */
package org.sollano.ratemath

import kotlin.math.sqrt

class KalmanRateEstimator(
    private val processNoiseIntensity: Double = DEFAULT_PROCESS_NOISE_INTENSITY,
    private val measurementNoiseVariance: Double = DEFAULT_MEASUREMENT_NOISE_VARIANCE,
) {
    private var initialized = false

    private var value = 0.0
    private var rate = 0.0

    /**
     * The entries of the symmetric 2x2 covariance of (value, rate); the lower-left entry equals
     * pVR, so only three are kept.
     */
    private var pVV = 0.0
    private var pVR = 0.0
    private var pRR = 0.0

    private var lastEpochMillis: Long? = null

    fun update(epochMillis: Long, sgv: Int): KalmanEstimate {
        val previousMillis = lastEpochMillis
        // Seeding sets rate to 0 with variance 4 (std dev 2 per minute), and takes value variance
        // from the measurement noise.
        if (!initialized || previousMillis == null) {
            value = sgv.toDouble()
            rate = 0.0
            pVV = measurementNoiseVariance
            pVR = 0.0
            pRR = INITIAL_RATE_VARIANCE
            lastEpochMillis = epochMillis
            initialized = true
            return currentEstimate()
        }

        val dtMinutes = (epochMillis - previousMillis).toDouble() / 60_000.0
        // A reading at or before the last accepted time changes nothing, and lastEpochMillis is
        // not advanced.
        if (dtMinutes <= 0.0) {
            return currentEstimate()
        }

        // predict
        val predictedValue = value + rate * dtMinutes
        val predictedRate = rate

        val dtSq = dtMinutes * dtMinutes
        val dtCu = dtSq * dtMinutes
        // The noise enters through the rate, scaled by dt cubed over 3, dt squared over 2 and dt;
        // with dt=5 and q=0.02 this gives 0.833, 0.25 and 0.1.
        val qVV = processNoiseIntensity * dtCu / 3.0
        val qVR = processNoiseIntensity * dtSq / 2.0
        val qRR = processNoiseIntensity * dtMinutes

        // The covariance is propagated through the transition [[1,dt],[0,1]]; after the seed with
        // dt=5 this gives pVVPred 100+25·4+0.833=200.833 and pVRPred 20+0.25=20.25.
        val pVVPred = pVV + 2.0 * dtMinutes * pVR + dtSq * pRR + qVV
        val pVRPred = pVR + dtMinutes * pRR + qVR
        val pRRPred = pRR + qRR

        // correct
        val innovation = sgv.toDouble() - predictedValue
        val innovationVariance = pVVPred + measurementNoiseVariance

        // Only the value is measured, so both gains divide by the same innovation variance;
        // continuing the example, S=300.833, kV≈0.668 and kR≈0.067.
        val kV = pVVPred / innovationVariance
        val kR = pVRPred / innovationVariance

        value = predictedValue + kV * innovation
        rate = predictedRate + kR * innovation

        pVV = (1.0 - kV) * pVVPred
        pVR = (1.0 - kV) * pVRPred
        pRR = pRRPred - kR * pVRPred

        lastEpochMillis = epochMillis
        return currentEstimate()
    }

    /**
     * Clamping keeps rounding-induced tiny negative variances from turning the standard deviations
     * into NaN.
     */
    private fun currentEstimate(): KalmanEstimate =
        KalmanEstimate(
            value = value,
            ratePerMinute = rate,
            valueStdDev = sqrt(pVV.coerceAtLeast(0.0)),
            rateStdDev = sqrt(pRR.coerceAtLeast(0.0)),
        )

    companion object {
        const val DEFAULT_PROCESS_NOISE_INTENSITY = 0.02
        const val DEFAULT_MEASUREMENT_NOISE_VARIANCE = 100.0
        const val INITIAL_RATE_VARIANCE = 4.0
    }
}

fun kalmanEstimate(
    points: List<RatePoint>,
    processNoiseIntensity: Double = KalmanRateEstimator.DEFAULT_PROCESS_NOISE_INTENSITY,
    measurementNoiseVariance: Double = KalmanRateEstimator.DEFAULT_MEASUREMENT_NOISE_VARIANCE,
): KalmanEstimate? {
    val clean = RateMath.collapseDuplicates(points.sortedBy { it.epochMillis })
    if (clean.isEmpty()) return null
    // A new filter per call means no state leaks between calls; null comes only from an empty
    // collapsed list.
    val filter = KalmanRateEstimator(processNoiseIntensity, measurementNoiseVariance)
    var latest: KalmanEstimate? = null
    for (point in clean) {
        latest = filter.update(point.epochMillis, point.sgv)
    }
    return latest
}

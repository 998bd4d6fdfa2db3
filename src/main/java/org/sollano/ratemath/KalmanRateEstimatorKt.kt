@file:JvmName("KalmanRateEstimatorKt")

package org.sollano.ratemath

fun kalmanEstimate(
    points: List<RatePoint>,
    processNoiseIntensity: Double = KalmanRateEstimator.DEFAULT_PROCESS_NOISE_INTENSITY,
    measurementNoiseVariance: Double = KalmanRateEstimator.DEFAULT_MEASUREMENT_NOISE_VARIANCE,
): KalmanEstimate? {
    // The input is sorted first because the filter skips samples that are not strictly later.
    // Returns null with no points.
    val clean = RateMath.collapseDuplicates(points.sortedBy { it.epochMillis })
    if (clean.isEmpty()) return null
    val filter = KalmanRateEstimator(processNoiseIntensity, measurementNoiseVariance)
    var latest: KalmanEstimate? = null
    for (point in clean) {
        latest = filter.update(point.epochMillis, point.sgv)
    }
    return latest
}

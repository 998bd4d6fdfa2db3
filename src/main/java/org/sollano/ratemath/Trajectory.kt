/*
 * Pairs a trajectory kind with its average per-step delta, which decay projections use.
 */
package org.sollano.ratemath

data class Trajectory(
    val kind: TrajectoryKind,
    val avgDeltaPerStep: Double
)

/*
 * DECELERATING switches severity projections to decay; NOISY blocks red and projects from the
 * latest recent rate.
 */
package org.sollano.ratemath

enum class TrajectoryKind { CONSISTENT, DECELERATING, NOISY }

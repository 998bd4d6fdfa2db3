/*
 * Buckets how far a z-score strays, or flags too little history.
 */
package org.sollano.ratemath

enum class PersonalAnomalyTier {
    TYPICAL,
    SOMEWHAT_UNUSUAL,
    HIGHLY_UNUSUAL,
    INSUFFICIENT_HISTORY,
}

/*
 * Ranks glucose alerts into three levels, each with a display label.
 */
package com.sollano.lite

enum class Severity(val label: String) {
    RED("Low"),
    YELLOW("Out of range"),
    NONE("In range"),
}

// Stand-in for MPAndroidChart's ValueFormatter, which no registry here serves.
package com.github.mikephil.charting.formatter

open class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}

// Stand-in for MPAndroidChart's chart components, which no registry here serves: plain holders
// of what the dashboard sets.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
    var textSize = 10f
}

class Description : ComponentBase()

class Legend : ComponentBase()

open class AxisBase : ComponentBase() {
    var gridColor = Color.GRAY
    var isDrawGridLinesEnabled = true; private set
    var isDrawAxisLineEnabled = true; private set

    fun setDrawGridLines(enabled: Boolean) { isDrawGridLinesEnabled = enabled }
    fun setDrawAxisLine(enabled: Boolean) { isDrawAxisLineEnabled = enabled }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
    var granularity = 1f
    var isGranularityEnabled = false
    var valueFormatter: ValueFormatter? = null
}

class YAxis : AxisBase() {
    var axisMinimum = 0f
    var axisMaximum = 0f
    val limitLines = mutableListOf<LimitLine>()

    fun addLimitLine(line: LimitLine) { limitLines.add(line) }
}

class LimitLine(val limit: Float) {
    var lineColor = Color.RED
    var lineWidth = 2f
    var isDashedLineEnabled = false; private set

    /**
     * The stub ignores all three arguments and only sets the flag, unlike MPAndroidChart, which
     * builds a dash effect from them.
     */
    fun enableDashedLine(lineLength: Float, spaceLength: Float, phase: Float) { isDashedLineEnabled = true }
}

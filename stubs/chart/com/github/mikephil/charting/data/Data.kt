// Stand-in for MPAndroidChart's chart data, which no registry here serves: plain holders of
// the points and styling the dashboard sets.
package com.github.mikephil.charting.data

import android.graphics.Color

class Entry(val x: Float, val y: Float)

class LineDataSet(val entries: List<Entry>, val label: String) {
    enum class Mode { LINEAR, CUBIC_BEZIER }

    var color = Color.BLUE
    var lineWidth = 1f
    var circleRadius = 4f
    var circleColors: List<Int> = emptyList()
    var mode = Mode.LINEAR
    var isDrawCircleHoleEnabled = true; private set
    var isDrawValuesEnabled = true; private set

    fun setDrawCircleHole(enabled: Boolean) { isDrawCircleHoleEnabled = enabled }
    fun setDrawValues(enabled: Boolean) { isDrawValuesEnabled = enabled }
}

class LineData(val dataSet: LineDataSet)

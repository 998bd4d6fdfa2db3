// Stand-in for MPAndroidChart's LineChart, which no registry here serves: it holds what the
// dashboard sets on it, so that can be read back, and draws nothing.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var data: LineData? = null
    var isDrawGridBackgroundEnabled = true; private set
    var isTouchEnabled = true; private set
    var noDataTextColor = 0; private set

    fun setDrawGridBackground(enabled: Boolean) { isDrawGridBackgroundEnabled = enabled }
    fun setTouchEnabled(enabled: Boolean) { isTouchEnabled = enabled }
    fun setNoDataTextColor(color: Int) { noDataTextColor = color }

    /** The real chart recomputes its axis extents here; the stand-in has none. */
    fun notifyDataSetChanged() {}
}

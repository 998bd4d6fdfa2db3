package com.sollano.lite

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.sollano.lite.account.AccountSettingsActivity
import com.sollano.lite.auth.AuthPrefs
import com.sollano.lite.auth.LoginActivity
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {

    private val requestNotificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* result ignored */ }

    private lateinit var chart: LineChart
    private lateinit var drawerLayout: DrawerLayout

    /**
     * True once real data has been rendered at least once this process
     * lifetime. Lets the UI stay stable on failed or empty refreshes
     * instead of falling back to the waiting state.
     */
    private var hasEverRendered = false

    /** Anchor instant for the hour-aligned X axis; updated on each chart render. */
    private var chartAnchor: Instant = Instant.now()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Finishing here, before setContentView, means chart and drawerLayout are never assigned.
        // Android skips onStart/onResume after finish() in onCreate, so they are never read
        // either.
        if (!AuthPrefs.isSetUp(this)) {
            startActivity(LoginActivity.createIntent(this))
            finish()
            return
        }

        setContentView(R.layout.activity_main)

        chart = findViewById(R.id.glucoseChart)
        drawerLayout = findViewById(R.id.drawerLayout)
        setupChart()
        setupDrawer()

        findViewById<TextView>(R.id.batteryOptButton).setOnClickListener {
            requestBatteryOptimizationExemption()
        }
        findViewById<TextView>(R.id.explainerLink).setOnClickListener {
            showExplainerDialog()
        }

        // POST_NOTIFICATIONS only exists as a runtime permission from API 33. Below that,
        // notifications need no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        LiteStatusService.ensureRunning(this)
        // Both the alarm and the periodic WorkManager check are scheduled here.
        LiteAlarmScheduler.schedule(this)
        WorkScheduler.schedulePeriodic(applicationContext)
        autoRefresh()
        setupDebugLabel()
    }

    /**
     * Refreshes on every return to this screen, so the reading is current
     * as soon as the screen is visible again rather than up to 20 seconds
     * later.
     */
    override fun onResume() {
        super.onResume()
        updateBatteryOptButtonVisibility()
        updateDrawerWatchingLabel()
        refresh()
    }

    /**
     * Navigation drawer: dashboard, alert settings, account and, for owners
     * on debug builds, the debug menu.
     */
    private fun setupDrawer() {
        findViewById<View>(R.id.hamburgerButton).setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }
        findViewById<View>(R.id.drawerDashboardItem).setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        findViewById<View>(R.id.drawerAlertSettingsItem).setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            startActivity(AlertSettingsActivity.createIntent(this))
        }
        findViewById<View>(R.id.drawerAccountItem).setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            startActivity(AccountSettingsActivity.createIntent(this))
        }
        // Also set here so the label is filled before the first onResume. onResume repeats it to
        // pick up owner changes made in other screens.
        updateDrawerWatchingLabel()
        // Shown only when both conditions hold, so release builds never expose the debug entry,
        // even for owners.
        if (BuildConfig.DEBUG && AuthPrefs.isOwner(this)) {
            findViewById<View>(R.id.drawerDebugSectionLabel).visibility = View.VISIBLE
            findViewById<View>(R.id.drawerDebugMenuItem).visibility = View.VISIBLE
            findViewById<View>(R.id.drawerDebugMenuItem).setOnClickListener {
                drawerLayout.closeDrawer(GravityCompat.START)
                // started by class name rather than a direct class reference
                startActivity(
                    Intent().setClassName(packageName, "$packageName.debug.DebugMenuActivity")
                )
            }
        }

        // Back press (gesture or button) closes the drawer first instead of
        // immediately leaving this screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                } else {
                    // Disabling this callback before re-dispatching lets the default back handling
                    // run instead of re-entering this method. Re-enabling it keeps the
                    // drawer-first behaviour for the next press.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    private fun updateDrawerWatchingLabel() {
        // Blank (not hidden) when no owner is selected.
        findViewById<TextView>(R.id.drawerWatchingLabel).text =
            if (AuthPrefs.selectedOwnerEmail(this) == null) "" else AuthPrefs.watchingLabel(this)
    }

    private fun setupDebugLabel() {
        if (!BuildConfig.DEBUG || !AuthPrefs.isOwner(this)) return
        val label = findViewById<TextView>(R.id.debugLabel)
        label.text = "v1.0.0 (debug)"
        label.visibility = View.VISIBLE
        label.setOnLongClickListener {
            AlertDialog.Builder(this)
                .setTitle("Debug tools")
                .setItems(arrayOf("Debug Menu")) { _, _ ->
                    // started by class name rather than a direct class reference
                    startActivity(
                        Intent().setClassName(packageName, "$packageName.debug.DebugMenuActivity")
                    )
                }
                .show()
            true
        }
    }

    /**
     * Refreshes every 20 seconds while this screen is at least STARTED;
     * pauses entirely while it is in the background (repeatOnLifecycle).
     */
    private fun autoRefresh() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // Delay first because onResume already refreshes on arrival, so an immediate
                    // call would fetch twice.
                    delay(20_000)
                    refresh()
                }
            }
        }
    }

    /** Fetches the latest readings via [LiteCheckRunner] and renders them. */
    private fun refresh() {
        // Each call starts its own coroutine. The timer loop and onResume can therefore both have
        // a fetch in flight, and the last one to finish is the one shown.
        lifecycleScope.launch {
            val entries = LiteCheckRunner.run(applicationContext)
            render(entries)
        }
    }

    /**
     * Renders the last [WINDOW_HOURS] hours of readings. A null result (any
     * failure) or an empty window leaves whatever is already on screen
     * untouched; only before the first successful render is the waiting
     * state shown instead.
     */
    private fun render(entries: List<AheadBackendClient.Entry>?) {
        if (entries == null) {
            if (!hasEverRendered) showWaitingForFirstLoad()
            return
        }
        // WINDOW_HOURS is a Long, so this product stays in Long arithmetic: 3 h gives 10,800,000
        // ms.
        val cutoff = System.currentTimeMillis() - WINDOW_HOURS * 60 * 60 * 1000
        val windowed = entries.filter { it.timeMillis >= cutoff }
        if (windowed.isEmpty()) {
            if (!hasEverRendered) showWaitingForFirstLoad()
            return
        }

        // Set only after a non-empty window has been found. From then on, failed or empty
        // refreshes leave the last reading on screen.
        hasEverRendered = true
        renderCurrent(windowed)
        renderChart(windowed)
    }

    private fun renderCurrent(entries: List<AheadBackendClient.Entry>) {
        // The last element is treated as the newest reading, so entries must arrive in ascending
        // time order.
        val latest = entries.last()
        val valueText = findViewById<TextView>(R.id.valueText)
        val statusText = findViewById<TextView>(R.id.statusText)
        val updatedText = findViewById<TextView>(R.id.updatedText)
        val trendText = findViewById<TextView>(R.id.trendText)
        // findViewById returns null when the layout has no view with this id, hence the nullable
        // type.
        val injectedBanner = findViewById<TextView?>(R.id.injectedDisclaimerBanner)
        val injectedActive = InjectedDataDetector.isTestActive(applicationContext)
        // the banner view may be absent, in which case it is simply skipped
        injectedBanner?.visibility = if (injectedActive) View.VISIBLE else View.GONE

        val severity = GlucoseSeverity.classify(latest.sgv)

        valueText.text = latest.sgv.toString()
        valueText.setTextColor(ContextCompat.getColor(this, colorFor(severity)))
        statusText.text = GlucoseSeverity.displayWord(latest.sgv)
        statusText.setTextColor(ContextCompat.getColor(this, colorFor(severity)))

        // A quiet-hours message, when present, replaces the plain
        // "updated" text.
        val quietMessage = LiteStatePrefs.quietStaleMessage(applicationContext)
        // Integer division floors, so a reading 59 s old gives 0 and shows "updated now". A
        // timestamp slightly in the future gives a negative value and lands in the same branch.
        val minutesAgo = (System.currentTimeMillis() - latest.timeMillis) / 60000
        when {
            quietMessage != null -> {
                updatedText.text = quietMessage
                updatedText.setTextColor(ContextCompat.getColor(this, R.color.muted))
            }
            // This branch also covers negative ages, so a clock skew never produces "-1 min ago".
            minutesAgo <= 0 -> {
                updatedText.text = getString(R.string.status_updated_now)
                updatedText.setTextColor(ContextCompat.getColor(this, R.color.muted))
            }
            else -> {
                updatedText.text = getString(R.string.status_updated_ago, minutesAgo)
                updatedText.setTextColor(ContextCompat.getColor(this, R.color.muted))
            }
        }

        val rate = RateMath.ratePerMinute(entries)
        trendText.text = if (rate != null) {
            // Linear 15-minute projection. For example, sgv 120 at +2.0/min gives 150, and at
            // -1.4/min gives 99.
            val projected15 = (latest.sgv + rate * 15).roundToInt()
            // explicit "+" for non-negative rates
            val sign = if (rate >= 0) "+" else ""
            getString(R.string.trend_rate_projection, sign, rate, projected15)
        } else {
            getString(R.string.trend_unavailable)
        }
    }

    private fun showWaitingForFirstLoad() {
        findViewById<TextView>(R.id.valueText).text = getString(R.string.no_reading_yet)
        findViewById<TextView>(R.id.statusText).text = ""
        findViewById<TextView>(R.id.updatedText).text = getString(R.string.status_loading)
        findViewById<TextView>(R.id.trendText).text = ""
    }

    private fun showExplainerDialog() {
        AlertDialog.Builder(this)
            .setTitle("What do these numbers mean?")
            .setMessage(AlertContent.EXPLAINER_TEXT)
            .setPositiveButton("Got it", null)
            .show()
    }

    private fun colorFor(severity: Severity) = when (severity) {
        Severity.RED -> R.color.low
        Severity.YELLOW -> R.color.high
        Severity.NONE -> R.color.ok
    }

    /**
     * Static chart styling: axes, grid, and dashed clinical threshold lines
     * at 70 (low) and 180 (high).
     */
    private fun setupChart() {
        chart.description.isEnabled = false
        chart.legend.isEnabled = false
        chart.setBackgroundColor(Color.TRANSPARENT)
        chart.setDrawGridBackground(false)
        chart.setTouchEnabled(false)
        chart.axisRight.isEnabled = false

        // color of the text shown while the chart has no data
        chart.setNoDataTextColor(ContextCompat.getColor(this, R.color.muted))

        val muted = ContextCompat.getColor(this, R.color.muted)
        val gridColor = ContextCompat.getColor(this, R.color.border)

        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(true)
        xAxis.gridColor = gridColor
        xAxis.textColor = muted
        xAxis.textSize = 10f
        xAxis.setDrawAxisLine(false)
        xAxis.granularity = 60f   // one label per hour (values are minutes from anchor)
        xAxis.isGranularityEnabled = true

        val yAxis = chart.axisLeft
        // The Y range is fixed at 40–300 so the 70 and 180 threshold lines stay at the same height
        // across refreshes.
        yAxis.axisMinimum = 40f
        yAxis.axisMaximum = 300f
        yAxis.setDrawGridLines(true)
        yAxis.gridColor = gridColor
        yAxis.textColor = muted
        yAxis.textSize = 10f
        yAxis.setDrawAxisLine(false)

        // dashed clinical threshold lines at 70 (low) and 180 (high)
        LimitLine(GlucoseSeverity.YELLOW_LOW.toFloat()).apply {
            lineColor = ContextCompat.getColor(this@MainActivity, R.color.low)
            lineWidth = 1f
            enableDashedLine(10f, 6f, 0f)
        }.also { yAxis.addLimitLine(it) }

        LimitLine(GlucoseSeverity.YELLOW_HIGH.toFloat()).apply {
            lineColor = ContextCompat.getColor(this@MainActivity, R.color.high)
            lineWidth = 1f
            enableDashedLine(10f, 6f, 0f)
        }.also { yAxis.addLimitLine(it) }
    }

    /**
     * Sets the full dataset on [chart]. Called after [renderCurrent].
     *
     * Each X value is minutes from [chartAnchor] (the first point's time,
     * truncated to the hour). Each point's circle is colored by its
     * severity.
     */
    private fun renderChart(entries: List<AheadBackendClient.Entry>) {
        val zone = ZoneId.systemDefault()
        // The anchor is the first point's time floored to the hour in the device zone. A first
        // reading at 14:37 gives an anchor of 14:00, so 14:37 maps to x=37 and 15:05 to x=65. With
        // granularity 60, axis labels then fall on whole hours.
        val anchor = Instant.ofEpochMilli(entries.first().timeMillis)
            .atZone(zone).truncatedTo(ChronoUnit.HOURS).toInstant()
        chartAnchor = anchor

        val chartEntries = entries.map { e ->
            Entry((e.timeMillis - anchor.toEpochMilli()) / 60_000f, e.sgv.toFloat())
        }

        val dataSet = LineDataSet(chartEntries, "Glucose").apply {
            color = ContextCompat.getColor(this@MainActivity, R.color.accent)
            lineWidth = 2.5f
            setDrawCircleHole(false)
            circleRadius = 3f
            // One color per entry, in the same order as chartEntries, so each circle gets the
            // color of its own reading.
            circleColors = entries.map { colorIntFor(it.sgv) }
            setDrawValues(false)
            mode = LineDataSet.Mode.CUBIC_BEZIER
        }

        // A new formatter is built on each render so its anchor and zone always match the points
        // just computed.
        chart.xAxis.valueFormatter = object : ValueFormatter() {
            private val fmt = DateTimeFormatter.ofPattern("h a").withZone(zone)
            override fun getFormattedValue(value: Float): String =
                fmt.format(anchor.plusSeconds((value * 60).toLong()))
        }

        chart.data = LineData(dataSet)
        // Without this call the chart keeps its old axis extents after the data is replaced.
        // invalidate() then triggers the redraw.
        chart.notifyDataSetChanged()
        chart.invalidate()
    }

    /** Severity color for a single reading. */
    private fun colorIntFor(sgv: Int): Int =
        ContextCompat.getColor(this, colorFor(GlucoseSeverity.classify(sgv)))

    private fun updateBatteryOptButtonVisibility() {
        val pm = getSystemService(PowerManager::class.java)
        val exempt = pm.isIgnoringBatteryOptimizations(packageName)
        findViewById<View>(R.id.batteryOptButton).visibility =
            if (exempt) View.GONE else View.VISIBLE
    }

    private fun requestBatteryOptimizationExemption() {
        // startActivity throws when no activity handles this settings intent. The failure is
        // swallowed and the button simply does nothing.
        runCatching {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        }
    }

    companion object {
        private const val WINDOW_HOURS = 3L

        // The currently started instance, so code outside this activity can
        // ask it to re-render.
        @Volatile
        private var activeInstance: java.lang.ref.WeakReference<MainActivity>? = null

        fun notifyDebugStateChanged() {
            // Callers may be on any thread. refresh() touches lifecycleScope and views, so it is
            // posted to the UI thread.
            activeInstance?.get()?.let { activity ->
                activity.runOnUiThread { activity.refresh() }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // A weak reference, so this static field never keeps a stopped or destroyed activity
        // alive.
        activeInstance = java.lang.ref.WeakReference(this)
    }

    override fun onStop() {
        super.onStop()
        // Cleared only if it still points at this instance. A newer instance that started before
        // this one stopped keeps its registration.
        if (activeInstance?.get() === this) activeInstance = null
    }
}

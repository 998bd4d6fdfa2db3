package com.sollano.lite

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The shared check cycle.
 *
 * 1. Fetch the latest entries from [AheadBackendClient].
 * 2. On a failed fetch: [LiteStatePrefs.recordFetchFailed] and nothing else.
 * 3. On a successful fetch: record success, then branch on [StaleDataPolicy.classify] -
 *    [AlertEvaluator] on [StaleState.Fresh], the quiet-stale message on
 *    [StaleState.QuietlyStale], and for [StaleState.NotifyStale] the connection
 *    notification/voice (unless [LiteAlertSilenceManager.isSilenced]).
 *
 * Returns the fetched entries, or null when the fetch failed.
 */
object LiteCheckRunner {
    private const val TAG = "LiteCheckRunner"

    private const val FETCH_COUNT = 100

    /** Cycles run one at a time, so two never read the same last-fired times. */
    private val cycleLock = Mutex()

    /**
     * Run one full check cycle against [context]'s saved configuration/state on the IO
     * dispatcher. Returns null when the fetch failed (already recorded via
     * [LiteStatePrefs.recordFetchFailed]), otherwise the fetched entries (possibly empty).
     */
    suspend fun run(context: Context): List<AheadBackendClient.Entry>? = withContext(Dispatchers.IO) { cycleLock.withLock {
        // Only a thrown fetch counts as failure. Success is recorded only after the fetch returns,
        // even if it returns no entries.
        val entries = try {
            AheadBackendClient.fetchLatest(context, FETCH_COUNT)
        } catch (e: Exception) {
            Log.w(TAG, "fetch failed - not touching alert/stale state, will retry next cycle", e)
            LiteStatePrefs.recordFetchFailed(context)
            return@withContext null
        }
        LiteStatePrefs.recordFetchSucceeded(context)

        // The last entry in the list is taken as the newest reading for the age and the sgv.
        val latest = entries.lastOrNull()
        if (latest == null) {
            Log.d(TAG, "fetch succeeded but returned no entries at all")
            return@withContext entries
        }

        // Integer division floors the age: 119,999 ms gives 1 minute, not 2.
        val ageMinutes = (System.currentTimeMillis() - latest.timeMillis) / 60_000L
        when (val state = StaleDataPolicy.classify(ageMinutes)) {
            StaleState.Fresh -> {
                LiteStatePrefs.setQuietStaleMessage(context, null)
                // A fresh reading clears the last-fired time, so a later stale spell is not timed
                // against an earlier one.
                LiteStatePrefs.setNotifyStaleLastFiredAt(context, null)
                // rate may be null; AlertEvaluator handles that.
                AlertEvaluator.evaluate(context, latest.sgv, RateMath.ratePerMinute(entries))
            }
            is StaleState.QuietlyStale -> {
                LiteStatePrefs.setQuietStaleMessage(context, AlertContent.quietlyStale(state.ageMinutes))
            }
            is StaleState.NotifyStale -> {
                // Clears the quiet message, so a notify-stale state does not also show the
                // quiet-stale text.
                LiteStatePrefs.setQuietStaleMessage(context, null)
                val now = System.currentTimeMillis()
                if (StaleDataPolicy.shouldReNotify(now, LiteStatePrefs.notifyStaleLastFiredAt(context))) {
                    if (!LiteAlertSilenceManager.isSilenced(context)) {
                        val content = AlertContent.notifyStale(state.ageMinutes)
                        LiteNotifier.showConnection(context, content)
                        VoiceAlertEngine.speak(context, VoiceAlertCategory.CONNECTION, content.body)
                    }
                    // The timestamp advances even while silenced, so a silenced notification is
                    // skipped, not queued for after the silence ends.
                    LiteStatePrefs.setNotifyStaleLastFiredAt(context, now)
                }
            }
        }

        entries
    } }
}

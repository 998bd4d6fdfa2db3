package com.sollano.lite

import android.app.Application
import androidx.work.Configuration

/**
 * Hands WorkManager its configuration on demand, so WorkManager.getInstance works without the
 * startup provider's initializer.
 */
class LiteApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}

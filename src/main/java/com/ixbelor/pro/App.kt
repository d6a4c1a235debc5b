/*
 * Sets up process-wide services when the application starts. It stores the application context for
 * code that has no Context of its own, and starts Koin with a single RateDialog. It connects Parse
 * and AppMetrica with keys read from string resources, then registers the notification channels.
 * The shared Components are built only when first read.
 */
package com.ixbelor.pro

import android.app.Application
import android.content.Context
import com.ixbelor.pro.components.Components
import com.ixbelor.pro.components.NotificationManager
import com.ixbelor.pro.utils.RateDialog
import com.parse.Parse
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import timber.log.Timber

class App : Application() {

    companion object {
        lateinit var appContext: Context
    }

    val components: Components by lazy { Components(this) }

    override fun onCreate() {
        super.onCreate()
        // This must be set before the calls below, since informSystemNotificationManager reads
        // appContext, and so does every later AudioPlayer.
        appContext = this
        Timber.plant(Timber.DebugTree())
        startKoin {
            androidContext(this@App)
            modules(module { single { RateDialog() } })
        }
        Parse.initialize(
            Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build()
        )
        YandexMetrica.activate(
            this,
            YandexMetricaConfig.newConfigBuilder(getString(R.string.metrica_api_key)).build()
        )
        // Runs on every start; creating a channel whose id already exists adds no second channel.
        NotificationManager.informSystemNotificationManager()
    }
}

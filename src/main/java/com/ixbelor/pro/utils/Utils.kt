/*
 * Small helpers used across the app: a cached network check, analytics events, an OK dialog, and
 * links to an app's store page.
 */
package com.ixbelor.pro.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.yandex.metrica.YandexMetrica

class Utils(private val context: Context) {

    /** Values computed once and computed anew after [LazyManager.reset]. */
    val lazyManager = LazyManager()

    /**
     * Checked on first read and then cached until lazyManager.reset is called, so later network
     * changes go unseen until then.
     */
    private val networkAvailable by lazyManager.lazy {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no network, which counts as false.
        connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun isNetworkAvailable(): Boolean = networkAvailable

    fun analyticsLogger(event: String, message: String) = YandexMetrica.reportEvent(event, message)

    fun createAlertDialog(
        message: String,
        title: String,
        activity: Activity,
        onPositive: () -> Unit,
        cancelable: Boolean
    ): AlertDialog = AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton(android.R.string.ok) { _, _ -> onPositive() }
        .show()

    /** Opens the store page of [packageName]. */
    fun goToNewApp(packageName: String) =
        context.startActivity(storeIntent(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /**
     * A market: link is handled by an installed store app; if none is installed, startActivity
     * throws ActivityNotFoundException.
     */
    fun storeIntent(packageName: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
}

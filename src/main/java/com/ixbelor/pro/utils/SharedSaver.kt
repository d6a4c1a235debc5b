/*
 * Stores and reads the active package name in a private SharedPreferences file.
 */
package com.ixbelor.pro.utils

import android.content.Context

/** The active package name, kept in SharedPreferences. */
class SharedSaver(context: Context) {
    val PACKAGE_KEY = "package_name"

    private val preferences = context.getSharedPreferences("shared_saver", Context.MODE_PRIVATE)

    val activePackageName: String?
        get() = preferences.getString(PACKAGE_KEY, null)

    /**
     * apply writes asynchronously, but activePackageName returns the new value at once.
     */
    fun saveActivePackageName(name: String) =
        preferences.edit().putString(PACKAGE_KEY, name).apply()
}

/*
 * Reaches the one Components instance that App holds from any Context, through the application
 * context.
 */
package com.ixbelor.pro.ext

import android.content.Context
import com.ixbelor.pro.App
import com.ixbelor.pro.components.Components

/** The one [Components] of the application. */
val Context.components: Components
    /**
     * Throws ClassCastException if the application is not App.
     */
    @JvmName("componentsOf") get() = (applicationContext as App).components

fun Context.getComponents(): Components = components

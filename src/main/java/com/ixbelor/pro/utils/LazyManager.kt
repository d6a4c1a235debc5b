/*
 * Gives lazily computed properties that can be computed again. Each property made through lazy is
 * kept in a list, and reset swaps every one for a fresh Lazy, so the next read runs its
 * initializer again.
 */
package com.ixbelor.pro.utils

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Keeps the lazily computed values made through it, so that [reset] has them computed again. */
class LazyManager {
    /**
     * Guarded by its own lock, because properties may be created and reset from different threads.
     */
    private val values = mutableListOf<ResettableLazy<*>>()

    fun <T> lazy(initializer: () -> T): ReadOnlyProperty<Any?, T> =
        ResettableLazy(initializer).also { synchronized(values) { values.add(it) } }

    fun reset() = synchronized(values) { values.forEach { it.reset() } }

    private class ResettableLazy<T>(private val initializer: () -> T) : ReadOnlyProperty<Any?, T> {
        /**
         * volatile so that a read on another thread sees the new Lazy right after reset.
         */
        @Volatile
        private var value = lazy(initializer)

        fun reset() {
            // Kotlin's default lazy is synchronized, so concurrent first reads run the initializer
            // only once.
            value = lazy(initializer)
        }

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = value.value
    }
}

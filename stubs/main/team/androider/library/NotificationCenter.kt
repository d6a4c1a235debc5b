// Stand-in for team.androider.library's NotificationCenter, which no registry serves: observers
// register for an event id and are told, on the main thread, of each post of that id.
package team.androider.library

import android.os.Looper

object NotificationCenter {

    interface Delegate {
        fun didReceivedNotification(id: Int, vararg args: Any?)
    }

    private val observers = HashMap<Int, MutableList<Delegate>>()

    fun addObserver(observer: Delegate, id: Int) = synchronized(observers) {
        val list = observers.getOrPut(id) { mutableListOf() }
        if (observer !in list) list.add(observer)
    }

    fun removeObserver(observer: Delegate, id: Int) = synchronized(observers) {
        observers[id]?.remove(observer)
    }

    /** Tells the observers of [id] at once on the main thread; from another thread, through it. */
    fun post(id: Int, vararg args: Any?) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppUtils.runOnUIThread { post(id, *args) }
            return
        }
        val current = synchronized(observers) { observers[id]?.toList() } ?: return
        current.forEach { it.didReceivedNotification(id, *args) }
    }
}

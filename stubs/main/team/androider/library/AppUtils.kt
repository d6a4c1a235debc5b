// Stand-in for team.androider.library's AppUtils, which no registry serves: runs code on the main
// thread, at once or after a delay.
package team.androider.library

import android.os.Handler
import android.os.Looper

object AppUtils {
    fun runOnUIThread(runnable: Runnable) = runOnUIThread(runnable, 0)

    fun runOnUIThread(runnable: Runnable, delay: Long) {
        Handler(Looper.getMainLooper()).postDelayed(runnable, delay)
    }
}

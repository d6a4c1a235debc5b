// Stand-in for com.autodesk.coroutineworker, which no registry serves: runs a suspending block
// off the main thread.
package com.autodesk.coroutineworker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CoroutineWorker {
    fun execute(block: suspend CoroutineScope.() -> Unit) {
        CoroutineScope(Dispatchers.Default).launch(block = block)
    }
}

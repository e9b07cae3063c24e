// Stand-in for Anko's doAsync (anko-commons is not served by the registries here): only the
// members this app calls. The block runs on a small pool of background threads.
package org.jetbrains.anko

import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** What the block runs in: a weak reference to the object doAsync was called on. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundPool = Executors.newFixedThreadPool(4) { task ->
    Thread(task, "doAsync").apply { isDaemon = true }
}

/**
 * Runs [task] off the main thread. An exception thrown by the block ends only the block: it is
 * logged, not rethrown.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundPool.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("doAsync", "background task failed", e)
        }
    }
}

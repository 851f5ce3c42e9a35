// A small stand-in for Anko's doAsync and uiThread, written for this project because Anko is not
// served by any package registry. It holds only what the app calls.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The receiver of a doAsync task. The object that started the task is held weakly, so a pending
 * task does not keep a closed screen alive.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * One background thread runs the tasks in the order they were started: the screens hand one
 * DBHelper.DBOperate, whose Calendar is shared by its queries, to several tasks at once.
 */
private val backgroundExecutor: ExecutorService by lazy {
    Executors.newSingleThreadExecutor()
}

private val mainHandler: Handler by lazy {
    Handler(Looper.getMainLooper())
}

private fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        mainHandler.post { block() }
    }
}

/**
 * Runs task on a background thread. If it throws, the exception goes to exceptionHandler on the
 * main thread, because the handlers in this app update views. Without a handler the exception
 * is kept in the returned Future.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit(Callable<Unit> {
        try {
            context.task()
        } catch (thr: Throwable) {
            if (exceptionHandler == null) {
                throw thr
            }
            runOnMain {
                exceptionHandler(thr)
            }
        }
    })
}

/**
 * Runs f on the main thread, at once when already on it. It is skipped, returning false, when
 * the object that started the task is gone or is an Activity that is finishing. Inside f, this is
 * that object, so `it` still names the caller's own lambda parameter.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: T.() -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (ref is Activity && ref.isFinishing) {
        return false
    }
    runOnMain {
        ref.f()
    }
    return true
}

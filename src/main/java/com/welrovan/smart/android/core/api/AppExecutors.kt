package com.welrovan.smart.android.core.api

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * One background thread for disk and network work, and the main thread for views.
 */
object AppExecutors {
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun executeOnIoThread(task: Runnable) {
        io.execute(task)
    }

    fun executeOnMainThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task)
    }
}

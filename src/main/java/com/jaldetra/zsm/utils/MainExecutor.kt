package com.jaldetra.zsm.utils

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object MainExecutor {
    // Before API 28 there is no Context.getMainExecutor, so post to the main looper instead.
    fun get(context: Context): Executor {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.mainExecutor
        } else {
            // Each call builds a new executor. Every instance posts to the main looper, so
            // commands run on the main thread whatever the caller's thread.
            HandlerExecutor()
        }
    }

    private class HandlerExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }
}

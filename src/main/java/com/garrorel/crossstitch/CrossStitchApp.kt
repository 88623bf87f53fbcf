package com.garrorel.crossstitch

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

/**
 * Background workers shared by the file browser and the preview renderers. Pattern renders run on
 * [executor]; browser preview jobs wait in [queue] and are run one at a time by a worker thread
 * that takes jobs only while actions are enabled (the browser tab is showing).
 */
object CrossStitchApp {
    /**
     * A single thread runs renders one at a time in submission order, and as a daemon it does not
     * keep the JVM alive.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "render").apply { isDaemon = true } }

    @JvmField
    val queue = LinkedBlockingQueue<Runnable>()

    private val lock = Object()
    private var enabled = true

    /**
     * Started when the object is first used; a daemon thread, so it does not keep the JVM running
     * on its own.
     */
    private val worker = Thread({
        try {
            while (true) {
                // The enabled check happens before take(): a worker already blocked in take()
                // still runs the next job queued, even if actions were disabled meanwhile.
                synchronized(lock) { while (!enabled) lock.wait() }
                val job = queue.take()
                try {
                    job.run()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: InterruptedException) {
            // shutdown
        }
    }, "preview").apply { isDaemon = true; start() }

    /** Queues a browser job; jobs run in the order queued. */
    fun execute(job: Runnable) {
        queue.put(job)
    }

    fun enableActions() {
        synchronized(lock) {
            enabled = true
            lock.notifyAll()
        }
    }

    fun disableActions() {
        synchronized(lock) { enabled = false }
    }

    fun shutdown() {
        // Interrupting ends the worker through InterruptedException from wait() or take(); jobs
        // still queued are never run.
        worker.interrupt()
        executor.shutdownNow()
    }
}

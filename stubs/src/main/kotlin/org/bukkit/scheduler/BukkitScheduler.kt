// Stand-in for Bukkit's scheduler: repeating tasks on the server's main thread, timed in ticks
// (20 a second).
package org.bukkit.scheduler

import org.bukkit.plugin.Plugin
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level

class BukkitScheduler {
    private val mainThread = Executors.newSingleThreadScheduledExecutor { Thread(it, "Server thread").apply { isDaemon = true } }
    private val tasks = ConcurrentHashMap<Int, ScheduledFuture<*>>()
    private val ids = AtomicInteger()

    /** Runs the task after `delay` ticks, then every `period` ticks; answers the task id. */
    fun scheduleSyncRepeatingTask(plugin: Plugin, task: Runnable, delay: Long, period: Long): Int {
        val id = ids.incrementAndGet()
        tasks[id] = mainThread.scheduleAtFixedRate({
            try {
                task.run()
            } catch (e: Exception) {
                plugin.logger.log(Level.WARNING, "Task #$id generated an exception", e)
            }
        }, delay * 50, period * 50, TimeUnit.MILLISECONDS)
        return id
    }

    fun cancelTask(taskId: Int) {
        tasks.remove(taskId)?.cancel(false)
    }

    internal fun shutdown() {
        mainThread.shutdownNow()
    }
}

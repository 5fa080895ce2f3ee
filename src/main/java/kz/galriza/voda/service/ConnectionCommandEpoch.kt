package kz.galriza.voda.service

import java.util.concurrent.atomic.AtomicLong

/**
 * Counts service commands. Work queued for one command checks isCurrent before each step and gives
 * up once a newer command has arrived.
 */
class ConnectionCommandEpoch {
    private val current = AtomicLong()

    fun incrementAndGet(): Long = current.incrementAndGet()

    fun isCurrent(command: Long): Boolean = current.get() == command
}
